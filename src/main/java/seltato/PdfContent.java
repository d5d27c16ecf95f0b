package seltato;

/**
 * One operation of a page content stream, by page and by its place in the stream. The operator is
 * packed as in ContentOperation, so "Tj" is 21610 and "TJ" is 21578.
 */
public class PdfContent implements Comparable<PdfContent> {

    public final int page;

    /** The index of the operation in the content of its page. */
    public final int position;

    public final int operator;

    public PdfContent(int page, int position, int operator) {
        this.page = page;
        this.position = position;
        this.operator = operator;
    }

    /**
     * Orders by page, then by place in the content stream.
     */
    @Override
    public int compareTo(PdfContent other) {
        // Integer.compare avoids the overflow of a subtraction. The operator is ignored, so two
        // entries at the same page and position count as equal in sorted sets.
        if (this.page != other.page) {
            return Integer.compare(this.page, other.page);
        }
        return Integer.compare(this.position, other.position);
    }
}

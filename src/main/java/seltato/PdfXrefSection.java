package seltato;

/**
 * One cross-reference section of a PDF file, at its offset in the file, with its trailer.
 */
public class PdfXrefSection
{
    /**
     * Offset and trailer are fixed when the section is created.
     */
    private final int offset;

    private final PdfDictionary trailer;

    public PdfXrefSection ( int offset, PdfDictionary trailer )
    {
        this.offset = offset;
        this.trailer = trailer;
    }

    /** The offset of the section in the file; -1 for a table rebuilt from the objects. */
    public int getOffset ()
    {
        return offset;
    }

    public PdfDictionary getTrailer ()
    {
        return trailer;
    }
}

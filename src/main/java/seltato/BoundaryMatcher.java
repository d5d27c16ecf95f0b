package seltato;

/**
 * Finds a boundary (a fixed byte sequence, such as a MIME multipart boundary) in byte buffers.
 * The search uses the Knuth-Morris-Pratt failure table of the boundary.
 */
public class BoundaryMatcher {

    private final byte[] boundary;
    private final int[] failure;

    public BoundaryMatcher(byte[] boundary) {
        if (boundary == null || boundary.length == 0) {
            throw new IllegalArgumentException("The boundary must not be empty.");
        }
        // The boundary is copied, so later changes by the caller cannot make it disagree with the
        // failure table.
        this.boundary = boundary.clone();
        this.failure = new int[boundary.length];
        // failure[i] is the length of the longest proper prefix of boundary[0..i] that is also a
        // suffix of it. For "abab" the table is 0, 0, 1, 2.
        for (int i = 1, k = 0; i < boundary.length; i++) {
            while (k > 0 && boundary[i] != boundary[k]) {
                k = failure[k - 1];
            }
            if (boundary[i] == boundary[k]) {
                k++;
            }
            failure[i] = k;
        }
    }

    /**
     * @return the position of the first boundary that lies wholly within buffer[from, to), or -1
     */
    public int indexOf(byte[] buffer, int from, int to) {
        // The match state starts empty on every call. A boundary split across two calls is not
        // found, so callers must overlap the ranges. A "to" value past the buffer throws.
        for (int i = from, k = 0; i < to; i++) {
            while (k > 0 && buffer[i] != boundary[k]) {
                k = failure[k - 1];
            }
            if (buffer[i] == boundary[k]) {
                k++;
            }
            if (k == boundary.length) {
                // The match ends at i, so it starts boundary.length minus 1 bytes earlier.
                return i - boundary.length + 1;
            }
        }
        return -1;
    }
}

/*
 * Holds a file together with a changed flag, both set at construction and only read afterwards.
 */
package seltato;

public final class SaveResult {

    private final PdfDocument2 file;

    private final boolean changed;

    public SaveResult(PdfDocument2 file, boolean changed) {

        this.file = file;

        this.changed = changed;
    }

    public boolean isChanged() {

        return changed;
    }

    public PdfDocument2 getFile() {

        return file;
    }
}

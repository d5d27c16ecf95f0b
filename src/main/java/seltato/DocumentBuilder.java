/*
 * Builds a Document3 either by appending sections or by replacing pre-sized slots by index, and
 * writes raw bytes into the last section.
 */
package seltato;

public class DocumentBuilder {

    private final Document3 document;

    public DocumentBuilder() {
        this.document = new Document3();
    }

    /**
     * The first argument is the number of null slots created, which replaceSection later fills;
     * the second is only the initial capacity.
     */
    public DocumentBuilder(int index, int capacity) {
        this.document = new Document3(index, capacity);
    }

    public Document3 getDocument() {
        return this.document;
    }

    public Paragraph addSection() {
        Paragraph section;
        section = new Paragraph();

        this.document.items.add(section);
        return section;
    }

    public Paragraph replaceSection(int index) {
        Paragraph section;
        section = new Paragraph();

        // The index must be below the current size, or set throws IndexOutOfBoundsException; the
        // paragraph that was in the slot is discarded.
        this.document.items.set(index, section);
        return section;
    }

    public DocumentBuilder withSection() {
        addSection();
        return this;
    }

    /**
     * Bytes are decoded as UTF-8 and land in the last section, which is created first if the
     * document has none.
     */
    public DocumentBuilder addData(byte[] data) {
        Paragraph section;
        section = ensureSection();

        section.addUtf8Text(data);
        return this;
    }

    private Paragraph ensureSection() {

        if (this.document.items.isEmpty())
            withSection();

        return lastSection();
    }

    private Paragraph lastSection() {
        return this.document.items
                .get(this.document.items.size() - 1);
    }
}

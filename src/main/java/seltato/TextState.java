package seltato;

import org.jetbrains.annotations.NotNull;

/**
 * This class will hold the text state.
 */
public class TextState implements Cloneable {

    /**
     * The matrix associated with this text state.
     */
    private PdfMatrix textMatrix = PdfMatrix.create(3);

    /**
     * The current text line matrix associated with this
     * text stream.
     */
    private PdfMatrix textLineMatrix = PdfMatrix.create(3);

    /**
     * The current font.
     */
    private PdfFont font;
    /**
     * 12 is the size used until a font size is set.
     */
    private float fontSize = 12;

    /**
     * Character spacing.
     */
    private float charSpacing = 0;

    /**
     * Word spacing.
     */
    private float wordSpacing = 0;

    /**
     * Leading.
     */
    private float leading = 0;

    /**
     * Horizontal scaling.
     */
    private float horizontalScaling = 1;

    /**
     * Text Rise.
     */
    private float rise = 0;

    /**
     * Set the font; null is ignored.
     *
     * @param font   The font for the current text.
     */
    public void setFont(final PdfFont font) {
        // A null font keeps the previous one.
        if (null != font) {
            this.font = font;
        }
    }

    /**
     * Get the font.
     *
     * @return The current font, or a new empty font if none is set.
     *
     */
    @NotNull
    public PdfFont getFont() {
        // Returns a new PdfFont on each call while none is set, so changes to it are not kept.
        if (font == null)
            return new PdfFont();
        return font;
    }

    /**
     * Set the font size.
     *
     * @param fontSize size of the font
     */
    public void setFontSize(final float fontSize) {
        this.fontSize = fontSize;
    }

    /**
     * Get the font size.
     *
     * @return The text font size.
     *
     */
    public float getFontSize() {
        return fontSize;
    }

    /**
     * Set the leading.
     *
     * @param leading
     */
    public void setLeading(final float leading) {
        this.leading = leading;
    }

    /**
     * Get the leading value.
     *
     * @return The leading value.
     */
    public float getLeading() {
        return leading;
    }

    /**
     * Sets the horizontal scaling
     *
     * @param horizontalScaling the horizontal scaling
     */
    public void setHorizontalScaling(final float horizontalScaling) {
        this.horizontalScaling = horizontalScaling;
    }

    /**
     * Gets the horizontal scaling
     *
     * @return the horizontal scaling value
     */
    public float getHorizontalScaling() {
        return horizontalScaling;
    }

    /**
     * Sets the text rise value
     *
     * @param rise
     */
    public void setRise(final float rise) {
        this.rise = rise;
    }

    /**
     * Gets the text rise value
     *
     * @return the text rise value
     */
    public float getRise() {
        return rise;
    }

    /**
     * Char spacing.
     *
     * @param value set charspacing.
     */
    public void setCharSpacing(final float value) {
        charSpacing = value;
    }

    /**
     * Get char spacing, return value for charspacing.
     *
     * @return charspacing value.
     */
    public float getCharSpacing() {
        return charSpacing;
    }

    /**
     * Setter for property wordSpacing.
     *
     * @param value New value of property wordSpacing.
     */
    public void setWordSpacing(final float value) {
        wordSpacing = value;
    }

    /**
     * Getter for property wordSpacing.
     *
     * @return Value of property wordSpacing.
     */
    public float getWordSpacing() {
        return wordSpacing;
    }

    /**
     * Set the text matrix; null is ignored.
     *
     * @param tMatrix The new text matrix.
     */
    public void setTextMatrix(final PdfMatrix tMatrix) {
        if (null != tMatrix) {
            textMatrix = tMatrix;
        }
    }

    /**
     * Get the text matrix.
     *
     * @return text matrix.
     */
    public PdfMatrix getTextMatrix() {
        return textMatrix;
    }

    /**
     * Get the text line matrix.
     *
     * @return text line matrix.
     */
    public PdfMatrix getTextLineMatrix() {
        return textLineMatrix;
    }

    /**
     * Copies the values of the text matrix into the text line matrix.
     */
    public void resetTextLineMatrix() {
        // Builds a separate matrix so the line matrix is never the same object as the text matrix.
        textLineMatrix = new PdfMatrix(PdfMatrix.copyValues(textMatrix.values));
    }

    @Override
    public Object clone() {
        try {
            // The copy is shallow: both states share the matrices and font until a setter replaces
            // them. This cannot fail because the class implements Cloneable.
            return super.clone();
        } catch (Exception e) {
            return null;
        }
    }
}

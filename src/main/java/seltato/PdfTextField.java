package seltato;

import java.awt.Color;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Collections;
import java.util.List;

import seltato.Fonts.StandardFont;

/**
 * Single-line text field. validate requires a non-empty field name and a positive width and
 * height before anything is written. The setters return the field, so a field can be set up in
 * one chain.
 */
public class PdfTextField extends FormField {

    @Override
    public void validate() {
        super.validate();
        // Runs after the checks of the base class, so those fail first.
        if(this.getFieldName() == null || this.getFieldName().isEmpty())
            throw new IllegalStateException("fieldName cannot be null or length of 0");

        if(this.getWidth() <= 0)
            throw new IllegalStateException("width cannot be equal or less than 0");

        if(this.getHeight() <= 0)
            throw new IllegalStateException("height cannot be equal or less than 0");
    }

    @Override
    public PdfDictionary createWidget(PdfDocument documentBuilder, int pageIndex, PdfFieldParent appearance, Boolean isSigned) throws ParseException {
        // Print annotation flag
        int annotFlags = 4;
        // A field of a signed document is read only (field flag bit 1).
        int fieldFlags = Boolean.TRUE.equals(isSigned) ? 1 : 0;

        // "Tx" is the PDF field type of a text field.
        PdfDictionary field = this.createField("Tx", documentBuilder, pageIndex, appearance, annotFlags, fieldFlags);

        // A null value becomes the empty string, so DV and V are always present.
        String vValue = StringUtils.nullToEmpty(this.getValue());
        // The default value and the current value start out the same.
        field.put("DV", new PdfString(vValue));
        field.put("V", new PdfString(vValue));

        documentBuilder.createEntry(field);
        return field;
    }

    @Override
    protected List<PdfDictionary> createAppearance(PdfDocument documentBuilder, PdfDictionary field, PdfFieldParent appearance) throws ParseException {
        // Background first, then text, so the value is painted over the background.
        PdfDictionary apN = this.createFormXObject(documentBuilder, appearance);
        StringBuilder contentBuilder = this.buildBackground(appearance);
        String text = this.getValue();
        // The value is drawn only if it has text, with a margin of 2 and in the form's local
        // coordinates.
        if(StringUtils.hasText(text)){
            contentBuilder.append(this.buildText(text, appearance, 2, 2, true));
        }

        apN.setStream(contentBuilder.toString().getBytes(StandardCharsets.UTF_8), true);

        documentBuilder.createEntry(apN);
        // The appearance dictionary holds only the normal appearance N, which points to the form
        // XObject added just before.
        PdfDictionary dctAp = new PdfDictionary(documentBuilder.getFile());
        dctAp.put("N", apN.toReference());
        field.put("AP", dctAp);
        // A text field has this one appearance only.
        return Collections.singletonList(apN);
    }

    /**
     * The field name (T).
     */
    @Override
    public PdfTextField setFieldName(String name) {
        super.setFieldName(name);
        return this;
    }

    /**
     * The name a viewer shows for the field (TU).
     */
    public PdfTextField setDisplayName(String displayName) {
        // The display name is kept as the tooltip; there is no separate field for it.
        setTooltip(displayName);
        return this;
    }

    @Override
    public PdfTextField setValue(String value) {
        super.setValue(value);
        return this;
    }

    /**
     * The shape drawn behind the field; it takes the bounds of the field when drawn.
     */
    public PdfTextField setBounds(RectangleShape backgroundShape) {
        // Sets only the background shape, not the position or size of the field.
        setBackgroundShape(backgroundShape);
        return this;
    }

    @Override
    public PdfTextField setFont(StandardFont font) {
        super.setFont(font);
        return this;
    }

    public PdfTextField setTextColor(Color textColor) {
        // The text colour is the font colour of the field.
        setFontColor(textColor);
        return this;
    }
}

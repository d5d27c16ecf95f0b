/*
 * Writes a PDF choice field shown as a combo box. validate requires a name, a font, a font colour
 * and a positive size, and writeObjects places the field on its page through the document.
 * createWidget takes the annotation built by the inherited createField and adds the choice
 * entries: options, value and selected index. createField also calls createAppearance, which draws
 * the background and the current value as text.
 */
package seltato;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Collections;
import java.util.List;

public class ComboBoxField extends FormField {
    private List<String> options;


    @Override
    public void validate() {
        super.validate();
        if(this.getFieldName() == null || this.getFieldName().isEmpty())
            throw new IllegalStateException("fieldName cannot be null or length of 0");

        if(this.getFont() == null)
            throw new IllegalStateException("font cannot be null");

        if(this.getFontColor() == null)
            throw new IllegalStateException("fontColor cannot be null");

        if(this.getWidth() <= 0)
            throw new IllegalStateException("width cannot be equal or less than 0");

        if(this.getHeight() <= 0)
            throw new IllegalStateException("height cannot be equal or less than 0");
    }

    @Override
    public void writeObjects(PdfDocumentBuilder builder, PdfPage page, PdfDocument pdfDocument) throws ParseException, PdfException {
        super.writeObjects(builder, page, pdfDocument);
        PdfFieldParent appearance = PdfFieldParent.fromRectangle(page.toPdfRect(this.getBounds()));
        pdfDocument.addFormFieldAt(this, page.getPageIndex(), appearance);
    }

    @Override
    public PdfDictionary createWidget(PdfDocument documentBuilder, int pageIndex, PdfFieldParent appearance, Boolean isSigned) throws ParseException {
        // Combo and CommitOnSelChange field flags
        int fieldFlags = 67239936;
        // Print annotation flag
        int annotFlags = 4;

        PdfDictionary field = this.createField("Ch", documentBuilder, pageIndex, appearance, annotFlags);

        // Replaces the Ff of 0 that the shorter createField overload has already written.
        field.put("Ff", new PdfInteger(fieldFlags));

        List<String> options = this.getOptions();
        field.put("Opt", PdfArray.fromList(options));

        // A null value becomes "", so DV and V always hold strings.
        String vValue = StringUtils.nullToEmpty(this.getValue());

        field.put("DV", new PdfString(vValue));
        field.put("V", new PdfString(vValue));

        if(options != null){
            int ordinal = options.indexOf(vValue);
            if(ordinal < 0) {
                field.put("I", new PdfArray());
            }else{
                field.put("I", new PdfArray(new int[]{ordinal}));
            }
        }

        documentBuilder.createEntry(field);
        return field;
    }

    @Override
    protected List<PdfDictionary> createAppearance(PdfDocument documentBuilder, PdfDictionary field, PdfFieldParent appearance) throws ParseException {
        PdfDictionary apN = this.createFormXObject(documentBuilder, appearance);
        StringBuilder contentBuilder = this.buildBackground(appearance);
        String text = this.getValue();
        // Text is drawn only when StringUtils.hasText accepts the value; otherwise the stream
        // holds only the background.
        if(StringUtils.hasText(text)){
            // Margins of 1 and local coordinates place the text inside the form XObject's own box
            // rather than on the page.
            StringBuilder lb = this.buildText(text, appearance, 1, 1, true);
            contentBuilder.append(lb);
        }

        apN.setStream(contentBuilder.toString().getBytes(StandardCharsets.UTF_8), true);

        documentBuilder.createEntry(apN);
        // Only a normal (N) appearance is set for this field; there is no D entry.
        PdfDictionary dctAp = new PdfDictionary(documentBuilder.getFile());
        dctAp.put("N", apN.toReference());
        field.put("AP", dctAp);
        return Collections.singletonList(apN);
    }

    public List<String> getOptions() {
        return options;
    }

    public void setOptions(List<String> options) {
        this.options = options;
    }
}

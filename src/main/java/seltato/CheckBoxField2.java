/*
 * Builds a PDF check-box widget: validate requires a field name and a positive size, and
 * createWidget asks the inherited createField for a "Btn" annotation, then records the on or off
 * state taken from the value string. createField in turn calls createAppearance, which attaches
 * two appearance streams. The off stream holds only the background, and the on stream adds a drawn
 * mark. Both streams are registered as document entries and referenced from the field's AP
 * dictionary.
 */
package seltato;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class CheckBoxField2 extends FormField {

    /**
     * Selects the mark drawn in the on appearance: a three-point check-mark path when true, and
     * two corner-to-corner diagonals when false.
     */
    protected boolean crossStyle;

    @Override
    public void validate() {
        super.validate();
        if(this.getFieldName() == null || this.getFieldName().isEmpty())
            throw new IllegalStateException("fieldName cannot be null or length of 0");

        if(this.getWidth() <= 0)
            throw new IllegalStateException("width cannot be equal or less than 0");

        if(this.getHeight() <= 0)
            throw new IllegalStateException("height cannot be equal or less than 0");
    }

    @Override
    public PdfDictionary createWidget(PdfDocument document, int pageIndex, PdfFieldParent appearance, Boolean isSigned) throws ParseException {
        // Print annotation flag
        int annotFlags = 4;

        PdfDictionary field = this.createField("Btn", document, pageIndex, appearance, annotFlags);
        // Boolean.parseBoolean is true only for "true" in any case, so null or any other text
        // gives "/Off". AS and V get the same name, so the shown state matches the value.
        String vValue = Boolean.parseBoolean(this.getValue()) ? "/On": "/Off";
        field.put("AS", new PdfName(vValue));
        field.put("V", new PdfName(vValue));
        // createField has already run createAppearance and put AP on this dictionary, so the entry
        // registered here carries its appearances.
        document.createEntry(field);
        return field;
    }

    @Override
    protected List<PdfDictionary> createAppearance(PdfDocument documentBuilder, PdfDictionary field, PdfFieldParent appearance) throws ParseException {
        // Insets the check mark 5 units inside the border on each side it touches.
        int cx = 5;
        PdfDictionary apOff = this.createFormXObject(documentBuilder, appearance);
        // An invisible field gets only an empty save/restore pair, so neither appearance paints a
        // background.
        StringBuilder dcOff = this.buildBackground(appearance);
        if(!this.getVisible())
           dcOff = new StringBuilder().append("q" + " " +  "Q").append("\n");
        else if(this.crossStyle){

        }

        // The off appearance is fixed here because toString copies the current text, so the mark
        // appended to dcOff below reaches only the on stream.
        apOff.setStream(dcOff.toString().getBytes(StandardCharsets.UTF_8), true);
        documentBuilder.createEntry(apOff);
        List<PdfDictionary> forms = new ArrayList<>(2);
        forms.add(apOff);
        PdfDictionary apOn = this.createFormXObject(documentBuilder, appearance);

        // Example with width 20, height 20 and borderWidth 1: the path runs (6, 10) to (6.6666665,
        // 6) to (14, 14), stroked 2 units wide in the font colour.
        if(this.crossStyle){
            int borderWidth = this.getBorderWidth();
            dcOff.append("\n").append("\n").append("q\n")
                    .append(ColorOperators.toOperands(this.getFontColor())).append(" RG").append("\n")
                    .append("2 w").append("\n")
                    .append(borderWidth + cx).append(" ").append(appearance.height / 2f).append(" m").append("\n")
                    .append(appearance.width / 3f).append(" ").append(borderWidth + cx).append(" l").append("\n")
                    .append(appearance.width - borderWidth - cx).append(" ").append(appearance.height - borderWidth - cx + " l").append("\n")
                    .append("S Q").append("\n");
        }else {
            // Two diagonals inset 1 unit from each edge, (1,1) to (w-1,h-1) and (1,h-1) to
            // (w-1,1), stroked with the default line width.
            dcOff.append("\n").append("\n").append("q\n")
                    .append(ColorOperators.toOperands(this.getFontColor())).append(" RG").append("\n")
                    .append("1 1 m").append("\n")
                    .append(appearance.width - 1 + " ").append(appearance.height - 1 + " l").append("\n")
                    .append(1 + " ").append(appearance.height - 1 + " m").append("\n")
                    .append(appearance.width - 1 + " 1 l").append("\n")
                    .append("S Q").append("\n");
        }

        apOn.setStream(dcOff.toString().getBytes(StandardCharsets.UTF_8), true);
        documentBuilder.createEntry(apOn);
        forms.add(apOn);

        // N and D hold identical On/Off maps, so the pressed look is the same as the normal one.
        PdfDictionary ap = createAppearanceDictionary(documentBuilder, apOn.toReference(), apOff.toReference());
        field.put("AP", ap);
        return forms;

    }

    /**
     * Callers pass the on reference first and the off reference second. Each state dictionary maps
     * On and Off to those same two objects.
     */
    protected static PdfDictionary createAppearanceDictionary(PdfDocument documentBuilder, PdfBaseObject onBase, PdfBaseObject offBase) {
        PdfDictionary on = new PdfDictionary(documentBuilder.getFile());
        on.put("On", onBase);
        on.put("Off", offBase);
        PdfDictionary off = new PdfDictionary(documentBuilder.getFile());
        off.put("On", onBase);
        off.put("Off", offBase);

        //Dictionary
        PdfDictionary ap = new PdfDictionary(documentBuilder.getFile());
        ap.put("N", on);
        ap.put("D", off);
        return ap;
    }

    public void setOptions(List<String> options) {

    }
}

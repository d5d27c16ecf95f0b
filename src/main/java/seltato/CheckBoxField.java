/*
 * Builds a check box form field as a widget annotation with two appearance streams. createWidget
 * drives the work: createField lays out the widget dictionary, configureField writes the tooltip
 * text as a label into the page's content stream, and createAppearance renders an off stream
 * (background and border) and an on stream (the same drawing plus a mark), linking both under the
 * On and Off states. The field value picks the initial state. The flattened flag picks the mark, a
 * stroked check when true or a diagonal cross otherwise, so it must be set before createWidget.
 */
package seltato;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class CheckBoxField extends FormField {
    /**
     * Chooses the mark drawn in the on appearance: a check stroke when true, a cross when false,
     * which is the default.
     */
    private boolean flattened;

    @Override
    public void validate() {
        // The parent checks run first; the box then needs a non-empty field name and a positive
        // width and height, and any failure is an IllegalStateException.
        super.validate();
        if (this.getFieldName() == null || this.getFieldName().isEmpty()) {
            throw new IllegalStateException("fieldName cannot be null or length of 0");
        }
        if (this.getWidth() <= 0) {
            throw new IllegalStateException("width cannot be equal or less than 0");
        }
        if (this.getHeight() <= 0) {
            throw new IllegalStateException("height cannot be equal or less than 0");
        }
    }

    @Override
    public PdfDictionary createWidget(PdfDocument doc, int pageIndex, PdfFieldParent appearance, Boolean rData) throws ParseException {
        // Fields of type Btn are created with annotation flags 4, which createField stores as F.
        PdfDictionary widget = createField("Btn", doc, pageIndex, appearance, 4);
        // Boolean.parseBoolean accepts only "true", ignoring case, so null, empty or any other
        // value gives the off state; AS and V are set to the same name so the shown appearance
        // matches the value.
        String v = Boolean.parseBoolean(getValue()) ? "/On" : "/Off";
        widget.put("AS", new PdfName(v));
        widget.put("V", new PdfName(v));
        // The widget is registered only after createField has finished, so it already holds its AP
        // entry.
        doc.createEntry(widget);
        return widget;
    }

    @Override
    protected PdfDictionary createField(String fieldType, PdfDocument doc, int pageIndex, PdfFieldParent appearance, int annotation) throws ParseException
    {
        PdfPage2 pageObject = doc.getPageObject(pageIndex);
        float pageX = pageObject.getOriginX();
        float pageY = pageObject.getOriginY();
        // Rect spans from the origin to size units right and size units down, offset by the page
        // origin; for origin (100, 700), page origin (0, 0) and size 12 it is [100 700 112 688].
        PdfArray rect = new PdfArray(new float[]{
                appearance.originX + pageX, appearance.originY + pageY,
                appearance.originX + pageX + appearance.size, appearance.originY + pageY - appearance.size
        });
        String da = getDefaultAppearance();
        PdfDictionary pageDict = doc.getPageDictionary(pageIndex);
        Date now = new Date();
        PdfDictionary widget = new PdfDictionary(doc.getFile());
        widget.put("Type", PdfName.ANNOT);
        widget.put("Subtype", PdfName.WIDGET);
        widget.put("P", pageDict.getIndirectReference());
        widget.put("DA", new PdfString(da));
        widget.put("Rect", rect);
        widget.put("T", new PdfString(getFieldName()));
        widget.put("M", PdfDateUtils.format(now));
        // NM joins the field's hash code, the document's hash code and the current time in
        // milliseconds.
        widget.put("NM", new PdfString(this.hashCode() + "-" + doc.hashCode() + "-" + now.getTime()));
        // configureField does not receive the widget; it changes the page content stream, and it
        // runs before the remaining widget entries are put.
        configureField(doc, pageDict, appearance, pageIndex, annotation);

        if (StringUtils.isNotEmpty(getTooltip())) {
            widget.put("TU", new PdfString(getTooltip()));
        }
        widget.put("FT", new PdfName("/" + fieldType));
        // Ff is zero, so no button field flags are set; F takes the caller's annotation flags.
        widget.put("Ff", PdfInteger.ZERO);
        widget.put("F", new PdfInteger(annotation));

        // Appearance streams are built last and put the AP entry into the widget.
        createAppearance(doc, widget, appearance);
        return widget;
    }

    @Override
    protected List<PdfDictionary> createAppearance(PdfDocument doc, PdfDictionary widget, PdfFieldParent appearance) throws ParseException {
        PdfDictionary offForm = createFormXObject(doc, appearance);
        List<PdfDictionary> forms = new ArrayList<>(2);
        StringBuilder content = buildBackground(appearance);
        // The off stream is set from the buffer before the mark is appended; the same buffer then
        // becomes the on stream, so on is always off plus the mark.
        offForm.setStream(content.toString().getBytes(StandardCharsets.UTF_8), true);
        doc.createEntry(offForm);
        forms.add(offForm);

        PdfDictionary onForm = createFormXObject(doc, appearance);
        if (flattened) {
            // Check mark stroked 2 units wide in the font colour: for size 20 and border width 1
            // the inset is 6, so it runs from (6, 10) to (6.67, 6) to (14, 14).
            int padding = 5;
            int borderWidth = getBorderWidth();
            content.append("\n\n")
                    .append("q\n")
                    .append(ColorOperators.toOperands(getFontColor())).append(" RG\n")
                    .append("2 w\n")
                    .append(borderWidth + padding).append(" ").append(appearance.size / 2.0F).append(" m\n")
                    .append(appearance.size / 3.0F).append(" ").append(borderWidth + padding).append(" l\n")
                    .append(appearance.size - borderWidth - padding).append(" ").append(appearance.size - borderWidth - padding).append(" l\n")
                    .append("S Q\n");
        } else {
            // Cross stroked in the font colour with the current line width, joining opposite
            // corners inset by 1 unit: for size 20, (1, 1) to (19, 19) and (1, 19) to (19, 1).
            content.append("\n\n")
                    .append("q\n")
                    .append(ColorOperators.toOperands(getFontColor())).append(" RG\n")
                    .append("1 1 m\n").append(appearance.size - 1.0F).append(" ").append(appearance.size - 1.0F).append(" l\n")
                    .append("1 ").append(appearance.size - 1.0F).append(" m\n").append(appearance.size - 1.0F).append(" 1 l\n")
                    .append("S Q\n");
        }

        onForm.setStream(content.toString().getBytes(StandardCharsets.UTF_8), true);
        doc.createEntry(onForm);
        forms.add(onForm);

        // Both forms are registered with createEntry before their indirect references are read for
        // the state dictionary.
        PdfDictionary checkStates = createCheckStates(doc, onForm.getIndirectReference(), offForm.getIndirectReference());
        widget.put("AP", checkStates);
        // The list holds the off form first, then the on form.
        return forms;
    }

    @Override
    protected PdfDictionary createFormXObject(PdfDocument doc, PdfFieldParent appearance)
     {
        // BBox is the square from 0 0 to size size with an identity matrix, so stream coordinates
        // are the box's own.
        PdfArray bbox = new PdfArray(new float[]{0.0F, 0.0F, appearance.size, appearance.size});
        PdfArray matrix = new PdfArray(new int[]{1, 0, 0, 1, 0, 0});
        PdfDictionary form = new PdfDictionary(doc.getFile());
        form.put("Type", PdfName.XOBJECT);
        form.put("BBox", bbox);
        form.put("Matrix", matrix);
        form.put("FormType", PdfInteger.ONE);
        form.put("Subtype", PdfName.FORM);

        // Each call builds its own font and resource dictionaries, so the on and off forms do not
        // share them.
        PdfDictionary font = new PdfDictionary(doc.getFile());
        doc.addFontWithOption(font, getFont(), true);

        PdfDictionary resources = new PdfDictionary(doc.getFile());
        resources.put("Font", font);

        form.put("Resources", resources);
        return form;
    }

    @Override
    protected void configureField(PdfDocument doc, PdfDictionary pageDict, PdfFieldParent appearance, int pageIndex, int annotation) throws ParseException
    {
        // The parent configuration runs first; the rest appends the label text to the page
        // content.
        super.configureField(doc, pageDict, appearance, pageIndex, annotation);

        PdfBaseObject pdfContent = pageDict.get("Contents");
        PdfObject pageContent = null;
        // For a Contents array, entries are resolved in order until one gives a dictionary;
        // entries that are not indirect references are passed over.
        if (pdfContent instanceof PdfArray) {
            Iterator iterator = ((PdfArray) pdfContent).iterator();
            while (iterator.hasNext()) {
                PdfObject next = (PdfObject) iterator.next();
                if (next instanceof PdfIndirectReference) {
                    pageContent = doc.fetchObject(next.getObjectNumber());
                }
                if (pageContent instanceof PdfDictionary) {
                    break;
                }
            }
        } else if (pdfContent instanceof PdfIndirectReference) {
            pageContent = doc.fetchObject(pdfContent.getObjectNumber());
        }

        // A direct or missing Contents value, or one that does not resolve to a dictionary, leaves
        // the page unchanged and only logs a warning.
        if (!(pageContent instanceof PdfDictionary)) {
            Logger.logWarning("Could not handle page dict contents class " + (pdfContent == null ? "null" : pdfContent.getClass().getSimpleName())
                    + ". Rendered PDF document might have missing checkbox labels");
            return;
        }
        // append the label text to the page content stream
        byte[] contentBytes = StringUtils.appendBytes(((PdfDictionary) pageContent).getBytes(),
                buildText(getTooltip(), appearance, appearance.size, 0.0F, false).toString());
        ((PdfDictionary) pageContent).setStream(contentBytes);
        // When the content object has the page dictionary's object number the page dictionary is
        // registered again; otherwise the updated content stream is.
        if (pageContent.getObjectNumber() == pageDict.getObjectNumber()) {
            doc.createEntry(pageDict);
        } else {
            doc.createEntry(pageContent);
        }
    }

    @Override
    protected StringBuilder buildBackground(PdfFieldParent appearance) {
        StringBuilder buffer = new StringBuilder();
        // An invisible box gets an empty save and restore pair as its whole background.
        if (!visible) {
            buffer.append("q Q\n");
            return buffer;
        }
        int borderWidth = getBorderWidth();
        // With a border width of zero or less nothing is drawn, not even the background fill.
        if (borderWidth > 0) {
            // The background fills the whole box, then the border is an even-odd fill of the outer
            // square minus the inner one; for size 20 and border 2 the inner square is 2 2 16 16,
            // leaving a 2-unit frame.
            buffer.append("q\n")
                    .append(ColorOperators.toOperands(getBackgroundColor()))
                    .append(" rg\n")
                    .append("0 0 ").append(appearance.size).append(" ").append(appearance.size).append(" re f\n")
                    .append("Q\n")
                    .append("q\n")
                    .append(ColorOperators.toOperands(getBorderColor()))
                    .append(" rg\n")
                    // Outer rectangle
                    .append("0 0 ").append(appearance.size).append(" ").append(appearance.size).append(" re\n")
                    // Inner rectangle
                    .append(borderWidth).append(" ").append(borderWidth).append(" ").append(appearance.size - 2 * borderWidth).append(" ").append(appearance.size - 2 * borderWidth).append(" re\n")
                    .append("f*\n")
                    .append("Q\n");
        }
        return buffer;
    }

    private static PdfDictionary createCheckStates(PdfDocument doc, PdfIndirectReference onRef, PdfIndirectReference offRef)
    {
        // Normal (N) and down (D) appearances map On and Off to the same two streams, so pressing
        // the box does not change its look.
        PdfDictionary nForm = new PdfDictionary(doc.getFile());
        nForm.put("On", onRef);
        nForm.put("Off", offRef);

        PdfDictionary dForm = new PdfDictionary(doc.getFile());
        dForm.put("On", onRef);
        dForm.put("Off", offRef);

        PdfDictionary stateDict = new PdfDictionary(doc.getFile());
        stateDict.put("N", nForm);
        stateDict.put("D", dForm);
        return stateDict;
    }


    /**
     * Takes effect only for appearances built after the call.
     */
    public void setFlattened(boolean flattened) {
        this.flattened = flattened;
    }
}

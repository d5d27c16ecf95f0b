/*
 * Base class for interactive form fields placed on a page. During rendering, appendContent draws
 * an optional background shape into the page content, and writeObjects passes the field and its
 * rectangle in PDF coordinates to the document through addFormFieldAt. Subclasses implement
 * createWidget, which calls createField to build the widget annotation, and createField in turn
 * calls the subclass's createAppearance. Shared helpers build the appearance XObject, the default
 * appearance string, a background-and-border stream and a single-line text stream. An unset font
 * or colour falls back to Helvetica, a black font, a white background or a black border.
 */
package seltato;

import java.awt.Color;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import seltato.Fonts.StandardFont;

public abstract class FormField extends PageElement {

    private String fieldName;
    private String tooltip;
    private String value;
    /**
     * Optional page-level shape drawn under the field. Its bounds are replaced with the field's
     * own bounds on every appendContent.
     */
    private RectangleShape backgroundShape;
    private StandardFont font;
    private Color fontColor;

    private Color backgroundColor;
    private Color borderColor;
    /**
     * Border thickness in units. A value of 0 or less makes buildBackground draw neither the
     * background fill nor the border.
     */
    private int borderWidth;

    /**
     * False by default for a new field, and while false buildBackground emits only an empty q Q
     * pair.
     */
    protected boolean visible;

    public FormField() {
        super();
    }

    @Override
    public void appendContent(PdfDocumentBuilder documentBuilder, PdfPage page, StringBuilder destContentBuilder) {
        super.appendContent(documentBuilder, page, destContentBuilder);
        // setBounds stores the field's own Rectangle object in the shape, so both share one set of
        // bounds from here on.
        if(this.backgroundShape != null){
            this.backgroundShape.setBounds(this.getBounds());
            this.backgroundShape.appendContent(documentBuilder, page, destContentBuilder);
        }
    }

    @Override
    public void writeObjects(PdfDocumentBuilder documentBuilder, PdfPage page, PdfDocument pdfDocument) throws ParseException, PdfException {
        super.writeObjects(documentBuilder, page, pdfDocument);
        // toPdfRect flips y so that it marks the top edge in PDF space. For example, on a page 800
        // high a field at y 100 gets y 700.
        PdfFieldParent appearance = PdfFieldParent.fromRectangle(page.toPdfRect(this.getBounds()));
        pdfDocument.addFormFieldAt(this, page.getPageIndex(), appearance);
    }

    public abstract PdfDictionary createWidget(PdfDocument document, int pageIndex, PdfFieldParent appearance, Boolean isSigned) throws ParseException;


    protected abstract List<PdfDictionary> createAppearance(PdfDocument documentBuilder, PdfDictionary field, PdfFieldParent appearance) throws ParseException;

    /**
     * The BBox spans 0..width by 0..height under an identity matrix, so the stream's coordinates
     * are local to the field. The font goes into the XObject's own resources so that Tf operators
     * in the stream resolve.
     */
    protected PdfDictionary createFormXObject(PdfDocument document, PdfFieldParent dim) {
        PdfArray bbox = new PdfArray(new float[]{0,0,dim.width,dim.height});
        PdfArray matrix = new PdfArray(new int[] {1, 0, 0, 1, 0, 0});

        PdfDictionary form = new PdfDictionary(document.getFile());
        form.put("Type", PdfName.XOBJECT);
        form.put("BBox", bbox);
        form.put("Matrix", matrix);
        form.put("FormType", PdfInteger.ONE);
        form.put("Subtype", PdfName.FORM);

        PdfDictionary fontObj = new PdfDictionary(document.getFile());
        document.addFontWithOption(fontObj, this.getFont(), true);

        PdfDictionary dc = new PdfDictionary(document.getFile());
        dc.put("Font", fontObj);
        form.put("Resources", dc);
        return form;
    }

    protected PdfDictionary createField(String beForm, PdfDocument documentBuilder, int pageIndex, PdfFieldParent appearance, int annotFlags) throws ParseException {
        return createField(beForm, documentBuilder, pageIndex, appearance, annotFlags,0);
    }

    /**
     * Builds one dictionary that is both the widget annotation and the field. The page origin is
     * added to the appearance position.
     */
    protected PdfDictionary createField(String beForm, PdfDocument documentBuilder, int pageIndex, PdfFieldParent appearance, int annotFlags, int fieldFlags) throws ParseException {

        PdfPage2 _page = documentBuilder.getPageObject(pageIndex);
        float ox = _page.getOriginX(),
                oy = _page.getOriginY();

        // appearance.y is the top edge, so the second corner's y is y + oy - height. For example,
        // x 50, y 700, width 100, height 20 with origin 0,0 give [50, 700, 150, 680].
        PdfArray rect = new PdfArray(new float[]{
                appearance.x + ox,
                appearance.y + oy,
                appearance.x + ox + appearance.width,
                appearance.y + oy - appearance.height
        });
        String da = this.getDefaultAppearance();
        PdfDictionary p = documentBuilder.getPageDictionary(pageIndex);

        Date date = new Date();
        PdfDictionary field = new PdfDictionary(documentBuilder.getFile());
        field.put("Type", PdfName.ANNOT);
        field.put("Subtype", PdfName.WIDGET);
        field.put("P", p.toReference());
        field.put("DA", new PdfString(da));
        field.put("Rect", rect);
        field.put("T", new PdfString(this.getFieldName()));
        // M holds the creation time as a PDF date. NM joins the hash codes of the field and the
        // document with that time in milliseconds.
        field.put("M", PdfDateUtils.toPdfDate(date));
        field.put("NM", new PdfString(this.hashCode() + "-" + documentBuilder.hashCode() + "-" + date.getTime()));
        // configureField is a hook that does nothing here. Subclasses get the page dictionary
        // before the appearances are built.
        this.configureField(documentBuilder, p, appearance, pageIndex, annotFlags);
        if(StringUtils.hasText(this.getTooltip()))
            field.put("TU", new PdfString(this.getTooltip()));
        // beForm is the field type without a slash, such as "Btn" or "Ch".
        field.put("FT", new PdfName("/" + beForm));
        // Subclasses that need field flags overwrite Ff after this call; ComboBoxField does so.
        field.put("Ff", new PdfInteger(fieldFlags));
        field.put("F", new PdfInteger(annotFlags));
        // The appearance is built last, so createAppearance sees every entry above and adds AP to
        // this same dictionary. The returned list is ignored here.
        this.createAppearance(documentBuilder, field, appearance);
        return field;
    }

    protected void configureField(PdfDocument documentBuilder, PdfDictionary p, PdfFieldParent appearance, int pageIndex, int annotFlags) throws ParseException {

    }

    /**
     * The Tf size of 0 leaves the font size to the viewer, and rg sets the font colour as the text
     * fill.
     */
    protected String getDefaultAppearance() {
        String fontKey = PdfDocument.fontKey(this.getFont());
        StringBuilder builder = new StringBuilder();
        builder.append("/").append(fontKey).append(" 0 Tf ");
        builder.append(ColorOperators.toOperands(this.getFontColor())).append(" rg");
        return builder.toString();
    }

    /**
     * Returns a new builder so callers can append more. The background fills the whole box, then
     * the border is drawn as an even-odd ring. For example, width 100, height 20 and borderWidth 2
     * give an outer 0 0 100 20 re and an inner 2 2 96 16 re, and f* fills only the 2-unit frame.
     */
    protected StringBuilder buildBackground(PdfFieldParent dim){
        StringBuilder backgroundBuilder = new StringBuilder();
        if(!this.getVisible()){
            backgroundBuilder.append("q").append(" ").append("Q").append("\n");
        }else {
            int borderWidth = this.getBorderWidth();
            // A border width of 0 or less emits nothing, not even the background fill.
            if(borderWidth > 0) {
                backgroundBuilder.append("q").append("\n");
                backgroundBuilder.append(ColorOperators.toOperands(this.getBackgroundColor())).append(" rg").append("\n");
                backgroundBuilder.append("0 0 ").append(dim.width).append(" ").append(dim.height).append(" re f").append("\n");
                backgroundBuilder.append("Q").append("\n");
                backgroundBuilder.append("q").append("\n");
                backgroundBuilder.append(ColorOperators.toOperands(this.getBorderColor())).append(" rg").append("\n");
                backgroundBuilder.append("0 0 ").append(dim.width).append(" ").append(dim.height).append(" re").append("\n");
                backgroundBuilder.append(borderWidth).append(" ").append(borderWidth).append(" ").append(dim.width - (2 * borderWidth)).append(" ").append(dim.height - (2 * borderWidth)).append(" re").append("\n");
                backgroundBuilder.append("f*").append("\n");
                backgroundBuilder.append("Q").append("\n");
            }
        }
        return backgroundBuilder;
    }

    /**
     * Builds one line of text wrapped in /Tx BMC ... EMC marked content, with the font size from
     * TextField2.computeFontSize. With localCoordinate true, x is marginLeft and y is
     * TextField2.centerOffset, both inside the XObject. With false, the position is taken from
     * dim.x and dim.y.
     */
    protected StringBuilder buildText(String text, PdfFieldParent dim, float marginLeft, float marginTop, boolean localCoordinate) {
        if(text == null) text = "";
        String encodedText = PdfHexString.encode(text,false, null);
        float fontSize = TextField2.computeFontSize(0, marginLeft, marginTop, dim, text);
        float th = fontSize,
                yth = TextField2.centerOffset(th, dim);
        String fontKey = PdfDocument.fontKey(this.getFont());
        float xx = 0, yy = yth;
        if(!localCoordinate) {
            xx = dim.x;
            // In page coordinates dim.y is the top edge, so y drops by half of (height + font
            // size) before the offset is added.
            yy = dim.y -((dim.height + th) / 2) + yth;
        }

        StringBuilder textBuilder = new StringBuilder();
        textBuilder.append("/Tx").append(" ").append("BMC").append("\n");
        textBuilder.append("q").append("\n");
        textBuilder.append("BT").append("\n");
        textBuilder.append(ColorOperators.toOperands(this.getFontColor())).append(" rg").append("\n");
        textBuilder.append("1 0 0 1 ").append(xx + marginLeft).append(" ").append(yy).append(" Tm").append("\n");
        textBuilder.append("/").append(fontKey).append(" ").append(fontSize).append(" Tf").append("\n");
        textBuilder.append(encodedText).append(" Tj").append("\n");
        textBuilder.append("ET").append("\n");
        textBuilder.append("Q").append("\n");
        textBuilder.append("EMC").append("\n");
        textBuilder.append("\n");
        return textBuilder;
    }

    public String getFieldName() {
        return fieldName;
    }

    public FormField setFieldName(String fieldName) {
        this.fieldName = fieldName;
        return this;
    }

    public String getTooltip() {
        return tooltip;
    }

    public FormField setTooltip(String tooltip) {
        this.tooltip = tooltip;
        return this;
    }

    public String getValue() {
        return value;
    }

    public FormField setValue(String value) {
        this.value = value;
        return this;
    }

    public FormField setBackgroundShape(RectangleShape backgroundShape) {
        this.backgroundShape = backgroundShape;
        return this;
    }

    /**
     * Falling back to Helvetica means the DA string and the XObject resources always name a font.
     */
    public StandardFont getFont() {
        return font == null ?
                Fonts.StandardFont.Helvetica :
                font;
    }

    public FormField setFont(StandardFont font) {
        this.font = font;
        return this;
    }

    public Color getFontColor() {
        return this.fontColor == null? Color.BLACK: this.fontColor;
    }

    public FormField setFontColor(Color fontColor) {
        this.fontColor = fontColor;
        return this;
    }

    public Color getBackgroundColor() {
        return backgroundColor == null ? Color.WHITE: backgroundColor;
    }

    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public Color getBorderColor() {
        return borderColor == null ? Color.BLACK : borderColor;
    }

    public void setBorderColor(Color borderColor) {
        this.borderColor = borderColor;
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
    }

    public boolean getVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}

/*
 * Turns a text widget's data into a PdfTextField: it applies the shared properties, then the
 * string value if present, then a font color and font taken from this widget's background color
 * and border style.
 */
package seltato;

public class TextAnnotationField extends WidgetField {

	private static final long serialVersionUID = 20230104001L;

	public TextAnnotationField(String fieldName, String value, int pageNumber, PdfFieldParent rect, boolean required)
			throws PdfException {
		super(fieldName, value, pageNumber, rect, required);
	}

	@Override
	public FormField toAnnotation() {
		PdfTextField field = new PdfTextField();
		applyProperties(field);

		if (value != null) {
			field.setValue((String) value);
		}

		field.setFontColor(this.getBackgroundColor());
		field.setFont(this.getBorderStyle());
		
		return field;
	}
	
	
}

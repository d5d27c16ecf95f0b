/*
 * Wraps a Date as a widget field and renders it as a TextField annotation. The date is written
 * through DateUtils.formatPdfDate, and the background colour is copied onto the field.
 */
package seltato;

import java.util.Date;

public class DateField extends WidgetField {
	private static final long serialVersionUID = -1150162504700868511L;

	public DateField(String name, Date value, int pageNumber, PdfFieldParent rect, boolean required)
			throws PdfException {
		super(name, value, pageNumber, rect, required);
	}

	@Override
	public FormField toAnnotation() {
		TextField textField = (TextField) applyProperties(new TextField());
		// A null date leaves the text field's value unset instead of failing on the cast.
		if(value != null)
			textField.setValue(DateUtils.formatPdfDate((Date)value));

		textField.setBackgroundColor(getBackgroundColor());
		textField.setFont(getBorderStyle());
		return textField;
	}
}

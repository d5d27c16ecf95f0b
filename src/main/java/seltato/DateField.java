package seltato;

import java.util.Date;

public class DateField extends WidgetField {
	private static final long serialVersionUID = -1150162504700868511L;

	@Override
	public FormField toAnnotation() {
		TextField textField = (TextField) applyProperties(new TextField());
		if(value != null)
			textField.setValue(DateUtils.formatPdfDate((Date)value));

		textField.setBackgroundColor(getBackgroundColor());
		textField.setBorderStyle(getBorderStyle());
		return textField;
	}
}

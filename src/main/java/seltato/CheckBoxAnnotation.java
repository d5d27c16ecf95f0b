/*
 * Wraps a checkbox value as a widget field and turns it into a CheckBoxField annotation. The
 * shared widget properties are copied first, then the value, the flattening (from isReadOnly) and
 * the visibility are set.
 */
package seltato;

public class CheckBoxAnnotation extends WidgetField {
	private static final long serialVersionUID = 8259279075030988278L;

	private boolean readOnly = false;

	public CheckBoxAnnotation(String name, Boolean value, int index, PdfFieldParent appearance) throws PdfException {
		super(name, value, index, appearance, false);
	}

	@Override
	public FormField toAnnotation() {
		CheckBoxField checkBoxField = new CheckBoxField();
		applyProperties(checkBoxField);
		// value must be non-null here, because toString is called on it directly.
		checkBoxField.setValue(value.toString());
		checkBoxField.setFlattened(isReadOnly());
		checkBoxField.setVisible(isVisible());
		return checkBoxField;
	}

	public boolean isReadOnly() {
		return readOnly;
	}
}

/*
 * Holds a choice field's current value, stored as its string form or as null, plus a list of
 * offered options. It turns both into a ComboBoxField annotation after applying the common widget
 * properties.
 */
package seltato;

import java.util.List;

public class ChoiceField extends WidgetField {
	private static final long serialVersionUID = 8259279075030988278L;
	
	private List<String> selectedValues;
	private String currentValue;

	public ChoiceField(String name, Object value, int pageNumber, PdfFieldParent rect, boolean required)
			throws PdfException {
		super(name, value, pageNumber, rect, required);
		this.currentValue = value == null ? null : value.toString();
	}

	/**
	 * Sets the choices that the combo box offers.
	 */
	public void setOptions(List<String> options) {
		// The list is kept by reference, so changes the caller makes before toAnnotation runs show
		// up in the built annotation.
		this.selectedValues = options;
	}
	
	@Override
	public FormField toAnnotation() {
		ComboBoxField comboBox = new ComboBoxField();
		applyProperties(comboBox);
		comboBox.setValue(currentValue);
		comboBox.setOptions(selectedValues);
		return comboBox;
	}
}

package seltato;

import java.util.List;

public class ChoiceField extends WidgetField {
	private static final long serialVersionUID = 8259279075030988278L;
	
	private List<String> selectedValues;
	private String currentValue;
	
	@Override
	public FormField toAnnotation() {
		ComboBoxField comboBox = new ComboBoxField();
		applyProperties(comboBox);
		comboBox.setValue(currentValue);
		comboBox.setOptions(selectedValues);
		return comboBox;
	}
}

/*
 * Keeps a choice field's name, value and options and converts them to an annotation: when
 * CollectionUtils.sizeOf(options) is below two it becomes a check box, otherwise a radio button
 * carrying the options, and both receive the shared widget properties.
 */
package seltato;

import java.util.List;

public class ChoiceField2 extends WidgetField {
	
	private static final long serialVersionUID = 8259279075030988278L;
	private List<String> options;
	private String value3;

	public ChoiceField2(String name, Object value, int pageNumber, PdfFieldParent rect, boolean required)
			throws PdfException {
		super(name, value, pageNumber, rect, required);
		// The value is stored as its string form so that either field kind can take it; a null
		// value stays null.
		this.value3 = value != null ? value.toString() : null;
	}

	@Override
	public FormField toAnnotation() {

		FormField field = null;
		
		if (CollectionUtils.sizeOf(this.options)<2) 
		{
			CheckBoxField2 f = new CheckBoxField2();
			f.setValue(this.value3);
			field = f;
		}
		else
		{
			RadioButtonField f = new RadioButtonField();
			f.setOptions(options);
			f.setValue(this.value3);
			field = f;
		}
		
		applyProperties(field);
							
		return field;
	}
	
	
}

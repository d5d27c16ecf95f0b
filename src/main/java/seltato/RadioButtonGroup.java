/*
 * Treats a button field's dictionary as a radio group parent and writes its selected state to V.
 */
package seltato;

import java.text.ParseException;

public class RadioButtonGroup extends FormField2
{
	/**
	 * The base is rejected unless it reports a radio button, or it has zero flags and a Kids
	 * entry.
	 */
	protected RadioButtonGroup(FormField2 base) throws ParseException
	{
		super(base.getDictionary());

		boolean hasKids = dictionary.containsKey("Kids");  
		
		if (!base.isRadioButton() && (hasFlags() || !hasKids))
		{
			throw new ParseException("Field cannot parsed as a radio button.", 0);
		}		
	}

	
	public void setRadioValue(PdfDocument pdfDoc, String rbStateName) throws ParseException
	{
		// A null or empty state clears V; otherwise V becomes the state name prefixed with a
		// slash. The dictionary is registered with the document afterwards.
		if (StringUtils.isNullOrEmpty(rbStateName)) dictionary.remove("V");
		else dictionary.put("V", new PdfName("/"+rbStateName));
		
		pdfDoc.createEntry(dictionary);
	}


}

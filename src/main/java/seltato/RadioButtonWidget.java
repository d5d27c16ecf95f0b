/*
 * Models one radio button widget whose states are the keys of its normal appearance dictionary:
 * the first key that isFalseValue accepts is the off state, and the first other key is the on
 * state. Its full name is the parent group's name plus the on state and RADIO_SUFFIX. setChecked
 * writes AS on the widget and keeps the parent group's V in step.
 */
package seltato;

import java.text.ParseException;
import java.util.List;
import java.util.stream.Collectors;

public class RadioButtonWidget extends FormField2
{	
	public static String RADIO_SUFFIX  = "_SecSignRB";
	
	private String stateKey;
	private RadioButtonGroup parent;

	private String onStateKey;


	/**
	 * "a.b.c" gives "a.b"; a name with no dot is returned unchanged.
	 */
	public static String stripLastSegment(String name)
	{
		int i = name.lastIndexOf('.');
		if (i>-1) return name.substring(0, i);
		return name;
	}
	
	protected RadioButtonWidget(PdfDictionary dictionary) throws ParseException
	{
		super(dictionary);
		
		// The parent is resolved here, so a Parent that createButtonField does not turn into a
		// RadioButtonGroup fails at construction with a ClassCastException.
		setFullName( getParentField().getFullName() + "." + getOnStateName() + RADIO_SUFFIX );
	}
	
	
	public void setChecked(PdfDocument pdfDoc, boolean b) throws ParseException
	{
		String stateOn = getOnStateName();
		String stateOff = getStateName();
		
		String value;
		
		if (b) value=stateOn;
		else value=stateOff;
		
		dictionary.put("AS", new PdfName("/" + value));
		pdfDoc.createEntry(dictionary);

		// The parent's value is read before anything changes. Unchecking clears the parent's V
		// only when it names this widget's on state, so another button's selection is left as it
		// is.
		String parentValue = getParentField().getValue();
		
		if (b)
		{
			getParentField().setRadioValue(pdfDoc, value);
		}
		else
		{
			if (SoapRequestUtils.equalsNullSafe(parentValue, stateOn))
			{
				getParentField().setRadioValue(pdfDoc, null);
			}
		}
	}
	
	
	/**
	 * Resolved once and cached for later calls.
	 */
	private final RadioButtonGroup getParentField() throws ParseException
	{
		if (parent == null)
		{
			FormField3 f = FormField2.createButtonField(dictionary.getTyped("Parent", PdfDictionary.class));
			parent = (RadioButtonGroup) f;
		}
		
		return parent;
	}
	
	
	/**
	 * Results are cached only when found. A missing AP/N, or no suitable key, returns null without
	 * caching, so the next call looks again.
	 */
	private final String getOnStateName() throws ParseException
	{
		if (onStateKey != null) return onStateKey;
		
		PdfDictionary apDict = getNormalAppearanceDict();
		if (apDict == null) return null;
		
		List<String> keys = apDict.getKeys().stream().filter(k -> !isFalseValue(k)).collect(Collectors.toList());
		if (keys.isEmpty()) return null;
		
		onStateKey = keys.get(0);
		return onStateKey;
	}
	
	private final String getStateName() throws ParseException
	{
		if (stateKey != null) return stateKey;
		
		PdfDictionary apDict = getNormalAppearanceDict();
		if (apDict == null) return null;
		
		List<String> keys = apDict.getKeys().stream().filter(FormField2::isFalseValue).collect(Collectors.toList());
		if (keys.isEmpty()) return null;
		
		stateKey = keys.get(0);
		return stateKey;
	}

	
	@Override
	public Boolean getState() throws ParseException
	{
		String val = super.getValue();
		return SoapRequestUtils.bothNonNullEqual(val, getOnStateName());
	}
	

	@Override
	public boolean hasOnOffState()
	{
		return true;
	}
	
	
}

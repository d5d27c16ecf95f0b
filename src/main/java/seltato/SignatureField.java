/*
 * A signature field that reads its dictionary exactly as FormField3 does and adds nothing.
 */
package seltato;

import java.text.ParseException;

public class SignatureField extends FormField3
{

	public SignatureField(PdfDictionary dictionary)
		throws ParseException
	{
		super(dictionary);
	}
	
}

/*
 * Sign response that hands the signed records straight to the shared response base class.
 */
package seltato;

public class SignResponse
	extends SignatureResponse2
{
	public SignResponse (
		DocumentData[] records)
	{
		super(records);
	} // constructor

} // SignResponse

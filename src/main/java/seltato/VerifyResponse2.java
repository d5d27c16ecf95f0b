/*
 * Verify response: the verifier's status code plus the processed records, both fixed at
 * construction.
 */
package seltato;

public class VerifyResponse2
extends SignatureResponse2
{
	private int resultCode;

	public VerifyResponse2 (
	  int resultCode,
	  DocumentData[] records)
	{
		super(records);
		
		this.resultCode = resultCode;
	} //VerifyResponse constructor

	public int getResultCode() {
		return resultCode;
	}

} // VerifyResponse2

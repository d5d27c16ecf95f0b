package seltato;

/**
 * Structure of sign or verify response, usually subclassed.
 *
 */
public abstract class SignatureResponse2
{
	/**
	 * Holds the caller's array itself, so later changes to it show here.
	 */
	private DocumentData[] records;

	protected SignatureResponse2 (
	  DocumentData[] records)
	{
		this.records = records;
	} //constructor

	/**
	 * The records as the SOAP response carries them, under the name of the request's parameter.
	 */
	public DocumentData[] getSignatureRecord() {
		return records;
	}

} // SignatureResponse2

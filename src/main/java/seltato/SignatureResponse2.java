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

} // SignatureResponse2

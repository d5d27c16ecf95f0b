/*
 * Exception for share errors, built from a message and optionally a cause, both passed to
 * SeltaToRuntimeException.
 */
package seltato;

public class ShareException extends SeltaToRuntimeException
{
	private static final long serialVersionUID = -4876386716218019171L;


	public ShareException (String message)
	{
		super (message);
	}


	public ShareException (String message, Throwable cause)
	{
		super (message, cause);
	}
}

package seltato;

/**
 * A certificate profile is missing, ambiguous or does not allow what a request asks for; the
 * error code goes into the response.
 */
public class CertProfileException extends ErrorCodeException
{
	private static final long serialVersionUID = 1L;

	public CertProfileException(String message, int errorCode)
	{
		// The error code is handed to ErrorCodeException, which carries it into the response.
		super(message, errorCode);
	}

	public CertProfileException(String message, int errorCode, Throwable cause)
	{
		super(message, errorCode, cause);
	}
}

/*
 * Exception for configuration errors, carrying a message and optionally a cause, both handed to
 * SeltaToRuntimeException.
 */
package seltato;

public class ConfigurationException extends SeltaToRuntimeException
{
	private static final long serialVersionUID = 5226024113766299257L;


	public ConfigurationException (String message)
	{
		super (message);
	}


	public ConfigurationException (String message, Throwable cause)
	{
		super (message, cause);
	}
}

/*
 * A VersionedMessage that only passes message code and version to its parent.
 */
package seltato;

public class SessionRequest extends VersionedMessage
{

	public SessionRequest(int messageCode, int version)
	{
		super(messageCode, version);
	}

}

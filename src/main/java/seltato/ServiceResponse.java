/*
 * A BaseAuthSession that only passes code and version to its parent.
 */
package seltato;

public class ServiceResponse extends BaseAuthSession
{

	public ServiceResponse(int code, int version)
	{
		super(code, version);
	}

}

/*
 * Defines a user group by handing a label, two code strings and three SecSign ID REST method names
 * to its superclass.
 */
package seltato;

public class SecSignIdUserInfoPermissions extends DefaultUserGroup
{

	private static final String[] userInfoEndpoints =
	{
		"welroren.secsignid.rest.v1.SecSignId.getUserDetails",
    	"welroren.secsignid.rest.v1.SecSignId.getUserDetailsProfile",
    	"welroren.secsignid.rest.v1.SecSignId.checkSecSignExists",
	};
	
	public SecSignIdUserInfoPermissions()
	{
		super("SecSign ID User Information", "70099000", "70099001", userInfoEndpoints);
	}
}

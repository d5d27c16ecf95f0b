/*
 * Business logic for StripeTAType records, plus a static lookup from a numeric type to a readable
 * name.
 */
package seltato;

import welroren.mobile.bo.StripeTAType;

public class StripeTaTypeBl extends BusinessLogic<StripeTAType> {

	public StripeTaTypeBl(final AppContext context, final SecAppServerThread session) {
		super(context, session);
	}

	@Override
	protected StripeTAType newBo() {
		return new StripeTAType();
	}
	
	public static String stripeTaTypeName(final int ta_type) {

		// Only 1 and 2 have names; any other value, such as 0 or 3, gives "Unknown".
		if (ta_type == 1)
		{
			return "User Contingent";
		}
		if (ta_type == 2)
		{
			return "User Contingent Subscription";
		}
		else
		{
			return "Unknown";
		}
		
	}
}

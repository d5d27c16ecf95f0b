/*
 * Data access for eID configuration type records, plus a mapping from a numeric type to its
 * display name.
 */
package seltato;

import welroren.mobile.bo.EidConfigType;

/**
 * Data access object for eID configuration types
 */
public class EidConfigTypeDao extends BusinessLogic<EidConfigType> {
	public EidConfigTypeDao (AppContext appContext, SecAppServerThread secAppServerThread) {
		super (appContext, secAppServerThread);
	}

	@Override
	protected EidConfigType newBo () {
		return new EidConfigType ();
	}

	/**
	 * Types 1 and 2 match those accepted by EidConfigService; any other number, e.g. 5, gives
	 * "Unknown (5)".
	 */
	public static String getTypeName (int type) {
		switch (type) {
			case 1:
				return "eID-Service";
			case 2:
				return "AusweisIdent";
			default:
				return "Unknown (" + type + ")";
		}
	}

}

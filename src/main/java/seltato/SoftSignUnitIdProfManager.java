package seltato;

import welroren.secpki.bo.SoftSignUnitIdProf;

/** Class providing methods to access the data of soft sign unit id profs in the database.
 */
public class SoftSignUnitIdProfManager extends BusinessLogic <SoftSignUnitIdProf> {

	public SoftSignUnitIdProfManager() {
	}

	/** The manager bound to the session (BusinessLogicRegistry makes it so). */
	public SoftSignUnitIdProfManager(AppContext context, SecAppServerThread session) {
		super(context, session);
	}

	/**
	 * Each call returns a fresh empty SoftSignUnitIdProf, so no two callers share one BO.
	 */
	@Override
	// creates and returns an empty instance of the SoftSignUnitIdProf class
	protected SoftSignUnitIdProf newBo() {
		return new SoftSignUnitIdProf();
	}

}

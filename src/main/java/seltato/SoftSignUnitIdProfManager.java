package seltato;

import welroren.secpki.bo.SoftSignUnitIdProf;

/** Class providing methods to access the data of soft sign unit id profs in the database.
 */
public class SoftSignUnitIdProfManager extends BusinessLogic <SoftSignUnitIdProf> {

	/**
	 * Each call returns a fresh empty SoftSignUnitIdProf, so no two callers share one BO.
	 */
	@Override
	// creates and returns an empty instance of the SoftSignUnitIdProf class
	protected SoftSignUnitIdProf newBo() {
		return new SoftSignUnitIdProf();
	}

}

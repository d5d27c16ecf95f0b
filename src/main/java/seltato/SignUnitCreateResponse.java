package seltato;

import welroren.secpki.bo.SoftSignUnit;

/**
 * The result of creating a soft sign unit: the stored unit (with its new id).
 */
public class SignUnitCreateResponse {

	/**
	 * The stored unit, which carries the id given to it when it was stored.
	 */
	private final SoftSignUnit unit;

	public SignUnitCreateResponse(SoftSignUnit unit) {
		this.unit = unit;
	}

	public SoftSignUnit getUnit() {
		return unit;
	}

	/** Same as {@link #getUnit()}. */
	public SoftSignUnit getResult() {
		return unit;
	}
}

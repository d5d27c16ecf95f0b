/*
 * Names a kind of object that can sit in a signature position; validate requires a name of at most
 * 255 characters and checks for null before reading the length.
 */
package welroren.workflow.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

public class WflSigPosObjType extends Entity {
	/**
	 * These are boxed Long constants, so compare them with equals; == holds only when both sides
	 * come from the small-value cache that Long.valueOf keeps.
	 */
	static public final Long typeIdOne = 1L;
	static public final Long typeIdTwo = 2L;
	
	private static final long serialVersionUID = 20210612001L;
	private static final String[] attributeNames = { "Name" };

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		final String name = getName();
		if (name == null)
			throw new LookupException(this, "Name", BoErrorType.MISSING);

		if (name.length() > 255)
			throw new LookupException(this, "Name", BoErrorType.TOO_LONG);
	}
}

package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

import welroren.pintan.bo.PinError;

/**
 * A data access object (DAO) that provides access to the PIN error table of the
 * SEC.
 */
public class PinErrorDao extends BusinessLogic<PinError> {
	public PinErrorDao(AppContext context, SecAppServerThread session) {
		super(context, session);
	}

	@Override
	protected PinError newBo() {
		return new PinError();
	}

	/**
	 * Saves a PIN error object into the database.
	 * 
	 * @param con
	 *            A current JDBC communication handler to the database.
	 * @param pinId
	 *            The ID of the PIN account
	 * @param pin
	 *            The wrongly entered PIN; only the occurrence of the error is
	 *            stored, not the PIN itself
	 * @throws StatusException
	 *             Thrown if the PIN error recording has failed.
	 * @throws LookupException
	 *             Thrown if there a lookup error.
	 * @throws SQLException
	 *             A save of the PIN error to the database has failed.
	 */
	public void recordPinError(Connection con, Long pinId, String pin)
			throws SQLException, StatusException, LookupException {
		PinError pinError;

		pinError = new PinError();
		pinError.setDateUsed(new Date());
		pinError.setPinId(pinId);
		// The pin argument is never written. The entered-PIN column always gets an empty string,
		// so only the date and the account of each failure are kept.
		pinError.setPin("");

		upsertBo(pinError, con, false);
	}
}

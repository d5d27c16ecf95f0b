package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.pintan.bo.PinTanAdmin;

/**
 * A data access object (DAO) that provides access to the PIN/TAN policies table
 * of the SEC.
 * 
 */
public class PinTanAdminDao extends BusinessLogic<PinTanAdmin> {
	public PinTanAdminDao(AppContext context, SecAppServerThread session) {
		super(context, session);
	}

	@Override
	protected PinTanAdmin newBo() {
		return new PinTanAdmin();
	}

	/**
	 * Provides a default PIN and TAN policy.
	 * 
	 * @param policyType
	 *            the policy type; types without own defaults get the general
	 *            default values.
	 * @param orgId
	 *            The organization ID of the recently created policy.
	 * @return
	 */
	public static PinTanAdmin createDefaultPolicy(int policyType, Long orgId) {
		// Every type starts with all character classes allowed, and the cases below only override.
		// The fixed-length types 5, 6 and 8 are one-time use. Type 5 is 6 digits valid for 300
		// seconds, type 6 is 4 characters valid for 600 seconds with 5 failures, and type 8 is 8
		// lower-case letters or digits valid for 7200 seconds.
		PinTanAdmin retVal;

		retVal = new PinTanAdmin();
		retVal.setOrgId(orgId);
		retVal.setPolicyType((long) policyType);

		retVal.setDigitsAllowed(true);
		retVal.setLowerCaseAllowed(true);
		retVal.setUpperCaseAllowed(true);
		retVal.setSpecialCharsAllowed(true);

		// All types not listed below get the default values.
		switch (policyType) {
		case 5:
			retVal.setMinPinLength(6);
			retVal.setMaxPinLength(6);
			retVal.setLockoutMode(0);
			retVal.setLowerCaseAllowed(false);
			retVal.setUpperCaseAllowed(false);
			retVal.setSpecialCharsAllowed(false);
			retVal.setValiditySeconds(5 * 60);

			retVal.setOneTimeUse(true);
			break;

		case 4:
			retVal.setActivationRequired(Boolean.FALSE);
			retVal.setMinAccountLength(4);
			retVal.setMaxAccountLength(100);

			retVal.setMinPinLength(4);
			retVal.setMaxPinLength(255);
			retVal.setMaxFailures(10); // max. failures during authentication
			retVal.setExpiryMinutes(30);
			retVal.setValidationPeriod(5);
			
			retVal.setGlobalPinActive(true);
			
			retVal.setGlobalPinId(1l);
			retVal.setGlobalPinAccess(true);
			break;

		case 6:
			retVal.setMinPinLength(4);
			retVal.setMaxPinLength(4);
			retVal.setMaxFailures(5);
			retVal.setValiditySeconds(10 * 60);

			retVal.setOneTimeUse(true);
			break;

		case 8:
			retVal.setMinPinLength(8);
			retVal.setMaxPinLength(8);
			retVal.setUpperCaseAllowed(false);
			retVal.setSpecialCharsAllowed(false);
			retVal.setConfusableChars("o0il");
			retVal.setValiditySeconds(2 * 60 * 60);

			retVal.setOneTimeUse(true);
			break;
		
		case 9:
			retVal.setMinPinLength(5);
			retVal.setMaxPinLength(255);

			// max. failures during authentication
			retVal.setMaxFailures(5);

			retVal.setLockoutMode(1);
			break;

		// Used for type 1 and every other unlisted type: account name and PIN of 6 to 255
		// characters, lock after 3 failures, and no activation required.
		default:
			retVal.setActivationRequired(false);

			retVal.setMinAccountLength(6);

			retVal.setMaxAccountLength(255);

			retVal.setMinPinLength(6);
			retVal.setMaxPinLength(255);
			retVal.setMaxFailures(3); // max. failures during authentication
			break;
		}

		return retVal;
	}

	/**
	 * Searches for a specific PIN/TAN policy or alternatively returns a default
	 * policy on the basis of a given valid request. See
	 * {@link #createDefaultPolicy(int, Long)} for default values of a type of a PIN/TAN
	 * policy.
	 * 
	 * @param con
	 *            As current JDBC communication handler to the database.
	 * @param policyType
	 *            The type of the requested PIN/TAN policy.
	 * @param orgId
	 *            The organization ID the PIN/TAN policy belongs to.
	 * @return The found policy, or a new PIN/TAN policy configured with
	 *         default values.
	 * @throws SQLException
	 *             An read access to the supplied SQL database has failed.
	 * @throws StatusException
	 *             If orgId is null or more than one policy is found.
	 */
	public PinTanAdmin findPolicy(Connection con, int policyType, Long orgId)
			throws SQLException, StatusException {
		PinTanAdmin _this;
		PinTanAdmin admin;
		List<PinTanAdmin> admins;

		if (orgId == null)
			throw new StatusException("Cannot get password policy for type " + policyType
					+ ". OrgID is null.");

		admin = new PinTanAdmin();
		admin.setOrgId(orgId);
		admin.setPolicyType((long) policyType);

		admins = findByExample(admin, con);
		// More than one row per org and type is inconsistent and throws. No row yields defaults,
		// which are not persisted.
		if (!admins.isEmpty()) {
			if (admins.size() > 1)
				throw new StatusException("There are " + admins.size()
						+ " PinTanAdmin entries for org with ID " + orgId + " of policy type "
						+ policyType + ".");
			else {
				_this = admins.get(0);
				// Policy type 4 falls back to a minimum account name length of 4
				// if none is stored.
				if (_this.getPolicyType() == 4) {
					// Only stored type 4 policies get this repair, and the value 4 matches the
					// type 4 default. Other types keep their stored values as they are.
					if (_this.getMinAccountLength() == null || _this.getMinAccountLength() < 1) {
						_this.setMinAccountLength(4);
					}
				}
				return (_this);
			}
		} else {
			// Not found, return default.
			return (createDefaultPolicy(policyType, orgId));
		}
	}

	/**
	 * Inserts a PIN/TAN policy into the database, replacing an existing entry
	 * with the same org and policy type.
	 * 
	 * @param con
	 *            A current JDBC communication handler to the database.
	 * @param req
	 *            A request holding a fully-populated PinTanAdmin structure.
	 * @return The response with status code and message.
	 * @throws SQLException
	 *             Thrown in case the database cannot be reached, for another
	 *             error with the database, or if not exactly one entry would be
	 *             replaced.
	 * @throws StatusException
	 *             Thrown in case of a general error.
	 * @throws BoException
	 *             Thrown if some BO operation yielded an error.
	 * @throws LookupException 
	 * 			   Thrown if there a lookup error.
	 */
	public WritePinTanAdminErrorResponse writePolicy(Connection con,
			WritePinTanAdminRequest req) throws SQLException, BoException, StatusException,
			LookupException {
		Long orgId;
		long count, updated;
		PinTanAdmin info, admin;
		WritePinTanAdminErrorResponse resp;

		resp = new WritePinTanAdminErrorResponse();

		if (null == req) {
			resp.setStatusCode(105);
			resp.setStatusMsg("missing object welroren.pintan.bo.ReqWritePinTanAdmin in request");
		} else {
			if (null == req.getPinTanAdmin()) {
				resp.setStatusCode(105);
				resp.setStatusMsg("missing object PinTanAdmin in request");
				return (resp);
			}
			info = req.getPinTanAdmin();
			if (null == info) {
				resp.setStatusCode(1200);
				resp.setStatusMsg("missing request data: PinTanAdmin missing");
				return (resp);
			} else {
				orgId = info.getOrgId();
				if (null == orgId) {
					resp.setStatusCode(105);
					resp.setStatusMsg("missing OrgId in object PinTanAdmin in request");
					return (resp);
				}

				// The default is written into the request's own object, so the row is stored with
				// type 1 and the lookup below uses it.
				if (info.getPolicyType() == null) {
					info.setPolicyType(1l);
				}

				admin = new PinTanAdmin();
				admin.setOrgId(orgId);
				admin.setPolicyType(info.getPolicyType());
				// Org and policy type act as the key. More than one existing row aborts before
				// anything is written.
				count = countRows(admin, con);
				if (count > 1)
					throw new SQLException("There are " + count + " PinTanAdmin entries for org with ID "
							+ orgId + " and policy type " + info.getPolicyType() + ".");
				else {
					if (count == 1) {
						// Replace the old data set.
						Logger.logVerbose("Changing PinTanAdmin data for org " + orgId
								+ " and policy type " + info.getPolicyType() + " in SecPKI's data base.");
						// Replaces the row matched by the org and type template. Any count other
						// than 1 throws.
						updated = replaceBo(info, admin, con);
						if (updated != 1)
							throw new SQLException("Updated " + updated + " PinTanAdmin entries for org with ID "
									+ orgId + " and policy type " + info.getPolicyType() + ". Must be exactly 1!");
					} else {
						// Create new data set.
						Logger.logVerbose("Creating PinTanAdmin data for org " + orgId
								+ " and policy type " + info.getPolicyType() + " in SecPKI's data base.");
						upsertBo(info, con);
					}

					resp.setStatusCode(0);
					resp.setStatusMsg("OK");
				}
			}
		}

		return (resp);
	}
}

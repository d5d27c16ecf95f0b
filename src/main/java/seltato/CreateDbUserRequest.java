package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Carries the user name, password, database name, host and schema for a new database user; each
 * stays null until set.
 */
public class CreateDbUserRequest extends SecPKIRequest {

	/**
	 * Changing this value stops previously serialized instances of this class from deserializing.
	 */
	private static final long	serialVersionUID	= 100004L;

	private String	userName;

	/**
	 * Not transient, so the password is written into the serialized request.
	 */
	private String	password;

	private String	dbName;

	private String	dbHost;

	private String	dbSchema;

	/**
	 * @param userName
	 *            the userName to set
	 */
	public void setUserName(final String userName) {
		this.userName = userName;
	}

	/**
	 * @return the userName
	 */
	public String getUserName() {
		return this.userName;
	}

	/**
	 * @param password
	 *            the password to set
	 */
	public void setPassword(final String password) {
		this.password = password;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return this.password;
	}

	/**
	 * @param dbName
	 *            the dbName to set
	 */
	public void setDbName(final String dbName) {
		this.dbName = dbName;
	}

	/**
	 * @return the dbName
	 */
	public String getDbName() {
		return this.dbName;
	}

	/**
	 * @param dbHost
	 *            the dbHost to set
	 */
	public void setDbHost(final String dbHost) {
		this.dbHost = dbHost;
	}

	/**
	 * @return the dbHost
	 */
	public String getDbHost() {
		return this.dbHost;
	}

	/**
	 * @param dbSchema
	 *            the dbSchema to set
	 */
	public void setDbSchema(final String dbSchema) {
		this.dbSchema = dbSchema;
	}

	/**
	 * @return the dbSchema
	 */
	public String getDbSchema() {
		return this.dbSchema;
	}

	@Override
	public String getRequestName() {
		return "welroren.secappserver.pki.ControlSecAppServer.reqCreateDbUser";
	}

	@Override
	public SecPKIResponse getErrorResponse(final int errorNumber, final String description) {
		// Errors come back as the error type paired with this request, carrying the given number
		// and description.
		return new CreateDbUserErrorResponse(errorNumber, description);
	}

}

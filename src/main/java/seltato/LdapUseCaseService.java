package seltato;

import java.sql.Connection;

import welroren.mobile.bo.ExtLdapUseCase;

/**
 * Business logic for ExtLdapUseCase rows, which link an LDAP directory to a use case ID.
 */
public class LdapUseCaseService extends BusinessLogic<ExtLdapUseCase> {

	
	public LdapUseCaseService(AppContext context, SecAppServerThread session) {
		super(context, session);
	}

	/**
	 * @param ldapDirID ID of the LDAP directory
	 * @param useCaseID the ID as specified in {@link LdapUseCaseType}
	 * @return true when the ldapdir is also known for this usecase
	 */
	public boolean isSuitableForUseCase(final Long ldapDirID, final int useCaseID, Connection conn) throws StatusException {
		if (ldapDirID ==null ) {
			throw new StatusException("Cannot check if the LDAP connector is suitable for the use case '" + useCaseID + "' since the extLdapDirID is null.");
		}
		

		final ExtLdapUseCase pattern = new ExtLdapUseCase();
		pattern.setUseCaseId((long) useCaseID);
		pattern.setExtLdapDirId(ldapDirID);
		final boolean result;
		try {
			result = countRows(pattern, conn) > 0;
		} catch (Exception e) {
			throw new StatusException("Cannot check if the LDAP connector '" + ldapDirID + "' is suitable for the use case '" + useCaseID + "': " + e.getMessage(), e);
		}
		Logger.logVerbose("The LDAP connector '" + ldapDirID + "' is " + (result ? "" : "not ") + "suitable for the use case '" + useCaseID + "'.");
		return result;
	}


	@Override
	protected ExtLdapUseCase newBo() {
		return new ExtLdapUseCase();
	}

}

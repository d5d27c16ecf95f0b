/*
 * Maps LDAP use case codes to their names and stores LdapUseCaseType rows through BusinessLogic,
 * with a list insert that fixes two arguments.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.LdapUseCaseType;

public class LdapUseCaseTypeDao extends BusinessLogic<LdapUseCaseType> {

    /**
     * Codes 2 and 4, and any value outside 1 to 14, fall to the generic text, e.g. 4 gives
     * "Unknown ldap usecase".
     */
    public static String useCaseName(int type) {
        switch (type) {
            case 1: return "UCSecSignCreation";
            case 3: return "UCDashboardLogin";
            case 5: return "UCGetProfileData";
            case 6: return "UCCheckUserGroupAccountCreation";
            case 7: return "UCCheckUserGroupRemoteSign";
            case 8: return "UCCheckUserGroupLocalSign";
            case 9: return "UCSAMLLoginLDAP";

            case 10: return "UCRESTLoginLDAP";
            case 11: return "UCLTAAccessUserGroup";
            case 12: return "UCEnrollmentLDAP";
            case 13: return "UCCheckUserGroupDocuSignDSA";
            case 14: return "UCSignaturePortalSigner";
            default: return "Unknown ldap usecase";
        }
    }

    public LdapUseCaseTypeDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected LdapUseCaseType newBo() {
        return new LdapUseCaseType();
    }

    @Override
    public void insertBoList(List<LdapUseCaseType> list, Connection connection) throws StatusException, SQLException, BoException {
        insertBoList(list, false, 0, connection);
    }
}

package seltato;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import welroren.mobile.bo.GrpLoginMethod;
import welroren.user.bo.UserConfig;

public class SecSignIdRestResource extends UserRestResource {
    private boolean adminPwdChange;

    /**
     * Returns the IDs of the login methods allowed for the user in the "DASHBOARD" context. A null
     * user name or a failed lookup gives an empty array, never null.
     */
    private final Integer[] getAllowedLoginMethods(String userName, AppContext appContext, Connection connection) {
        Logger.logVerbose("Login: looking up the allowed login methods for: " + userName);

        List<Integer> entries = new ArrayList<Integer>();
        if (userName != null) {
            try {
                GrpLoginMethod[] allLogins = UserGroupLookup.getLoginMethods("DASHBOARD", userName, null, serverSettings, getLoginContext(), connection);
                for (GrpLoginMethod loginMethod : allLogins) {
                    entries.add(Integer.valueOf(loginMethod.getLoginMethodId().intValue()));
                }
            } catch (StatusException | SQLException e) {
                Logger.logException(e, "Failed to get login methods for the user '" + userName + "'");
            }
        }

        // Passing a zero-length array lets toArray allocate an Integer[] of exactly the list's
        // size.
        return entries.toArray(new Integer[0]);
    }

    // Fills the template placeholders with the SecSign ID delegation block settings.
    private static void putDelegationSettings(Map<String, String> map, UserConfig userConfig) {
        // If either argument is null, nothing is written and the map keeps any earlier values.
        if (userConfig != null && map != null) {
            map.put("%secsigniddeltype%", userConfig.getSecSignIdDelTypeId().toString());
            map.put("%secsigniddelcerts%", userConfig.getDelBlckSecSCerts().toString());
            map.put("%secsigniddeldelpass%", userConfig.getDelBlckSecSDelPass().toString());
            map.put("%secsigniddeldisrest%", userConfig.getDelBlckSecSDisRest().toString());
            map.put("%secsigniddelfidocrd%", userConfig.getDelBlckSecSFidoCrd().toString());
            map.put("%secsigniddelsmartcard%", userConfig.getDelBlckSecSSmartCd().toString());
            map.put("%secsigniddelhistory%", userConfig.getDelBlckSecSHistory().toString());
            map.put("%secsigniddelmobdevs%", userConfig.getDelBlckSecSMobDevs().toString());
            map.put("%secsigniddelplugreg%", userConfig.getDelBlckSecSPlugReg().toString());
            map.put("%secsigniddelprofile%", userConfig.getDelBlckSecSProfile().toString());
            map.put("%secsigniddelremsiga%", userConfig.getDelBlckSecSRemSigA().toString());
            map.put("%secsigniddelremusgr%", userConfig.getDelBlckSecSRemUsGr().toString());
            map.put("%secsigniddelrestotp%", userConfig.getDelBlckSecSResTOTP().toString());
            map.put("%secsigniddelsoftkey%", userConfig.getDelBlckSecSSoftkey().toString());
            map.put("%secsigniddelwrkflow%", userConfig.getDelBlckSecSWrkflow().toString());
        }
    }

}

package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.AutoGenCertCond;

/**
 * Business logic of the conditions under which users get a certificate generated automatically
 * (table AutoGenCertCond): a certificate profile per e-mail domain of an organisation.
 */
public class AutoGenCertCondDao extends BusinessLogic<AutoGenCertCond> {

    public AutoGenCertCondDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected AutoGenCertCond newBo() {
        return new AutoGenCertCond();
    }

    /**
     * The conditions matching the set attributes of the pattern, in the order of the condition's
     * comparison (e-mail domain first).
     */
    @NotNull
    public List<AutoGenCertCond> findAll(@NotNull AutoGenCertCond pattern, Connection connection) throws SQLException {
        // The found conditions are copied before sorting, in the order of AutoGenCertCond's
        // comparison.
        List<AutoGenCertCond> list = new java.util.ArrayList<>(findByExample(pattern, connection));
        java.util.Collections.sort(list);
        return list;
    }

    /**
     * The certificate profile for the users of the org with the e-mail address: that of the
     * condition for the address's domain, else that of the condition without a domain (the
     * default); null if neither exists.
     */
    public Long findCertProfileId(@NotNull Long orgId, String emailAddress, Connection connection) throws SQLException {
        final AutoGenCertCond pattern = new AutoGenCertCond();
        pattern.setOrgId(orgId);
        // Only the part after the last @ is the domain. With no address or no @ the domain is
        // null, and only the default can apply.
        final int at = emailAddress == null ? -1 : emailAddress.lastIndexOf('@');
        final String domain = at < 0 ? null : emailAddress.substring(at + 1).trim();
        Long defaultProfileId = null;
        for (AutoGenCertCond condition : findAll(pattern, connection)) {
            // A blank domain marks the default. If there are several, the last one in sort order
            // wins.
            if (StringUtils.isBlank(condition.getEmailDomain())) {
                defaultProfileId = condition.getCertProfileId();
            } else if (domain != null && domain.equalsIgnoreCase(condition.getEmailDomain().trim())) {
                return condition.getCertProfileId();
            }
        }
        return defaultProfileId;
    }
}

package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.secpki.bo.OrgCACheckConf;
import welroren.secpki.bo.TrustedCA;

/**
 * Business logic for the trusted CAs (trust centers): reading them, their check configuration per
 * organization, and the settings that switch the downloads of the certificate stack, the
 * algorithm catalogue and the trusted lists on.
 */
public class TrustCenterDetail extends BusinessLogic<TrustedCA> {

    /**
     * @param context the application context.
     * @param session the current application server session used for database access.
     */
    public TrustCenterDetail(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected TrustedCA newBo() {
        return new TrustedCA();
    }

    /**
     * @return all trusted CAs.
     */
    public List<TrustedCA> getTrustedCAs(Connection connection) throws SQLException {
        return findByExample(new TrustedCA(), connection);
    }

    /**
     * @return the trusted CAs that match the example.
     */
    public List<TrustedCA> query(TrustedCA example, Connection connection) throws SQLException {
        return findByExample(example, connection);
    }

    /**
     * @param enabledOnly true for the enabled trusted CAs only.
     * @param orgId the organization.
     * @param connection the connection to use.
     * @return the trusted CAs of the organization.
     */
    public List<TrustedCA> findByOrgId(boolean enabledOnly, Long orgId, Connection connection) throws SQLException {
        TrustedCA example = new TrustedCA();
        example.setOrgId(orgId);
        if (enabledOnly) {
            example.setEnabled(Boolean.TRUE);
        }
        return findByExample(example, connection);
    }

    /**
     * Sets how the certificates of a trusted CA are checked for an organization; the check
     * configuration row is created when the organization has none for this CA.
     *
     * @param trustedCaId the trusted CA.
     * @param checkType the check type.
     * @param orgId the organization.
     * @param connection the connection to use.
     */
    public void updateCheckType(Long trustedCaId, int checkType, Long orgId, Connection connection)
            throws SQLException, StatusException, BoException {
        OrgCACheckConfService checkConfs = new OrgCACheckConfService(context, null);
        OrgCACheckConf where = new OrgCACheckConf();
        where.setTrustedCaId(trustedCaId);
        where.setOrgId(orgId);
        List<OrgCACheckConf> found = checkConfs.findByExample(where, connection);
        if (found.isEmpty()) {
            OrgCACheckConf conf = new OrgCACheckConf();
            conf.setTrustedCaId(trustedCaId);
            conf.setOrgId(orgId);
            conf.setCheckType(Long.valueOf(checkType));
            checkConfs.insertBo(conf, connection);
        } else {
            OrgCACheckConf values = new OrgCACheckConf();
            values.setCheckType(Long.valueOf(checkType));
            checkConfs.replaceBo(values, where, connection);
        }
    }

    /**
     * @return whether the scheduled download of the certificate stack is switched on.
     */
    public boolean isCertStackDownloadEnabled() {
        return context.getServerOptions().isCertStackImportDownloadEnabled();
    }

    /**
     * @return whether the scheduled download of the algorithm catalogue is switched on.
     */
    public boolean isAlgoCatalogDownloadEnabled() {
        return context.getServerOptions().isAlgoCatImportDownloadEnabled();
    }

    /**
     * @return whether the scheduled download of the eIDAS trusted lists is switched on.
     */
    public boolean isTrustedListsDownloadEnabled() {
        return context.getServerOptions().isEidasTrustedListsDownloadEnabled();
    }
}

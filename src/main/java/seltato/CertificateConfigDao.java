package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.secpki.bo.CertificateConf;

/**
 * Business logic of the certificate configuration of the organisations (table CertificateConf,
 * one row per organisation).
 */
public class CertificateConfigDao extends BusinessLogic<CertificateConf> {

    public CertificateConfigDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected CertificateConf newBo() {
        return new CertificateConf();
    }

    /**
     * The configuration of the organisation.
     *
     * @param withDefault whether an organisation without a stored configuration gets an empty one
     *                    (not stored) instead of null
     */
    public CertificateConf findConfig(Long orgId, boolean withDefault, Connection connection) throws SQLException {
        CertificateConf pattern = new CertificateConf();
        pattern.setOrgId(orgId);
        List<CertificateConf> list = findByExample(pattern, connection);
        // Only the first match counts; further rows for the same organisation are ignored.
        if (!list.isEmpty()) {
            return list.get(0);
        }
        if (!withDefault) {
            return null;
        }
        // The default is not stored, so a later updateConfig still inserts a row.
        CertificateConf empty = new CertificateConf();
        empty.setOrgId(orgId);
        return empty;
    }

    /**
     * Stores the configuration of the organisation: the row is changed where there is one, made
     * where there is none.
     */
    public void updateConfig(CertificateConf changes, Long orgId, Connection connection) throws SQLException, StatusException {
        // The given orgId overrides any orgId already in the changes, and the passed object itself
        // is changed.
        changes.setOrgId(orgId);
        CertificateConf key = new CertificateConf();
        key.setOrgId(orgId);
        try {
            // Any existing row for the organisation turns the store into an update keyed by orgId
            // alone.
            if (findByExample(key, connection).isEmpty()) {
                insert(changes, connection);
            } else {
                update(changes, key, connection);
            }
        } catch (BoException e) {
            // Only BoException is wrapped; SQLException reaches the caller as it is.
            throw new StatusException("The certificate configuration of org " + orgId + " could not be stored: " + e.getMessage(), e);
        }
    }
}

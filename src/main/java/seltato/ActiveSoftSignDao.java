package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.secpki.bo.ActiveSoftSign;

/**
 * The soft sign units an organisation uses for its own signatures (table ActiveSoftSign, one row
 * per organisation): root, CRL, trust list, OCSP, time stamp and certificate export signer.
 */
public class ActiveSoftSignDao extends BusinessLogic<ActiveSoftSign> {

    public ActiveSoftSignDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected ActiveSoftSign newBo() {
        return new ActiveSoftSign();
    }

    /** The active sign units of the organisation, or null when it has none. */
    public ActiveSoftSign findActive(Long orgId, Connection connection) throws SQLException, StatusException {
        ActiveSoftSign pattern = new ActiveSoftSign();
        pattern.setOrgId(orgId);
        List<ActiveSoftSign> rows = findByExample(pattern, connection);
        // More than one row breaks the rule of one row per organisation, so no row is picked.
        if (rows.size() > 1) {
            throw new StatusException("Organisation " + orgId + " has " + rows.size() + " rows of active soft sign units.");
        }
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Same as findActive.
     */
    public ActiveSoftSign findByOrgId(Long orgId, Connection connection) throws SQLException, StatusException {
        return findActive(orgId, connection);
    }

    /**
     * Sets the given sign units as the active ones of the organisation; a null argument leaves
     * that sign unit as it is. The row of the organisation is created when it has none.
     */
    public void updateActiveProfiles(Long trustListSignUnit, Long rootSignUnit, Long ocspSignUnit, Long crlSignUnit,
            Long timestampSignUnit, Long certExportSignUnit, Long orgId, Connection connection)
            throws SQLException, StatusException, LookupException {
        // The stored row is read first, so that a null argument keeps the unit already stored.
        ActiveSoftSign active = findActive(orgId, connection);
        if (active == null) {
            // A new row holds only the organisation and the units given here; the others stay
            // unset.
            active = new ActiveSoftSign();
            active.setOrgId(orgId);
        }
        if (trustListSignUnit != null) {
            active.setTrustListSignUnit(trustListSignUnit);
        }
        if (rootSignUnit != null) {
            active.setRootSignUnit(rootSignUnit);
        }
        if (ocspSignUnit != null) {
            active.setOcspSignUnit(ocspSignUnit);
        }
        if (crlSignUnit != null) {
            active.setCrlSignUnit(crlSignUnit);
        }
        if (timestampSignUnit != null) {
            active.setTimestampSignUnit(timestampSignUnit);
        }
        if (certExportSignUnit != null) {
            active.setCertExportSignUnit(certExportSignUnit);
        }
        // Writes the row back, whether it was read or newly created.
        upsertBo(active, connection, false);
    }
}

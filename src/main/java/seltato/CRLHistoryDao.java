package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.secpki.bo.CRLHistory;
import welroren.secpki.bo.TrustedCAURL;

/**
 * A Data Access Object (DAO) for the history of the CRLs downloaded from the URLs of the trusted
 * CAs.
 */
public class CRLHistoryDao extends BusinessLogic<CRLHistory> {

    /**
     * @param context the application context.
     * @param session the current application server session used for database access.
     */
    public CRLHistoryDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected CRLHistory newBo() {
        return new CRLHistory();
    }

    /**
     * Finds the CRL history rows that match the example, as {@link #findByExample}.
     */
    public List<CRLHistory> query(CRLHistory example, Connection connection) throws SQLException {
        return findByExample(example, connection);
    }

    /**
     * Finds the most recent CRL (by thisUpdate) downloaded from any URL of a trusted CA.
     *
     * @param trustedCaId the ID of the trusted CA.
     * @param connection the connection to use.
     * @return the latest CRL history row, null if no CRL of this CA has been downloaded.
     */
    public CRLHistory findLatestHistory(int trustedCaId, Connection connection) throws SQLException {
        TrustedCAURL urlExample = new TrustedCAURL();
        urlExample.setTrustedCaId(Long.valueOf(trustedCaId));
        // This example sets only the CA's ID, so it selects all URLs of that CA. After that, one
        // query runs per URL.
        List<TrustedCAURL> urls = findByExample(urlExample, connection);
        CRLHistory latest = null;
        for (TrustedCAURL url : urls) {
            CRLHistory example = new CRLHistory();
            example.setTrustedCaUrlId(url.getId());
            // Each URL contributes only its newest row by thisUpdate.
            example.setOrderBy("thisUpdate DESC");
            example.setLimit(1L);
            List<CRLHistory> found = findByExample(example, connection);
            if (!found.isEmpty()) {
                CRLHistory candidate = found.get(0);
                // The first row found is taken whatever its date. A later row replaces it only if
                // both dates are set and it is strictly later, so ties keep the earlier URL's row.
                // Once a row with no date is taken, it stays.
                if (latest == null || (candidate.getThisUpdate() != null && latest.getThisUpdate() != null
                        && candidate.getThisUpdate().after(latest.getThisUpdate()))) {
                    latest = candidate;
                }
            }
        }
        // This is null when the CA has no URLs or none has a row.
        return latest;
    }
}

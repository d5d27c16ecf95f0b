package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import welroren.dave.bo.OcspRespArchived;

/**
 * Clears the OCSP response data kept for a certificate of the certificate and OCSP response
 * registry before new response data is stored for it: its archived responses.
 */
public class OcspResponseDeleter extends OcspRespArchivedDao {

    public OcspResponseDeleter(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    /**
     * Deletes the archived OCSP responses of the certificate.
     *
     * @param issuerId the id of the certificate's issuer (OcspCertIDIssuer)
     * @param serialNumber the certificate's serial number, decimal
     * @param keptArchivedId (may be null) an archived response that stays
     * @param keepRevocations whether archived responses that tell of a revocation stay, since
     *            another certificate's revocation rests on them
     * @return the number of deleted responses
     */
    public long clearExisting(Long issuerId, String serialNumber, Long keptArchivedId, boolean keepRevocations,
            Connection connection) throws StatusException {
        OcspRespArchived filter = new OcspRespArchived();
        filter.setIssuerId(issuerId);
        filter.setSerialNumber(serialNumber);
        // Sums the counts of the single-row deletes below.
        long deleted = 0;
        try {
            for (OcspRespArchived archived : query(filter, connection)) {
                // Objects.equals accepts a null keptArchivedId without failing.
                if (Objects.equals(archived.getId(), keptArchivedId)
                        || (keepRevocations && null != archived.getRevocationTime())) {
                    continue;
                }
                // A fresh filter holding only the id, so exactly this row is deleted and not every
                // row of the issuer and serial.
                OcspRespArchived one = new OcspRespArchived();
                one.setId(archived.getId());
                deleted += delete(one, connection);
            }
        } catch (SQLException e) {
            // Rows deleted before the failure are not restored here.
            throw new StatusException("The archived OCSP responses of the certificate with SN " + serialNumber
                    + " cannot be deleted: " + e.getMessage(), e);
        }
        return deleted;
    }
}

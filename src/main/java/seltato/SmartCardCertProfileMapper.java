package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.ca.certmanage.bo.CertProfile;
import welroren.ca.certmanage.bo.SmartCrdCertProf;

/**
 * A Data Access Object (DAO) for the mapping of smartcard profiles to certificate profiles: which
 * certificate profiles the certificates on a smartcard of a profile are issued with.
 */
public class SmartCardCertProfileMapper extends BusinessLogic<SmartCrdCertProf> {

    /**
     * @param context the application context.
     * @param session the current application server session used for database access.
     */
    public SmartCardCertProfileMapper(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    /**
     * The BO of the mapping table.
     */
    @Override
    protected SmartCrdCertProf newBo() {
        return new SmartCrdCertProf();
    }

    /**
     * @return the mappings that match the example.
     */
    public List<SmartCrdCertProf> findCertProfMappings(SmartCrdCertProf example, Connection connection) throws SQLException {
        return findByExample(example, connection);
    }

    /**
     * Deletes the mappings that match the example.
     *
     * @return the number of deleted mappings.
     */
    public long deleteMappings(SmartCrdCertProf example, Connection connection) throws StatusException, SQLException {
        return delete(example, connection);
    }

    /**
     * @return the certificate profiles of the organization that the smartcard profile is mapped to.
     */
    public List<CertProfile> getMappedCertProfiles(Long smartcardProfileId, Long orgId, Connection connection)
            throws SQLException {
        // Only the smartcard profile ID is set, so every mapping of that profile is read.
        SmartCrdCertProf example = new SmartCrdCertProf();
        example.setSmartcardProfileId(smartcardProfileId);
        // One query object serves all the lookups of this call.
        CertProfileQuery certProfiles = new CertProfileQuery(context, session);
        List<CertProfile> mapped = new ArrayList<>();
        // Only the certificate profile ID and the given organization are set on the selector. A
        // mapping to a profile of another organization therefore adds nothing. The result keeps
        // the order of the mappings.
        for (SmartCrdCertProf mapping : findByExample(example, connection)) {
            CertProfile selector = new CertProfile();
            selector.setCertProfileId(mapping.getCertProfileId());
            selector.setOrgId(orgId);
            mapped.addAll(certProfiles.findByExample(selector, connection));
        }
        return mapped;
    }
}

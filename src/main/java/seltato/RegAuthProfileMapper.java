package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.ca.certmanage.bo.CertProfile;
import welroren.ca.certmanage.bo.RegASmartCrdProf;
import welroren.ca.certmanage.bo.RegAuthCrtProf;
import welroren.ca.certmanage.bo.RegistAuth;
import welroren.ca.certmanage.bo.SmartcardProfile;

/**
 * Looks up which certificate and smartcard profiles a registration authority is mapped to, and the
 * e-mail group linked to a certificate profile, by nesting query-by-example selectors.
 */
public class RegAuthProfileMapper extends AbstractDatabaseCheck<RegAuthCrtProf> {

    public RegAuthProfileMapper(AppContext context, SecAppServerThread session) {
        super(context, session);
    }
    
    @Override
    protected RegAuthCrtProf newBo() {
        return new RegAuthCrtProf();
    }

    /**
     * Returns a list with certificate profiles that are authorized for the given
     * registration authority.
     * 
     * @param registAuthId the ID of the registration authority
     * @param orgId the ID of the user's organization
     * @param connection the connection to the database
     * 
     * @return list with the certificate profiles that are authorized for the 
     * given registration authority
     * 
     * @throws StatusException  if not all required parameters are given or if 
     * the data could not be retrieved
     * @throws SQLException if an SQL error occurs 
     */
    public List<CertProfile> getMappedCertProfiles(Long registAuthId, 
            Long orgId, Connection connection) 
    throws StatusException, SQLException {
        // Both IDs are checked before any selector is built, so a null ID fails with
        // StatusException instead of producing a query without that restriction.
        if (orgId == null) {
            throw new StatusException("Cannot get mapped certificate profiles "
                    + "since orgId is null.");
        }
        if (registAuthId == null) {
            throw new StatusException("Cannot get mapped certificate profiles "
                    + "since registAuthId is null.");
        }
        // sub-pattern of the RegAuthCrtProf selector
        RegAuthCrtProf profileStateSelector = new RegAuthCrtProf();
        profileStateSelector.setCertProfileId(Long.valueOf(1L));
        // restrict the RegAuthCrtProf to the given registration authority
        RegAuthCrtProf regAuthCrtProfileSelector = new RegAuthCrtProf();
        regAuthCrtProfileSelector.setRegistAuthId(registAuthId);
        regAuthCrtProfileSelector.setBoClassName("RegAuthCrtProf");
        // The link selector combines the authority restriction, the class name and the
        // sub-pattern. The profile selector below refers to it through its certProfileId field.
        regAuthCrtProfileSelector.setSubPattern(profileStateSelector);
        // restrict the CertProfiles
        CertProfile certProfileSelector = new CertProfile();
        // The organization restriction applies to the profiles themselves, so profiles of other
        // organizations are excluded even when linked to the authority.
        certProfileSelector.setOrgId(orgId);
        try {
            // Setting this pattern is the only step that can raise BoException here. It is
            // rewrapped with both IDs in the message.
            certProfileSelector.setQbePattern(
                    "certProfileId", 
                    12, 
                    regAuthCrtProfileSelector);
        }catch(BoException boe) {
            throw new StatusException("Cannot get mapped certificate profiles "
                    + "for registration authority id '" + registAuthId 
                    + "' in org with ID '" + orgId + "': " 
                    + boe.getMessage(), boe);
        }
        // retrieve the certificate profiles
        CertProfileQuery certProfileDao = new CertProfileQuery(context, session);
        // An authority with no mapped profiles is not treated as an error in this method.
        return certProfileDao.findByExample(certProfileSelector, connection);
    }

    /**
     * Returns a list with smartcard profiles that are authorized for the given
     * registration authority.
     * 
     * @param registAuthId the ID of the registration authority
     * @param orgId the ID of the user's organization
     * @param connection the connection to the database
     * 
     * @return list with the smartcard profiles that are authorized for the 
     * given registration authority
     * 
     * @throws StatusException if not all required parameters are given or if 
     * the data could not be retrieved
     * @throws SQLException if an SQL error occurs
     */
    public List<SmartcardProfile> getMappedSmartcardProfiles(Long registAuthId,
            Long orgId, Connection connection) 
    throws StatusException, SQLException {
        // Same structure as getMappedCertProfiles, using the smartcard link entity and
        // smartcardProfileId as the joining field.
        if (orgId == null) {
            throw new StatusException("Cannot get mapped smartcard profiles "
                    + "since orgId is null.");
        }
        if (registAuthId == null) {
            throw new StatusException("Cannot get mapped smartcarc profiles "
                    + "since registAuthId is null.");
        }
        // sub-pattern of the RegASmartCrdProf selector
        RegASmartCrdProf profileStateSelector = new RegASmartCrdProf();
        profileStateSelector.setSmartcardProfileId(Long.valueOf(1L));
        // restrict the RegASmartCrdProf to the given registration authority
        RegASmartCrdProf regAuthSmartcardProfileSelector = new RegASmartCrdProf();
        regAuthSmartcardProfileSelector.setRegistAuthId(registAuthId);
        regAuthSmartcardProfileSelector.setBoClassName("RegASmartCrdProf");
        regAuthSmartcardProfileSelector.setSubPattern(profileStateSelector);
        // restrict the smartcard profiles
        SmartcardProfile smartcardProfileSelector = new SmartcardProfile();
        smartcardProfileSelector.setOrgId(orgId);
        try {
            smartcardProfileSelector.setQbePattern(
                    "smartcardProfileId", 
                    12, 
                    regAuthSmartcardProfileSelector);
        }catch(BoException boe) {
            throw new StatusException("Cannot get mapped smartcard profiles "
                    + "for registration authority id '" + registAuthId 
                    + "' in org with ID '" + orgId + "': " 
                    + boe.getMessage(), boe);
        }
        // retrieve the smartcard profiles
        SmartcardProfileService smartcardProfileService = 
                new SmartcardProfileService(context, session);
        return smartcardProfileService.findByExample(smartcardProfileSelector, connection);
    }

    /**
     * Returns the ID of the e-mail group assigned to the first registration 
     * authority that may use the given certificate profile.
     * 
     * @param certProfileId the ID of the certificate profile
     * @param connection the connection to the database
     * 
     * @return the ID of the e-mail group assigned to the first registration 
     * authority that may use the given certificate profile, or null if there
     * is none
     * 
     * @throws StatusException if the e-mail group could not be determined
     */
    public Long getEmailGroupId(Long certProfileId, Connection connection) 
            throws StatusException {
        // restrict to the RegistAuth instances
        RegistAuth registAuthSelector = new RegistAuth();
        // sub-pattern of the RegistAuth selector
        RegistAuth registAuthStateSelector = new RegistAuth();
        registAuthStateSelector.setEmailGroupId(Long.valueOf(1L));
        registAuthSelector.setSubPattern(registAuthStateSelector);
        // restrict to the RegAuthCrtProf instances
        RegAuthCrtProf regCertProfSelector = new RegAuthCrtProf();
        // restrict to the given certificate profile
        regCertProfSelector.setCertProfileId(certProfileId);
        // sub-pattern of the RegAuthCrtProf selector
        RegAuthCrtProf profStateSelector = new RegAuthCrtProf();
        profStateSelector.setRegistAuthId(Long.valueOf(1L));
        regCertProfSelector.setSubPattern(profStateSelector);
        // restrict the RegistAuth instances
        regCertProfSelector.setBoClassName("RegAuthCrtProf");
        // get the registration authority manager
        RegistAuthDao registAuthManager = 
                new RegistAuthDao(context, session);
        List<RegistAuth> registAuths;
        try {
            // This ties the authority's registAuthId to the link entries for the given certificate
            // profile. Failures while building the pattern and while querying are both wrapped in
            // StatusException.
            registAuthSelector.setQbePattern("registAuthId", 
                    12, regCertProfSelector);
            // Grouping by e-mail group makes the row count reflect distinct groups, which the
            // warning below relies on.
            registAuthSelector.setGroupBy("emailgroupid");
            // retrieve the registration authorities
            registAuths = registAuthManager.findByExample(registAuthSelector, connection);
        } catch(Exception e) {
            throw new StatusException("Could not query the e-mail groups "
                    + "assigned to the registration authorities that may use "
                    + "the certificate profile with ID " + certProfileId + ".", e);
        }
        
        // Several groups are not an error. The first row wins and a warning names it. No order is
        // set, so which row comes first is up to the query.
        if (registAuths.size() > 1) {
            RegistAuth registAuth = registAuths.get(0);
            Logger.logWarning("There are several e-mail groups assigned to "
                    + "registration authorities that may use the certificate "
                    + "profile with ID " + certProfileId + ". Will use e-mail "
                    + "group ID " + registAuth.getEmailGroupId() + " (" 
                    + registAuth.getName() + ").");
        }
        // An empty result gives null. The chosen row's own emailGroupId may also be null.
        return registAuths.isEmpty() ? null : registAuths.get(0).getEmailGroupId();
    }
}

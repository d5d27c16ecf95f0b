package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.ca.certmanage.bo.CertProfile;
import welroren.ca.certmanage.bo.RegAuthCrtProf;
import welroren.ca.certmanage.bo.RegistAuth;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserCrtBelongsTo;
import welroren.user.bo.UserId;

/**
 * Query logic for certificate profiles, plus static helpers that build nested query patterns (RA
 * admin group to cert profiles to certificates to users) and prepare soft key names and the
 * initial password notice.
 */
public class CertProfileQuery extends BusinessLogic<CertProfile>{

    public CertProfileQuery(AppContext context, SecAppServerThread session) {
	super(context, session);
    }

    @Override
    protected CertProfile newBo() {
	return new CertProfile();
    }
    
    /**
     * Finds certificate profiles of an organization.
     * 
     * @param searchUserOwner Owner restriction set on the search pattern (may be null).
     * @param searchUserIdId A user ID record ID in an organization.
     * @param orgId An organization ID.
     * @param activeOnly Flag indicating if only the active certificate profiles of the organization shall be found (true).
     * @param assignedToUser Flag indicating if only the active certificate profiles assigned to the specified user shall be found (true).
     *                       Only evaluated if activeOnly is false.
     * @param keygenApplNeeded If true only certificate profiles needing the key generation application are found.
     * @param efacCardNeeded If true only certificate profiles needing an eFAC card are found.
     * @param connection JDBC database connection.
     * @return A list of certificate profiles.
     *         If assignedToUser is false and activeOnly is false then in regard to the certificate profiles within the
     *         organization all certificate profiles are returned (no matter if they are marked as active or not).
     *         Then the returned list also contains certificate profiles that are not assigned to an organization.
     */
    public List<CertProfile> listCertProfiles(Long searchUserOwner, Long searchUserIdId, Long orgId,
                                              boolean activeOnly, boolean assignedToUser,
                                              boolean keygenApplNeeded, boolean efacCardNeeded,
                                              Connection connection) throws StatusException, SQLException {
        // orgId is needed by all three modes below; in the assignedToUser mode it is passed on to
        // the group lookup.
        if (orgId == null)
        	throw new StatusException("Cannot get list of certificate profiles for org: Org ID is null.");

        CertProfile searchCertProfile;
        // The three modes are exclusive: activeOnly wins, and assignedToUser is read only when
        // activeOnly is false.
        if (activeOnly) {
            // Return all active cert profiles for the specified organization.
            Logger.logInfo("Get all active certificate profiles for the organization with ID " + orgId + ".");
            searchCertProfile = new CertProfile();
            searchCertProfile.setOrgId(orgId);
            searchCertProfile.setActive(Boolean.TRUE);   // active
            searchCertProfile.setUserOwner(searchUserOwner);
            // The keygen and eFAC flags are set only when true, so false means no restriction, not
            // "must be false". The same holds in every branch.
            if (keygenApplNeeded)
               searchCertProfile.setKeygenApplNeeded(Boolean.valueOf(keygenApplNeeded));
            if (efacCardNeeded)
               searchCertProfile.setEfacCardNeeded(Boolean.valueOf(efacCardNeeded));
            return findByExample(searchCertProfile, connection);
            }
        else if (assignedToUser) {
            // Throws StatusException when searchUserIdId is null. The result is a nested SELECT of
            // the cert profile IDs of all RAs whose admin group contains the user.
            RegAuthCrtProf searchRegAuth = buildRegAuthQuery(searchUserIdId, orgId, connection);

            // No orgId is set on this pattern, so the profiles are limited by the RA assignments
            // only, not by their own org.
            searchCertProfile = new CertProfile();

         searchCertProfile.setActive(Boolean.TRUE);   // active
         if (keygenApplNeeded)
            searchCertProfile.setKeygenApplNeeded(Boolean.valueOf(keygenApplNeeded));
         if (efacCardNeeded)
            searchCertProfile.setEfacCardNeeded(Boolean.valueOf(efacCardNeeded));
            try {
         searchCertProfile.addPatternCondition("certprofileid", 12, searchRegAuth);
                }
            catch (BoException ex) {
                throw new StatusException("Cannot set pattern IN condition for certProfileId to find certificate profiles for userIdId '"
                                                                                   + searchUserIdId + "' in org with ID '" + orgId + "': " + ex.getMessage(), ex);
                }

            // The owner is ANDed as a separate pattern, and only when one is given.
            if (null != searchUserOwner) {
                CertProfile searchCertProfile2 = new CertProfile();
                searchCertProfile2.setUserOwner(searchUserOwner);
                try {
                    searchCertProfile.addAndPattern(searchCertProfile2);
                    }
                catch (BoException ex) {
                    throw new StatusException("Cannot set AND pattern for certProfileId to find certificate profiles for userIdId '"
                                                                                      + searchUserIdId + "' in org with ID '" + orgId + "': " + ex.getMessage(), ex);
                    }
                }
            return findByExample(searchCertProfile, connection);
            }
        else {
            // This mode does not restrict to active profiles. The OR yields profiles with orgId IS
            // NULL plus those of this org.
            Logger.logInfo("Get all certificate profiles for orgId " + orgId + " and without orgId.");
            searchCertProfile = new CertProfile();
            searchCertProfile.setIsNullAttributes(new String[]{"orgId"});
            searchCertProfile.setUserOwner(searchUserOwner);
            if (keygenApplNeeded)
               searchCertProfile.setKeygenApplNeeded(Boolean.valueOf(keygenApplNeeded));
            if (efacCardNeeded)
               searchCertProfile.setEfacCardNeeded(Boolean.valueOf(efacCardNeeded));
            // Now build the other cert profile where the orgId must be equal to the input parameter orgId
            CertProfile searchCertProfile2 = new CertProfile();
            searchCertProfile2.setOrgId(orgId);
            // The flags are repeated here so that both sides of the OR carry the same
            // restrictions.
            if (keygenApplNeeded)
               searchCertProfile2.setKeygenApplNeeded(Boolean.valueOf(keygenApplNeeded));
            if (efacCardNeeded)
               searchCertProfile2.setEfacCardNeeded(Boolean.valueOf(efacCardNeeded));

            try {
            	searchCertProfile.addOrPattern(searchCertProfile2);
            	searchCertProfile2.setUserOwner(searchUserOwner);
            	}
            catch (QbePatternConditionException qpce) {
                throw new StatusException("Could not build OR query to find the certificate profiles: " + qpce.getMessage(), qpce);
                }
            return findByExample(searchCertProfile, connection);
            }
        }
   
    
    /**
     * 
     * @param registAuthAdminUserIdId A user ID record ID in an organization
     * @param orgId An organization ID.
     * @return A user ID query to find all users of the org holding certificates of certificate profiles
     *         for which registAuthAdminUserIdId is an RA administrator.
     * @throws StatusException If a query pattern could not be set.
     */
    public static UserId buildUserIdQuery(@NotNull Long registAuthAdminUserIdId, @NotNull Long orgId, Connection connection) throws StatusException {
        // Null arguments raise NullPointerException here, not StatusException.
        Objects.requireNonNull(registAuthAdminUserIdId, "Cannot find the user certificates for an RA admin since the supplied registAuthAdminUserIdId is null.");
        Objects.requireNonNull(orgId, "Cannot find the user certificates for an RA admin since the supplied orgId is null.");
        // The cert profile query is built first in order to retrieve all cert profiles
        // assigned to an RA of which the userIdId is an administrator.
        RegAuthCrtProf searchFinalCertProfileQuery = buildRegAuthQuery(registAuthAdminUserIdId, orgId, connection);

        // Built inside out: RA cert profiles, then certificates, then certificate-to-user links,
        // then user IDs. Each level is a nested SELECT used as the IN list of the next. Nothing
        // runs here; only the group lookup uses the connection.
        UserCertificate searchCertificate = new UserCertificate();
        try {
            // The certificates must belong to one of the cert profiles found above.
            searchCertificate.addPatternCondition("certprofileid", 12, searchFinalCertProfileQuery);
            }
        catch (BoException ex) {
            throw new StatusException("Cannot set pattern IN condition for certProfileId to find user certificates for RA admin userIdId '"
                                      + registAuthAdminUserIdId + "' in org with ID '" + orgId + "': " + ex.getMessage(), ex);
            }
        // Single column of the nested query used as pattern IN list in the WHERE clause 
        UserCertificate crtPatternRestrictToList = new UserCertificate();
        crtPatternRestrictToList.setId(1L);
        searchCertificate.setSelectListPattern(crtPatternRestrictToList);
        searchCertificate.setTableNameForNestedSelect("UserCertificate");  // internal use for nested SELECT

        // Now we want the UserCrtBelongsTo
        UserCrtBelongsTo searchCrt2User = new UserCrtBelongsTo();
        try {
            // we are only interested in the hashCertificate restricted by the above search on the UserCertificate
            searchCrt2User.addPatternCondition("hashCertificate", 12, searchCertificate);
            }
        catch (BoException ex) {
            throw new StatusException("Cannot set pattern IN condition for hashCertificate to find user certificates for RA admin userIdId '"
                                      + registAuthAdminUserIdId + "' in org with ID '" + orgId + "': " + ex.getMessage(), ex);
            }
        // Return UserCrtBelongsTo.userIdId as single column used in nested query as so-called pattern IN list in the WHERE clause 
        UserCrtBelongsTo selectListSearchCrt2User = new UserCrtBelongsTo();
        selectListSearchCrt2User.setUserIdId(1L);
        searchCrt2User.setSelectListPattern(selectListSearchCrt2User);
        searchCrt2User.setTableNameForNestedSelect("UserCrtBelongsTo");  // internal use for nested SELECT
    
        // Now we want the user ID's of the users that are assigned to the certificates that we found above.
        UserId searchUser = new UserId();
        try {
            // we are only interested in the userIdId restricted by the above search on the UserCrtBelongsTo
            searchUser.addPatternCondition("userIdId", 12, searchCrt2User);
            }
        catch (BoException ex) {
            throw new StatusException("Cannot set pattern IN condition for userIdId to find user certificates for RA admin userIdId '"
                                      + registAuthAdminUserIdId + "' in org with ID '" + orgId + "': " + ex.getMessage(), ex);
            }
        // The org restriction applies only at the outermost level, on the user IDs.
        searchUser.setOrgId(orgId);
        return searchUser;
       }
    
    
    /**
     * Builds, without running it, a nested query that returns the cert profile IDs of all RAs
     * whose admin user group is one of the user's groups, including groups reached through nested
     * groups. Only the group lookup touches the database.
     */
    public static RegAuthCrtProf buildRegAuthQuery(Long searchUserIdId, Long orgId, Connection connection) throws StatusException {
        if (searchUserIdId == null)
        	throw new StatusException("Cannot get list of certificate profiles assigned to a user: UserIdId is null.");

        Logger.logInfo("Get all certificate profiles assigned to a registration authority of whose administrator's usergroup the userId " + searchUserIdId
                                               + " is member.");
        // We now need the RegAuthId's to which the userId belongs
        UserGroupResolver searchDirServ = UserGroupResolver.forOrg(null, orgId);
        boolean includeUserGroupsAssignedToUserGroups = true;
        // Do not use a List. A HashSet cannot contain duplicates which may occur.
        Set<Long> userGroupIDs = new HashSet();  
        for (DirectoryGroup userGroup : searchDirServ.findGroupsForUserId(searchUserIdId, connection, includeUserGroupsAssignedToUserGroups))
        {
           Logger.logVerbose("The userId " + searchUserIdId + " is member of the group " + userGroup + ".");
           // A group without a generic ID is logged and skipped, so it can never match an RA admin
           // group.
           if (userGroup.getGenericGroupId().isPresent()) {
              userGroupIDs.add(userGroup.getGenericGroupId().get());
              }
           else {
              Logger.logError("The userId " + searchUserIdId + " is member of the group " + userGroup + " which lacks a generic user group ID.");
              }
           }

        // If the user is not a member of any group then add an illegal group ID to the condition in order to not retrieve any userID
        // with no group or illegal groups since the query is based on only a single attribute.
        if (userGroupIDs.isEmpty()) {
           // Example: a user with no groups gives IN (-1), which finds no RA and thus no cert
           // profile.
           userGroupIDs.add(Long.valueOf(-1));
           }

        // Find the RAs whose admin user group is one of the user's groups.
        RegistAuth searchAdminReg = new RegistAuth();
        try {
           searchAdminReg.addPatternCondition("adminUserGroupID", 12, userGroupIDs);
           }
        catch (BoException ex) {
           throw new StatusException("Cannot set pattern IN condition for adminUserGroupID to find certificate profiles for userIdId '"
                                                                     + searchUserIdId + "' in org with ID '" + orgId + "': " + ex.getMessage(), ex);
           }

        RegistAuth selectListSearchAdminReg = new RegistAuth();
        selectListSearchAdminReg.setRegistAuthId( Long.valueOf(1L));   // registAuthId is only column of RegistAuth in the SELECT list for the nested SELECT
        searchAdminReg.setTableNameForNestedSelect("RegistAuth");  // internal use for nested SELECT
        searchAdminReg.setSelectListPattern(selectListSearchAdminReg);
        
        // Build the restrictions for the cert profile query for the RA's regAuthId's.
        RegAuthCrtProf searchRegAuthCrtProf = new RegAuthCrtProf();
        try {
            searchRegAuthCrtProf.addPatternCondition("REGISTAUTHID", 12, searchAdminReg);
            }
        catch (BoException ex) {
            throw new StatusException("Cannot set pattern IN condition for registAuthId to find certificate profiles for userIdId '"
                                      + searchUserIdId + "' in org with ID '" + orgId + "': " + ex.getMessage(), ex);
            }
        RegAuthCrtProf selectListSearchRegAuthCrtProf = new RegAuthCrtProf();
        selectListSearchRegAuthCrtProf.setCertProfileId( Long.valueOf(1L));   // certProfileId is only column of RegAuthCrtProf in the SELECT list for the nested SELECT
        searchRegAuthCrtProf.setTableNameForNestedSelect("RegAuthCrtProf");  // internal use for nested SELECT
        searchRegAuthCrtProf.setSelectListPattern(selectListSearchRegAuthCrtProf);
        
        return searchRegAuthCrtProf;
    }
    
    
    /**
     * The names of a soft key to be created for a user's certificate: the given id of an existing
     * soft key or a new one, a new password for its key store and its alias.
     */
    public CertKeyData createCertKeyData(int validityDays, Long userId, String existingSoftKeyId, AccountService acctSvc,
            Connection con) throws StatusException {
        // Masking with Long.MAX_VALUE clears the sign bit, so the hex ID never has a minus sign
        // and has at most 16 digits; e.g. -1 becomes "7fffffffffffffff". validityDays is only
        // logged.
        String keyId = null != existingSoftKeyId ? existingSoftKeyId
                : Long.toHexString(AppContext.getSecureRandom().nextLong() & Long.MAX_VALUE);
        Logger.logVerbose("Soft key " + keyId + " of user " + userId + " for " + validityDays + " days.");
        // The alias is "softkey-" plus the key ID. This PIN is generated with a null org.
        return new CertKeyData(keyId, acctSvc.generatePin(null, 3, null, con), "softkey-" + keyId);
    }

    /**
     * The names of the owner of a new soft key: the user's name from his ID profile (else the
     * e-mail address), his first name and a new password for the key store.
     */
    public CertNames buildCertNames(int certType, Long userId, String emailAddress, AccountService acctSvc,
            Connection con) throws StatusException {
        IdProfile profile = null == userId ? null : new IdProfileDao(context, session).getByUserIdId(userId, con);
        String firstName = null == profile ? null : profile.getFirstName();
        String lastName = null == profile ? null : profile.getLastName();
        // Examples: "Ann" and null give "Ann"; null and "Lee" give "Lee". With both null, or with
        // no userId or profile, the e-mail address is used, and it may itself be null.
        String name = null == firstName && null == lastName ? emailAddress
                : ((null == firstName ? "" : firstName) + " " + (null == lastName ? "" : lastName)).trim();
        Logger.logVerbose("Names of a soft key of type " + certType + " for '" + name + "'.");
        // The key store password follows the password policy of the user's organisation.
        Long orgId = null;
        if (null != userId) {
            // Any RuntimeException from the user lookup is logged and leads to the context's
            // default org below.
            try {
                orgId = SecPkiSessionRegistry.getInstance().getUserService().getUser(userId).getOrgId();
            } catch (RuntimeException e) {
                Logger.logVerbose("No organisation of the user " + userId + " for the soft key password policy: " + e.getMessage());
            }
        }
        if (null == orgId) {
            orgId = context.getDefaultOrgId(con);
        }
        return new CertNames(name, firstName, acctSvc.generatePin(null, 3, orgId, con));
    }

    /**
     * msgLocale picks where the initial password goes. 1 sends nothing and returns all nulls. 2 or
     * 3 use receiverEmailAddr. 4 uses the requester's verified e-mail and 5 the requester's
     * verified mobile number. Any other value yields only the message pattern ID.
     */
    public PasswordNotice prepareInitPasswordNotice(
      int msgLocale, Long requesterUserID, String receiverEmailAddr, AccountService acctSvc, Connection con
   ) throws ErrorCodeException, StatusException {
        String emailAddress = null;
        String mobilePhoneNbr = null;
        String initPwdMsgPatternId = null;
        if (msgLocale != 1) {
           if ((msgLocale == 2) || (msgLocale == 3)) {
              if (receiverEmailAddr == null)
                 throw new ErrorCodeException("According to the certificate profile the user's e-mail address must be entered in order to send him the initial password.", 400);
              emailAddress = receiverEmailAddr;
           }

           // The profile is loaded only for 4 and 5; any failure to load it becomes
           // ErrorCodeException 400.
           IdProfile requesterIdProfile = null;
           if ((msgLocale == 4) || (msgLocale == 5)) {
              // msgLocaleId 4 or 5  
              IdProfileDao requesterIdProfileDao = new IdProfileDao(context, session);
              try {
                requesterIdProfile = requesterIdProfileDao.getByUserIdId(requesterUserID, con);
                 }
              catch (Exception e) {
                 throw new ErrorCodeException("Cannot get the ID profile of the session's userID " + requesterUserID
                                  + ". Hence, cannot send the initial password of the generated key via e-mail to the requester as specified in the certificate profile."
                                  , 400, e);
                 }
              }

           if (msgLocale == 4) {
              Objects.requireNonNull(requesterIdProfile, "requesterIdProfile is null when sending softkey init password e-mail");
              emailAddress = requesterIdProfile.getEmailAddress();
              if (emailAddress == null)
                 throw new ErrorCodeException("There is no e-mail address in the ID profile of the session's userID " + requesterUserID
                                   + ". Hence, cannot send the initial password of the generated key via e-mail to the requester as specified in the certificate profile."
                                   , 400);
              // A missing address gives 400 and an unverified one 500; the phone number below
              // follows the same split.
              if (!requesterIdProfile.getEmailAddressVerifd())
                 throw new ErrorCodeException("The e-mail address of in the ID profile of the session's userID " + requesterUserID
                                   + " in the database has not been verified yet. Hence, cannot send the initial password of the generated key via e-mail to the requester as specified in the certificate profile."
                                   , 500);
              }
           if (msgLocale == 5) {
               Objects.requireNonNull(requesterIdProfile, "requesterIdProfile is null when sending softkey init password SMS");
               mobilePhoneNbr = requesterIdProfile.getMobilPhoneNr();
               if (null == mobilePhoneNbr)
                  throw new ErrorCodeException("There is no mobile phone number in the ID profile of the session's userID " + requesterUserID
                                    + ". Hence, cannot send the initial password of the generated key via SMS to the requester as specified in the certificate profile."
                                    , 400);
               if (!requesterIdProfile.getMobilPhoneNrVerifd())
                  throw new ErrorCodeException("The mobile phone number of in the ID profile of the session's userID " + requesterUserID
                                    + " in the database has not been verified yet. Hence, cannot send the initial password of the generated key via SMS to the requester as specified in the certificate profile."
                                    , 500);
               }

           // This is fetched for every value except 1, even when neither an address nor a phone
           // number was set.
           initPwdMsgPatternId = acctSvc.getMessagePatternId(null, 3, getUserNumber(), con);
           }
        return new PasswordNotice(emailAddress, mobilePhoneNbr, initPwdMsgPatternId);
        }   // prepareInitPasswordNotice()
}

package seltato;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import welroren.bo.Contact;
import welroren.bo.ContactShadow;
import welroren.bo.ContactType;
import welroren.bo.Org;
import welroren.mobile.bo.ActionType;
import welroren.mobile.bo.SecSignID;
import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.SoftSignUnit;
import welroren.user.bo.ExtPersonData;
import welroren.user.bo.Person;
import welroren.user.bo.PersonShadow;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;
import welroren.user.bo.UserStatus;
import welroren.user.bo.UserStatusShadow;

/**
 * REST interface for users.
 *
 */
public class UserRestResource extends RestRequestHandler {

    /** base path of this resource. */
    private static String userPath = "/rest/v1/User";

    /** names of the sub resources of this resource. */
    private final static String[] subResourceNames = {"groups", "person", "status", "certificate"};

    /** a Map&lt;returnKey, personTypeConstant&gt; for all possible external person types. */
    protected final static Map<String, Integer> extPersonTypes = new HashMap<>();

    static {
        // The keys double as POST update actions, keys of the "extdata" result map and
        // placeholders in the details page. The values are the stored ext person data types.
        extPersonTypes.put("extpersonid", Integer.valueOf(14));
        extPersonTypes.put("extcustomerid", Integer.valueOf(15));
        extPersonTypes.put("extguid", Integer.valueOf(11));
        extPersonTypes.put("extusername", Integer.valueOf(12));
        extPersonTypes.put("exteppnshibboleth", Integer.valueOf(16));
        extPersonTypes.put("extemployeeno", Integer.valueOf(17));
    }

    /******************************************************************/

    /**
     * Constructs the path of an User.
     * @param userId a String id or any other object for which
     * Objects.toString(Object) produces a non-NULL value. If you hand in a
     * NULL-reference then a trailing "/" will be added to the generate path.
     * @return a String path, never NULL.
     */
    public static String buildPath (Object userId) {
        // Example: buildPath(42) gives "/rest/v1/User/42", and buildPath(null) gives
        // "/rest/v1/User/".
        return userPath+"/"+Objects.toString(userId, "");
    }

    /**
     * Constructor
     */
    public UserRestResource () {
        super();
    }

    @Override
   protected void executeGet (AppContext appCtx, Connection connection)
            throws SQLException, StatusException, ErrorCodeException {

        if (isRedirectEnabled()) {
            // Detail requests need exactly one path parameter. A non-numeric id throws
            // NumberFormatException from Long.parseLong.
            if (getParamCount() != 1) throw wrongParameterCountError();
            long inputId = Long.parseLong(getParam(0));
            resultMap = getUserDetails(inputId, appCtx, connection);
        }
        else {
            resultMap = getUserList(appCtx, connection);
        }
    }

    @Override
   protected void executePost (AppContext appCtx, Connection connection)
            throws SQLException, StatusException, ErrorCodeException {

        if (isRedirectEnabled()) {
            Long userId        = getParamLong(0);
            String updateAction=getParameter("update");

            // The named actions are checked first. Any other action must be a key of
            // extPersonTypes, otherwise the request fails as an unknown parameter.
            if ("groups".equals(updateAction)) updateUserGroups(userId,                 appCtx, connection);
            else if ("status".equals(updateAction)) updateUserStatus(userId, null, appCtx, connection);
            else if ("contact".equals(updateAction) || "person".equals(updateAction)) {
                // "person" updates the Person row and "contact" updates or creates a Contact,
                // using the same permission checks.
                updateUserPersonData(userId, "person".equals(updateAction), appCtx, connection);
            }
            else {
                Integer extIdType  =extPersonTypes.get(updateAction);
                if (extIdType == null) throw unknownPostedParameterError();
                updateExtPersonData(userId, updateAction, extIdType, appCtx, connection);
            }
        }

        // create an user that has a certificate
        else {
            // Every exception from createCertificateUser, including its own 403 and 400
            // ErrorCodeExceptions, reaches the client as code 405 with the original exception as
            // cause.
            try {
                createCertificateUser(appCtx, connection);
            }
            catch (Exception e) {
                throw new ErrorCodeException("Can't create certificate user: "+e.getMessage(),405,e);
            }
        }
    }

    /**
     * Create an External user with a uploaded certificate
     */
    private final void createCertificateUser (AppContext appCtx, Connection connection) throws SQLException, StatusException, ErrorCodeException {

        // The permission is checked before any upload is read.
        if (!AccessChecker.hasAccess("welroren.secsignid.rest.v1.User.createUser", (ProviderSupplier) appCtx, connection))
           throw new ErrorCodeException("User '"+AccessChecker.getUserName()+"' is not allowed to create an user.", 403);

        HttpResponse response= getRequestContext().getFile("AuthFile");
        byte[] authFile      = (response == null) ? null : response.getBytes();
        response= getRequestContext().getFile("EncryptFile");
        byte[] encryptionFile= (response == null) ? null : response.getBytes();
        response= getRequestContext().getFile("SigFile");
        byte[] signatureFile = (response == null) ? null : response.getBytes();

        // At least one of the three certificate files must be present, otherwise the request is
        // rejected with 400.
        if (authFile == null && encryptionFile == null && signatureFile == null) {
            throw new ErrorCodeException("No certificates uploaded", 400);
        }

        // decode the PEM format if necessary and parse the certificates
        X509CertImpl x509Certificate = null;
        // Each upload may be DER or PEM. For PEM only the first block is used. One file that fails
        // to decode or parse fails the whole request.
        try {
            if (authFile != null) {
                if (CertificateHashUtil.isPemEncoded(authFile)) {
                    authFile = CertificateHashUtil.decodePemBlocks(authFile)[0].getBytes();
                }
                x509Certificate = new X509CertImpl(authFile);
            }
            if (encryptionFile != null) {
                if (CertificateHashUtil.isPemEncoded(encryptionFile)) {
                     encryptionFile= CertificateHashUtil.decodePemBlocks(encryptionFile)[0].getBytes();
                }
                x509Certificate = new X509CertImpl(encryptionFile);
            }
            if (signatureFile != null) {
                if (CertificateHashUtil.isPemEncoded(signatureFile)) {
                     signatureFile= CertificateHashUtil.decodePemBlocks(signatureFile)[0].getBytes();
                }
                // x509Certificate ends up as the last file parsed, in the order auth, encryption,
                // signature. The common name therefore comes from the signature certificate when
                // one is uploaded.
                x509Certificate = new X509CertImpl(signatureFile);
            }
        }
        catch (Exception e) {
            throw createInternalError("Could not decode the certificates", e);
        }

        String fullName = x509Certificate.getSubject().getCommonName();

        // get short name of the org
        OrgDao orgDao = new OrgDao(appCtx, getAuthContext());
        Org org = null;
        try {
            org = orgDao.getOrg(getSessionOrgId(), connection);
        }
        catch (SQLException | StatusException e) {
            throw createInternalError("Could not find the org '"+getSessionOrgId()+" in the database", e);
        }

        // create the certificate user
        UserCertificateRequest2 request = new UserCertificateRequest2();
        // The new user is created in the org of the current session, identified by its short name.
        request.setOrgShortName(org.getOrgShortName());
        request.setAuthFile(authFile);
        request.setSigFile(signatureFile);
        request.setEncryptFile(encryptionFile);
        UserIdService2 useridService =new UserIdService2(appCtx, getAuthContext());
        Long userId=null;
        String errorMessage=null;

        try {
            UserPinResponse userPinResponse = useridService.insertUserInternal(request, null, false, false, connection);
            if (null != userPinResponse) {
                // Only status code 0 counts as success. Otherwise the service's status message, or
                // a fixed text if that is null, is thrown at the end as an internal error.
                if (userPinResponse.getStatusCode() == 0) {
                    UserId newUserId= userPinResponse.getUser();
                    AppLog.logVerbose("New certificate UserId "+(null == newUserId ? "is null" : "has ID "+newUserId.getId()));
                    if (null != newUserId) {
                        userId=newUserId.getId();
                        // The new user's status is set to type 1. The session user is recorded as
                        // modifier, and the filter selects the status rows of the new UserIdId.
                        UserStatus statusFilter = new UserStatus();
                        statusFilter.setUserIdId(userId);
                        UserStatus newStatus = new UserStatus();
                        newStatus.setModifiedBy(getSessionUserId());
                        newStatus.setUserStatusTypeId(1L);
                        new UserStatusService(appCtx, null).applyStatusChange(newStatus, statusFilter, connection);

                        // Audit event 2060 records the new UserIdId and its org.
                        appCtx.getAuditLog().logEvent(connection, 2060, "Mobile UserID created "+userId, newUserId.getId(), "userid",  newUserId.getOrgId());
                    }
                    else errorMessage="UserID creation did not return a UserIdId";
                }
                else {
                    errorMessage=userPinResponse.getStatusMsg();
                    if (null == errorMessage) errorMessage="InsertUser: ErrorMessageStatus is not 'OK'";
                }
            }
            else errorMessage="Missing result object from 'insertUser' call.";
        }
        catch (Exception e) {
            // Failures in the status change or in audit logging also end here, after
            // insertUserInternal has already returned the new user.
            errorMessage="The certificate user could not be created: "+e.getMessage();
            AppLog.logException(e);
        }

        // set the last name of this Person to be the full name
        if (errorMessage == null && userId != null) {
            // A user that cannot be found again in the session org fails in checkUserId before the
            // person is touched.
            UserId userIdFilter = findUserIdByPersonAndOrg(userId, /*only this org*/ true, appCtx, connection);
            checkUserId(userIdFilter);
            PersonDao2 personDao = new PersonDao2(appCtx, getAuthContext());
            Person person = personDao.findPersonWithContacts(connection, userIdFilter.getPersonId(), /*only active*/ false);
            // The certificate's subject common name becomes the person's last name.
            person.setLastName(fullName);
            try {
                personDao.updatePerson(person, connection);
            }
            catch (DatabaseException2 | StatusException | SQLException e) {
                throw createInternalError("Could not update person", e);
            }
        }

        else throw internalError(errorMessage);
    }

    /**
     *
     * @param userId the internal ID (UserIDId) of an User.
     * @param extKey a String with the REST parameter to update an external data, e.g. "extguid".
     * @param extType the type of the external person data.
     * @param appCtx the calling context of this request.
     * @param connection internal database connection.
     *
     * @throws ErrorCodeException if a parameter is missing or has improper contents.
     * @throws SQLException if the database query fails.
     * @throws StatusException on errors accessing the user data for this ID
     * joined via ormapping from other tables.
     */
    private final void updateExtPersonData (Long userId, String extKey, int extType, AppContext appCtx, Connection connection)
            throws ErrorCodeException, StatusException, SQLException {

        if (!AccessChecker.hasAccess("welroren.secsignid.rest.v1.User.updateExtPersonData", (ProviderSupplier) appCtx, connection))
            throw new ErrorCodeException("User '"+AccessChecker.getUserName()+"' is not allowed to update person or contact data.",403);

        AppLog.logInfo("Update user external "+extKey+" for userid '"+userId+"'.");
        List<String> extIds = getStringList(extKey);

        ExtPersonDataDao extPersonDataDao = new ExtPersonDataDao(appCtx, getAuthContext());
        Person person = getPersonTable(userId, appCtx, connection);
        // A missing or empty list deletes every entry of this type for the person in the session
        // org. Otherwise the whole list is handed to the DAO.
        if (CollectionUtils.isNullOrEmpty(extIds))
            extPersonDataDao.deleteExtPersonDataOfType(person.getId(), Long.valueOf(extType), getSessionOrgId(), connection);
        else {
            // The list is copied so that toArray works on a known ArrayList whatever getStringList
            // returned.
            List<String> extIdList = new ArrayList<>(extIds);
            try {
                extPersonDataDao.updateExtPersonData(person.getId(), Long.valueOf(extType), extIdList.toArray(new String[0]), getSessionOrgId(), connection);
            }
            catch (DatabaseException2 dbex) {
                AppLog.logError("Cannot update ext "+extKey);
                throw new ErrorCodeException("Cannot update "+extKey+": "+dbex.getMessage(), 500, dbex);
            }
        }
    }

   @Override
   protected void executePut (AppContext appCtx, Connection connection) throws SQLException, StatusException, ErrorCodeException {

        // The path shape selects the deletion. {id}/contact|certificate/{itemId} has three parts,
        // {id}/softkey has two, and a comma-separated id list has one.
        if (getParamCount() == 3) {
            Long                userId        = getParamLong(0);
            Long                infoId        = getParamLong(2);
            String              infoName      = getParam(1).toLowerCase();

            if ("contact".equals(infoName)) deleteUserContact(userId, infoId, appCtx, connection);
            else if ("certificate".equals(infoName))   deleteCertificateOfUser (userId, infoId, appCtx, connection);
            else throw unknownParameterError();
        }
        else if (getParamCount() == 2) {
            Long   userId = getParamLong(0);
            String param1 = getParam(1).toLowerCase();
            if ("softkey".equalsIgnoreCase(param1)){
                deleteSoftKeyOfUser (userId, appCtx, connection);
            }
            else throw unknownParameterError();
        }
        else if (getParamCount() == 1) {
            String param0 = getParam(0);
            // Example: "12,15" deletes users 12 and 15. A trailing comma is dropped by split, but
            // an empty or blank element throws NumberFormatException before any deletion.
            String[] userIdStrings = param0.split(",");
            Long[] userIds = new Long[userIdStrings.length];
            for (int i=0; i < userIdStrings.length; ++i)
                userIds[i]=Long.valueOf(userIdStrings[i]);

            deleteUsers(userIds, appCtx,connection);
        }
        else throw wrongParameterCountError();
   }

   /**
    *
    * @param userIds internal IDs of the users to delete.
    * @param appCtx the calling context of this request.
    * @param connection internal database connection.
    * @throws StatusException if a user cannot be deleted.
    * @throws ErrorCodeException if the parameters are invalid.
    * @throws SQLException if the database update fails.
    */
   private final void deleteUsers (Long[] userIds, AppContext appCtx, Connection connection) throws StatusException, SQLException, ErrorCodeException {

      if (!AccessChecker.hasAccess("welroren.secsignid.rest.v1.User.deleteUser", (ProviderSupplier) appCtx, connection))
         throw new ErrorCodeException("User '"+AccessChecker.getUserName()+"' is not allowed to delete an user.", 403);

      UserIdService2 useridService =new UserIdService2(appCtx, getAuthContext());
      // Users are deleted one at a time. The first failure stops the loop, after the earlier
      // deletions were already issued on this connection.
      for (Long userId : userIds) {
         UserIdDeleteRequest useridDelete= new UserIdDeleteRequest();
         useridDelete.setUserId(Integer.valueOf(userId.intValue()));

         try {
            useridService.deleteUserId(useridDelete, connection);
         }
         catch (DatabaseException2 dbex) {
            throw new StatusException("Could not delete the UserID "+userId+": "+dbex.getMessage(), dbex);
         }
      }
   }

   /**
    *
    * @param userId the internal ID (UserIDId) of an User.
    * @param contactId the internal contact ID (ContactId) to delete.
    * @param appCtx the calling context of this request.
    * @param connection internal database connection.
    *
    * @throws StatusException on errors accessing the person data.
    * @throws ErrorCodeException if the parameters are invalid.
    * @throws SQLException if the database update fails.
    */
   private final void deleteUserContact (Long userId, Long contactId, AppContext appCtx, Connection connection)
         throws SQLException, StatusException, ErrorCodeException {

      // Either of the two permissions is sufficient.
      if (  !AccessChecker.hasAccess("welroren.secsignid.rest.v1.User.deleteUserContact",         (ProviderSupplier) appCtx, connection)
         && !AccessChecker.hasAccess("welroren.secsignid.rest.v1.SecSignId.deleteUserContact",(ProviderSupplier) appCtx, connection)
      )
         throw new ErrorCodeException("User '"+AccessChecker.getUserName()+"' is not allowed to update person or contact data.",403);

      ContactBl contactSrv= new ContactBl(appCtx, getAuthContext());
      Person person= getPersonTable(userId, appCtx, connection);

      // search for existing contact
      Contact filter = new Contact();
      // Filtering by person id as well means a contact of another person is reported as 404, not
      // found.
      filter.setId(contactId);
      filter.setPersonId(person.getId());
      List<Contact> contactList = contactSrv.findContacts(filter, connection);

      if (contactList.isEmpty()) {
         throw new ErrorCodeException("Did not find contact with ID "+contactId+".", 404);
      }

      if (contactList.size() != 1) {
         throw internalError("Found "+contactList.size()+" contacts with ID "+contactId+" in database");
      }

      Contact contact = contactList.get(0);

      // With shadow permission, the deletion is only recorded as a DELETE shadow for approval. A
      // pending shadow for the contact gives 409.
      if (validateUserName("welroren.secsignid.rest.v1.SecSignId.deleteUserContact", appCtx, connection)) {
         ContactShadowBl contactShadowSrv = new ContactShadowBl(appCtx, getAuthContext());
         ContactShadow shadow = contactShadowSrv.createShadow(contact);
         shadow.setContactId(contact.getId());
         shadow.setPersonId(contact.getPersonId());
         shadow.setOrgId(getSessionOrgId());
         shadow.setCreatedBy(getSessionUserId());
         shadow.setDateCreated(new Date());
         shadow.setActionType(ActionType.DELETE);
         try {
            contactShadowSrv.saveShadow(shadow, connection);
         }
         catch (DatabaseException2 e) {
            throw createInternalError("Cannot store user contact data of user '"+userId+"' in shadow table", e);
         }
         catch (SQLIntegrityConstraintViolationException e) {
            throw new ErrorCodeException("Cannot update user person data of user because another update needs to be confirmed first", 409, e);
         }
      } else {
         long contacts = contactSrv.deleteContact(filter, connection);
         if (contacts > 1)
            throw internalError("Found more than 1 contact for contact id "+contactId+" in database.");
      }
   }

   /**
    * Delete all SoftKeys of a user.
    *
    * @param userId the internal ID (UserIDId) of an User.
    * @param appCtx the calling context of this request.
    * @param connection internal database connection.
    *
    * @throws ErrorCodeException if the user is not allowed to delete the softkeys.
    * @throws StatusException if the softkeys cannot be deleted.
    * @throws SQLException if the database update fails.
    */
  protected void deleteSoftKeyOfUser(Long userId, AppContext appCtx, Connection connection)
         throws ErrorCodeException, StatusException, SQLException {

      // only own User or users that have special right can delete SoftKey
      if (!getSessionUserId().equals(userId) && !AccessChecker.hasAccess("welroren.secsignid.rest.v1.User.deleteSoftKeyOfUser", (ProviderSupplier) appCtx, connection))
         throw new ErrorCodeException("User '"+AccessChecker.getUserName()+"' is not allowed to delete softkey.",403);

      deleteSoftKeys(userId, appCtx, connection);
   }

  /**
   * Delete a certificate of a user.
   *
   * @param userId the internal ID (UserIDId) of an User.
   * @param certificateId the internal ID (UserCertId of CertificateBlock) of a certificate of an User.
   * @param appCtx the calling context of this request.
   * @param connection internal database connection.
   *
   * @throws ErrorCodeException if the user is not allowed to delete the certificate.
   * @throws StatusException if the certificate cannot be deleted.
   * @throws SQLException if the database update fails.
   */
  protected void deleteCertificateOfUser(Long userId, Long certificateId, AppContext appCtx, Connection connection)
      throws ErrorCodeException, StatusException, SQLException {

    // only own User or users that have special right can delete a certificate
    if (!getSessionUserId().equals(userId) && !AccessChecker.hasAccess("welroren.secsignid.rest.v1.User.deleteSoftKeyOfUser", (ProviderSupplier) appCtx, connection))
       throw new ErrorCodeException("User '"+AccessChecker.getUserName()+"' is not allowed to delete certificate.",403);

    deleteCertificates(userId, certificateId, appCtx, connection);
  }

   /**
    * Delete all SoftKeys of a user.
    *
    * @param userId the internal ID (UserIDId) of an User.
    * @param appCtx the calling context of this request.
    * @param connection internal database connection.
    *
    * @throws ErrorCodeException if the softkeys cannot be deleted.
    * @throws StatusException on errors accessing the data.
    * @throws SQLException if the database update fails.
    */
   protected void deleteSoftKeys(Long userId, AppContext appCtx, Connection connection)
         throws ErrorCodeException, StatusException, SQLException {

      AppLog.logInfo("Delete softkey for UserID with ID '"+userId+"'.");
       // delete SoftKeys
      Long orgId = getSessionOrgId();
      List<SoftSignUnit> softSignUnits = SecPkiSessionRegistry.getInstance().getSoftSignUnitDao().findSoftSignUnits(userId, orgId);

      if (CollectionUtils.isNotEmpty(softSignUnits))
         for (SoftSignUnit ssu : softSignUnits) {
             try {
                // Units are deleted one by one. A failure aborts the rest, and units already
                // removed stay removed.
                SecPkiSessionRegistry.getInstance().getSoftSignUnitDao().deleteSoftSignUnit(ssu.getUnitId(), orgId);
             } catch (Exception e) {
                throw createInternalError("SoftSignUnit item cannot be deleted", e);
             }
         }

      UserIdService2 useridService =new UserIdService2(appCtx, getAuthContext());
      try {
         // The certificate assignments are removed only after all soft sign units of the user in
         // the session org are gone.
         useridService.removeCertificateAssignments(userId, Integer.valueOf(1), null, connection);
      }
      catch (StatusException |SQLException e) {
         throw createInternalError("User certificates cannot be deleted", e);
      }
    }

   /**
    * Delete a Certificate of a user.
    *
    * @param userId the internal ID (UserIDId) of an User.
    * @param certificateId the internal ID (UserCertId of CertificateBlock) of a certificate of an User.
    * @param appCtx the calling context of this request.
    * @param connection internal database connection.
    *
    * @throws ErrorCodeException if the certificate is not found or cannot be deleted.
    * @throws StatusException on errors accessing the data.
    * @throws SQLException if the database update fails.
    */
   protected void deleteCertificates(Long userId, Long certificateId, AppContext appCtx, Connection connection)
         throws ErrorCodeException, StatusException, SQLException {

      AppLog.logInfo("Delete certificate and softkey with ID '"+certificateId+"' for UserID with ID '"+userId+"'.");

      // get user certificates
      Long orgId = getSessionOrgId();
      UserCertificateManager userCertMngr = new UserCertificateManager(appCtx, getAuthContext());
      UserCertificate[] certs = userCertMngr.findUserCertificates(certificateId, orgId, connection);
      // An unknown certificate id yields a not-found error before anything is deleted.
      if (certs == null || certs.length < 1)
         throw itemNotFoundError("UserCertificate", (Object) certificateId);

      List<SoftSignUnit> softSignUnits = SecPkiSessionRegistry.getInstance().getSoftSignUnitDao().findSoftSignUnits(userId, orgId);

      if (CollectionUtils.isNotEmpty(softSignUnits)) {
         for (UserCertificate uc : certs)
            for (SoftSignUnit ssu : softSignUnits) {
               // A soft sign unit is deleted only when its certificate bytes equal a stored
               // certificate byte for byte. Certificates without bytes never match.
               if (uc.getCertificate() != null && Arrays.equals(ssu.getCertificateBytes(), uc.getCertificate()))
                  try {
                     SecPkiSessionRegistry.getInstance().getSoftSignUnitDao().deleteSoftSignUnit(ssu.getUnitId(), orgId);
                  } catch (Exception e) {
                     throw createInternalError("SoftSignUnit item cannot be deleted in order to delete user certificate", e);
                  }
            }
      }

      UserIdService2 useridService =new UserIdService2(appCtx, getAuthContext());
      for (UserCertificate userCert : certs) {
         try {
            // Assignments are removed by certificate hash, one call per certificate found.
            useridService.removeCertificateAssignments(userId, null, userCert.getHashCertificate(), connection);
         }
         catch (StatusException |SQLException e) {
            throw createInternalError("User certificates cannot be deleted", e);
         }
      }
   }

   /**
    * Retrieves a list of UserIds based on the user sessions default org.
    * Depending on {@link #getResultListMaxLen()} only all or just some of the matching
    * UserIds will be returned to the browser.
    *
    * @param appCtx the calling context of this request.
    * @param connection internal database connection.
    * @return the JSON result map for the servlet layer.
    *
    * @throws SQLException if the database query fails.
    * @throws ErrorCodeException if a parameter is missing or has improper contents.
    * @throws StatusException on errors accessing the UserID beans joined via ormapping from other tables.
    */
   private Map<String, Object> getUserList (AppContext appCtx, Connection connection)
         throws SQLException, ErrorCodeException, StatusException {

      // check user rights
      Long userId;
      // The full permission lists all UserIds of the session org. The registration-authority
      // permission narrows the query through the session user id. Neither permission gives a 403.
      if (AccessChecker.hasAccess("welroren.secsignid.rest.v1.User.getUserList", (ProviderSupplier) appCtx, connection)) {
         AppLog.logTrace("User '"+AccessChecker.getUserName()+"' is allowed to get all UserIDs.");
         userId=null;
      }
      else if (AccessChecker.hasAccess("welroren.secsignid.rest.v1.User.getUserListOfRegistAuth", (ProviderSupplier) appCtx, connection)) {
         AppLog.logTrace("User '"+AccessChecker.getUserName()+"' is only allowed to get the UserIDs "
                + "having certificates by registration authorities where he is an administrator.");
         userId=getSessionUserId();
      }
      else {
         throw new ErrorCodeException("User '"+AccessChecker.getUserName()+"' is not allowed to get list of certificate users.",403);
      }

      long startTS = System.currentTimeMillis();

      Map<String, Object> jsonResultMap = new HashMap<>();
      // The name filter is case-insensitive. It is applied in SQL by buildUserIdQuery and again
      // below in Java on first name, last name, email and organization name.
      String nameParamValue=StringUtils.nullIfBlank(getParameter("name"));
      String filterInfo=null;

      if (nameParamValue != null) {
         nameParamValue=nameParamValue.toLowerCase();
         filterInfo="'name="+nameParamValue+"'";
      }

      UserId filter = buildUserIdQuery(userId, appCtx, connection);
      Long startIndex = getResultListStartIndex();
      Long maxRowNum = getResultListMaxLen();
      // The database limit has to cover the skipped rows as well, because startIndex is applied in
      // Java below. Example: start 20 with max 10 fetches 30 rows and skips the first 20.
      if (null != maxRowNum) {
         long rowsWanted = maxRowNum.longValue();
         if (null != startIndex)
            rowsWanted += startIndex.longValue();
         filter.setMaxBoNr(rowsWanted);
         // progressMax is the number of rows expected from the database. Without a limit it is a
         // fixed 100, used as a percentage scale.
         progressMax=rowsWanted;
      }
      else
         progressMax=100L;

      progress=0L;
      customPath="Query database for matching UserIds";
      UserIdService2 useridService =new UserIdService2(appCtx, getAuthContext());
      List<UserId> userIdList = useridService.findUserIdList(filter, connection);
      long matchingRecords = userIdList.size();

      // a 'userids' map keyed by the UserIdId
      Map<String,Map<String, Object>> userIdMap= new LinkedHashMap<>();
      // A LinkedHashMap keeps the database sort order when the map is serialised. The inner key is
      // the UserIdId as a string.
      jsonResultMap.put("userids", userIdMap);

      customPath="Query database for overall number of matching UserIds";

      long overallResultCount=0L;
      if (matchingRecords > 0L) {
         // With paging, the list holds at most one page. The total is counted again without row
         // limit or sort order, so overallResultCount reflects every match in the database.
         if (null != maxRowNum) {
            // retrieve the overall number of matching records from the DB
            // (without paging was was requested)
            filter.setMaxBoNr(0L);
            filter.setSortOrder(null);
            overallResultCount=useridService.countUserIds(filter, connection);
            AppLog.logVerbose("The query for UserIds has "+overallResultCount+" results but "
                  + "only the first "+maxRowNum+" will be returned to the browser since the browser did not want the whole list.");
         }
         else overallResultCount=matchingRecords;

         long startAt=0L;
         if (null != startIndex)
            startAt = startIndex.longValue();

         try {
            long matchCount=0;
            if (!userIdList.isEmpty()) {
               PersonDao2 personDao = new PersonDao2(appCtx, getAuthContext());
               long currentRow=0L;
               for (UserId userid : userIdList) {
                  // The cancelled flag is checked once per row, so cancelling takes effect between
                  // rows.
                  if (cancelled) throw new StatusException("The retrieval of UserIds was canceled");
                  // Rows before startAt are only skipped here. They were already fetched because
                  // of the enlarged limit.
                  if (currentRow >= startAt) {
                     // apply the name filter if requested
                     Person person= personDao.findPersonWithContacts(connection, userid.getPersonId(), /*only active*/ false);
                     if (nameParamValue != null) {
                        boolean match=false;
                        String[] names = { person.getFirstName(), person.getLastName(), person.getEmail(), person.getOrganizationName() };
                        for (String name : names) {
                           if (name != null && name.toLowerCase().contains(nameParamValue)) {
                              match=true;
                              break;
                           }
                        }
                        if (!match) continue;
                     }

                     // retrieve the user id, the person and the user state
                     Map<String, Object> userMap = toBaseMap(userid);
                     Map<String, Object> personMap = personToMap(person, userid.getId(), connection);
                     userMap.put("person", personMap);

                     Map<String, Object> statusMap = getUserStatusMap(userid.getId(), /*includeShadow*/ false, appCtx, connection);
                     userMap.put("status", statusMap);
                     userIdMap.put(userid.getId().toString(), userMap);
                     ++matchCount;

                     if (matchCount % 100 == 0)
                        AppLog.logVerbose("So far "+matchCount+" UserIds match the query.");
                  }
                  ++currentRow;
               }
            }
            AppLog.logVerbose("Overall "+matchCount+" UserIds match the query.");
         }
         catch (Exception ex) {
            // Any failure while building the list, including cancellation, reaches the caller as a
            // StatusException that wraps the cause.
            throw new StatusException("Failed to generate a REST response list for the matching UserIds found in the database: "+ex.getMessage(), ex);
         }
      }

      long duration = System.currentTimeMillis()-startTS;

      if (filterInfo != null)
         AppLog.logInfo("REST '"+getBasePath()+"' in "+duration+" milliseconds processed with filter "+filterInfo);
      else
         AppLog.logInfo("REST '"+getBasePath()+"' in "+duration+" milliseconds processed with no filter.");

      // The paging fields appear only when paging was requested. overallResultCount stays 0 when
      // nothing matched.
      if (isPagingRequested()) {
         jsonResultMap.put("overallResultCount", Long.valueOf(overallResultCount));
         jsonResultMap.put("resultListMaxLen", maxRowNum);
         jsonResultMap.put("resultListStartIndex", startIndex);
      }

      return jsonResultMap;
   }

   /**
    *
    * @param inputId the internal ID (UserIDId) of an User.
    * @param appCtx the calling context of this request.
    * @param connection internal database connection.
    * @return the JSON result map for the servlet layer.
    *
    * @throws SQLException if the database query fails.
    * @throws ErrorCodeException if a parameter is missing or has improper contents.
    * @throws StatusException on errors accessing the user data for this ID
    * joined via ormapping from other tables.
    */
   private final Map<String, Object> getUserDetails (long inputId, AppContext appCtx, Connection connection)
         throws SQLException, ErrorCodeException, StatusException {

      if (!AccessChecker.hasAccess("welroren.secsignid.rest.v1.User.getUserDetails", (ProviderSupplier) appCtx, connection))
         throw new ErrorCodeException("User '"+AccessChecker.getUserName()+"' is not allowed to get details of smartcard user.",403);
      Long useridid=Long.valueOf(inputId);
      UserIdService2 useridService =new UserIdService2(appCtx, getAuthContext());
      UserId user= useridService.getUserId(useridid, connection);

      checkUserId(user);
      Map<String, Object> jsonResultMap = new HashMap<>();
      Map<String, Object> userMap = toBaseMap(user);
      // Sub-resources are added in the order groups, status, person, extdata, certificate. When
      // only one is requested, its map is returned unwrapped, without the user id key.
      if (isParamAllowed("groups")) {
         Map<String, Object> userGroupsMap = new HashMap<>();
         UserGroupDao2 userGroupDao = BusinessLogicRegistry.getInstance(UserGroupDao2.class);
         List<UserGroup> userGroups = userGroupDao.findByUserIdWithOptions(useridid,  false, true, connection);
         for (UserGroup userGroup : userGroups) {
            Map<String, Object> groupMap = userGroupToMap(userGroup, connection);
            // Groups are keyed by name, so two groups with the same name keep only the last one.
            userGroupsMap.put(userGroup.getName(), groupMap);
         }

         if (isOnlyInfoParam("groups")) return userGroupsMap;
         userMap.put("groups", userGroupsMap);
      }

      if (isParamAllowed("status")) {
         Map<String, Object> statusMap = getUserStatusMap(user.getId(), /*includeShadow*/ true, appCtx, connection);
         if (isOnlyInfoParam("status")) return statusMap;
         userMap.put("status", statusMap);
      }

      if (isParamAllowed("person")) {
         PersonDao2 personDao = new PersonDao2(appCtx, getAuthContext());
         Person person;
         if (user.getPersonId() == null) {
            // A user without person gets an empty Person so the response still carries a person
            // map.
            AppLog.logWarning("User " + inputId + " has no person. Person id is null");
            person = new Person();
         }
         else
            person = personDao.findPersonWithContacts(connection, user.getPersonId(), /*only active*/ false);

         Map<String, Object> personMap = personToMap(person, user.getId(), connection);

         if (validateUserNames(RestPermissions.personDataMethods, appCtx, connection))
            addShadowData(personMap, appCtx, connection);

         if (isOnlyInfoParam("person")) return personMap;
         userMap.put("person", personMap);
      }

      if (isParamAllowed("extdata"))
      {
          // get a keyValuePairs of [Map(extid:value), string(extguids)]
          KeyValuePair<Map<String, Object>, String>  keyValuePair    = getExtPersonData(user.getId(), appCtx, connection);

          Map<String, Object>  extPersonMap = keyValuePair.getKey();
          if (isOnlyInfoParam("extdata")) return extPersonMap;
          userMap.put("extdata", extPersonMap);

          String       extGuidString = keyValuePair.getValue();
          Map<String,Object> extGuidMap = new HashMap<>();
          extGuidMap.put("extguids", extGuidString);
          // "extguidmap" holds the JSON array string built in getExtPersonData.
          userMap.put("extguidmap", extGuidMap);
      }

      if (isParamAllowed("certificate")) {
         // get the softkey and smartcard certificate maps
         KeyValuePair<Map<String, Object>, Map<String, Object>> pairs= getCertificateData(useridid, appCtx, connection);
         userMap.put("softkeycertificates", pairs.getKey());
         userMap.put("smartcardcertificates", pairs.getValue());
      }

      jsonResultMap.put(Long.toString(inputId), userMap);

      return jsonResultMap;
   }

   protected void addShadowData(Map<String, Object> personMap, AppContext appCtx, Connection connection) throws SQLException, StatusException {
      try {
         PersonShadowDao personShadowDao = new PersonShadowDao(appCtx, getAuthContext());
         if (personMap.get("personid") != null) {
            PersonShadow shadow = personShadowDao.findFirstByPersonAndOrg((Long) personMap.get("personid"), getSessionOrgId(), connection);
            if (shadow != null) {
               Map<String, Object> shadowDataMap = personToMap(shadow, (Long) personMap.get("useridid"), connection);
               personMap.put("shadow", shadowDataMap);
            }
         }
      } catch (StatusException e) {
         // Status 2 from the shadow lookup is ignored, so the person is still returned without a
         // shadow. Other statuses are rethrown.
         if (e.getStatus() != 2)
            throw e;
      }
      ContactShadowBl contactShadowBl = new ContactShadowBl(appCtx, getAuthContext());
      // personMap must hold a "contact" list. Each contact with an id gets its own pending shadow,
      // if any.
      List<Map<String, Object>> contactMapList = (List<Map<String, Object>>)personMap.get("contact");
      for (Map<String, Object> contactMap : contactMapList) {
         try {
            if (contactMap.get("id") != null) {
               ContactShadow shadow = contactShadowBl.findFirstByContact(getLongFromMap("id", contactMap), getSessionOrgId(), connection);
               if (shadow != null) {
                  Map<String, Object> shadowDataMap = contactShadowToMap(shadow, connection);
                  contactMap.put("shadow", shadowDataMap);
               }
            }
         } catch (StatusException e) {
            if (e.getStatus() != 2)
               throw e;
         }
      }
   }

   /**
    * Build a UserId filter Bean for {@link #getUserList(AppContext, Connection)}.
    *
    * @param userId to be set as filter if not NULL.
    * @param appCtx the calling context of this request.
    * @param connection internal database connection.
    * @return a UserId query bean for {@link UserIdDao} to retrieve the list of UserIds based on the values of the request parameters.
    * @throws StatusException if the name conditions cannot be set.
    * @throws SQLException if the query bean cannot be constructed.
    */
   protected UserId buildUserIdQuery(Long userId, AppContext appCtx, Connection connection) throws SQLException, StatusException {
      Long orgId = getSessionOrgId();
      UserId filter= null;
      // With a user id, the filter starts from that user's UserId row in the session org. Without
      // one, a null org id is rejected before the org-wide filter is built.
      if (null != userId) filter=UserIdDao.findUserIdForOrg(userId, orgId, connection);
      else {
         if (null == orgId)
            throw new SQLException("No orgId given.");
         filter= new UserId();
         filter.setOrgId(orgId);
      }

      String sortColumn=getSortByColumn("UserIdId");
      // Sorting by the default UserIdId column defaults to descending. Any other column defaults
      // to ascending.
      boolean sortAsc=getSortAsc(!"UserIdId".equalsIgnoreCase(sortColumn));

      String nameParamValue=getParameter("name");
      if (StringUtils.hasText(nameParamValue)) {
         // the strategy is to add a pattern for the nested UserId mapping on Person
         Person personPattern=new Person();
         Person personSelect = new Person();

         // the basic SELECT list if a nested UserId pattern is found - it has to return something
         personSelect.setId(Long.valueOf(1L));
         // The nested select must return a column, so the Person select list is fixed to id 1. The
         // pattern conditions decide the rows.
         personPattern.setSelectListPattern(personSelect);
         personPattern.setTableNameForNestedSelect("Person");

         try {
            // this adds an IN nested select for the UserId column personId against the nested pattern Person
            filter.setPatternCondition("personId", 12, personPattern);
         } catch (DatabaseException2 e) {
             throw new StatusException("Cannot set pattern IN condition for userIdId to find users matching the name  '"+nameParamValue+"'"
                 + " in org with ID '"+orgId+"': "+e.getMessage(), e);
         }

         try {
            // get all users that match at least one of those conditions
            personPattern.addWhereFunctionPattern("firstName",    23);
            // Each column is compared against '%value%' in lower case. For example "Mey" becomes
            // '%mey%'. Function pattern 23 is applied to the column side.
            personPattern.addPatternCondition("firstName",        5, '%'+nameParamValue.toLowerCase()+'%');
            // The four Person patterns are combined with OR, so a match in any one of the columns
            // selects the user.
            personPattern.setNestedSelectWithSeveralOr(true);

             Person personPattern2= new Person();
            personPattern2.addWhereFunctionPattern("lastName",    23);
            personPattern2.addPatternCondition("lastName",        5, '%'+nameParamValue.toLowerCase()+'%');
            personPattern.addOrPattern(personPattern2);

            Person personPattern3= new Person();
            personPattern3.addWhereFunctionPattern("email",       23);
            personPattern3.addPatternCondition("email",           5, '%'+nameParamValue.toLowerCase()+'%');
            personPattern.addOrPattern(personPattern3);

            Person personPattern4= new Person();
            personPattern4.addWhereFunctionPattern("organizationName", 23);
            personPattern4.addPatternCondition("organizationName",     5, '%'+nameParamValue.toLowerCase()+'%');
            personPattern.addOrPattern(personPattern4);
         } catch (BoException e) {
            throw new StatusException("Cannot set pattern LIKE condition for persons to find users matching the name  '"+nameParamValue+"'"+
                " in org with ID '"+orgId+"': "+e.getMessage(), e);
         }
      }

      // A null sort column leaves the result unsorted.
      if (null != sortColumn) filter.setSortOrder(sortColumn+" "+(sortAsc ? "ASC" : "DESC"));

      return filter;
   }

   /**
    * Returns a tuple of all types of external person data that are registered for an User.
    * The parameter userId must not be NULL.
    *
    * @param userId the internal ID (UserIDId) of an User.
    * @param appCtx the calling context of this request.
    * @param connection internal database connection.
    * @return a "tuple" of two Objects, the first being a Map&lt;extType,
    * Object&gt; with extType as returned by {@link #extPersonTypes} and Object
    * as the content found in the ext person table and the second a string in JSON format for the extguids list.
    *
    * @throws SQLException if the database query fails.
    * @throws ErrorCodeException if the user has more than one ext person date
    * with the same key.
    * @throws StatusException on errors accessing the person bean for this userid.
    */
   private final KeyValuePair<Map<String, Object>, String> getExtPersonData (Long userId, AppContext appCtx, Connection connection)
         throws SQLException, StatusException, ErrorCodeException {

      Map<String, Object> extPersonMap = new HashMap<>();
      ExtPersonDataDao extPersonDataDao = new ExtPersonDataDao(appCtx, getAuthContext());
      Person person= getPersonTable(userId, appCtx, connection);

      ArrayList<String> extGuidItems=new ArrayList<>();

      // Without a person, the result is an empty map and "[]".
      if (person != null) {
         Long personId=person.getId();

         for (Map.Entry<String,Integer> entry : extPersonTypes.entrySet()) {
            int extIdType=entry.getValue().intValue();
            List<ExtPersonData> resultList = extPersonDataDao.getExtPersonDataOfType(personId, extIdType, connection);

            // the GUID type may have multiple entries
            if (extIdType == 11) {
               for (ExtPersonData extPerson : resultList) {
                  String value=extPerson.getContent();

                  if (null != value)
                     extGuidItems.add("\""+StringUtils.escapeJson(value)+"\"");
               }
            }
            else if (!resultList.isEmpty()) {
               // Any other type with more than one row aborts the whole response with 500. Because
               // HashMap order is unspecified, which type is reported first can vary.
               if (resultList.size() > 1)
                  throw new ErrorCodeException("Cannot return the user's external person data, "
                     + "since they have "+resultList.size()+" entries of type "+extIdType+".", 500);
               else {
                  ExtPersonData extPersonData = resultList.get(0);
                  extPersonMap.put(entry.getKey(), extPersonData.getContent());
               }
            }
         }
      }

      // ArrayList.toString joins the quoted values with ", ", for example ["a", "b"], which is a
      // JSON array. With no values or no person it is "[]".
      return new KeyValuePair<>(extPersonMap, extGuidItems.toString());
   }

   /**
    * Returns a tuple of all softkey and smartcard certificates registered for an User.
    * The parameter userId must not be NULL. If a SoftKey certificate does not have a matching
    * UserCertificate item in the DB then only the SoftSignUnit data will be returned but no
    * UserCertificate data.
    *
    * @param userId the internal ID (UserIDId) of an User.
    * @param appCtx the calling context of this request.
    * @param connection internal database connection.
    * @return a "tuple" of two maps with the first containing all softkey certificates and
    * the second containing all smartcard certificates.
    *
    * @throws SQLException if the database query fails.
    * @throws ErrorCodeException on errors reading the certificates.
    * @throws StatusException on errors reading the certificates.
    */
   protected KeyValuePair<Map<String, Object>, Map<String, Object>> getCertificateData (Long userId, AppContext appCtx, Connection connection) throws SQLException, ErrorCodeException, StatusException {

      // get all SoftKey and SmartCard unit and put each of them into a map
      Map<Long,UserCertificate> certificates = new HashMap<>();

      // process softsign Units. Since a SoftSignUnit can exist without a UserCertificate item
      // the UserCertificate is not required to have its DbId set
      List<SoftSignUnit> softSignUnits = SecPkiSessionRegistry.getInstance().getSoftSignUnitDao().findSoftSignUnitsOfUser(userId, getSessionOrgId());
      if (null != softSignUnits) {
         for (SoftSignUnit softs : softSignUnits) {
            // A SoftSignUnit needs no UserCertificate row. The synthetic certificate carries
            // source id 1 and no database id.
            UserCertificate cert = new UserCertificate();
            cert.setCertificate(softs.getCertificateBytes());
            cert.setCertificateTypeId(Long.valueOf(1L));
            cert.setUserCertSourceId(Long.valueOf(1L));
            cert.setSoftSignUnitId(softs.getUnitId());
            // Soft keys are keyed by CertificateHashUtil.hashOf, while stored certificates below
            // are keyed by their database id. A later put with an equal key replaces the
            // SoftSignUnit entry.
            certificates.put(CertificateHashUtil.hashOf(cert), cert);
         }
      }

      // process user certificates
      UserCertificateManager uCertMngr = new UserCertificateManager(appCtx, getAuthContext());
      List<UserCertificate> certList=uCertMngr.getUserIdCertificatesByType(connection, userId, null);
      if (null != certList) {
         for (UserCertificate cert : certList)
            certificates.put(cert.getId(), cert);
      }

      Map<String, Object> softKeyCertificates=new HashMap<>();
      Map<String, Object> smartCardCertificates=new HashMap<>();

      for (Map.Entry<Long, UserCertificate> cert : certificates.entrySet()) {
         UserCertificate val = cert.getValue();
         Map<String, Object> completeCertificateMap = userCertificateToMap(val, true, connection);

         // Only source id 2 lands in the smartcard map. Any other source, including null and the
         // synthetic soft-key entries, is reported as a soft key.
         if (Long.valueOf(2L).equals(val.getUserCertSourceId()))
            smartCardCertificates.put(cert.getKey().toString(), completeCertificateMap);
         else
            softKeyCertificates.put(cert.getKey().toString(), completeCertificateMap);
      }

      return new KeyValuePair<>(softKeyCertificates, smartCardCertificates);
   }

   /**
    * Read the last user status data for an User.
    *
    * @param userId the internal ID (UserIDId) of an User.
    * @param includeShadow flag passed on when converting the user status.
    * @param appCtx the calling context of this request.
    * @param connection internal database connection.
    *
    * @return the user status data as a Map.
    *
    * @throws StatusException on errors reading the DB data.
    * @throws SQLException if the database query fails.
    */
   protected Map<String, Object> getUserStatusMap (Long userId, boolean includeShadow, AppContext appCtx, Connection connection)
         throws SQLException, StatusException {
      UserStatusService statusService = new UserStatusService(appCtx, getAuthContext());
      UserStatus status = statusService.getLastUserStatus(connection, userId);
      Map<String, Object> userStatusMap = userStatusToMap(status, appCtx, connection, includeShadow);
      // Pending status changes are attached only for sessions whose permissions validateUserNames
      // accepts.
      if (validateUserNames(RestPermissions.userStatusMethods, appCtx, connection)) {
         UserStatusShadowService shadowService = new UserStatusShadowService(appCtx, getAuthContext());
         UserStatusShadow currentShadow = shadowService.findShadowByUserAndOrg(userId, getSessionOrgId(), connection);
         if (currentShadow != null) {
            Map<String, Object> statusMap = userStatusToMap(currentShadow, appCtx, connection, false);
            userStatusMap.put("shadow", statusMap);
         }
      }
      return userStatusMap;
   }

   /**
    * Update the RBAC User Group Id for an User.
    *
    * @param userId the internal ID (UserIDId) of an User.
    * @param appCtx the calling context of this request.
    * @param connection internal database connection.
    * @throws ErrorCodeException if the parameters are invalid.
    * @throws SQLException if the database update fails
    * @throws StatusException on errors accessing the user groups.
    */
   protected void updateUserGroups (Long userId, AppContext appCtx, Connection connection)
         throws ErrorCodeException, SQLException, StatusException {

      GroupFilterTO userGroupUpdate= toUserGroupUpdate(userId, getParameterMap());
      checkGroupPermissions(userGroupUpdate, appCtx, connection);

      AppLog.logInfo("Update user role for user  '"+userId+"'.");
      applyUserGroups(userGroupUpdate, appCtx, connection);
   }

   /**
    * Checks if the user is allowed to update the group.
    *
    * @param userGroupUpdate a UserGroupUpdate transfer object with the user id, the user group id and
    *                        the add/remove flag.
    * @param appCtx the calling context of this request.
    * @param connection internal database connection.
    * @throws ErrorCodeException if the user is not allowed to update the groups.
    * @throws StatusException on errors checking the permissions.
    * @throws SQLException if the database query fails
    */
   protected void checkGroupPermissions(GroupFilterTO userGroupUpdate, AppContext appCtx, Connection connection)
         throws ErrorCodeException, StatusException, SQLException {

      // Every group name must itself pass AccessChecker.hasAccess, and every group id
      // hasGroupAccess. Null lists are treated as empty.
      for (String role : CollectionUtils.nullToEmptyList(userGroupUpdate.getGroupNames())) {
         if (!AccessChecker.hasAccess(role, appCtx, connection))
            throw new ErrorCodeException("User '"+AccessChecker.getUserName()+"' is not allowed to update secsign id usergroups.",403);
      }

      for (Long groupId : CollectionUtils.nullToEmptyList(userGroupUpdate.getGroupIds())) {
         if (!AccessChecker.hasGroupAccess(groupId, appCtx, connection))
            throw new ErrorCodeException("User '"+AccessChecker.getUserName()+"' is not allowed to update secsign id usergroups.",403);
      }
   }

   /**
    * Update or delete the RBAC User Role for an User.
    *
    * @param userGroupUpdate a UserGroupUpdate transfer object with the user id, the user role id and
    *                        the add/remove flag.
    * @param appCtx the calling context of this request.
    * @param connection internal database connection.
    * @throws ErrorCodeException if the parameters are invalid.
    * @throws SQLException if the database update fails
    * @throws StatusException on errors accessing the user groups.
    */
   protected void applyUserGroups(GroupFilterTO userGroupUpdate, AppContext appCtx, Connection connection)
         throws ErrorCodeException, SQLException, StatusException {

      Boolean addToGroup = userGroupUpdate.getAddToGroup();
      List<String> userGroupNames;
      try {
         userGroupNames = userGroupUpdate.getGroupNames();
      }
      catch (Exception e) {
         AppLog.logError("Cannot get usergroups of user with id '"+userGroupUpdate.getUserId()+"'");
         throw new ErrorCodeException("User groups of user cannot be updated: "+e.getMessage(),500, e);
      }

      // resolve the group names from the group ids if no names are given
      if (CollectionUtils.isNullOrEmpty(userGroupNames)) {
         List<Long> userGroupIds= userGroupUpdate.getGroupIds();
         if (!CollectionUtils.isNullOrEmpty(userGroupIds)) {
            userGroupNames = new ArrayList<>();
            Long orgId = getSessionOrgId();
            UserGroupDao2 userGroupDao = new UserGroupDao2(appCtx, getAuthContext());
            for (Long userGroupId : userGroupIds) {
               UserGroup userGroup = userGroupDao.findByIdAndOrg(userGroupId, orgId, connection);
               userGroupNames.add(userGroup.getName());
            }
         }
      }

      SecPkiSessionRegistry.getInstance().getUserGroupAssigner().assignUserGroups(userGroupUpdate.getUserId(), userGroupNames, addToGroup, false, getSessionOrgId(), getAuthContext());
   }

   /**
    * Converts the Map with request parameters into a User Group Transfer Object.
    * @param userId the internal ID (UserIDId) of an User.
    * @param reqParams a Map&lt;LowerCaseKey, ParameterValue&gt; for the parameters of a POST or PUT request. The keys
    * are returned from {@link #getParameterMap()}.
    * @return a UserGroupUpdate Transfer Object.
    */
   protected GroupFilterTO toUserGroupUpdate (Long userId, Map<String, Object> reqParams) {
      GroupFilterTO groupFilterTO = TransferObject.fromMap(reqParams, new GroupFilterTO());
      // The user id from the path is set after mapping, so a userid request parameter cannot
      // redirect the update.
      groupFilterTO.setUserId(userId);
      return groupFilterTO;
   }

   /**
    * The user id named in the parameters of a user group update, or null.
    */
   protected Long getUserGroupsParam() {
      return TransferObject.fromMap(getParameterMap(), new GroupFilterTO()).getUserId();
   }

   /**
    * The value, or the default when the value is null.
    */
   protected static Long getDefaultLong(Long value, Long defaultValue) {
      return value != null ? value : defaultValue;
   }

   /**
    * Update the RBAC User Status for an User.
    *
    * @param userId the internal ID (UserIDId) of an User.
    * @param userStatus uses also preloaded user status (optional)
    * @param appCtx the calling context of this request.
    * @param connection internal database connection.
    * @throws ErrorCodeException if the parameters are invalid.
    * @throws SQLException if the database update fails
    * @throws StatusException on errors accessing the user status.
    */
   protected void updateUserStatus (Long userId, UserStatus userStatus, AppContext appCtx, Connection connection)
         throws ErrorCodeException, SQLException, StatusException  {

      if (!AccessChecker.hasAccess("welroren.secsignid.rest.v1.User.updateUserStatus", (ProviderSupplier) appCtx, connection))
         throw new ErrorCodeException("User '"+AccessChecker.getUserName()+"' is not allowed to update secsign id status.",403);

      // status is mandatory. A missing or non-numeric value throws NumberFormatException, and an
      // empty justification is stored as null.
      int statusTypeId=Integer.parseInt(getParameter("status"));
      String justification=StringUtils.nullIfEmpty(getParameter("justification"));
      AppLog.logInfo("Update user status for user  '"+userId+"' to "+UserStatus.getUserStatusAsString(statusTypeId)+".");
      changeUserStatus(userId, null, userStatus, statusTypeId, justification, appCtx, connection);
   }

   /**
    * Update the RBAC User Status for an User.
    *
    * @param userId         identity of the User.
    * @param secSignId      SecSign ID if the status change is triggered by a SecSign ID.
    * @param userStatus     uses also preloaded user status (optional)
    * @param statusTypeId   id of the status which is set
    * @param justification  justification of the status change
    * @param appCtx the calling context of this request.
    * @param connection internal database connection.
    * @throws ErrorCodeException if the parameters are invalid.
    * @throws SQLException if the database update fails
    * @throws StatusException on errors accessing the user status.
    */
   protected void changeUserStatus (Long userId, SecSignID secSignId, UserStatus userStatus, int statusTypeId, String justification, AppContext appCtx, Connection connection)
         throws ErrorCodeException, SQLException, StatusException  {

      boolean reactivate = false;
      UserStatusService statusService = new UserStatusService(appCtx, getAuthContext());

      // A caller may pass the last status it has already loaded, which saves a lookup. With null,
      // the latest status is read here and must exist, because its type id is dereferenced below.
      UserStatus oldUserStatus = userStatus;
      // uses preloaded user status if it exists
      if (oldUserStatus == null)
         oldUserStatus = statusService.getLastUserStatus(connection, userId);

      int oldUserStatusTypeId = oldUserStatus.getUserStatusTypeId().intValue();

      // reactivate is derived only from the current stored status, never from the requested one.
      // It only has an effect in applyUserStatus when the new status is 1 and a SecSignID is
      // given.
      if (oldUserStatusTypeId == 6) {
         reactivate = true;
      }

      List<String> roles = new ArrayList<>();

      // The role list depends on the simple class name of the runtime class. The SecSignId and
      // PINAccount handlers reuse this method with their own role names, and every other class
      // gets the User roles.
      String className = getSimpleClassName().toLowerCase();

      if (className.equals("secsignid")) {
         roles.add("welroren.secsignid.rest.v1.SecSignId.updateUserStatus");
         switch (statusTypeId) {
            case 1: roles.add("welroren.secsignid.rest.v1.SecSignId.unblockSecSignID"); break;
            case 2: roles.add("welroren.secsignid.rest.v1.SecSignId.blockSecSignID"); break;
            case 3: roles.add("welroren.secsignid.rest.v1.SecSignId.lockIrrevocably"); break;
            case 6: roles.add("welroren.secsignid.rest.v1.SecSignId.unblockSecSignID"); break;
            default: break;
         }
      } else if (className.equals("pinaccount")) {
         roles.add("welroren.secsignid.rest.v1.PINAccount.updatePINAccountStatus");
         if (statusTypeId == 2)
            roles.add("welroren.secsignid.rest.v1.PINAccount.lockUser");
         else if (statusTypeId == 1)
            roles.add("welroren.secsignid.rest.v1.PINAccount.unlockUser");
      } else
      {
         roles.add("welroren.secsignid.rest.v1.User.updateUserStatus");
         if (statusTypeId == 2)
            roles.add("welroren.secsignid.rest.v1.User.lockUser");
         else if (statusTypeId == 1)
            roles.add("welroren.secsignid.rest.v1.User.unlockUser");
      }
      boolean fourEyes = validateUserNames(roles.toArray(new String[0]), appCtx, connection);
      // Four-eyes handling needs both conditions: validateUserNames must accept the role list, and
      // countFourEyesApprovers must report at least two approvers. If either fails, the request
      // goes to the direct branch below, which discards any pending shadow and applies the status
      // at once.
      boolean hasAprroveToken = (countFourEyesApprovers(connection) >= 2);

      // apply the four eyes principle only if there are at least two approvers
      if (fourEyes && hasAprroveToken)
      {
         AppLog.logVerbose("Check user status change for secsign id and user four 4 eyes principle.");
         // user has supervisory permissions only shadow entries will be made
         // so this is a shadow entry
         UserStatusShadowService shadowService = new UserStatusShadowService(appCtx, getAuthContext());

         // if only 'not active' then delete all other actions
         if (statusTypeId == 0 || statusTypeId == 5) {
            // Target statuses 0 and 5 are never held for approval. Pending status shadows of this
            // user in the session org are deleted and the change is applied at once. The requester
            // is the current SecSignId's UserIdId, not the session user id.
            AppLog.logVerbose("New user status is '"+UserStatus.getUserStatusAsString(statusTypeId)+"' and does not use 4 eyes principle");
            // remove all pending shadow entries of this user
            long deletedShadows = shadowService.deleteShadowsByUserAndOrg(userId, getSessionOrgId(), connection);
            AppLog.logVerbose("Deleted "+deletedShadows+" entries in userstatus shadow table to update the status to '"+UserStatus.getUserStatusAsString(statusTypeId)+"'");

            Long currentUserId = AccessChecker.getCurrentSecSignId().getUserIdId();
            applyUserStatus(userId, secSignId, oldUserStatus, statusTypeId, justification, currentUserId, null, false, appCtx, connection);

         } else {
            AppLog.logVerbose("Store userstatus change from "+UserStatus.getUserStatusAsString(oldUserStatusTypeId)+" to "+UserStatus.getUserStatusAsString(statusTypeId)+" for user '"+oldUserStatus.getUserIdId()+"' in shadow database table.");
            UserStatusShadow statusShadow = shadowService.createShadow(oldUserStatus);
            UserStatusShadow currentStatusShadow = shadowService.findShadowByUserAndOrg(userId, getSessionOrgId(), connection);
            Long currentUserId = getSessionUserId();

            // At most one pending status shadow is looked up per user and org. A request only
            // counts as an approval if it asks for exactly the status stored in that shadow.
            boolean statusShadowExists = currentStatusShadow != null;

            // if a pending change to the same status exists then it is approved now
            if (statusShadowExists && currentStatusShadow.getUserStatusTypeId().longValue() == statusTypeId) {
               AppLog.logVerbose("New user status is '"+UserStatus.getUserStatusAsString(statusTypeId)+"' and is checked immediatly for 4 eyes principle.");

               // four eyes principle - check if userid modified and userid currently using this are different
               Long modifiedBy=currentStatusShadow.getShadowCreatedBy();
               // The approver must differ from the shadow's creator. A shadow with no creator is
               // accepted by anyone. The same user repeating the request gets a 403 with
               // translated text 50011748.
               if (null == modifiedBy || !modifiedBy.equals(currentUserId)) {
                  // four eyes check succeeded since the shadow setter and the approver are different
               }
               else throw new ErrorCodeException (getTranslatedText("50011748"), 403);

               long deletedShadows = shadowService.deleteShadowsByUserAndOrg(userId, getSessionOrgId(), connection);
               AppLog.logVerbose("Deleted "+deletedShadows+" entries in userstatus shadow table to update the status to '"+UserStatus.getUserStatusAsString(statusTypeId)+"'");
               // The approved change is applied with the shadow's creator as requester and the
               // current session user as approver. The reactivate flag computed from the old
               // status is passed along.
               applyUserStatus(userId, secSignId, oldUserStatus, statusTypeId, justification, modifiedBy, currentUserId, reactivate, appCtx, connection);
            } else { // no pending change to this status exists, so a shadow entry is stored
               // if to reactivate then the user status change needs to be done immediatly
               if (statusTypeId == 6) {
                  // A request for status 6 is applied immediately. A pending shadow for status 1
                  // is then stored with it. A later approval of status 1 starts from old status 6,
                  // so reactivate becomes true and applyUserStatus may export to BBS.
                  statusShadow.setUserStatusTypeId(Long.valueOf(1L));
                  applyUserStatus(userId, secSignId, oldUserStatus, 6, justification, currentUserId, null, false, appCtx, connection);
               } else {
                  statusShadow.setUserStatusTypeId(Long.valueOf(statusTypeId));
               }

               statusShadow.setStatusDescription(justification);
               statusShadow.setShadowCreatedBy(currentUserId);
               statusShadow.setShadowOrgId(getSessionOrgId());
               statusShadow.setShadowActionType(ActionType.UPDATE);
               statusShadow.setShadowDateCreated(new Date());
               try {
                  // Only one pending shadow may exist per user. A unique-constraint violation on
                  // save is reported as 409, so the existing request must be approved or cleared
                  // first.
                  shadowService.saveShadow(statusShadow, connection);
               }
               catch (DatabaseException2 e) {
                  throw createInternalError("Cannot store user status of user '"+oldUserStatus.getUserIdId()+"' in shadow table", e);
               }
               catch (SQLIntegrityConstraintViolationException e) {
                  throw new ErrorCodeException("Cannot update user status of user '"+oldUserStatus.getUserIdId()+"' because another update needs to be confirmed first", 409, e);
               }
            }
         }
      } else {
         // remove all pending shadow entries of this user
         long deletedShadows = new UserStatusShadowService(appCtx, getAuthContext()).deleteShadowsByUserAndOrg(userId, getSessionOrgId(), connection);
         // Without four-eyes, any pending shadow is discarded first. The status is only written
         // when it differs from the current one.
         AppLog.logVerbose("Deleted "+deletedShadows+" entries in userstatus shadow table to update the status to '"+UserStatus.getUserStatusAsString(statusTypeId)+"'");

         if (oldUserStatusTypeId != statusTypeId)
         {
            Long currentUserId = getSessionUserId();
            applyUserStatus(userId, secSignId, oldUserStatus, statusTypeId, justification, currentUserId, null, reactivate, appCtx, connection);
         }
      }
   }

   /**
    * Creates a new user status with status type id <code>statusTypeId</code> for user with user id <code>userId</code>.
    *
    * @param userId         id of the user which status is updated
    * @param secSignId      SecSign ID if the status change is triggered by a SecSign ID.
    * @param userStatus         currently used user status
    * @param statusTypeId   id of the status which is set
    * @param justification  justification of the status change
    * @param requestedByUserIdId   user which requestes the status change
    * @param approvedByUserIdId   user which approves the status change
    * @param reactivate reactivation of the permanently blocked SecSignId
    *
    * @throws ErrorCodeException if the status cannot be changed
    * @throws SQLException if the database access fails
    **/
   protected void applyUserStatus(Long userId, SecSignID secSignId, UserStatus userStatus, int statusTypeId, String justification, Long requestedByUserIdId, Long approvedByUserIdId, boolean reactivate, AppContext appCtx, Connection connection) throws ErrorCodeException, SQLException {

      // nothing to do if the status does not change
      if (userStatus.getUserStatusTypeId().intValue() == statusTypeId) {
         // Returning here skips every side effect, including the BBS export, when the target
         // equals the current status.
         return;
      }
      // deviceId is always null on every SecSignIdBL call made here.
      String deviceId = null;
      // With a SecSignID, statuses 2, 1 and 3 go through SecSignIdBL as lock, unlock and
      // irrevocable lock. Every other combination goes through UserStatusService.
      if (secSignId != null && statusTypeId == 2) {
         try {
            getSecSignIdBL().lockSecSignId(secSignId, requestedByUserIdId, approvedByUserIdId, deviceId, justification, connection);
         } catch (CodedAuthException e) {
            throw new ErrorCodeException("Cannot lock secsign id: " + e.getMessage(), 400, e);
         }
      } else if (secSignId != null && statusTypeId == 1) {
         try {
            getSecSignIdBL().unlockSecSignId(secSignId, requestedByUserIdId, approvedByUserIdId, deviceId, justification, connection);
         } catch (CodedAuthException e) {
            throw new ErrorCodeException("Cannot set secsign id active: " + e.getMessage(), 400, e);
         }
      } else if (secSignId != null && statusTypeId == 3) {
         try {
            InetAddress clientIP = getClientInetAddress();
            String clientName = getClientName();
            getSecSignIdBL().lockSecSignIdIrrevocably(secSignId, justification, requestedByUserIdId, approvedByUserIdId, deviceId, clientIP, clientName, connection);
         } catch (CodedAuthException e) {
            throw new ErrorCodeException("Cannot lock irrecoverably secsign id: " + e.getMessage(), 400, e);
         }
      } else {

         UserStatusService statusService = new UserStatusService(appCtx, getAuthContext());

         // Status 0 is written through changeUserStatus on the current status object. All other
         // statuses go through a LockRequest built from the ids and justification.
         if (statusTypeId == 0) {
            try {
               statusService.changeUserStatus(connection, userStatus, 0L, justification, requestedByUserIdId, approvedByUserIdId);
            }
            catch (Exception e) {
               AppLog.logError("Cannot reset user status to 'not active'");
               throw new ErrorCodeException("User status of secsign id cannot be updated: " + e.getMessage(), 500, e);
            }
         } else {
             LockRequest lockRequest= new LockRequest();
             lockRequest.setUserId(userId.longValue());
             lockRequest.setStatusTypeId(statusTypeId);
             lockRequest.setJustification(justification);
             lockRequest.setRequestedBy(requestedByUserIdId);
             lockRequest.setApproverId(approvedByUserIdId);
             lockRequest.setOrgId(getEffectiveOrgId());

            try {
               HashTreeResponse newStatus = statusService.updateUserStatus(lockRequest, connection);
               applyStatus(newStatus);
            } catch (ErrorCodeException e) {
               // An ErrorCodeException from updateUserStatus keeps its own code. Any other failure
               // becomes a 500.
               throw e;
            } catch (Exception e) {
               throw new ErrorCodeException("User status of secsign id cannot be updated: " + e.getMessage(), 500, e);
            }
         }
      }

      // if reactivation is triggered and secsign id is internal user then nothing needs to be exported
      if (reactivate && secSignId != null && statusTypeId == 1) {
         // check ext person data for the employee number - only export to BBS if it is empty
         SecSignIdBL secSignBl = new SecSignIdBL(appCtx, getAuthContext());

         // The export is skipped when the ext person data of type 17 for this SecSignID's user
         // name in its org has non-blank content. That type is named 'External Employee Number' in
         // the error message.
         ExtPersonData epd;
         try {
            Long orgId = secSignId.getOrgId();
            epd = secSignBl.getExtPersonDataForSecSignId(secSignId.getUserName(), orgId, 17L, connection);
         }
         catch (DatabaseException2 e) {
            String msg = "Could not get ext person data of type 'External Employee Number' to check if user is 'intern' user";
            AppLog.logException(e, msg);
            throw createInternalError(msg, e);
         }
         // if employee number has data then it is expected that this user is "internal"
         if (epd != null && !StringUtils.isBlank(epd.getContent()))
            return;
         // No BBS system name in the config means no export. A reactivation still completes
         // without it.
         String bbsSystem = appCtx.getConfig().getBbsSystemName();
         AppLog.logVerbose("User data shall be exported to BBS system '"+ bbsSystem +"' to activate user '"+ secSignId +"'.");
         if (bbsSystem != null) {
            try {
               getSecSignIdBL().exportSecSignIdToBbs(secSignId, requestedByUserIdId, approvedByUserIdId, true, true, connection);
            }
            catch (StatusException e) {
               // Status 4700 and 4701 from the export are passed to the client as 400 with the
               // original message. Any other failure is an internal error.
               if (e.getStatus() == 4700 ||  e.getStatus() == 4701)
                  throw new ErrorCodeException(e.getMessage(), 400, e);
               throw createInternalError("Could not export data to BBS", e);
            }
            catch (Exception e) {
               throw createInternalError("Could not export data to BBS", e);
            }
         }
      }
   }

   /**
    * Update or delete the person data of an user_id.
    *
    * @param userId the internal ID (UserIDId) of an User.
    * @param isPersonData if to update the person or the contact data.
    * @param appCtx the calling context of this request.
    * @param connection internal database connection.
    * @throws ErrorCodeException if the parameters are invalid.
    * @throws StatusException on errors accessing the person data.
    * @throws SQLException if the database update fails
    */
   protected void updateUserPersonData (Long userId, boolean isPersonData, AppContext appCtx, Connection connection)
         throws ErrorCodeException, SQLException, StatusException  {

      String className = getParameter("classname");
      if ("secsignid".equalsIgnoreCase(className)) {
         if (!AccessChecker.hasAccess("welroren.secsignid.rest.v1.SecSignId.updateUserPersonData", (ProviderSupplier) appCtx, connection))
            throw new ErrorCodeException("User '"+AccessChecker.getUserName()+"' is not allowed to update person or contact data.",403);
      }
      else {
         if (!AccessChecker.hasAccess("welroren.secsignid.rest.v1.User.updateUserPersonData", (ProviderSupplier) appCtx, connection))
            throw new ErrorCodeException("User '"+AccessChecker.getUserName()+"' is not allowed to update person or contact data.",403);
      }

      storeUserPersonData(userId, isPersonData, appCtx, connection);
   }

   /**
    * The pending change of a contact as a map: the shadow's attributes, the ids of the contact and
    * its person, and the action, author and date of the change.
    */
   private final Map<String, Object> contactShadowToMap(ContactShadow shadow, Connection connection) {
      Map<String, Object> result = toDataMap(shadow);
      result.put("id", shadow.getContactId());
      result.put("contactid", shadow.getContactId());
      result.put("personid", shadow.getPersonId());
      result.put("alias", shadow.getAlias());
      result.put("actiontype", shadow.getShadowActionType());
      result.put("createdby", shadow.getShadowCreatedBy());
      result.put("datecreated", shadow.getShadowDateCreated());
      return result;
   }

   /** Same as contactShadowToMap. */
   protected Map<String, Object> shadowToMap(ContactShadow shadow, Connection connection) {
      return contactShadowToMap(shadow, connection);
   }

   /**
    * The pending change of a person as a map: the person's values under the keys of personToMap,
    * and the action of the change.
    */
   protected Map<String, Object> shadowToMap(PersonShadow shadow, Long userIdId, Connection connection) {
      Map<String, Object> result = personToMap(shadow, userIdId, connection);
      result.put("actiontype", shadow.getShadowActionType());
      return result;
   }

   /**
    * The pending change of a user status as a map: the status under the keys of userStatusToMap,
    * and the action of the change.
    */
   protected Map<String, Object> userStatusShadowToMap(UserStatusShadow shadow, AppContext appCtx, Connection connection, boolean alsoChangedBy) {
      Map<String, Object> result = userStatusToMap(shadow, appCtx, connection, alsoChangedBy);
      result.put("actiontype", shadow.getShadowActionType());
      return result;
   }

   /**
    * The pending change of an external person data entry as a map: the shadow's attributes and the
    * action of the change.
    */
   protected Map<String, Object> extDataShadowToMap(welroren.user.bo.ExtPersDatShadow shadow) {
      Map<String, Object> result = toDataMap(shadow);
      result.put("actiontype", shadow.getShadowActionType());
      return result;
   }

   /**
    * The stored UserId with the given id, only in the session's organization when onlySessionOrg;
    * null when there is none.
    */
   private final UserId findUserIdByPersonAndOrg(Long userId, boolean onlySessionOrg, AppContext appCtx, Connection connection)
         throws SQLException, StatusException {
      UserId filter = new UserId();
      filter.setUserIdId(userId);
      if (onlySessionOrg) {
         filter.setOrgId(getSessionOrgId());
      }
      List<UserId> found = new UserIdService2(appCtx, getAuthContext()).findByExample(filter, connection);
      return found.isEmpty() ? null : found.get(0);
   }

   /** Same as findUserIdByPersonAndOrg, for the subclasses. */
   protected UserId loadUserData(Long userId, boolean onlySessionOrg, AppContext appCtx, Connection connection)
         throws SQLException, StatusException {
      return findUserIdByPersonAndOrg(userId, onlySessionOrg, appCtx, connection);
   }

   private final void storeUserPersonData (Long userId, boolean isPersonData, AppContext appCtx, Connection connection)
         throws ErrorCodeException, SQLException, StatusException  {

      // fetch Personid
      UserId userIdFilter = findUserIdByPersonAndOrg(userId,  /*only this org*/ true, appCtx, connection);
      checkUserId(userIdFilter);
      // personid is mandatory. A missing or non-numeric value throws NumberFormatException from
      // Long.valueOf before any data is read.
      Long personId= Long.valueOf(getParameter("personid"));

      // (re)load the person data
      PersonDao2 personDao = new PersonDao2(appCtx, getAuthContext());
      Person currPerson = personDao.findPersonWithContacts(connection, personId, /*only active*/ false);
      // The personid parameter must match the person of the user named in the path. This blocks
      // editing another user's person record through this URL.
      if (!userIdFilter.getPersonId().equals(personId))
            throw new ErrorCodeException("Person data does not belong to user", 400);

      // When validateUserNames accepts the person-data permissions, changes are written to shadow
      // tables for later approval instead of to the live Person and Contact rows.
      boolean isShadow = validateUserNames(RestPermissions.userPersonDataMethods, appCtx, connection);

      // update the person or contact
      if (isPersonData) {
         // newPerson is the loaded object itself, not a copy. Each field below is overwritten with
         // the raw request value.
         Person newPerson = currPerson;
         newPerson.setFirstName(getParameter("firstname"));
         newPerson.setLastName(getParameter("lastname"));
         newPerson.setEmail(getParameter("email"));
         newPerson.setNationality(getParameter("nationality"));
         newPerson.setBirthFamilyName(getParameter("birthfamilyname"));

         // The birth date is changed only when the parameter is present and non-empty. An
         // unparsable value gives an ErrorCodeException that names the input.
         String sDate = getParameter("birthdate");
         if (sDate != null && !sDate.isEmpty()) {
            try {
               newPerson.setBirthDate(parseDate(sDate));
            }
            catch (ParseException e) {
               throw new ErrorCodeException("Cannot update person entry. The specified date '"+sDate+"' is not valid.",e);
            }
         }

         if (isShadow) {
            PersonShadowDao personShadowDao = new PersonShadowDao(appCtx, getAuthContext());
            PersonShadow shadow = personShadowDao.createShadow(newPerson);
            shadow.setShadowOrgId(getSessionOrgId());
            shadow.setShadowCreatedBy(getSessionUserId());
            shadow.setShadowActionType(ActionType.UPDATE);
            shadow.setShadowDateCreated(new Date());
            try {
               personShadowDao.savePersonShadow(shadow, connection);
            }
            catch (DatabaseException2 e) {
               throw createInternalError("Cannot store user person data of user '"+userId+"' in shadow table", e);
            }
            catch (SQLIntegrityConstraintViolationException e) {
               throw new ErrorCodeException("Cannot update user person data of user '"+userId+"' because another update needs to be confirmed first", 409, e);
            }
         } else {
            // update the person
            try {
               personDao.updatePerson(newPerson, connection);
            }
            catch (DatabaseException2 e) {
               throw new ErrorCodeException("Could not update person entry of user "+userId+": "+e.getMessage(), e);
            }
         }
      } else {
         Long contactId = null;;
         try  {
            // A missing or unparsable contactid is logged and treated as null, so the request
            // creates a new contact instead of failing.
            contactId = Long.valueOf(getParameter("contactid")); // find previous contactId is existing
         }
         catch (Exception e) {
            AppLog.logException(e);
         }
         ContactBl contactSrv= new ContactBl(appCtx, getAuthContext());

         // if there is a contact then update, if not then insert
         Contact contact = null;
         Contact newContact;
         if (contactId != null) {
            contact = contactSrv.findById(contactId, connection);
            // An existing contact must belong to the same person. For updates, contact and
            // newContact are then the same object.
            if (!contact.getPersonId().equals(personId))
               throw new ErrorCodeException("Contact data does not belong to users person data");
            newContact = contact;
         } else {
            // For a new contact there are two objects. contact holds only the person id and
            // contact type, and newContact also gets the address fields from the request.
            newContact = new Contact();
            contact = new Contact();
            try {
               personId = Long.valueOf(getParameter("personid"));
            }
            catch (Exception e) {
               throw createInternalError("Cannot store user contact data of user '"+userId+"' because no person id exists" , e);
            }
            newContact.setPersonId(personId);
            contact.setPersonId(personId);

            Long contactType;
            try {
               contactType = Long.valueOf(getParameter("contacttype"));
            }
            catch (Exception e) {
               AppLog.logException(e);
               // A missing or non-numeric contacttype falls back to
               // ContactType.DEFAULT_CONTACT_TYPE.
               contactType = ContactType.DEFAULT_CONTACT_TYPE; // default contact type
            }
            newContact.setContactType(contactType);
            contact.setContactType(contactType);
         }

         newContact.setCo(getParameter("co"));
         newContact.setAddress1(getParameter("address1"));
         newContact.setAddress2(getParameter("address2"));
         newContact.setTelephone(getParameter("telephone"));
         newContact.setZip(getParameter("zip"));
         newContact.setCity(getParameter("city"));

         String countryName = getParameter("country");
         CountryBl countryBl = new CountryBl(appCtx, getAuthContext());
         // An unknown or missing country short name leaves an existing contact's country as it is.
         // A new contact gets country id 276.
         Long countryId = countryBl.findIdByShortName(countryName, connection);
         if (countryId != null)
            newContact.setCountryId(countryId);
         else {
            // set the default country for a new contact
            if (contactId == null) {
               newContact.setCountryId(Long.valueOf(276L));
            }
         }

         if (isShadow) {
            if ((contactId == null) && contact != null) {
               try {
                  // In shadow mode the bare contact (person id and type only) is inserted first,
                  // so the shadow can reference a real contact id. The address values exist only
                  // in the shadow until approved.
                  contactSrv.insertContact(contact, connection);
                  newContact.setId(contact.getId());
               }
               catch (DatabaseException2 e) {
                  throw createInternalError("Cannot store user contact of user '"+userId+"'", e);
               }
            }
            ContactShadowBl contactShadowSrv = new ContactShadowBl(appCtx, getAuthContext());
            ContactShadow shadow = contactShadowSrv.createShadow(newContact);
            shadow.setContactId(newContact.getId());
            shadow.setPersonId(newContact.getPersonId());
            shadow.setOrgId(getSessionOrgId());
            shadow.setCreatedBy(getSessionUserId());
            shadow.setDateCreated(new Date());
            shadow.setActionType(ActionType.UPDATE);
            try {
               contactShadowSrv.saveShadow(shadow, connection);
            }
            catch (DatabaseException2 e) {
               throw createInternalError("Cannot store user contact data of user '"+userId+"' in shadow table", e);
            }
            catch (SQLIntegrityConstraintViolationException e) {
               throw new ErrorCodeException("Cannot update user person data of user because another update needs to be confirmed first", 409, e);
            }
         } else {
            if (contactId == null) {
               try {
                  contactSrv.insertContact(newContact, connection);
               }
               catch (DatabaseException2 e) {
                  throw createInternalError("Cannot store user contact of user '"+userId+"'", e);
               }
            } else {
               // Fields that ContactBl reports as missing are passed on with the update through
               // setMissingFields.
               List<String> missingFields = ContactBl.missingFields(newContact);
               if (!missingFields.isEmpty())
                  newContact.setMissingFields(missingFields.toArray(new String[0]));
               try {
                  contactSrv.updateContact(newContact, connection);
               }
               catch (DatabaseException2 e) {
                  throw createInternalError("Could not update contact of user '"+userId+"'", e);
               }
            }
         }
      }
   }

    @Override
    public StringBuilder getTemplateBuilder () {
        // Rendering follows the same switch as executeGet, so resultMap has the shape that request
        // produced.
        return isRedirectEnabled() ? renderUserDetails() : renderUserList();
    }

    @Override
   protected String[] getInfoParamNames () {
      return subResourceNames;
    }

    @Override
    protected Set<Integer> getAllowedMethods() {
        return allowedMethods;
    }

    /**
     * Creates the HTML page for the given list of userids in the given map resultMap.
     * @return the StringBuilder with the page, never NULL.
     */
    protected StringBuilder renderUserList() {
        StringBuilder htmlPage = buildListPage("user");
        Map<String, Map<String, Object>> userIdMap = (Map<String, Map<String, Object>>) resultMap.get("userids");
        Objects.requireNonNull(userIdMap, "The userId map is missing in the result set. Cannot render the user list.");

        StringBuilder pattern = loadPattern("pattern/pattern_user_listitem.html");

        for (Map.Entry<String, Map<String, Object>> userIdEntry: userIdMap.entrySet()) {
           String userIdId = userIdEntry.getKey();
           Map<String, Object> userMap = userIdEntry.getValue();

           Map<String, Object> personMap = (Map<String, Object>) userMap.get("person");
           Map<String, Object> statusMap = (Map<String, Object>) userMap.get("status");

           // This local resultMap hides the field inside the loop. After the loop, addPagingInfo
           // reads the field again.
           Map<String,String> resultMap = toStringMap(personMap);
           addStatusFields(resultMap, statusMap);
           resultMap.put("%shadowuserstatus%", Boolean.toString(statusMap.get("shadow") != null));
           resultMap.put("%useridid%", userIdId);
           resultMap.put("%details_url%", getBasePath()+"/"+ userIdId);
           resultMap.put("%itemresturl%", getBasePath()+"/"+ userIdId);

           StringBuilder itemCode=new StringBuilder(pattern);
           StringUtils.replacePlaceholders(itemCode, resultMap);
           htmlPage.append(itemCode);
        }
        htmlPage.append(loadPattern("pattern/pattern_listview_end.html"));

        // Global placeholders are filled after all items, so the list and paging values also reach
        // the list end pattern.
        Map<String,String> remainingMap=toStringMap((Map<String, Object>)null);
        remainingMap.put("%listpattern%", getSimpleClassName().toLowerCase());
        addPagingInfo(remainingMap, resultMap);
        // insert the remaining placeholders into the pattern
        StringUtils.fillPlaceholders(htmlPage, remainingMap, /*replacePawRoot*/ true);

        return htmlPage;
    }

    protected StringBuilder renderUserDetails() {
       Map<String,String> userResultMap=toStringMap((Map<String, Object>)null);

       userResultMap.put("%extcassystem%", AppContext.getCurrent().getConfig().getExtCasSystemName());
       userResultMap.put("%internuser%", String.valueOf(false));

       StringBuilder htmlPage = loadPattern("pattern/pattern_user_details.html");

       ArrayList<Object> maps = new ArrayList<>(resultMap.values());
       if (!maps.isEmpty()) {
         // A detail result holds a single entry keyed by the user id, so the first value is that
         // user.
         Map<String, Object> userResult = (Map<String, Object>) maps.get(0);
         StringUtils.replacePlaceholders(htmlPage, toStringMap(userResult));

         // User fields are filled before person fields, so a placeholder present in both takes the
         // user value.
         StringUtils.replacePlaceholders(htmlPage, toStringMap((Map<String, Object>) userResult.get("person")));

         StringBuilder personItem  = renderPersonItem( (Map<String, Object>) userResult.get("person"), /*createMode*/ false, null);
         StringBuilder groupsTable = DataTableRenderer.render(this, (Map<String, Object>)userResult.get("groups"));

         Map<String, Object>  extUserResult = (Map)userResult.get("extdata");
         Map<String, Object> extGuidResult = (Map)userResult.get("extguidmap");

         StringBuilder extUserItem=loadPattern("pattern/pattern_details_externguid_item.html");
         // get a Map with the ext person data keys
         Map<String,String> extUserMap=toStringMapWithKeys(extUserResult, extPersonTypes.keySet().toArray(new String[0]));
         StringUtils.replacePlaceholders(extUserItem, extUserMap);

         // The ext id placeholders are filled first, then extguids. Unused placeholders stay for
         // the outer fill.
         extUserMap=toStringMapWithKeys(extGuidResult, "extguids");
         StringUtils.fillPlaceholders(extUserItem, extUserMap, /*do not remove unused placeholders*/ false);

         StringBuilder statusItem  = renderStatusItem((Map<String, Object>)userResult.get("status"));
         StringBuilder certificatesTable  = DataTableRenderer.renderCertificatesTable(this, (Map<String, Object>)userResult.get("softkeycertificates"), (Map<String, Object>)userResult.get("smartcardcertificates"));

         userResultMap.put("%personitem%", personItem.toString());
         userResultMap.put("%certificatesitem%", certificatesTable.toString());
         userResultMap.put("%extuseritem%", extUserItem.toString());
         userResultMap.put("%statusitem%", statusItem.toString());
         userResultMap.put("%groupsitem%", groupsTable.toString());
        
         // insert the remaining placeholders into the pattern
         StringUtils.fillPlaceholders(htmlPage, userResultMap, /*do not remove unused placeholders*/ false);
       }
       else {
         // Without a result the sections are blanked. Placeholders not listed remain in the page.
         userResultMap.put("%personitem%", "");
         userResultMap.put("%extuseritem%", "");
         userResultMap.put("%statusitem%", "");
         userResultMap.put("%groupsitem%", "");
         StringUtils.fillPlaceholders(htmlPage, userResultMap, /*do not remove unused placeholders*/ false);
       }
       return htmlPage;
    }

    protected StringBuilder renderPersonItem(Map<String, Object> personMap, boolean createMode, Long contactType) {
           StringBuilder htmlPage;
           // In create mode no person template is loaded, and personMap may be null. Otherwise
           // personMap is required.
           if (createMode) {
              htmlPage = new StringBuilder();
           } else {
              htmlPage = loadPattern("pattern/pattern_details_person_item.html");
              Map<String,String> resultMap=toStringMap(personMap);
              resultMap.put("%shadowperson%", Boolean.toString(personMap.get("shadow") != null));

              StringUtils.replacePlaceholders(htmlPage, resultMap);
           }

           boolean useridFound=false;
           if (personMap != null) {
              List<Map<String, Object>> contactList = (List<Map<String, Object>>) personMap.get("contact");
              if (contactList != null) {
                   for (Map<String, Object> contactMap : contactList) {
                      boolean create = false;
                      // A contact type restricts the output to contacts of that type. Without one,
                      // every contact is rendered.
                      if (contactType != null) {
                         if (contactType.equals(contactMap.get("contacttype"))) {
                            create = true;
                            useridFound = true;
                         }
                      } else {
                         create = true;
                         useridFound = true;
                      }
                      if (create) {
                         StringBuilder contactItem = loadPattern("pattern/pattern_details_contact_item.html");
                         Map<String, String> contactMapRet = toStringMap(contactMap);
                         contactMapRet.put("%shadowcontact%", Boolean.toString(contactMap.get("shadow") != null));
                         contactMapRet.put("%useridid%", String.valueOf(personMap.get("useridid")));
                         StringUtils.replacePlaceholders(contactItem, contactMapRet);
                         htmlPage.append(contactItem);
                      }
                   }
              }
           }

           // create empty contact item
           if (!useridFound && createMode) {
              // An empty contact form is added only in create mode when no contact of the
              // requested type exists. It is prefilled with the type and the person's ids.
              StringBuilder contactItem = loadPattern("pattern/pattern_details_contact_item.html");

           Map<String, Object> contactData=new HashMap<>();
           contactData.put("id", null);
           contactData.put("contactid", null);
           contactData.put("co", null);
           contactData.put("address1", null);
           contactData.put("address2", null);
           contactData.put("city", null);
           contactData.put("zip", null);
           contactData.put("state", null);
           contactData.put("country", null);
           contactData.put("telephone", null);
           contactData.put("personid", null);
           contactData.put("countryid", null);
           contactData.put("parentid", null);
           contactData.put("contacttype", contactType);

           if (personMap != null) {
                       contactData.put("useridid", personMap.get("useridid"));
                       contactData.put("personid", personMap.get("id"));
               }

               StringUtils.replacePlaceholders(contactItem, toStringMap(contactData));
                 htmlPage.append(contactItem);
           }

           return htmlPage;
    }

    protected StringBuilder renderStatusItem(Map<String, Object> statusMap) {

       StringBuilder htmlPage = loadPattern("pattern/pattern_details_status_item.html");

       Map<String,String> resultStringMap = toStringMap(statusMap);
       resultStringMap.put("%shadowuserstatus%", Boolean.toString(statusMap != null && statusMap.get("shadow") != null));

        StringUtils.replacePlaceholders(htmlPage, resultStringMap);

        // Status type 3, the one applyUserStatus sends to lockSecSignIdIrrevocably, and a missing
        // status both remove this marker. statustypeid must be a Long.
        if (statusMap == null || statusMap.get("statustypeid")==null || ((Long) statusMap.get("statustypeid")).intValue() == 3) {
           StringUtils.removeMarker(htmlPage, "%user-not-irrecoverably-locked%");
        }

        return htmlPage;
    }

   /**
    * The business logic of the SecSign IDs, bound to the session of this request.
    */
   private SecSignIdBL getSecSignIdBL() {
      return new SecSignIdBL(AppContext.getInstance(), getAuthContext());
   }

   /**
    * Counts the active users of the session's organization who may change user statuses, that is
    * who can approve a status change under the four eyes principle. A failure counts no approver.
    */
   private int countFourEyesApprovers(Connection connection) {
      Long orgId = getSessionOrgId();
      if (null == orgId)
         return 0;
      try {
         UserGroupDao2 userGroupDao = new UserGroupDao2(AppContext.getInstance(), getAuthContext());
         UserStatusService statusService = new UserStatusService(AppContext.getInstance(), getAuthContext());
         Map<String, Entity> entityCache = new HashMap<>();
         java.util.Set<Long> approvers = new java.util.HashSet<>();
         for (UserGroup group : userGroupDao.findByOrgIdOnly(connection, orgId)) {
            if (!userGroupDao.hasProcessAccessByName(group, "welroren.secsignid.rest.v1.User.updateUserStatus", getClientAddress(), entityCache, connection))
               continue;
            for (Long userIdId : Objects.requireNonNullElse(userGroupDao.getUserIdsOfGroup(group.getId(), connection), new Long[0])) {
               if (approvers.contains(userIdId))
                  continue;
               UserStatus status = statusService.getLastUserStatus(connection, userIdId);
               if (status.getUserStatusTypeId() != null && status.getUserStatusTypeId().intValue() == 1)
                  approvers.add(userIdId);
            }
         }
         return approvers.size();
      }
      catch (Exception e) {
         AppLog.logException(e, "Cannot count the four eyes approvers of org " + orgId);
         return 0;
      }
   }

   /**
    * Checks the answer of a user status change: a status other than 0 means the change was refused
    * and is passed to the client as a bad request with the service's message.
    */
   private void applyStatus(SecPKIResponse statusResponse) throws ErrorCodeException {
      if (statusResponse.getStatusCode() != 0) {
         throw new ErrorCodeException("User status cannot be updated (" + statusResponse.getStatusCode() + "): " + statusResponse.getStatusMsg(), 400);
      }
   }
}

package seltato;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;

import welroren.mobile.bo.ExtLdapDir;
import welroren.secpki.bo.SoftSignUnit;
import welroren.user.bo.ActiveDirectoryUserProfile;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserCrtBelongsTo;
import welroren.user.bo.UserId;
import welroren.workflow.bo.WorkflowConf;

/**
 * A background thread that is started after a dashboard login. It updates the id profile of the user with the data
 * from the LDAP/AD directory of the session, deactivates soft keys of the user that have no matching certificate
 * assignment in the organization and runs further checks for the logged in user.
 */
public class DashboardLoginThread extends Thread
{
  private final AbstractServerSession session;
  private final AccountService requestContext;
  private final UserId userId;
  private final Long orgId;


  /**
   * Stores what the login produced; the thread name carries this thread's id and the id of the
   * creating thread for logging. Daemon, so a running update never keeps the JVM from exiting.
   */
  public DashboardLoginThread (UserId fUserId, Long fOrgId, AbstractServerSession fSession, AccountService fContext)
  {
    this.session = fSession;
    this.requestContext = fContext;
    this.userId = fUserId;
    this.orgId = fOrgId;
    setName("SecSignID-DashBoard-LoginThread-"+ObjectIds.idOf(this)+">"+ObjectIds.currentId());
    setDaemon(true);
  }

  @Override
  public void run ()
  {
    AppContext context = AppContext.getInstance();
    Connection connection = null;

    // All database work below shares one connection: it is committed only at the end of the try
    // block and rolled back as a whole on any exception.
    try
    {

      // Create the connection for this transaction.
      connection = context.getConnection();

      // Make sure a request scope exists for this thread:
      SecPkiSessionRegistry.getInstance().ensureRequestScope();

      // Register the connection in the request scope:
      SecPkiSessionRegistry.getInstance().registerRequestScoped (Connection.class, connection);

      ExtLdapDir ldapDir = session.getLdapDir();
      LdapConnector ldapConnector = null;
      if (null != ldapDir)
      {
        // If the session's directory is not among the LDAP connectors selected with use case 5,
        // the run aborts and nothing else below happens, including the soft key checks.
        LdapConnectorScope ldapConnSelectionResult = UserGroupResolver.forSession (session, orgId)
           .selectByType (UserDirectoryType.LDAP, Integer.valueOf(5))
           .selectById (ldapDir.getId());

        if (ldapConnSelectionResult == null)
        {
          throw new StatusException("The LDAP/AD connector for ID "+ldapDir.getId()+" to get the user's profile does not exist.");
        }

        ldapConnector = ldapConnSelectionResult.getConnector();

        // A disabled use case drops only the profile update; the soft key and other checks below
        // still run.
        boolean isUseLdap = new LdapUseCaseService(context, null).isSuitableForUseCase(ldapDir.getId(), 5, connection);

        if (!isUseLdap)
        {
          ldapConnector = null;
        }
      }
      String loginName = session.getLoginName();

      if (ldapConnector != null && loginName != null)
      {
        Logger.logInfo("Update IdProfile for existing SecSign ID  '" + loginName + "' with data from the LDAP server at " + ldapConnector.getLdapUrl() + ".");

        String[] ldapOuAttributes = ldapConnector.getLdapOuAttributes();

        boolean userAllowed = session.isLdapUserAllowed (ldapConnector, ldapOuAttributes);

        if (userAllowed)
        {
          IdProfileDao idProfileDao = new IdProfileDao(context, null);

          // Carries only the user id.
          IdProfile idProfile = new IdProfile();
          idProfile.setUserIdId(userId.getId());

          ActiveDirectoryUserProfile adProfile = ldapConnector.getUserProfile(loginName, connection);
          IdProfile ldapProfile = adProfile == null ? null : adProfile.getIdProfile();

          if (ldapProfile != null)
          {
            // Directory values are marked verified only when they are non-empty.
            if (StringUtils.isNotEmpty(ldapProfile.getEmailAddress()))
            {
              ldapProfile.setEmailAddressVerifd(true);
            }
            if (StringUtils.isNotEmpty(ldapProfile.getMobilPhoneNr()))
            {
              ldapProfile.setMobilPhoneNrVerifd(true);
            }

            // Fields the directory profile lacks are handed to the update as null attributes.
            ldapProfile.setUpdateNullAttributes(LdapConnector.getMissingProfileFields(ldapProfile));

            try
            {
              idProfileDao.updateProfile (ldapProfile, idProfile, connection);
            }
            catch (Exception e)
            {
              // Rethrown so the outer catch rolls back the transaction and skips the remaining
              // checks.
              throw new ErrorCodeException("Cannot update id profile of SecSignID '" + loginName + "' with data from LDAP: " + e.getMessage(), 500, e);
            }
          }
          else
          {
            Logger.logInfo("Cannot update id profile of SecSignID '" + loginName + "' with data from LDAP because data from LDAP is null");
          }

        }
        else
        {
          Logger.logInfo("User is not allow to get profile data as the user is not in the required ldap user group " + Arrays.toString(ldapConnector.getLdapOuAttributes()));
        }
      }
      else
      {
        Logger.logInfo("Cannot update idprofile for existing secsignid '" + loginName + "' with data from LDAP because no ldap directory specified for usecase GET_PROFILE_DATA.");
      }

      // Fetch all SoftSignUnits of the user in this organization from the database:
      List<SoftSignUnit> databaseSoftSignUnits = SecPkiSessionRegistry.getInstance().getSoftSignUnitService().listSoftSignUnitsByStatus(userId.getId(), orgId, null);

      // Check each softkey from the database against certificate in UserCrtBelongsTo for this user and this organization and deactivate it, if
      // there is no matching entry...
      if (CollectionUtils.isNotEmpty(databaseSoftSignUnits))
      {
        UserCrtBelongsToDao userCertBelongsToDao = new UserCrtBelongsToDao(context, null);

        for (SoftSignUnit softSignUnit : databaseSoftSignUnits)
        {

          // Get our certificate data from the SoftSignUnit:
          byte[] certificate = softSignUnit.getCertificate();

          // Units without a certificate are never deactivated.
          if (certificate != null)
          {

            // Build a UserCertificate object, in order to compute the hash:
            UserCertificate userCert = new UserCertificate();
            userCert.setCertificate(certificate);
            // The hash is computed over the certificate with type id 1, and the same user,
            // organization and hash triple is counted below.
            userCert.setCertificateTypeId(1L);

            // Now, get the hash value of the certificate
            Long certificateHash = CertificateHashUtil.hash(userCert);

            // Build an instance of UserCrtBelongsTo in order to check, if the certificate belongs to the
            // user:
            UserCrtBelongsTo userCertBelongsTo = new UserCrtBelongsTo();
            userCertBelongsTo.setOrgId(orgId);
            userCertBelongsTo.setUserIdId(userId.getId());
            userCertBelongsTo.setHashCertificate(certificateHash);

            // Check, if the combination of "user + organization + certificate hash" does exist or not:
            long matching = userCertBelongsToDao.countRows(userCertBelongsTo, connection);

            // No entry at all deactivates the key; any count of one or more keeps it.
            if (matching < 1)
            {
              String message = "Will deactivate the SoftSignUnit with ID " + softSignUnit.getId() + " since it does not have an entry in UserCrtBelongsTo to its userIdId " +
                 userId.getId() + ".";
              Logger.logWarning(message);

              boolean activate = false;

              // Deactivate this soft key:
              SecPkiSessionRegistry.getInstance().getSoftSignUnitService().setSoftSignUnitActive(softSignUnit.getId(), orgId, activate);

              // A failed history insert aborts the whole run through the outer catch.
              try
              {
                // Insert the history entry, indicating the event activation or revocation of the soft key:
                BusinessLogicRegistry.getInstance(SoftSignUnitHistDao.class).insertHistory(softSignUnit.getId(), orgId, userId.getId(), activate, null, message, connection);
              }
              catch (Exception e)
              {
                throw new ErrorCodeException("Could not store the activation or revocation event in the softkey event history: " + e.getMessage(), 500, e);
              }
            }
          }
        }
      }

      // The signature image warning depends on this option, like the step signer update in
      // ServerSession2.afterLogin.
      if (context.getOptions()
         .isSignaturePortalEnabled())
      {
        // Check if "fixed signature image" - workflow feature is enabled for this user and display warning if no signature image is uploaded for this user
        WorkflowConf wfc = SecPkiSessionRegistry.getInstance().getWorkflowConfigService().getWorkflowConf(orgId);

        if ((wfc != null) && wfc.getBooleanParam("fixed_signature_image_enabled"))
        {
          boolean hasSignatureImage = new SignatureImageService(context, null).hasFixedSignature(userId.getId(), connection);

          if (!hasSignatureImage)
          {
            IdProfile profile = new IdProfileDao(context, null).getByUserIdId(userId.getId(), connection);

            // Display Alert warning that no signature image is set for the user:
            String accessToMessage = context.getOrgTheme(orgId)
               .getText("70004530", profile.getLanguage());

            SecSignIdWebServer.queueMessage(session, accessToMessage);
          }
        }
      }

      // Notification failures are only logged and do not roll back the transaction.
      if (session.hasPermission("welroren.notifications.getAdminNotifications", (ProviderSupplier) context, connection))
      {
        try
        {
          new PeriodicNotificationsJob(context).runPeriodicCheckForUser(session.getUserIdObject()
             .getUserIdId(), session.getOrgId(), connection);
        }
        catch (Exception e)
        {
          Logger.logWarning("Periodic Notifications could not be loaded. " + e.getMessage());
        }
      }

      SecPkiSessionRegistry.getInstance().getUserSignUnitChecker().ensureUserSignUnit(orgId, session.getUserAgent(), userId.getId(), null, session, session.getClientAddress());

      context.commit(connection);

    }
    catch (Exception e)
    {
      // The error text reaches the user only if the session asks for it; the rollback always
      // happens.
      if (session.shouldReportErrors(context, connection))
      {
        SecSignIdWebServer.queueMessage(session, e.getMessage());
      }

      context.rollback(connection, e);

    }
    finally
    {
      // Runs after success and failure alike, so the connection and this thread's LDAP connections
      // are always released.
      context.release(connection);
      LdapConnector.closeThreadConnections();
    }
  }
}

/*
 * Makes sure a user who qualifies for an automatically issued certificate has a soft sign unit,
 * creating and registering one when none exists. ensureUserSignUnit runs the flow in order:
 * license options, a certificate profile matched by the user's email, group membership through
 * isAutogenerateUser, and then a search for existing units. When a unit is needed, it calls
 * createCsmCert if the certificate profile's issuer type selects the CSM, or createSoftKeyCert if
 * the softkey license is present. The resulting GeneratedKey is then added as a soft sign unit.
 * All DAO lookups and provider calls share the single injected request connection.
 */
package seltato;

import java.io.IOException;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import welroren.ca.certmanage.bo.CertProfile;
import welroren.secpki.bo.ActiveSoftSign;
import welroren.secpki.bo.CertServiceMgr;
import welroren.secpki.bo.SoftSignUnit;
import welroren.user.bo.IdProfile;

/**
 * Check if a given user has at least one suitable SoftSignUnit attached.
 * If the user needs one (if it is configured this way), create one (softkey or D-Trust call).
 *
 */
@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class UserSignUnitService implements UserSignUnitChecker {
  @Injectable
  private Connection connection;
  @Injectable
  private UserGroupRepository userGroupService;
  @Injectable
  private SoftSignUnitService signUnitService;
  @Injectable
  private ServiceProvider signUnitManager;
  @Injectable
  private ResultProvider csmAccess;
  @Injectable
  private ProviderSupplier licenseService;

  /**
   * Passes id first and orgId third to the repository's access check, which tests for the right
   * named "Autogenerate User Certificate".
   */
  public boolean isAutogenerateUser(Long orgId, Long id, @Nullable SecSignSession sessionTokenId, @Nullable InetAddress clientIP) throws SQLException, StatusException {
    return this.userGroupService.checkAccess(id, "Autogenerate User Certificate", orgId, sessionTokenId, clientIP);
  }


  /**
   * The skip checks run in a fixed order and each one only logs and returns normally, so the group
   * query runs only after a license option and a certificate profile are both present.
   */
  @Override
  public void ensureUserSignUnit(Long orgId, String username, Long userId, Boolean isNonRepudiation, @Nullable SecSignSession sessionTokenId, @Nullable InetAddress clientIP) throws StatusException, SQLException, ErrorCodeException, DatabaseException, SoftRejectException, IOException, ParseException, WrongPasswordException {
    IdProfile profile = ServiceLocator.getInstance(IdProfileDao.class).getByUserIdId(userId, connection);
    boolean hasSoftkeyLicense = this.licenseService.get().allowsSoftKey();
    boolean hasDTrustLicense = this.licenseService.get().allowsDTrustCsm();
    // A null id means no autogeneration certificate profile matches this organization and email,
    // which ends the check below.
    Long certProfileId = ServiceLocator.getInstance(AutoGenCertCondDao.class).findCertProfileId(orgId, profile.getEmailAddress(), connection);
    if (!hasSoftkeyLicense && !hasDTrustLicense) {
      Logger.logInfo("Will not check if the user '" + username + "' has a suitable signunit since the license does not contain the option to create user certificates.");
    } else if (certProfileId == null) {
      Logger.logInfo("Will not check if the user '" + username + "' has a suitable signunit since no certificate profile to generate user certificates has been selected in the server configuration.");
    } else if (!this.isAutogenerateUser(orgId, userId, sessionTokenId, clientIP)) {
      Logger.logInfo("Will not check if the user '" + username + "' has a suitable signunit since the user does not belong to autogenerate user certificate group.");
    } else {
      Logger.logInfo("Will check if user '" + username + "' has suitable signunit.");
      // A non-empty list for the given non-repudiation flag means the user already has a unit. Any
      // failure while listing is logged, and the method then returns without creating one.
      try {
        List<SoftSignUnit> units = this.signUnitService.listSoftSignUnitsByStatus(userId, orgId, isNonRepudiation);
        if (!CollectionUtils.isNullOrEmpty(units)) {
          Logger.logInfo("Found a suitable signunit for user '" + username + "'. Will not create a new one.");
          return;
        }
      } catch (Exception e) {
        Logger.logException(e, "Could not check whether the user has a suitable SoftSignUnit");
        return;
      }

      Logger.logInfo("Did not find suitable signunit for user '" + username + "'. Will create a new one.");
      List<CertServiceMgr> certServiceMgrs = ServiceLocator.getInstance(CertServiceMgrDao.class).listActive(orgId, true, this.connection);
      int csmCount = certServiceMgrs.size();
      // More than one active manager is refused, but zero is allowed here because only the CSM
      // path needs one. For example, with 0 managers a softkey profile still goes ahead.
      if (csmCount > 1) {
        throw new ErrorCodeException("Found " + csmCount + " active certificate service managers in the database instead of 0 or 1. Cannot request a certificate.");
      } else {
        CertProfile certProfile = null;

        try {
          certProfile = ServiceLocator.getInstance(CertProfileQuery.class).findById(certProfileId, this.connection);
        } catch (Exception e) {
          throw new DatabaseException("CertProfile with ID " + certProfileId + " could not be found. Hence, no certificate can be created with it using CSM.", 14, e);
        }

        GeneratedKey key = null;
        // Issuer type 6 means the D-Trust CSM is used
        if (certProfile.getIssuerType() == 6) {
          // The license is checked again because the earlier guard also passes when only the
          // softkey option is licensed.
          if (!this.licenseService.get().allowsDTrustCsm()) {
            throw new DatabaseException("The selected certificate profile with ID " + certProfileId + " to create user certificates at login specifies that the D-Trust CSM shall be used. However, the option to use the D-Trust CSM is missing in the SecPKI Server's license file. Please call Examplesoft for an extension.", 14);
          }

          // Together with the earlier check, csmCount is exactly 1 from here on, so get(0) is the
          // single active manager.
          if (csmCount < 1) {
            throw new DatabaseException("The selected certificate profile with ID " + certProfileId + " to create user certificates at login specifies that the D-Trust CSM shall be used. However, no CSM has been configured yet.", 14);
          }

          key = this.createCsmCert(orgId, username, profile, certServiceMgrs.get(0), certProfile);
        } else if (hasSoftkeyLicense) {
          key = this.createSoftKeyCert(orgId, username, profile, certProfileId);
        }

        // A null key also comes from createSoftKeyCert when the organization has no active root
        // sign unit with a CRL sign unit.
        if (key == null) {
          Logger.logWarning("Did not receive a generated key. Check logs for errors while requesting/generating a new certificate.");
        } else {
          try {
            // Registers the key under the certificate profile id for this user and email. The
            // listed failures are logged and then rethrown unchanged.
            this.signUnitManager.getProvider().addSoftSignUnit(certProfileId, key, orgId, userId, false, null, null, profile.getEmailAddress(), null, this.connection);
          } catch (StatusException | IOException | ParseException | WrongPasswordException e) {
            Logger.logException(e, "Cannot add soft sign unit");
            throw e;
          }
        }
      }
    }
  }

  /**
   * Needs the organization's ActiveSoftSign and its CRL sign unit, and returns null without
   * creating a key when either is missing.
   */
  public GeneratedKey createSoftKeyCert(Long orgId, String username, IdProfile profile, Long certProfileId) throws StatusException, SQLException, SoftRejectException, ParseException, WrongPasswordException, DatabaseException {
    ActiveSoftSign activeSoftSign = ServiceLocator.getInstance(ActiveSoftSignDao.class).findByOrgId(orgId, this.connection);
    // The sign unit name is generated before the root check, so one is requested even on the path
    // that returns null.
    String signUnitName = this.signUnitManager.getProvider().generateSignUnitName(username, 3, orgId, this.connection);
    if (activeSoftSign != null && activeSoftSign.getCrlSignUnit() != null) {
      boolean signCRL = false;
      // If either name is non-blank, the signer name is first and last name joined by a space, so
      // "Ann" and "Lee" give "Ann Lee". Otherwise it falls back to the user name of the profile's
      // SecSign ID.
      String signerName = !StringUtils.isBlank(profile.getFirstName()) || !StringUtils.isBlank(profile.getLastName()) ? profile.getFirstName() + ' ' + profile.getLastName() : profile.getSecSignId().getUserName();
      boolean pinRequired = false;

      try {
        // No PIN is required and CRL signing is off. Every other optional argument is passed as
        // null, and the provider's key is returned directly.
        return this.signUnitManager.getProvider().createSoftKey(certProfileId, null, null, pinRequired, signerName, profile.getFirstName(), profile.getLastName(), profile.getTitle(), profile.getCompanyName(), profile.getDepartment(), profile.getEmailAddress(), profile.getCountry(), profile.getState(), profile.getCity(), profile.getZipCode(), profile.getAddress1(), null, null, (byte[][])null, null, null, null, null, signUnitName, null, null, signCRL, orgId, this.connection);
      } catch (ParseException | WrongPasswordException | DatabaseException e) {
        Logger.logException(e, "Could not create a softkey");
        throw e;
      }
    } else {
      Logger.logInfo("Will not create a new softkey with user signing cert. No active root signunit available.");
      return null;
    }
  }

  /**
   * Opens the CSM's authentication sign unit and requests a certificate whose subject is built
   * from the certificate profile and user profile. The returned certificate bytes are wrapped with
   * the new sign unit name as a GeneratedKey.
   */
  public GeneratedKey createCsmCert(Long orgId, String username, IdProfile profile, CertServiceMgr certServiceMgr, CertProfile certProfile) throws ErrorCodeException, StatusException, SQLException, ParseException, IOException, DatabaseException, WrongPasswordException {
    String signUnitName = this.signUnitManager.getProvider().generateSignUnitName(username, 3, orgId, this.connection);
    Long csmAuthSigningSignUnitId = certServiceMgr.getSignUnitId();
    SoftSignUnit authSignUnit = this.signUnitService.getSoftSignUnit(csmAuthSigningSignUnitId, orgId);
    // This sign unit is closed in the finally block, whether the certificate request succeeds or
    // fails.
    SignUnit2 authSigningSu = this.csmAccess.getResult().createSignUnit(authSignUnit, false, this.connection);

    GeneratedKey generatedKey;
    try {
      DTrustCertificateClient dTrustCertificateClient = new DTrustCertificateClient(certServiceMgr.getUrl(), authSigningSu);
      CertSubject certSubject = new CertSubject(certProfile, profile);
      DistinguishedName csmSubjectName = certSubject.buildSubjectDn(certProfile);
      Long longKeyLength = certProfile.getRsaKeyLength();
      // A certificate profile without an RSA key length is rejected before any request is sent.
      if (null == longKeyLength) {
        throw new DatabaseException("CertProfile with ID " + certProfile.getId() + " does not contain an RSA key length. Hence, no certificate can be created with it using CSM.", 14);
      }

      // The stored long is narrowed to an int for the request, so 2048 stays 2048.
      Integer keyLength = longKeyLength.intValue();
      byte[] csmCertificate = dTrustCertificateClient.requestCertificate(keyLength, signUnitName, certServiceMgr.getCertProductName(), csmSubjectName, certSubject.getOrganizationalUnit(), null, certServiceMgr.getSubjRevocationPwd(), certServiceMgr.getThirdPartyRevocPwd());
      generatedKey = new GeneratedKey(signUnitName, csmCertificate);
    } catch (StatusException | WrongPasswordException | ParseException | DatabaseException | IOException e) {
      Logger.logException(e, "Could not create a certificate at the D-Trust CSM");
      throw e;
    } finally {
      Logger.logTrace("Closing the sign unit " + authSigningSu + " since the D-Trust CSM request has been made.");
      authSigningSu.closeSignUnit();
    }

    return generatedKey;
  }
}

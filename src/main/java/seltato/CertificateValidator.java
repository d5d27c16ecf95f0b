package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

import welroren.secpki.bo.OrgCACheckConf;
import welroren.secpki.bo.SecPKIAdmin;
import welroren.secpki.bo.TrustedCA;
import welroren.secpki.bo.TrustedCAURL;

/**
 * Validates certificates during signature verification.
 */
public class CertificateValidator {

  /**
   * Key of {@link #validatorsByOrg} under which the validator is cached when no organization ID is
   * given.
   */
  private Long defaultOrgId = -1L;

  /**
   * In here the CertChainValidators are cached in order to be reused.
   * <p>
   * The key of this map is the ID of the organization. The value is the CertChainValidator used for
   * this organization.
   */
  private HashMap<Long, CertChainValidator2> validatorsByOrg = new HashMap<Long, CertChainValidator2>();

  /**
   * Caches the configuration for the revocation check type.
   * <p>
   * The key is the id of an organization and a trustedCA.
   * <p>
   * The value is an {@link OrgCACheckConf} holding the check type found in the DB or null.
   */
  private static HashMap<OrgCaKey, OrgCACheckConf> checkConfCache = new HashMap<OrgCaKey, OrgCACheckConf>();

  /**
   * Maps the request's cache key to the last successfully checked request. Access is guarded by
   * synchronizing on the map itself.
   */
  private HashMap<BinaryData, CertificateCheckRequest> resultCache;
  /**
   * Holds encoded OCSP responses fetched with status 0, keyed by the checked certificate. Access
   * is guarded by synchronizing on the map itself.
   */
  private HashMap<AbstractCertificate, byte[]> ocspResponseCache = new HashMap<AbstractCertificate, byte[]>();

  /**
   * Filled only through setCheckType and emptied by reload. Validation does not read it.
   */
  private HashMap<AbstractCertificate, Integer> checkTypeByCert = new HashMap<AbstractCertificate, Integer>();

  private ServerOptions config;
  private AppContext context;

  private ReportGenerator ocspValidator;

  /**
   * @param servicesHolder
   *          configuration providing the cache time limit of the chain validators and the default
   *          revocation check type
   */
  public CertificateValidator(ServerOptions servicesHolder, AppContext context, Connection dbConn) {
    this.config = servicesHolder;
    this.context = context;
    resultCache = new HashMap<BinaryData, CertificateCheckRequest>();
    // The cleanup thread is started per instance and never leaves its loop.
    new CacheCleanupThread().start();

    TrustedCACertsDao service = new TrustedCACertsDao(context, null);
    MappingResponse mappingResponse = null;

    try {
      mappingResponse = service.loadMapping(dbConn);
    } catch (Exception e) {
      Logger.logException(e);
    }

    ocspValidator = new ReportGenerator(mappingResponse.getMapping(),
      context.getCertificateStore(), context.getRevocationSource(),
      context.getTrustCenterUrls(), context.getSettings());

    Logger.logInfo("Certificate validation initialized. Ready to process requests.");
  }

  /**
   * Clears the caches, reloads the mapping of the OCSP validator and reloads the chain validators
   * of all organizations that had one.
   */
  public synchronized void reload(Connection dbConn) {
    // The check configuration cache is emptied so the next lookups read the database again.
    checkTypeByCert.clear();
    synchronized (checkConfCache) {
      checkConfCache.clear();
    }

    // Since the instances of CertChainValidator are reloaded, keep the list of orgIDs
    // of which the trusted certificates shall be loaded again.
    Iterator<Long> iterator = validatorsByOrg.keySet().iterator();

    // The iterator still walks the key set of the replaced map, so getChainValidator below
    // rebuilds every organization that had a validator into the new map.
    validatorsByOrg = new HashMap<Long, CertChainValidator2>();

    TrustedCACertsDao service = new TrustedCACertsDao(context, null);
    MappingResponse mappingResponse = null;

    try {
      mappingResponse = service.loadMapping(dbConn);
      // If loading the mapping fails, applyMapping is not called and the error is only logged.
      ocspValidator.applyMapping(mappingResponse.getMapping());
    } catch (Exception e) {
      Logger.logException(e);
    }

    while (iterator.hasNext()) {
      Long orgId = iterator.next();

      // The default key is turned back into null so the default validator is rebuilt from the same
      // trust source as before.
      if (orgId.equals(defaultOrgId)) {
        getChainValidator(null, dbConn);
      } else {
        getChainValidator(orgId, dbConn);
      }
    }
  }

  /**
   * Returns the OCSP validator.
   */
  public ReportGenerator getOcspValidator() {
    return ocspValidator;
  }

  /**
   * The chain validator of the organization, holding its trusted CA certificates.
   */
  public CertChainValidator2 getCertificates(Long orgId, Connection dbConn) {
    return getChainValidator(orgId, dbConn);
  }

  /**
   * Returns the CertChainValidator associated with the passed organization. The validator will be
   * cached in order to reuse it for future requests.
   * 
   * @param orgId
   *          ID of the organization or null for the default validator
   */
  public synchronized CertChainValidator2 getChainValidator(Long orgId, Connection dbConn) {
    // A null organization is stored under defaultOrgId (-1); loadTrustedCAs then loads the CAs of
    // the first organization.
    Long tempOrgIdValue = (orgId != null) ? orgId : defaultOrgId;
    String orgName = context.getOrgName(tempOrgIdValue, dbConn);

    if (validatorsByOrg.containsKey(tempOrgIdValue)) {
      CertChainValidator2 certChainValidator = validatorsByOrg.get(tempOrgIdValue);

      // check cache time limit
      int cacheTimeLimit = config.getCertChainValidatorCacheTimeLimit();
      // The time limit is in seconds, as the log text states. An expired validator is removed and
      // rebuilt below with freshly loaded trusted certificates.
      if (certChainValidator.isOlderThan(cacheTimeLimit)) {
        Logger.logVerbose("Discarding the already initialized certificate chain validator for org '"
            + orgName + "' because it is older than the configured " + cacheTimeLimit
            + " seconds.");
        validatorsByOrg.remove(tempOrgIdValue);
      } else {
        Logger.logVerbose("Using already initialized certificate chain validator for org '"
            + orgName + "'.");
        return certChainValidator;
      }
    }

    Logger.logVerbose("Loading trusted CA and root certificates for org "
        + context.getOrgName(tempOrgIdValue, dbConn));
    CaCertStore implicitlyTrustedCerts = loadTrustedCAs(context, orgId, dbConn);

    CertChainValidator2 chainValidator;
    chainValidator = new CertChainValidator2(implicitlyTrustedCerts);

    // store the new validator in the cache
    validatorsByOrg.put(tempOrgIdValue, chainValidator);

    Logger.logVerbose("Trusted CA and root certificates loaded for org '" + orgName + "'.");

    return chainValidator;
  }

  /**
   * Loads the trusted CA certificates of the organization via the trustcenter service. If loading
   * fails, null is returned.
   */
  @Nullable
  private static CaCertStore loadTrustedCAs(final AppContext appContext, final Long orgId,
      final Connection dbConn) {
    try {
      SecPkiSessionRegistry.getInstance().ensureRequestScope();
      SecPkiSessionRegistry.getInstance().registerRequestScoped(Connection.class, dbConn);

      // The default validator trusts the CAs of the first organization.
      Long trustingOrgId = null != orgId ? orgId : appContext.getDefaultOrgId(dbConn);
      if (null == trustingOrgId) {
        return null;
      }
      return SecPkiSessionRegistry.getInstance().getTrustCenterService().getTrustedCertificates(trustingOrgId);
    } catch (ErrorCodeException | SQLException | StatusException e) {
      Logger.logWarning("Cannot get trustcenter service to load trusted certificates: "
          + e.getMessage());
    }
    return null;
  }

  /**
   * Verifies the signature of a signed data container and validates the signer certificate.
   * 
   * @param request
   *          the certificate check request containing the profile and other state that will
   *          receive the outcome of the revocation checks
   * @param validationTime
   *          the time, for which the signature shall be checked for validity
   * @param certChainValidator
   *          the cert chain validator used for verifying the signature
   * @param enforceCheck
   *          passed to the signature verification
   * @param checkType
   *          the revocation check type to use or null to determine it from the configuration
   * @param orgId
   *          ID of the organization to which the trustcenter belongs that holds the trust
   *          concerning the certificate to check
   * @param dbConn
   *          DB connection owned by the caller
   */
  public void verifySignature(CertificateCheckRequest request, Date validationTime,
      CertChainValidator2 certChainValidator, final boolean enforceCheck, Integer checkType,
      Long orgId, Connection dbConn) throws StatusException {
    Logger.logVerbose("Verifying signature");

    int signerIndex = request.getSignerInfoIndex();
    boolean isValid = false;
    String msg = "Signature of PKCS#7 signed data could not be verified. ";

    X509CertImpl[] intermediateCAs = null;
    try {
      final boolean validateContent = true;

      Profile profile = request.getSignedData();
      isValid = profile.verifyAtTime(signerIndex, validationTime, certChainValidator, enforceCheck,
        validateContent, null);

      // get signer cert and included intermediate CAs
      intermediateCAs = profile.getCertificates(signerIndex);
    } catch (Exception e) {
      // Any exception from verification or from reading the certificates is folded into the
      // message. If only getCertificates fails after a successful verification, validation still
      // runs without intermediates.
      msg += e.getMessage();
    }

    if (!isValid) {
      throw new StatusException(315, msg);
    }

    validateCertificate(request, false, checkType, intermediateCAs, orgId, dbConn);
  }

  /**
   * Validates the certificate of the request.
   * 
   * @param request
   *          the certificate check request containing the profile and other state that will
   *          receive the outcome of the revocation checks
   * @param orgId
   *          ID of the organization to which the trustcenter belongs that holds the trust
   *          concerning the certificate to check
   * @param dbConn
   *          DB connection owned by the caller
   */
  public void validate(CertificateCheckRequest request, Long orgId, Connection dbConn)
      throws StatusException {

    validateCertificate(request, false, null, null, orgId, dbConn);
  }

  /**
   * Validates the passed certificate.
   * 
   * @param request
   *          the certificate check request containing the profile and the certificate to be
   *          checked that will receive the outcome of the revocation checks
   * @param forceCheck
   *          true to force the check of a certificate even if a cached result exists
   * @param checkType
   *          the check type to use or null to take it from the org (via DB) or fall back to the
   *          default value
   * @param intermediateCAs
   *          an array of certificates for use as intermediate CA certificates. May be null
   * @param orgId
   *          ID of the organization to which the trustcenter belongs that holds the trust
   *          concerning the certificate to check
   * @param dbConn
   *          DB connection owned by the caller
   */
  public void validateCertificate(final CertificateCheckRequest request, boolean forceCheck,
      Integer checkType, X509CertImpl[] intermediateCAs, Long orgId, Connection dbConn)
      throws StatusException {
    AbstractCertificate certificate = request.getCertificate();
    logChainStep(certificate, 0, request, false);

    // request.toString() is only built when the logger's maximum log type is at least 60.
    if (Logger.getInstance().getMaxLogType() >= 60) {
      Logger.logFine(request.toString());
    }

    // Only X509CertImpl certificates are tested for non-repudiation; other certificate types pass
    // this step.
    if (request.isRequireNonRepudiation() && certificate instanceof X509CertImpl) {
      boolean hasKeyUsageNonRepudiation = false;
      CertificateExtension[] keyUsageExtensions = certificate
          .getExtensions(Asn1ObjectId.forConstant(Asn1ObjectId.KEY_USAGE));
      if (keyUsageExtensions != null) {
        // Anything but exactly one key usage extension is rejected with 323. A certificate without
        // a key usage extension fails below with the same status.
        if (keyUsageExtensions.length != 1) {
          String errorDescription = "The certificate contains several key usage extensions.";
          request.setResultMessage(errorDescription);
          throw new StatusException(323, errorDescription);
        } else {
          KeyUsageExtension keyUsageExtension = (KeyUsageExtension) keyUsageExtensions[0];
          hasKeyUsageNonRepudiation = keyUsageExtension.getNonRepudiation();
        }
      }
      if (!hasKeyUsageNonRepudiation) {
        String errorDescription = "The certificate cannot be used for non-repudiation signatures.";
        request.setResultMessage(errorDescription);
        throw new StatusException(323, errorDescription);
      }
    }

    // The admission requirement is checked before any trusted certificates are loaded.
    checkAdmission(request);

    CertChainValidator2 certChainValidator;
    try {
      certChainValidator = getChainValidator(orgId, dbConn);
    } catch (Exception e1) {
      Logger
          .logError("Cannot load all trusted certificates. Please check the property file and the certificate files.");
      throw new StatusException(302, e1.getMessage(), e1);
    }

    List<String> validationErrorMessages = new ArrayList<>();
    ArrayList<String> validationWarningMessages = new ArrayList<>();
    List<AbstractCertificate> trustedIntermediateCAs = new ArrayList<>();

    certChainValidator.addIntermediates(intermediateCAs);
    // Requests that leave the flags unset check neither.
    final boolean isCheckAutolockingTcUnitCertificates = Boolean.TRUE.equals(request.isCheckAutolockingTcUnitCertificates());
    final boolean isFakeStampCAMechanismEnabled = Boolean.TRUE.equals(request.isFakeStampCAMechanismEnabled());
    int certificateChainValidationResult = certChainValidator.validateChain(certificate,
      request.getDateToCheck(), validationErrorMessages, validationWarningMessages,
      trustedIntermediateCAs, null, isCheckAutolockingTcUnitCertificates,
      isFakeStampCAMechanismEnabled, false, false);

    // Only result 1 counts as a valid chain. Result -2 is reported as 325, and every other result
    // as 304.
    boolean certificateChainValid = (1 == certificateChainValidationResult);

    // Copy the messages of the chain validation into the messages of the request
    CollectionUtils.addAllTo(validationErrorMessages, request.getMessages());

    if (false == certificateChainValid) {
      String errorDescription = "Certificate chain could not be validated: ";
      Logger.logError(errorDescription);

      for (String message : validationErrorMessages) {
        Logger.logError(message);
      }

      // The status message gets the last detail, the exception only the summary
      request.setResultMessage(errorDescription
          + validationErrorMessages.get(validationErrorMessages.size() - 1));

      int errorCode = -2 == certificateChainValidationResult ? 325 : 304;

      throw new StatusException(errorCode, errorDescription);
    }

    String statusMessage = "Certificate chain validated up to a trust anchor: Certificate signatures and validity periods ok. Revocation check begins.";
    Logger.logVerbose(statusMessage);
    request.addMessage(statusMessage);
    request
        .setCertificateChain(trustedIntermediateCAs.toArray(new AbstractCertificate[trustedIntermediateCAs.size()]));
    request.setAllIntermediateCasPresent(SignatureValidator.hasAllIntermediateCas(intermediateCAs,
      trustedIntermediateCAs));

    // try to get user provided OCSP data
    Map ocspResponses = request.getOcspResponses();
    OcspResponse ocspResponse = (null == ocspResponses) ? null : (OcspResponse) ocspResponses
        .get(certificate.getSerialNumber());

    final Long trustedCA = SignatureValidator.findTrustedCaId(certificate, trustedIntermediateCAs);
    // Trusted CA ids above 10000 mark the request as having a high trusted CA id.
    request.setHighTrustedCaId(trustedCA.longValue() > 10000L);

    int revocationCheckType = resolveRevocationCheckType(checkType, trustedCA, orgId, dbConn);

    // Try to use result from earlier requests
    BinaryData certSerialNumber = null;
    // The result cache is read and written only when the caller supplied no OCSP response for this
    // serial number. Otherwise certSerialNumber stays null and nothing is stored at the end. If
    // getCacheKey fails, the key is null as well and the result is not stored.
    if (null == ocspResponse) {
      try {
        certSerialNumber = request.toEncodedRequest();
      } catch (Exception qe) {
        Logger.logWarning("Cannot use certificate check result cache: " + qe);
      }

      if (!forceCheck) {
        CertificateCheckRequest cachedRequest;
        synchronized (resultCache) {
          cachedRequest = resultCache.get(certSerialNumber);
        }

        // A cached result is reused only when matchesCachedResult accepts it for the resolved
        // check type. Its outcome, OCSP and CRL results, messages and check type are copied over,
        // and all revocation checks are skipped.
        if ((null != cachedRequest) && request.matchesRequest(cachedRequest, revocationCheckType)) {
          request.setResultMessage(cachedRequest.getResultMessage());
          request.setExtensions(cachedRequest.getExtensions());
          request.setAttributes(cachedRequest.getAttributes());
          CollectionUtils.addAllTo(cachedRequest.getMessages(), request.getMessages());
          request.setCertStatusType(cachedRequest.getCertStatusType());
          Logger.logInfo("Used previous certificate check from cache. Certificate ok.");
          return;
        }
      }
    }

    // Start OCSP/CRL Check...

    for (int index = 0; index < (trustedIntermediateCAs.size() - 1); index++) {
      // The index runs from the end-entity certificate at 0 up to the last but one element, so the
      // element at index + 1 is always the issuer handed to the OCSP and CRL checks. The trust
      // anchor itself is never checked for revocation, and a trusted chain of a single element
      // gets no revocation check at all.
      AbstractCertificate cer = trustedIntermediateCAs.get(index);
      logChainStep(cer, index, request, true);
      // CA certificates are checked for the date taken from the certificate they issued
      Date validationDate;
      // A CA certificate is checked for the date on which the certificate it issued became valid.
      // At index 1 the date is the notBefore of the certificate at index 0; only index 0 uses the
      // validation date of the request. The check type is resolved again for each CA, with the
      // getTimestamp() value of its issuer passed as the trusted CA id.
      if (0 < index) {
        AbstractCertificate certificateInChain = trustedIntermediateCAs
            .get(index - 1);
        revocationCheckType = resolveRevocationCheckType(checkType, ((X509CertImpl) trustedIntermediateCAs
            .get(index + 1)).getTimestamp(), orgId, dbConn);
        validationDate = certificateInChain.getNotBefore();
      } else {
        validationDate = request.getDateToCheck();
      }

      Logger.logVerbose("Revocation will be checked for the date: " + validationDate);

      switch (revocationCheckType) {
      case 1:
        Logger.logVerbose("Using CRL for certificate validation");
        if (0 == index) {
          // The request records the check type only for index 0, so it reports the method used for
          // the end-entity certificate. The fallback branches overwrite it when the other method
          // is taken.
          request.setCertStatusType(Integer.valueOf(1));
        }

        try {
          checkCrl(request, validationDate, trustedIntermediateCAs, index, orgId, dbConn);
        } catch (StatusException se) {
          // With status 317 the status message already set by checkCrl is kept; any other CRL
          // failure replaces it. The exception is rethrown in both cases.
          if (317 != se.getStatus()) { // 317 means "The certificate was found in the CRL"
            Logger.logWarning("Cannot use CRL due to : " + se);
            final String crlCheckFailedMessage = "Check of certificate revocation list failed: "
                + se.getMessage();
            request.setResultMessage(crlCheckFailedMessage);
          }
          throw se;
        }
        break;
      case 2:
        Logger
            .logVerbose("Using OCSP for certificate validation. If OCSP is not available then fallback to CRL.");
        if (0 == index) {
          request.setCertStatusType(Integer.valueOf(0));
        }
        try {
          checkOcsp(request, validationDate, trustedIntermediateCAs, index, orgId, dbConn);
        } catch (StatusException originalSE) {
          // Statuses 308 and 319 from OCSP end the check without a CRL fallback.
          if (308 == originalSE.getStatus() || 319 == originalSE.getStatus()) {
            throw originalSE;
          }
          String ocspProblem = "Cannot use OCSP due to: " + originalSE;
          Logger.logWarning(ocspProblem);
          request.addMessage(ocspProblem);

          String problemMessage = "Fallback to CRL check";
          Logger.logWarning(problemMessage);
          request.addMessage(problemMessage);

          if (0 == index) {
            request.setCertStatusType(Integer.valueOf(1));
          }
          try {
            checkCrl(request, validationDate, trustedIntermediateCAs, index, orgId, dbConn);
          } catch (StatusException se) {
            if (317 != se.getStatus()) { // 317 means "The certificate was found in the CRL"
              Logger.logWarning("Cannot use CRL due to: " + se);
            }
            problemMessage = ocspProblem + " " + se.getMessage();
            Integer errorCode = se.getSubcode();
            // Put the details of the failed certificate check into the status message
            request.setResultMessage(problemMessage);

            // The CRL exception's status and subcode are kept when a subcode exists. Otherwise the
            // OCSP status is reported with the CRL exception as cause. Both carry the OCSP and CRL
            // messages together.
            if (null != errorCode) {
              throw new StatusException(se.getStatus(), problemMessage, errorCode
                  .intValue(), se);
            }
            throw new StatusException(originalSE.getStatus(), problemMessage, se);
          }
        }
        break;
      case 0:
        Logger.logVerbose("Using OCSP for certificate validation");
        if (0 == index) {
          request.setCertStatusType(Integer.valueOf(0));
        }
        checkOcsp(request, validationDate, trustedIntermediateCAs, index, orgId, dbConn);
        break;
      case 5:
        Logger
            .logVerbose("Using CRL for certificate validation. If no up-to-date CRL is available then fallback to OCSP.");
        if (0 == index) {
          request.setCertStatusType(Integer.valueOf(1));
        }

        try {
          checkCrl(request, validationDate, trustedIntermediateCAs, index, orgId, dbConn);
        } catch (StatusException se) {
          // A certificate found revoked in the CRL (317) is final. Every other CRL failure falls
          // back to OCSP.
          if (317 == se.getStatus()) { // 317 means "The certificate was found in the CRL"
            throw se;
          }

          String problemMessage = "Cannot use CRL due to: " + se;
          Logger.logWarning(problemMessage);
          request.addMessage(problemMessage);

          String fallbackMessage = "Fallback to OCSP check";
          Logger.logWarning(fallbackMessage);
          request.addMessage(fallbackMessage);

          if (0 == index) {
            request.setCertStatusType(Integer.valueOf(0));
          }
          try {
            checkOcsp(request, validationDate, trustedIntermediateCAs, index, orgId, dbConn);
          } catch (StatusException e) {
            // The exception carries the CRL problem plus the OCSP exception message. The status
            // message instead joins the CRL problem with the status message that checkOcsp left on
            // the request.
            String combinedMessage = problemMessage + " " + e.getMessage();

            Integer errorCode = e.getSubcode();
            // Put the details of the failed certificate check into the status message
            request.setResultMessage(problemMessage + " " + request.getResultMessage());

            if (null != errorCode) {
              throw new StatusException(e.getStatus(), combinedMessage, errorCode.intValue(), e);
            }
            throw new StatusException(e.getStatus(), combinedMessage, e);
          }
        }
        break;
      case 4:
        statusMessage = "OCSP and CRL check disabled. Certificate is not checked for revocation.";
        Logger.logWarning(statusMessage);
        request.setResultMessage(statusMessage);
        if (0 == index) {
          request.setCertStatusType(Integer.valueOf(4));
        }
        break;
      default:
        statusMessage = "Found unknown method for certificate revocation check.";
        Logger.logError(statusMessage);
        request.setResultMessage(statusMessage);
        if (0 == index) {
          request.setCertStatusType(Integer.valueOf(4));
        }

        // The request is marked with type 4 before the exception is thrown.
        throw new StatusException(statusMessage);
      }
    }

    // This is reached only when every element of the chain passed, since each failure throws. The
    // request object itself becomes the cache entry for its key until the cleanup thread finds it
    // no longer valid.
    if (null != certSerialNumber) {
      synchronized (resultCache) {
        try {
          // only successful checks will be stored, all other results
          // throw an exception
          resultCache.put(certSerialNumber, request);
        } catch (Exception e) {
          Logger.logWarning("Certificate validation: Cannot add DSMS check result to cache: " + e);
        }
      }
    }
  }

  /**
   * If the request names a required profession OID, the certificate must contain an admission for
   * this profession. Otherwise the method just returns.
   * 
   * @param request
   *          the certificate checking request
   * @throws StatusException
   *           if the certificate does not contain an admission
   */
  private final void checkAdmission(final CertificateCheckRequest request) throws StatusException {
    String oid = request.getRequiredProfessionOid();

    if (null != oid) {
      boolean isOidFound = false;

      CertificateExtension[] admissionExtensions = request.getCertificate().getExtensionsByOid(
        Asn1ObjectId.forConstant(Asn1ObjectId.ADMISSION));
      if (null != admissionExtensions) {
        for (CertificateExtension extension : admissionExtensions) {
          Admissions admissions = (Admissions) extension;
          Admissions2[] admissionArray = admissions.getAdmissions();

          if (null != admissionArray) {
            Asn1ObjectId otherOid = null;
            try {
              // The OID is parsed only once an admission array is found. An invalid OID is thus
              // reported as 327 only for certificates carrying admissions; otherwise the missing
              // admission is reported with the same status.
              otherOid = new Asn1ObjectId(oid);
            } catch (Exception e) {
              String message = "The required profession OID " + oid + " is no valid OID: "
                  + e.getMessage();
              request.setResultMessage(message);

              throw new StatusException(327, message, e);
            }
            for (Admissions2 admission : admissionArray) {
              ProfessionInfo[] infos = admission.getProfessionInfos();
              if (null != infos) {
                for (ProfessionInfo info : infos) {
                  Asn1ObjectId[] oids = info.getProfessionOids();
                  if (null != oids) {
                    for (Asn1ObjectId aOid : oids) {
                      // The break leaves only the innermost loop. The outer loops go on, but a
                      // found match is never reset.
                      if (aOid.matches(otherOid.getOidValue())) {
                        isOidFound = true;
                        break;
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }

      if (!isOidFound) {
        String message = "The certificate does not contain an admission for the required profession OID "
            + oid + ".";
        request.setResultMessage(message);

        throw new StatusException(327, message);
      }
    }
  }

  /**
   * Adds the step to both the log and the request messages. The chain index appears only in
   * messages for revocation steps.
   */
  private static void logChainStep(final AbstractCertificate cert, final int index,
      final CertificateCheckRequest request, final boolean lookingOnlyForRevocation) {
    String msg = lookingOnlyForRevocation ? "Revocation " : "Certificate path ";
    if (cert instanceof X509CertImpl) {
      msg += "check for X.509 certificate of "
          + ((X509CertImpl) cert).getSubject().getName() + " with serialnumber "
          + cert.getSerialNumber() + " issued by " + cert.getIssuer().getName()
          + ".";
    } else {
      msg += "check for certificate with serialnumber " + cert.getSerialNumber() + " issued by "
          + cert.getIssuer().getName() + ".";
    }
    if (lookingOnlyForRevocation) {
      msg += " Index in certificate chain = " + index + ".";
    }

    Logger.logVerbose(msg);

    request.addMessage(msg);
  }

  /**
   * Returns the type of the status check to be used (0 OCSP, 1 CRL, 2 OCSP with CRL fallback, 4
   * none, 5 CRL with OCSP fallback). A check type passed by the caller has precedence. Otherwise a
   * differing check type for the organization and trusted CA is looked for, then the check type of
   * the organization, and finally the configured default is used. The values found for an
   * organization are cached.
   * 
   * @param _checkType
   *          the check type given by the caller or null
   * @param trustedCA
   *          the id of the TrustedCA
   * @param orgId
   *          the organization for which the revocation check type shall be taken
   * @param dbConn
   *          DB connection owned by the caller
   * @return the type of the status check to be used.
   */
  private final int resolveRevocationCheckType(final Integer _checkType, Long trustedCA,
      final Long orgId, final Connection dbConn) {
    // A type passed by the caller wins outright and is neither looked up nor cached.
    if (null != _checkType) {
      return _checkType.intValue();
    }

    Logger.logVerbose("No revocation status check type specified by the caller.");

    Integer databaseValueOfCheckType = null;

    // Without an organization nothing is looked up or cached, and the configured default is used.
    if (null != orgId) {
      Logger.logVerbose("Will look for a differing revocation check type for orgID=" + orgId
          + ", trustedCA=" + trustedCA);

      OrgCACheckConf cachedConf;
      synchronized (checkConfCache) {
        OrgCaKey cacheKey = new OrgCaKey(orgId, trustedCA);
        cachedConf = checkConfCache.get(cacheKey);
      }
      // The cache also holds entries with a null type. Such a hit still falls through to the
      // organization lookup below, so only a cached non-null type avoids the database.
      if (null != cachedConf) {
        if (null != cachedConf.getCheckType()) {
          databaseValueOfCheckType = cachedConf.getCheckType().intValue();
          Logger.logTrace("Will use revocation check type " + databaseValueOfCheckType
              + " for orgID=" + orgId + ", trustedCA=" + trustedCA + ". Check type was found in cache.");
        } else {
          Logger.logTrace("No differing revocation check type for orgID=" + orgId + ", trustedCA="
              + trustedCA + ". Check type info was found in cache.");
        }
      } else {
        // Without a trusted CA id the organization-and-CA lookup is skipped, and the
        // organization's own type is looked up.
        if (null != trustedCA) {
          OrgCACheckConfService service = new OrgCACheckConfService(context, null);
          OrgCACheckConf bo = new OrgCACheckConf();
          bo.setTrustedCaId(Long.valueOf(trustedCA));
          bo.setOrgId(orgId);
          try {
            List<OrgCACheckConf> boList = service.findByExample(bo, dbConn);

            if (boList.isEmpty()) {
              // Revocation check type of organization shall be used.
            } else {
              // Several matching rows are treated like none, so the organization's type is used.
              if (boList.size() != 1) {
                Logger.logError("Search for a differing revocation check type with"
                    + " orgID=" + orgId + " trustedCA=" + trustedCA + " returned " + boList.size() + " values."
                    + " -> using default revocation check type of this org.");
              } else {
                databaseValueOfCheckType = (boList.get(0)).getCheckType().intValue();
                Logger.logInfo("Will use differing revocation check type " + databaseValueOfCheckType + " for orgID=" + orgId
                  + ", trustedCA=" + trustedCA);
              }
            }
          } catch (Exception e) {
            Logger.logException(e);
            Logger.logWarning("Could not load OrgCaCheckConf"
                + " -> using default revocation check type of this org: " + e);
          }
        }
      }

      if (null == databaseValueOfCheckType) {
        Logger.logVerbose("Will load revocation check type from data base for org "
            + context.getOrgName(orgId, dbConn));
        SecPKIAdminDao service = new SecPKIAdminDao(context, null);
        SecPKIAdmin bo = new SecPKIAdmin();
        bo.setOrgId(orgId);
        // Only the first row with status 1 for the organization is used. A null check type there
        // leads to the configured default.
        bo.setStatus(1L);
        try {
          List<SecPKIAdmin> boList = service.findByExample(bo, dbConn);

          if (!boList.isEmpty()) {
            Long databaseValueLong = (boList.get(0)).getCheckType();
            databaseValueOfCheckType = (null == databaseValueLong) ? null : Integer
                .valueOf(databaseValueLong.intValue());
            Logger
                .logVerbose("Found certificate revocation checktype " + databaseValueOfCheckType);
          }
        } catch (Exception e) {
          Logger.logException(e);
          Logger.logWarning("Could not load SecPKIAdmin -> using default revocation check type: "
              + e);
        }
      }

      // This runs on every call that has an organization, so a new entry with a fresh creation
      // date replaces the old one. The cleanup thread drops entries older than 30 seconds. The
      // entry holds the final database value, whether it came from the organization-and-CA row or
      // from the organization row.
      synchronized (checkConfCache) {
        OrgCACheckConf confToCache = new OrgCACheckConf();
        confToCache.setCreationDate(new Date());
        confToCache.setCheckType(databaseValueOfCheckType == null ? null : Long
            .valueOf(databaseValueOfCheckType.longValue()));

        OrgCaKey cacheKey = new OrgCaKey(orgId, trustedCA);
        checkConfCache.put(cacheKey, confToCache);
      }
    }

    int effectiveCheckType;
    if (null != databaseValueOfCheckType) {
      effectiveCheckType = databaseValueOfCheckType.intValue();
    } else {
      effectiveCheckType = config.getCertDefaultCheckType();
      Logger.logVerbose("No revocation check type configured for org "
          + context.getOrgName(orgId, dbConn)
          + ". Will use default certificate status checktype " + effectiveCheckType);
    }

    return effectiveCheckType;
  }

  /**
   * Checks the certificate status using an OCSP request.
   * 
   * @param request
   *          the certificate check request containing the profile and the certificate to be
   *          checked that will receive the outcome of the revocation checks
   * @param checkTime
   *          the time for which the certificate should be checked
   * @param trustedIntermediateCAs
   *          the certificate chain to verify, up to a certificate trusted by this server
   * @param index
   *          the index in the certificate chain of the element for which the status shall be
   *          checked
   * @param orgId
   *          ID of the organization of the trustcenter that provided the certificate to check
   * @param dbConn
   *          DB connection owned by the caller
   * @exception StatusException
   *              if the status could not be check or the certificate is not valid
   */
  private final void checkOcsp(final CertificateCheckRequest request, Date checkTime,
      final List<AbstractCertificate> trustedIntermediateCAs, int index, Long orgId,
      Connection dbConn) throws StatusException {

    OcspResponseData result = new OcspResponseData();
    result.setCheckDate(checkTime); // set the date

    CertChainValidator2 certChainValidator;
    try {
      certChainValidator = getChainValidator(orgId, dbConn);
    } catch (Exception e) {
      String errorDescription = "Cannot use certificate chain validator : " + e.getMessage();
      request.setResultMessage(errorDescription);
      throw new StatusException(errorDescription, e);
    }

    AbstractCertificate cert = trustedIntermediateCAs.get(index);
    X509CertImpl issuerCertImpl = (X509CertImpl) trustedIntermediateCAs.get(index + 1);
    Map ocspResponses = request.getOcspResponses();
    OcspResponse usedOcspResponse = (null == ocspResponses) ? null : (OcspResponse) ocspResponses
        .get(cert.getSerialNumber());

    String clientOcspUrl = request.getDefaultOcspUrl();
    final boolean useOnlyClientOcspUrl = request.isAlwaysUseDefaultOcspUrl();

    // A response supplied by the caller for this serial number takes precedence. The cache, keyed
    // by the certificate, is consulted only when there is none. An unparseable cached entry is
    // logged and treated as absent.
    if (null == usedOcspResponse) {
      byte[] encodedOcspResponse = null;

      synchronized (ocspResponseCache) {
        encodedOcspResponse = ocspResponseCache.get(cert);
      }

      if (null != encodedOcspResponse) {
        try {
          usedOcspResponse = new OcspResponse(encodedOcspResponse);
          Logger.logVerbose("Using the OCSP response"
              + ((null != usedOcspResponse.getResponderId()) ? " of "
                  + usedOcspResponse.getResponderId().getName() : "") + " produced at "
              + usedOcspResponse.getProducedAt() + " from the cache instead of sending a new OCSP request.");
        } catch (Exception e) {
          Logger.logException(e);
          Logger.logError("Cannot parse the OCSP response from cache");
        }
      }
    } else {
      Logger.logTrace("Using the OCSP response supplied by the caller.");
    }

    try {
      boolean isCertificateStatusFromClientValid = false;

      // A supplied or cached response that fails verification is not fatal. A fresh response is
      // fetched from the responder instead.
      if (null != usedOcspResponse) {
        try {
          ocspValidator.verifyOcspResponse(cert, issuerCertImpl, usedOcspResponse, result,
            certChainValidator, null, true);
          isCertificateStatusFromClientValid = true;
        } catch (Exception e) {
          Logger
              .logError("Validation of the OCSP response supplied by the client or found in the document failed: "
                  + e.getMessage());
          Logger.logTrace("Will try to get a fresh OCSP response from the trustcenter instead.");

          Logger.logException(e);
        }
      }

      if (!isCertificateStatusFromClientValid) {
        ocspValidator.fetchOcspResponse(cert, issuerCertImpl, request.getCertType(), result,
          clientOcspUrl, useOnlyClientOcspUrl, certChainValidator);
        // Only fetched responses with OCSP response status 0 (successful) are cached. Supplied or
        // cached responses are never written back.
        if (0 == result.getResponseStatus()) {
          synchronized (ocspResponseCache) {
            ocspResponseCache.put(cert, result.getEncodedResponse());
          }
        }
      }
    } catch (StatusException e) {
      boolean isIssueError = false;
      boolean isSkipError = false;

      String problemMessage = e.getMessage();

      // If the chain of the OCSP response of a CA certificate could not be validated (311), the
      // revocation check of this CA certificate is skipped.
      if ((e.getStatus() != 316) && (e.getStatus() == 311) && (index > 0)) {
        isSkipError = true;

        String certRepresentation;
        if (cert instanceof X509CertImpl) {
          certRepresentation = ((X509CertImpl) cert).getSubject().getName();
        } else {
          certRepresentation = "issuer=" + cert.getIssuer().getName()
              + ", SN=" + cert.getSerialNumber();
        }
        problemMessage = "Revocation check of CA certificate " + certRepresentation
            + " skipped since the certificate chain of the OCSP response could not be valided: "
            + e.getMessage();
        Logger.logWarning(problemMessage);
      }

      // Put the details of the failed certificate check into the status message.
      request.setResultMessage(problemMessage);

      if (!isIssueError && !isSkipError) {
        throw e;
      }

    } finally {
      // This runs on success and failure alike. An OCSP result is attached whenever an encoded
      // response was obtained, and the OCSP log messages are always copied to the request.
      if (null != result.getEncodedResponse()) {
        request.addExtension(result);
      }
      List<String> ocspLogMessages = result.getLogMessages();
      if (null != ocspLogMessages) {
        CollectionUtils.addAllTo(ocspLogMessages, request.getMessages());
      }
    }
  }

  /**
   * Checks the certificate status using a CRL. A certificate revoked before the checked date
   * causes a StatusException with status 317.
   * 
   * @param request
   *          the certificate check request containing the profile and the certificate to be
   *          checked that will receive the outcome of the revocation checks
   * @param checkTime
   *          the time for which the certificate should be checked
   * @param trustedIntermediateCAs
   *          the certificate chain, up to a certificate trusted by this server
   * @param index
   *          the index in the certificate chain of the element for which the status shall be
   *          checked
   * @param orgId
   *          ID of the organization of the trustcenter that provided the certificate to check
   * @param dbConn
   *          DB connection owned by the caller
   * @exception StatusException
   *              if the status could not be check or the certificate is not valid
   */
  private final void checkCrl(final CertificateCheckRequest request, final Date checkTime,
      final List<AbstractCertificate> trustedIntermediateCAs, final int index, Long orgId,
      Connection dbConn) throws StatusException {

    if (isRevokedInCrl(request, checkTime, trustedIntermediateCAs, index, orgId, dbConn)) {
      CrlInfo[] crlCheckResults = request.getAttributes();
      Objects.requireNonNull(crlCheckResults, "crlCheckResults is null after CRL check");
      if (crlCheckResults.length < 1) {
        throw new StatusException("crlCheckResults is empty after CRL check");
      }
      // A missing revocation date or a missing check time counts as revoked before the check time.
      boolean isRevokedBeforeCheckTime = true;
      Date revocationDate = crlCheckResults[crlCheckResults.length - 1].getRevocationDate();
      if (revocationDate == null) {
        isRevokedBeforeCheckTime = true;
      } else if (checkTime == null) {
        isRevokedBeforeCheckTime = true;
      } else {
        isRevokedBeforeCheckTime = revocationDate.before(checkTime);
      }
      if (isRevokedBeforeCheckTime) {
        String text = "Certificate found in certificate revocation list: Certificate revoked.";
        Logger.logInfo(text);
        request.setResultMessage(text);
        throw new StatusException(317, text);
      } else {
        String text = "Certificate found in certificate revocation list,"
            + " but the certificate's revocation date is after the checked date.";
        Logger.logInfo(text);
        request.setResultMessage(text);
      }
    } else {
      String text = "Certificate not listed in certificate revocation list. Certificate valid.";
      Logger.logVerbose(text);
      request.setResultMessage(text);
    }
  }

  /**
   * Checks whether a certificate is revoked using a CRL. A CRL supplied by the caller is used if
   * present. Otherwise the CRL service is asked, and a missing CRL is downloaded once before
   * checking again.
   * 
   * @param request
   *          the certificate check request containing the profile and the certificate to be
   *          checked that will receive the outcome of the revocation checks
   * @param checkTime
   *          the time for which the certificate should be checked
   * @param trustedIntermediateCAs
   *          the certificate chain, up to a certificate trusted by this server
   * @param index
   *          the index in the certificate chain of the element for which the status shall be
   *          checked
   * @param orgId
   *          ID of the organization of the trustcenter that provided the certificate to check
   * @param dbConn
   *          DB connection owned by the caller
   * @return true if the certificate is revoked
   * @exception StatusException
   *              if the status could not be check or the certificate is not valid
   */
  private final boolean isRevokedInCrl(final CertificateCheckRequest request, final Date checkTime,
      final List<AbstractCertificate> trustedIntermediateCAs, final int index, Long orgId,
      Connection dbConn) throws StatusException {
    AbstractCertificate certificate = trustedIntermediateCAs.get(index);

    Map crls = request.getResponsesByCertId();
    // The client CRL is looked up by the issuer name of the checked certificate. Without one, the
    // CRL service performs the check.
    CertificateRevocationList clientCrl = (null == crls) ? null : (CertificateRevocationList) crls
        .get(certificate.getIssuer());
    CrlService crlService = new CrlService(context, null);
    try {
      CertificateRevocationList crl;
      if (null != clientCrl) {
        Logger.logTrace("Using the CRL supplied by the caller.");

        // The result entry is added before the freshness and signature checks, so it stays on the
        // request even when the client CRL is rejected.
        CrlInfo crlResults = new CrlInfo();
        request.addAttribute(crlResults);

        crl = clientCrl;
        TbsCertList tbsCrl = crl.getTbsCrl();
        crlResults.setThisUpdate(tbsCrl.getThisUpdate());
        crlResults.setNextUpdate(tbsCrl.getNextUpdate());
        Logger.logVerbose("The CRLs thisUpdate=" + tbsCrl.getThisUpdate() + " and nextUpdate="
            + tbsCrl.getNextUpdate());
        Logger.logVerbose("CRL check shall " + (request.isReturnCompleteCrl() ? "" : "not")
            + " return the complete client supplied CRL.");
        if (request.isReturnCompleteCrl()) {
          crlResults.setEncoded(crl.getEncoded());
        }

        // A client CRL is rejected with 4017 when the checked date lies after its nextUpdate.
        // Without a check time this test is skipped.
        if (null != checkTime) {
          if (checkTime.after(tbsCrl.getNextUpdate())) {
            throw new StatusException(4017,
                "Cannot use the client supplied CRL since its nextUpdate is "
                    + tbsCrl.getNextUpdate() + " whereas the date to check for is later: " + checkTime);
          }
        }

        CertChainValidator2 certChainValidator;
        try {
          certChainValidator = getChainValidator(orgId, dbConn);
        } catch (Exception e) {
          String errorDescription = "Cannot use certificate chain validator for client-supplied CRL check: "
              + e.getMessage();
          request.setResultMessage(errorDescription);
          throw new StatusException(errorDescription, e);
        }

        // The client CRL's signature is verified with the organization's chain validator before
        // its entries are searched.
        crlService.verifyCrlSignature(crl, certChainValidator, null, null, null, dbConn);

        // Perform the CRL check, i.e. look for the certificate in the CRL
        List<RevokedCertificate> revokedCertificates;
        try {
          revokedCertificates = tbsCrl.getRevokedCertificates();
        } catch (ParseException pe) {
          throw new StatusException(
              "Cannot read the list of revoked certificates in the client supplied CRL: " + pe, pe);
        }
        DistinguishedName issuerDN = tbsCrl.getIssuer();
        for (Iterator<RevokedCertificate> iterator = revokedCertificates.iterator(); iterator
            .hasNext();) {
          RevokedCertificate revokedCertificate = iterator.next();

          CRLIssuer crlIssuer = (CRLIssuer) revokedCertificate.getExtension(Asn1ObjectId
              .forConstant(Asn1ObjectId.CRL_ISSUER));
          // A CRL issuer extension on an entry switches the issuer name for that entry and every
          // following one, because issuerDN is not reset; this is the X.509 rule for indirect
          // CRLs. Entries before the first such extension belong to the CRL's own issuer.
          if (crlIssuer != null) {
            issuerDN = crlIssuer.getIssuerName();
          }

          // A match needs both the serial number and the issuer name, because serial numbers are
          // only unique per issuer.
          if (certificate.getSerialNumber()
              .equals(revokedCertificate.getSerialNumber())
              && certificate.getIssuer().equals(issuerDN)) {
            Logger.logInfo("Checked certificate is revoked on " + revokedCertificate.getRevocationDate()
                + " according to the client supplied CRL.");
            crlResults.setRevocationDate(revokedCertificate.getRevocationDate());
            InhibitAnyPolicy reasonCode;
            if ((reasonCode = (InhibitAnyPolicy) revokedCertificate.getExtension(Asn1ObjectId
                .forConstant(Asn1ObjectId.REASON_CODE))) != null) {
              Logger.logInfo("Revocation reason code = " + reasonCode.getValue());
              crlResults.setReasonCode((long) reasonCode.getValue());
            } else {
              crlResults.setReasonCode(0L); // according to X.509 the default reason code is 0
            }
            return true;
          }
        }
        return false;
      } else {
        boolean isRevoked = false;
        try {
          isRevoked = crlService.checkRevocation(request, trustedIntermediateCAs, index, orgId,
            dbConn);
        } catch (RevocationCheckException e) {
          Logger.logWarning(e.getMessage());

          final List<String> urls = e.getUrls();
          boolean wasDownloaded = false;

          if (null != urls) {
            // There might be several download URLs but as soon as one CRL has been downloaded,
            // stop the download loop.
            for (String downloadUrl : urls) {
              // URLs are tried in order and the loop stops at the first successful download. A
              // failed download is logged and the next URL is tried.
              Logger.logInfo("Will download the missing CRL from " + downloadUrl);
              Long tclId;
              String trustedCaName;
              Long trustedCaUrlId;
              tclId = null;
              // The issuer's getTimestamp() value is used as the TrustedCA id. With no issuer in
              // the list, the download goes ahead under "unknown trusted CA" and without a URL id.
              if (trustedIntermediateCAs.size() > (index + 1)) {
                tclId = ((X509CertImpl) trustedIntermediateCAs.get(index + 1)).getTimestamp();
              }
              if (null == tclId) {
                trustedCaUrlId = null;
                trustedCaName = "unknown trusted CA";
              } else {
                TrustedCA prototype = new TrustedCA();
                prototype.setId(tclId);
                List<TrustedCA> retrievedTrustCenters;
                TrustedCA trustedCA;
                retrievedTrustCenters = new TrustCenterDetail(context, null).findByExample(
                  prototype, dbConn);
                // Zero or several matching TrustedCA rows abort with a StatusException instead of
                // downloading.
                if ((1) != retrievedTrustCenters.size()) {
                  throw new StatusException("Cannot download the missing CRL from " + downloadUrl
                      + " since the TrustedCA with ID " + tclId
                      + " does not exist in the database", e);
                }

                trustedCA = retrievedTrustCenters.get(0);
                trustedCaName = trustedCA.getName();
                Logger
                    .logVerbose("CRL: Will download the missing CRL for the trustcenter '" + trustedCaName + "'.");

                TrustedCAURL trustedCAURL = new TrustedCAURL();
                trustedCAURL.setTrustedCaId(tclId);
                trustedCAURL.setUrl(downloadUrl);

                TrustedCAURLDao trustCenterUrlService = new TrustedCAURLDao(context, null);
                final List<TrustedCAURL> retrievedUrls = trustCenterUrlService.findByExample(
                  trustedCAURL, dbConn);
                // An unknown CRL URL is stored for this trusted CA with status 0, so that its id
                // can be passed to the download.
                if (!retrievedUrls.isEmpty()) {
                  trustedCaUrlId = retrievedUrls.get(0).getId();
                } else {
                  Logger.logInfo("The CRL URL '" + downloadUrl + "' for the trustcenter '"
                      + trustedCaName + "' is not known in the database yet and will be added.");
                  trustedCAURL.setStatus(Long.valueOf(0L));
                  trustCenterUrlService.upsertBo(trustedCAURL, dbConn);
                  trustedCaUrlId = trustedCAURL.getId();
                }
              }

              try {
                crlService.downloadCrl(orgId, new CrlUrl(downloadUrl), trustedCaName,
                  trustedCaUrlId, dbConn);
                Logger.logTrace("The download of the missing CRL from " + downloadUrl
                    + " was successful.");
                wasDownloaded = true;
                break;
              } catch (Exception downloadException) {
                Logger.logException(downloadException, "The download of the missing CRL from "
                    + downloadUrl + " has failed");
              }
            }
          }

          // If no download succeeded, the original RevocationCheckException is rethrown. After a
          // download the revocation is checked exactly once more, and no further download is
          // attempted.
          if (!wasDownloaded) {
            Logger.logError("The download of the missing CRL from " + urls
                + " has failed. Hence, the CRL check fails.");
            throw e;
          }
          Logger
              .logVerbose("Check the certificate using a CRL again because the CRL download was successful.");
          isRevoked = crlService.checkRevocation(request, trustedIntermediateCAs, index, orgId,
            dbConn);
        }

        if (!isRevoked) {
          return false;
        }

        Logger.logVerbose("Certificate is revoked.");
        return true;

      }
    } catch (StatusException e) {
      // StatusExceptions pass through unchanged so their status survives. Any other exception is
      // wrapped in a StatusException built from its text.
      throw e;
    } catch (Exception e) {
      Logger.logError("Certificate validation: CRL could not be checked");
      throw new StatusException(e.toString(), e);
    }
  }

  /**
   * Stores a checktype for a certificate.
   * 
   * @param certificate
   *          the certificate concerned
   * @param checktype
   *          the checktype to store for the certificate
   */
  public void setCheckType(final AbstractCertificate certificate, final Integer checktype) {
    checkTypeByCert.put(certificate, checktype);
  }

  /**
   * Returns the checktype stored for the passed certificate.
   * 
   * @return the checktype of a certificate or null if no checktype has been set using
   *         {@link #setCheckType(AbstractCertificate, Integer)}
   */
  public Integer getCheckType(final AbstractCertificate certificate) {
    return checkTypeByCert.get(certificate);
  }

  /**
   * Clears the internal cache of OCSP responses.
   */
  public void clearOcspCache() {
    synchronized (ocspResponseCache) {
      ocspResponseCache.clear();
    }
  }

  /**
   * The cache is static, so this empties it for every instance.
   */
  public static void clearCheckConfCache() {
    synchronized (checkConfCache) {
      checkConfCache.clear();
    }
  }

  /**
   * An endless background loop that purges expired check results, OCSP responses and revocation
   * check configurations every 10 seconds.
   */
  class CacheCleanupThread extends Thread {
    private long cacheTimeLimit;

    public CacheCleanupThread() {
      // The OCSP age limit is read once here, so later changes to the setting are not seen by this
      // thread.
      cacheTimeLimit = context.getSettings().getOcspCacheTimeLimit();
    }

    @Override
    public void run() {
      while (true) {
        try {
          Thread.sleep(1000 * 10);
        } catch (Exception e) {
          // An interrupt only shortens the wait; the loop goes on.
          Logger.logWarning("Certificate validation: Result cache cleanup thread interrupted.");
        }

        synchronized (resultCache) {
          for (Iterator<Map.Entry<BinaryData, CertificateCheckRequest>> iterator = resultCache
              .entrySet().iterator(); iterator.hasNext();) {
            // Whether a cached result is still valid is decided by the cached request itself.
            if (!(iterator.next().getValue()).isCacheValid()) {
              iterator.remove();
            }
          }
        }

        // The limit is in seconds: with 300, a response produced more than 5 minutes ago is
        // dropped. Age is measured from the response's producedAt, not from when it was cached.
        Date expireDate = new Date(new Date().getTime() - cacheTimeLimit * 1000);
        synchronized (ocspResponseCache) {
          for (Iterator<Map.Entry<AbstractCertificate, byte[]>> iterator = ocspResponseCache.entrySet()
              .iterator(); iterator.hasNext();) {
            byte[] encodedResponse = iterator.next().getValue();
            try {
              OcspResponse ocspResponse = new OcspResponse(encodedResponse);
              if (ocspResponse.getProducedAt().before(expireDate)) {
                iterator.remove();
              }
            } catch (Exception e) {
              Logger.logException(e);
              Logger.logError("Cannot parse the OCSP response from cache to clean-up");
              // Entries that no longer parse are dropped.
              iterator.remove();
            }
          }
        }

        // Remove cached revocation check configuration
        // that are older than 30 seconds
        synchronized (checkConfCache) {
          for (Iterator<Map.Entry<OrgCaKey, OrgCACheckConf>> iterator = checkConfCache.entrySet()
              .iterator(); iterator.hasNext();) {
            OrgCACheckConf certificateCheckConf = iterator.next().getValue();
            long timePassedSinceLastChange = System.currentTimeMillis()
                - certificateCheckConf.getCreationDate().getTime();
            if (timePassedSinceLastChange > 30000) {
              iterator.remove();
            }
          }
        }

      }
    }
  }
}

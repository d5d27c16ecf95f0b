/*
 * Handles REST requests for stored certificate signing requests (CSRs) that wait for a manual
 * decision. GET returns either one CSR's details, when the redirect flag is set and the first path
 * segment is its ID, or the CSRs whose profiles the session user may handle. POST updates one CSR,
 * authorizes it or rejects it. Authorizing issues the certificate, mails it to the submitter,
 * records a letter pattern and deletes the request. Rejecting notifies the submitter and deletes
 * the request. Each execute method fills the shared resultMap, which getTemplateBuilder later
 * renders, so an execute method must run before rendering.
 */
package seltato;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import welroren.ca.certmanage.bo.CertProfile;
import welroren.ca.certmanage.bo.CertSignReq;
import welroren.ca.certmanage.bo.RegistAuth;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserId;

public class CertSignReqHandler
extends RestRequestHandler
{
  /**
   * The redirect flag selects the shape: with it set, the first path parameter is the CSR ID and
   * resultMap holds that one request's fields. Without it, resultMap maps each CSR ID to a field
   * map. getTemplateBuilder tests the same flag, so the template it picks matches the map built
   * here.
   */
  @Override
  protected void executeGet( final AppContext appContext, final Connection conn ) throws ErrorCodeException
  {
    if ( isRedirectEnabled() )
    {
      this.resultMap = getCertSignReqDetails( getParamLong(0), appContext, conn );
    }
    else
    {
      this.resultMap = getCertSignReqList( appContext, conn );
    }
  }

  /**
   * Routes by segment count and by the second segment, compared case-insensitively. The ID alone
   * updates the CSR, ID plus Authorize issues its certificate, and ID plus Reject removes it after
   * notifying the submitter. Any other shape, and any POST without the redirect flag, gets the
   * wrong-parameter-count error.
   */
  @Override
  protected void executePost( final AppContext appContext, final Connection conn ) throws SQLException, StatusException, ErrorCodeException
  {
    if ( isRedirectEnabled() )
    {
      if ( getParamCount() == 1 )
      {
        final Long certSignReqDbId = getParamLong(0);
        this.resultMap = updateCertSignReq( certSignReqDbId, appContext, conn );
      }
      else if ( (getParamCount() == 2) && getParam(1).equalsIgnoreCase( "Authorize" ) )
      {
        final Long certSignReqDbId = getParamLong(0);
        this.resultMap = authorizeCertSignReq( certSignReqDbId, appContext, conn );
      }
      else if ( (getParamCount() == 2) && getParam(1).equalsIgnoreCase( "Reject" ) )
      {
        final Long certSignReqDbId = getParamLong(0);
        // The reason is put into the rejection e-mail as CERT_REQUEST_REJECT_REASON. A null value
        // is refused with 400 before any database access.
        final String rejectReason = getStringValue( "csr_reject_reason" );
        if ( null == rejectReason )
          throw new ErrorCodeException( "The CSR could not rejected since no reason has been specified why the request shall be rejected.", 400 );
        this.resultMap = rejectCertSignReq( certSignReqDbId, rejectReason, appContext, conn );
      }
      else
      {
        throw wrongParameterCountError();
      }
    }
    else
      throw wrongParameterCountError();
  }

  /**
   * Every PUT gets the method-not-allowed error.
   */
  @Override
  protected void executePut( final AppContext appContext, final Connection conn ) throws ErrorCodeException
  {
    throw methodNotAllowedError();
  }

  /**
   * Changes one stored CSR, identified only by the ID placed in searchKeys, then re-reads it
   * through getCertSignReqDetails so the response matches a GET for that ID. Exactly one updated
   * row counts as success. Zero rows, which includes an unknown ID, or several rows give a 500
   * rather than a 404.
   */
  private final Map<String, Object> updateCertSignReq( final Long certSignReqDbId, final AppContext appContext, final Connection conn ) throws ErrorCodeException, StatusException, SQLException
  {
    if ( !session
            .hasPermission( "welroren.secsignid.rest.v1.CertSignReq.updateCertSignReq", (ProviderSupplier) appContext, conn ) )
      throw new ErrorCodeException( "User '" + session.getUserName()
              + "' is not allowed to update a certificate profile.", 403 );

    try
    {
      final CertSignReqDao certSignReqDao = new CertSignReqDao( appContext, getAuthContext() );
      final CertSignReq searchKeys = new CertSignReq();
      searchKeys.setId( certSignReqDbId );

      Logger.logDebug( "Updating the certificate signing request to authorize with ID " + certSignReqDbId + "." );
      final List<String> nullAttributes = new LinkedList<String>();
      // changeParams carries the submitter e-mail from the request values. Any names collected in
      // nullAttributes are attached to it before the update.
      final CertSignReq changeParams = createCertSignReqFromRequestData( true, nullAttributes );
      if ( !nullAttributes.isEmpty() )
      {
        changeParams.setNullAttributes( nullAttributes.toArray( new String[0] ) );
      }
      final long rowsUpdated = certSignReqDao.update( changeParams, searchKeys, conn );
      // A count other than 1 aborts with 500 after the DAO call has already run.
      if ( 1L != rowsUpdated )
        throw new ErrorCodeException( "The database update of certificate signing request to authorize "
                + certSignReqDbId + " has changed " + rowsUpdated + " database rows instead of 1.", 500 );
    }
    catch ( final BoException ex )
    {
      throw new ErrorCodeException( "A certificate signing request to authorize shall be updated but a database error occured: " + ex.getMessage(), 500, ex );
    }

    // The response comes from a fresh read, so it shows the stored state after the update. That
    // call runs its own details permission check and parameter-count check; with one segment the
    // count check passes.
    return( getCertSignReqDetails( certSignReqDbId, appContext, conn ) );
  }

  /**
   * Authorizes one stored CSR in this order: permission check, load the CSR (404 if unreadable or
   * absent), create an init password notice for TSP requests, load the profile, create key data,
   * and issue the certificate for the session's org. It then builds the p7b attachment or reads
   * the subject name from the PKCS#12 token, deletes the CSR, e-mails the submitter and inserts
   * the letter pattern. It returns an empty map.
   */
  private final Map<String, Object> authorizeCertSignReq(
          final Long certSignReqDbId,
          final AppContext appContext,
          final Connection conn )
          throws ErrorCodeException, StatusException
  {
    // The checked permission is the one for issuing certificates whose request does not meet the
    // profile's standard requirements, as the error text states. Without it the user gets 403
    // before anything is read.
    if ( !session
            .hasPermission( "welroren.secsignid.rest.v1.SoftSignUnit.createCertificateAndSoftSignUnit-with-low-CSR-limits", (ProviderSupplier) appContext, conn ) )
      throw new ErrorCodeException( "User '" + session.getUserName()
              + "' is not allowed to create a certificate for a request that does not fulfill the standard requirements of the certificate profile.", 403 );

    final CertSignReqDao certSignReqDao = new CertSignReqDao( appContext, getAuthContext() );
    final CertSignReq certSignReq;
    try
    {
      // Any read failure is reported as 404, the same status as a missing row.
      certSignReq = certSignReqDao.findById( certSignReqDbId, conn );
    }
    catch ( final Exception ex )
    {
      throw new ErrorCodeException( "Certificate signing request (CSR) to authorize with ID " + certSignReqDbId +
              " could not be read from the database: " + ex.getMessage(), 404, ex );
    }
    if ( null == certSignReq )
      throw new ErrorCodeException( "Certificate signing request (CSR) to authorize with ID " + certSignReqDbId +
              " could not be found in the database.", 404 );

    final AccountService accountService = getAccountService();
    final boolean forTSP = certSignReq.isForTsp();
    // Only requests flagged for TSP get an init password notice. For the others initPassword stays
    // null, and that null reaches both issueCertificate and insertLetterPattern.
    final String initPassword = ( forTSP )
            ? accountService.createInitPasswordNotice( null, 3,
                    getSessionOrgId(), conn )
            : null;

    final Long certProfileId = certSignReq.getCertProfileId();
    final CertProfileQuery certProfQuery = new CertProfileQuery(appContext, null);
    final CertProfile certProfile;
    try
    {
      certProfile = certProfQuery.findById( certProfileId, conn );
    }
    catch ( final Exception ex )
    {
      throw new ErrorCodeException( "CertProfile with ID " + certProfileId
              + " specified in the authorize-soft-key request could not be found. Hence, no certificate can be created with it.", 500, ex );
    }
    // The profile's validity in days is used twice: for the generated key data and for the letter
    // pattern.
    final int validityDays = certProfile.getValidityDays().intValue();

    // existingSoftKeyId is null throughout, and this same null goes to createCertKeyData,
    // issueCertificate and insertLetterPattern. The key ID, password and alias read back from
    // certKeyData are used only in insertLetterPattern.
    final String existingSoftKeyId = null;
    final CertKeyData certKeyData = certProfQuery.createCertKeyData( validityDays,
            getSessionUserId(), existingSoftKeyId, accountService, conn );
    final String softKeyId = certKeyData.getKeyId();
    final String softKeyPass = certKeyData.getKeyPassword();
    final String softKeyAlias = certKeyData.getKeyAlias();

    final byte[] reqData = certSignReq.getCsrData();
    final Date notGreaterThan = certSignReq.getNotGreaterThan();
    final Long issuerOrg = getSessionOrgId();
    final byte[] issuedCert;
    final byte[] softKeyToken;
    final String certIssuerPass;
    try
    {
      // Issues with createSoftKeyfile true and the CSR's notGreaterThan limit. The result can
      // carry a certificate, a PKCS#12 token and the token password. The branches below use the
      // certificate when it is non-null and fall back to the token otherwise. Any failure here
      // becomes a 500.
      final IssuedCertResult issuedResult = accountService.issueCertificate(
              certSignReq.getCertProfileId().longValue(),
              null, // user DB Id
              reqData,
              forTSP,
              null, // verifySubjectName,
              null, // reqSigCert
              null, // keyAttestData,
              null, // eduCard,
              null, // underAgeOfConsent,
              null, // mobileCountryCode,
              existingSoftKeyId,
              null, // certStatusVerifTemplateId,
              null, // certStatusVerifLogin
              null, // createReqVerifiedBy
              null, // createReqTimestamp
              null, // reqCreatorVerifMethod
              null, // disabledSinceWhen
              null, // lastDisableReason
              null, // registAuthCerts
              notGreaterThan, // notGreaterThan
              null, // lastAlarmType
              null, // caName
              null, // caType
              initPassword, // initPassword
              null, // resetPassword
              null, // simCardId
              true, // createSoftKeyfile
              issuerOrg, conn );
      issuedCert = issuedResult.getCertificate();
      softKeyToken = issuedResult.getPkcs12();
      certIssuerPass = issuedResult.getPassword();
    }
    catch ( final Exception ex )
    {
      throw new ErrorCodeException( "A certificate for the certificate signing request to authorize with ID "
            + certSignReqDbId + " could not be generated: " + ex.getMessage(), 500, ex );
    }

    // Both stay null when the result holds neither a certificate nor a token. They are only filled
    // by the branches below.
    String subjectCN=null;
    MailAttachment certAttachment=null;
    if ( null != issuedCert )
    {
      final CertChainValidator2 certPathValidator;
      try
      {
        // The chain validator is obtained for the issuer org. Failing to get one raises a
        // StatusException, which carries no HTTP code of its own.
        certPathValidator = appContext.getCertificateValidator( conn ).getChainValidator( issuerOrg, conn );
      }
      catch ( final Exception ex )
      {
        throw new StatusException( "Cannot get a certificate chain validator to validate the generated certificate just authorized: " + ex, ex );
      }
      try
      {
        final ArchiveSignedData caCertChainItems = new ArchiveSignedData(null, null);
        final X509CertImpl cert = new X509CertImpl( issuedCert );
        final Date verificationDate = new Date();
        final List<String> trustAnchorCaCertCns = null;
        final List<String> issuerNamesOfTrustedSubCas=null;
        final List<AbstractCertificate> caCerts = new ArrayList<AbstractCertificate>();
        // Validation runs at the current time with no trust anchor or sub-CA name restrictions,
        // active digest algorithms only and unchecked extensions rejected. caCerts is passed in
        // empty and is read afterwards as the chain that was found.
        final int validationResult = certPathValidator.validate(
                cert,
                verificationDate,
                trustAnchorCaCertCns,
                issuerNamesOfTrustedSubCas,
                caCerts,
                null, // trustedRoot,
                true, // activeMessageDigestAlgsOnly,
                true, // uncheckedExtensionsRejected,
                false, // onlyCaCerts,
                false ); // onlyEndEntityCerts,
        // Any result other than 1 falls back to a p7b holding only the new certificate, so the
        // submitter still receives a file. On 1 the file holds the certificates collected in
        // caCerts.
        if ( 1 != validationResult )
        {
          Logger.logWarning( "Could not validate the certificate chain of the certificate just generated. The p7b e-mail attachment file will contain the generated certificate itself only." );
          // incorporate the generated cert in the CaChainItems to form the p7b file that is
          // sent via e-mail:
          caCertChainItems.addCertificate( (AbstractCertificate) cert, 0 );
        }
        else
        {
          for ( final AbstractCertificate caCert : caCerts )
            caCertChainItems.addCertificate( caCert, 0 );
        }
        // The attachment name is the subject common name plus .p7b; for example, a CN of Signer 01
        // gives Signer 01.p7b.
        final String certFileName = cert.getSubjectCommonName() + ".p7b";
        final byte[] certFile = caCertChainItems.buildSignedData();
        // The signed-data bytes are turned into Base64 text, and that text, encoded as UTF-8,
        // becomes the attachment body.
        final byte[] certFileBase64 = CertificateHashUtil.encodeBase64( certFile, 8 ).getBytes( StandardCharsets.UTF_8 );
        certAttachment = new MailAttachment( certFileName, certFileBase64 );
        subjectCN = cert.getSubject().getCommonName();
      }
      catch ( final Exception ex )
      {
        throw new StatusException( "Cannot prepare a certificate chain file (p7b) containing the authorized certificate just generated: " + ex, ex );
      }
    }
    else if ( null != softKeyToken )
    {
      try
      {
        // The token is opened only to read the signature certificate's common name for the e-mail.
        // It is decrypted with the password returned by the issuing call.
        final PkcsCertificateData pkcsData = new PkcsCertificateData( softKeyToken, (byte[][]) null );
        final Random encryptRandom = new Random();
        final SoftKeyToken softKey = new SoftKeyToken( pkcsData, certIssuerPass, encryptRandom );
        subjectCN = softKey.getSignatureCertificate().getSubject().getCommonName();
      }
      catch ( final Exception ex )
      {
        throw new StatusException( "Cannot parse the PKCS#12 softtoken containing the authorized certificate just generated: "+ ex, ex );
      }
    }

    Logger.logDebug( "Deleting the certificate signing request with ID " + certSignReqDbId +
            " from the database since the requested certificate has been issued." );
    // The request row is removed right after the certificate exists and before the e-mail and
    // letter steps. An exception in those later steps therefore leaves the certificate issued and
    // the CSR gone.
    deleteCertSignReq( certSignReqDbId, appContext, conn );

    // The submitter's profile e-mail and language come from the user record. The CSR's own
    // submitter e-mail is a separate contact address.
    final Long userDbId = certSignReq.getSubmitterUserId();
    final UserIdService2 userIdService = new UserIdService2(AppContext.getCurrent(), null);
    final SourceKey userEmailAndLanguage = userIdService.getUserEmailAndLanguage( userDbId, conn );
    final UserId userId = (UserId) userEmailAndLanguage.getUserId();
    final String userEmailAddr = (String) userEmailAndLanguage.getEmail();
    final String emailContactAddr = certSignReq.getSubmitterEmail();
    // A notice is sent when at least one address is known. With both, the builder gets two
    // recipients for the same user ID. With neither, no e-mail is built and the method goes
    // straight to the letter pattern.
    if ( ( null != emailContactAddr ) || ( null != userEmailAddr ) )
    {
      final RegistAuthDao registAuthDao = new RegistAuthDao( appContext, null );
      final RegistAuth registAuth;
      try
      {
        registAuth = registAuthDao.findByCertProfileId( certProfileId, conn );
      }
      catch ( final Exception ex )
      {
        throw new ErrorCodeException( "Could look up a registration authority that can use the CertProfile with ID "
            + certProfileId + ". Hence, could not send the issued certificate to the request submitter at " + emailContactAddr + ".", 500, ex );
      }
      // Without a registration authority for the profile, the template group ID is null and
      // setEventId receives null. The e-mail is still attempted.
      final Long templateGroupId = (null == registAuth) ? null : registAuth.getEmailGroupId();
      Logger.logInfo( "Will use the e-mail template group with ID " + templateGroupId
              + " as selected in the registration authority with ID " + ( (null == registAuth) ? null : registAuth.getTemplateGroupName() )
              + " to send the issued certificate to the request submitter." );
      final String locale = ( AppContext.getCurrent().getLocaleContext().getLanguage() );
      final Map<String, String> pattVars = new HashMap<String,String>();
      // The request date uses long date and time styles in the current language, so a German
      // language code, for example, yields a German month name.
      pattVars.put( "CERT_REQUEST_DATE", DateFormat.getDateTimeInstance( DateFormat.LONG, DateFormat.LONG, new Locale(locale) ).format( certSignReq.getRequestDate() ) );
      pattVars.put( "SUBJECT_NAME", subjectCN );
      try
      {
        EmailBuilder emailBuilder = EmailPatterns.createPattern(54, issuerOrg)
                .withPlaceholders(pattVars)
                .setEventId(templateGroupId)
                .addAttachments(java.util.Collections.singletonList(certAttachment));
        if ( null != emailContactAddr )
        {
          Logger.logDebug( "Sending the issued certificate for '" + subjectCN
            + "' to the request submitter (functional post box) at " + emailContactAddr + "." );
          emailBuilder = emailBuilder.addUserRecipientAt(userId, emailContactAddr);
        }
        if ( null != userEmailAddr )
        {
          Logger.logDebug( "Sending the issued certificate for '" + subjectCN
            + "' to the requester's profile e-mail address at " + userEmailAddr + "." );
          emailBuilder = emailBuilder.addUserRecipientAt(userId, userEmailAddr);
        }
        // A false send result becomes a StatusException. The catch below rewraps it with the
        // contact address, so a failed notice aborts authorization after the CSR row is already
        // deleted.
        if ( !emailBuilder.sendTo(locale, conn) )
        {
          throw new StatusException( "E-mail with subject: '"
                  + emailBuilder.getLastResult().getSubject()
                  + "' about the issued certificate for '" + subjectCN + "' failed.");
        }
      }
      catch ( final Exception ex )
      {
        throw new StatusException( "Could not send the issued certificate to the request submitter at " + emailContactAddr
              + ": " + ex.getMessage(), ex );
      }
    }

    try
    {
      // The letter pattern gets the token, alias, init password, certificate, generated key ID and
      // password, the submitter e-mail as alternative address, and the CSR's soft-key options.
      // Failure here is a 500.
      accountService.insertLetterPattern(
              certProfileId,
              softKeyToken,
              softKeyAlias,
              initPassword,
              null, // registeredMobileNumber
              issuedCert,
              issuerOrg,
              userDbId,
              false, // singleKeyReq,
              null, // mobileLoginModeId,
              validityDays,
              new ArrayList<>(), // inboxMsgs
              null, // issuerCaId
              existingSoftKeyId,
              certSignReq.getSubmitterEmail(), // alternativeMailAddr,
              softKeyId,
              softKeyPass,
              certSignReq.getSoftKeyOptions(),
              conn );
    }
    catch ( final Exception ex )
    {
      throw new ErrorCodeException( "A softkey for the certificate signing request to authorize with ID "
            + certSignReqDbId + " could not be created: " + ex.getMessage(), 500, ex );
    }

    // The response body carries no data for a successful authorization.
    return( new HashMap<String, Object>() );
  }

  /**
   * Rejects one stored CSR. It needs the delete permission and loads the request (404 if
   * unreadable or absent). It parses the CSR bytes only for the subject CN used in the notice,
   * optionally mails the submitter, and then deletes the row. Unlike authorization, e-mail
   * problems are only logged, so the rejection still completes when the notice cannot be sent.
   */
  private final Map<String, Object> rejectCertSignReq(
          final Long certSignReqDbId, final String rejectReason,
          final AppContext appContext, final Connection conn )
          throws ErrorCodeException
  {
    if ( !session
            .hasPermission( "welroren.secsignid.rest.v1.CertSignReq.deleteCertSignReq", (ProviderSupplier) appContext, conn ) )
      throw new ErrorCodeException( "User '" + session.getUserName()
              + "' is not allowed to delete a certificate signing request to authorize.", 403 );

    final CertSignReqDao certSignReqDao = new CertSignReqDao( appContext, getAuthContext() );
    final CertSignReq certSignReq;
    try
    {
      certSignReq = certSignReqDao.findById( certSignReqDbId, conn );
    }
    catch ( final Exception ex )
    {
      throw new ErrorCodeException( "Certificate signing request (CSR) to reject with ID " + certSignReqDbId +
              " could not be read from the database: " + ex.getMessage(), 404, ex );
    }
    if ( null == certSignReq )
      throw new ErrorCodeException( "Certificate signing request (CSR) to reject with ID " + certSignReqDbId +
              " could not be found in the database.", 404 );

    final Long prmOrgId = getSessionOrgId();
    final String rejSubjectCn;
    try
    {
      // If the CSR bytes cannot be parsed, the method stops with 500 before any e-mail or
      // deletion, leaving the row in place.
      final CertificationRequest certReq = new CertificationRequest( certSignReq.getCsrData() );
      rejSubjectCn = certReq.getSubject().getCommonName();
    }
    catch ( final Exception ex )
    {
      throw new ErrorCodeException( "The rejected certificate signing request with ID "
              + certSignReqDbId + " could not be parsed: " + ex.getMessage(), 500, ex );
    }
    final String emailContactAddr = certSignReq.getSubmitterEmail();
    // Only the contact address stored with the CSR is used; the user's profile address is not
    // looked up here. Without a stored address no notice is sent, but the row is still deleted.
    if ( null != emailContactAddr )
    {
      Logger.logDebug( "Sending a note about the rejected certificate request for '" + rejSubjectCn +
              "' to the request submitter at " + emailContactAddr + "." );

      final Long certProfileId = certSignReq.getCertProfileId();
      final RegistAuthDao registAuthDao = new RegistAuthDao( appContext, null );
      final RegistAuth registAuth;
      try
      {
        registAuth = registAuthDao.findByCertProfileId( certProfileId, conn );
      }
      catch ( final Exception ex )
      {
        throw new ErrorCodeException( "Could look up a registration authority that can use the CertProfile with ID "
            + certProfileId + ". Hence, could not send a note about the rejected certificate to the request submitter at "
            + emailContactAddr + ".", 500, ex );
      }
      final Long templateGroupId = (null == registAuth) ? null : registAuth.getEmailGroupId();
      Logger.logInfo( "Will use the e-mail template group with ID " + templateGroupId
              + " as selected in the registration authority with ID " + ( (null == registAuth) ? null : registAuth.getTemplateGroupName() )
              + " to send a note about the rejected certificate to the request submitter." );

      final String locale = ( AppContext.getCurrent().getLocaleContext().getLanguage() );
      final Map<String, String> pattVars = new HashMap<String,String>();
      pattVars.put( "CERT_REQUEST_DATE", DateFormat.getDateTimeInstance( DateFormat.LONG, DateFormat.LONG, new Locale(locale) ).format( certSignReq.getRequestDate() ) );
      pattVars.put( "SUBJECT_NAME", rejSubjectCn );
      pattVars.put( "CERT_REQUEST_REJECT_REASON", rejectReason );
      try
      {
        // The rejection notice is built for the session org with a different pattern number than
        // the issued-certificate e-mail. It has the reason as an extra placeholder and a plain
        // address as its recipient.
        EmailBuilder emailBuilder = EmailPatterns.createPattern(67, prmOrgId)
                .withPlaceholders(pattVars)
                .setEventId(templateGroupId)
                .addEmailRecipient(emailContactAddr);
        // A false result or a thrown exception only logs a warning, so the deletion below still
        // runs.
        if ( !emailBuilder.sendTo(locale, conn) )
        {
          Logger.logWarning( "E-mail about certificate request rejection with subject: '"
                  + emailBuilder.getLastResult().getSubject()
                  + "' failed.");
        }        
      }
      catch ( final Exception ex )
      {
        Logger.logWarning( "Could not send a note about the rejected certificate request to the request submitter at " + emailContactAddr
              + ": " + ex.getMessage() );
      }
    }
    
    // A deletion failure here raises a 500 even though the notice may already have been sent.
    deleteCertSignReq( certSignReqDbId, appContext, conn );
    
    return( new HashMap<String, Object>() );
  }
  
  /**
   * Deletes the row matching the ID alone. A DAO failure or any count other than one row is a 500,
   * so an ID that no longer exists also surfaces as a server error rather than 404.
   */
  private final void deleteCertSignReq( final Long certSignReqDbId, final AppContext appContext, final Connection conn ) throws ErrorCodeException
  {
    Logger.logDebug( "Deleting certificate signing request to authorize with ID " + certSignReqDbId + "." );
    final CertSignReqDao certSignReqDao = new CertSignReqDao( appContext, getAuthContext() );
    final CertSignReq searchKeys = new CertSignReq();
    searchKeys.setId( certSignReqDbId );
    
    final long rowsDeleted;
    try
    {
      rowsDeleted = certSignReqDao.delete( searchKeys, conn );
    }
    catch ( final Exception ex )
    {
      throw new ErrorCodeException( "Certificate signing requests to authorize with ID " + certSignReqDbId +
            " cannot be deleted: " + ex.getMessage(), 500, ex );
    }
    if ( 1L != rowsDeleted )
      throw new ErrorCodeException( "The deletion of the certificate signing requests to authorize with ID "
              + certSignReqDbId + " has removed " + rowsDeleted + " database rows instead of 1.", 500 );
  }

  /**
   * Builds the details map for one CSR. It holds the entity's fields, the stored violation reasons
   * as UTF-8 text, the profile name, the submitter's user name, the CSR as text and the list of
   * reasons a trial issuance refuses it with. Read and parse failures map to 404.
   */
  private final Map<String, Object> getCertSignReqDetails(
          final Long certSignReqDbId,
          final AppContext appContext,
          final Connection conn )
          throws ErrorCodeException
  {
    if ( !session
            .hasPermission( "welroren.secsignid.rest.v1.CertSignReq.getCertSignReqDetails", (ProviderSupplier) appContext, conn ) )
      throw new ErrorCodeException( "User '" + session.getUserName()
              + "' is not allowed to get the details of a certificate signing request to authorize.", 403 );

    // Only the ID segment is accepted. When this runs after an update the count is one, so the
    // check passes there too.
    if ( getParamCount() > 1 )
      throw wrongParameterCountError();

    final CertSignReqDao certSignReqDao = new CertSignReqDao( appContext, getAuthContext() );
    final CertSignReq certSignReq;
    try
    {
      certSignReq = certSignReqDao.findById( certSignReqDbId, conn );
    }
    catch ( final Exception ex )
    {
      throw new ErrorCodeException( "Certificate signing request to authorize with ID " + certSignReqDbId +
              " could not be read from the database: " + ex.getMessage(), 404, ex );
    }
    if ( null == certSignReq )
      throw new ErrorCodeException( "Certificate signing request to authorize with ID " + certSignReqDbId +
              " could not be found in the database.", 404 );

    final Map<String,Object> dataMap = toDetailsMap( certSignReq );
    // The violation reasons are stored as bytes. reason_for_violation is added only when they are
    // present.
    final byte[] csrViolationList = certSignReq.getViolationReasons();
    if ( null != csrViolationList )
      dataMap.put( "reason_for_violation", new String( csrViolationList, StandardCharsets.UTF_8 ) );

    final CertProfileQuery cpDao = new CertProfileQuery(appContext, getAuthContext());
    final CertProfile certProf;
    try
    {
      certProf = cpDao.findById( certSignReq.getCertProfileId(), conn );
    }
    catch ( final Exception ex )
    {
      throw new ErrorCodeException( "The certificate profile of the certificate signing request to authorize with ID " + certSignReqDbId +
              " could not be read from the database: " + ex.getMessage(), 404, ex );
    }
    if ( null == certProf )
      throw new ErrorCodeException( "The certificate profile of the certificate signing request to authorize with ID " + certSignReqDbId +
              " could not be found in the database.", 404 );

    dataMap.put( "certprofname", certProf.getName() );

    final SecSignIdBL secSignIdDao = new SecSignIdBL(appContext, getAuthContext());
    try
    {
      final SecSignID secsignId = secSignIdDao.findSecSignIdById( certSignReq.getSubmitterUserId(), conn );
      // A missing submitter record leaves submittersecsignid unset instead of failing.
      if ( null != secsignId )
        dataMap.put( "submittersecsignid", secsignId.getUserName() );
    }
    catch ( final Exception ex )
    {
      throw new ErrorCodeException( "The submitter details of the certificate profile of the certificate signing request to authorize with ID " + certSignReqDbId +
              " could not be read from the database: " + ex.getMessage(), 404, ex );
    }

    final AccountService accountService = getAccountService();
    final byte[] reqData = certSignReq.getCsrData();
    final Date notGreaterThan = certSignReq.getNotGreaterThan();
    try
    {
      final CertificationRequest certReq = new CertificationRequest( certSignReq.getCsrData() );
      dataMap.put( "csrtext", certReq.toString() );
      // issueCertificate is called with forTSP and createSoftKeyfile false and no init password,
      // and its result is discarded. Only a SoftRejectException from it is used, to collect the
      // reasons the CSR is refused; that exception does not fail this GET.
      accountService.issueCertificate(
              certSignReq.getCertProfileId().longValue(),
              null, // user DB Id
              reqData,
              false, // forTSP
              null, // verifySubjectName,
              null, // reqSigCert
              null, // keyAttestData,
              null, // eduCard,
              null, // underAgeOfConsent,
              null, // mobileCountryCode,
              null, // mobileEmailAddress,
              null, // certStatusVerifTemplateId,
              null, // certStatusVerifLogin
              null, // createReqVerifiedBy
              null, // createReqTimestamp
              null, // reqCreatorVerifMethod
              null, // disabledSinceWhen
              null, // lastDisableReason
              null, // registAuthCerts
              notGreaterThan,
              null, // registeredDevAlarmTypes
              null, // caName
              null, // caType
              null, // initPassword
              null, // resetPassword
              null, // simCardId,
              false, // createSoftKeyfile
              getSessionOrgId(), conn );
    }
    catch ( final SoftRejectException ex )
    {
      Logger.logException( ex );
      // Reasons are numbered from 1 with one per line; for example, reasons A and B give "1) A", a
      // newline, "2) B", a newline. Each is also logged. With a null reason list, allrejectreasons
      // is not set.
      final List<String> allReasons = ex.getRejectReasons();
      if ( null != allReasons )
      {
        final StringBuilder allReasonsStr = new StringBuilder();
        for ( int ii=0; ii<allReasons.size(); ii++ )
        {
          final String reason = allReasons.get(ii);
          allReasonsStr.append( ii+1 );
          allReasonsStr.append( ") " );
          allReasonsStr.append( reason );
          allReasonsStr.append( "\n" );
          Logger.logWarning( "Reason why the CSR was rejected: " + reason );
        }
        dataMap.put( "allrejectreasons", allReasonsStr.toString() );
      }
    }
    catch ( final Exception ex )
    {
      // Any other failure, including CSR bytes that cannot be parsed, fails the whole details
      // request with 404.
      throw new ErrorCodeException( "The certificate signing request to authorize with ID " + certSignReqDbId + " could not be parsed: " + ex.getMessage(), 404, ex );
    }

    return( dataMap );
  }

  /**
   * Lists the CSRs whose certificate profile matches the subquery that buildRegAuthQuery builds
   * for the session user and org. The result is keyed by each CSR ID as a string; each value is
   * that CSR's field map plus the submitter's user name when found.
   */
  private final Map<String, Object> getCertSignReqList( final AppContext appContext, final Connection conn ) throws ErrorCodeException
  {
    if ( !session
            .hasPermission( "welroren.secsignid.rest.v1.CertSignReq.getCertSignReqList", (ProviderSupplier) appContext, conn ) )
      throw new ErrorCodeException( "User '" + session.getUserName()
              + "' is not allowed to get the list of certificate signing requests to approve.", 403 );

    final Map<String, Object> compoundResult = new HashMap<String, Object>();
    final SecSignIdBL secSignIdDao = new SecSignIdBL(appContext, getAuthContext());
    final CertSignReqDao certSignReqDao = new CertSignReqDao( appContext, getAuthContext() );

    final Long prmNaUserIdDbId = getSessionUserId();
    // Without a user ID the profile subquery cannot be built, so the list is refused with 403.
    if ( prmNaUserIdDbId == null )
      throw new ErrorCodeException( "Cannot build the list of certificate signing requests since the current session has no userId.", 403 );

    final CertSignReq searchKeys = new CertSignReq();
    final List<CertSignReq> pendingCsrs;
    try
    {
      // Building the subquery sits inside the try, so its failure is reported as 500 just like a
      // failing query.
      searchKeys.addFilter( "certProfileId", 12, CertProfileQuery.buildRegAuthQuery( prmNaUserIdDbId, getSessionOrgId(), conn ) );
      pendingCsrs = certSignReqDao.findAll( searchKeys, conn );
    }
    catch ( final Exception ex )
    {
      throw new ErrorCodeException( "Could not query the list of the certificate signing requests from the database: " + ex.getMessage(), 500, ex );
    }
    
    for ( final CertSignReq certSignReq : pendingCsrs )      
    {
      final Map<String, Object> dataMap = toDetailsMap( certSignReq );
      try
      {
        final SecSignID secsignId = secSignIdDao.findSecSignIdById( certSignReq.getSubmitterUserId(), conn );
        if ( null != secsignId )
          dataMap.put( "submittersecsignid", secsignId.getUserName() );
      }
      catch ( final Exception ex )
      {
        // One unreadable submitter fails the whole list with 404 instead of omitting that entry.
        throw new ErrorCodeException( "The submitter details of the certificate signing request to authorize with ID " + certSignReq.getId() +
              " could not be read from the database for the list: " + ex.getMessage(), 404, ex );
      }
      // The keys are the string form of each ID. The HashMap does not keep the query's order.
      compoundResult.put( String.valueOf( certSignReq.getId() ), dataMap );
    }

    return( compoundResult );
  }

  /**
   * Details and list both start from this conversion, so both views use the same field keys.
   */
  private static Map<String, Object> toDetailsMap( final CertSignReq user )
  {
    return( toDataMap( (Entity)user ) );
  }

  /**
   * Uses the same redirect flag as executeGet. Single-CSR requests get the update dialog followed
   * by the details pattern; other requests get the list page.
   */
  @Override
  public StringBuilder getTemplateBuilder()
  {
    if ( isRedirectEnabled() )
    {
      return( renderUpdateCertSignReqDialog() );
    }
    else
      return( renderCertSignReqPage() );
  }

  @Override
  protected Set<Integer> getAllowedMethods()
  {
    return( allowedMethods );
  }
    
  /**
   * Builds the change set for an update from request values; only the submitter e-mail is read.
   * nullAttributes must be non-null because the caller inspects it after this returns.
   */
  private final CertSignReq createCertSignReqFromRequestData( final boolean fullUpdate,
          final List<String> nullAttributes )
  {
    if ( nullAttributes == null )
      throw new NullPointerException( "createCertSignReqFromRequestData() nullAttributes is null." );

    final CertSignReq certSignReq = new CertSignReq();

    certSignReq.setSubmitterEmail( getStringValue( "submitteremail" ) );

    return( certSignReq );
  }
  

  /**
   * Renders resultMap under the name certsignreq, then fills %baseurl% from the effective org's
   * configuration and %secpkiaccesstoken% from the session.
   */
  private final StringBuilder renderCertSignReqPage()
  {
    final StringBuilder fileContent = renderMap( this.resultMap, "certsignreq", true );

    final Map<String,String> idMap = new HashMap<String,String>();
    idMap.put( "%baseurl%", OrgConfigDao.getBaseUrl( getEffectiveOrgId() ) );
    idMap.put( "%secpkiaccesstoken%", session.getSecPkiAccessToken() );
    StringUtils.replacePlaceholders( fileContent, idMap, false );
    return( fileContent );
  }

  /**
   * Both templates are joined before placeholders are replaced, so placeholders in either one are
   * filled from the same string form of resultMap.
   */
  private final StringBuilder renderUpdateCertSignReqDialog()
  {
    final String resourcePath = "pattern/pattern_certsignreq_dialog_update.html";
    final String resourcePath2 = "pattern/pattern_certsignreq_details.html";
    final StringBuilder fileContent = loadTemplate( resourcePath );
    fileContent.append( loadTemplate( resourcePath2 ) );
    StringUtils.replacePlaceholders( fileContent, toStringMap( this.resultMap ), false );

    return( fileContent );
  }
}

/*
 * Serves one REST action over the certificate and OCSP response registry: GET and PUT are
 * rejected, and only POST does work. A POST either fetches fresh OCSP responses from responders
 * through the certificate validator and imports them, or stores the data for a response in a
 * CertOcspResp row, or builds, signs and imports a response from such stored data with an uploaded
 * PKCS#12 key. Storing clears the row's signed response, and signing refuses a row that already
 * holds one, so for a given certificate the store step must come before the sign step. All three
 * paths report through the inherited progress, progressMax, statusText and cancelled fields and
 * leave their counts in the inherited resultMap.
 */
package seltato;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import welroren.dave.bo.CertOcspResp;
import welroren.dave.bo.OcspCertIDIssuer;
import welroren.user.bo.UserId;

/**
 * A REST API action to fetch, create or sign OCSP responses for one or more certificates in the database
 * using an incoming HTTP POST request.
 */
public class OcspResponseAction extends OcspCertSearch {

  /**
   * GET is not supported. It always throws the method-not-allowed error, so nothing is read from
   * the connection.
   */
  @Override
  protected void executeGet(final AppContext appContext, final Connection connection) throws ErrorCodeException {
    throw this.methodNotAllowedError();
  }


  /**
   * Picks one of three modes from the request and fills this.resultMap with counts. On
   * cancellation, or on any exception, resultMap is not assigned by this call.
   */
  @Override
  protected void executePost(final AppContext appContext, final Connection connection) throws SQLException, StatusException, ErrorCodeException {
    // If it's a batch execution, parse the parameters for it.
    // Otherwise, import OCSP responses for all entries.
    final HttpRequest3 request = this.getRequest();
    // The JSON body is optional. Without it the default OCSP URL stays null and alwaysUseDefault
    // stays false, so only URLs known for each certificate are used.
    final JsonObject json = request.getJsonBody();
    String defaultOcspUrl = null;
    boolean alwaysUseDefault = false;
    if (json != null) {
      defaultOcspUrl = json.getString("default_ocsp_url");
      // Only the value "on" turns the flag on, in any letter case. For example, "ON" gives true,
      // while "true" or "1" gives false.
      alwaysUseDefault = "on".equalsIgnoreCase(json.getString("always_use_default_ocsp_url"));
    }
    
    // Might be a batch request
    if (this.isBatchRequest()) {
      // If the first parameter is "all", the certificate IDs are taken from the entries
      // matching the query in the request. Otherwise, the first parameter holds the list
      // of certificate IDs.
      String[] ids;
      // The word "all" (any case) selects IDs by the request's query through findMatchingKeys. Any
      // failure there becomes a 400 that names the request label.
      if (this.getParam(0).equalsIgnoreCase("all")) {
        try {
          ids = this.findMatchingKeys(request, connection);
        } catch (Exception e) {
          throw new ErrorCodeException("Could not build the list of certificates and " +
          		"OCSP responses matching the specified query to create or fetch OCSP " +
          		"responses in the HTTP request '" + request.getRequestLabel() + "': " +
              e.getMessage(), 400, e);
        }
      }
      else {
        // Otherwise the first parameter is read as an array of certificate IDs.
        ids = this.getParamArray(0);
      }
      
      // Parse the detailed query parameters
      String soughtOcspStatus = null;
      String producedAt = null;
      String revokedDate = null;
      String revocationReason = null;
      String thisUpdate = null;
      String nextUpdate = null;
      // The request parameter is only a fallback. When a JSON body exists, the JSON "hash_alg"
      // value replaces it, even if that value is null.
      String signhash = this.getParameter(new String[] {"hash_alg"});
      boolean allowLatePassedValidToRevocationDate = false;
      boolean allowRevokeGood = false;
      // The key file and its password are read for every batch call but are used only by the sign
      // branch.
      HttpResponse pkcs12File = request.getUploadedFile("softkeypkcs12");
      byte[] pkcs12 = pkcs12File == null ? null : pkcs12File.getContent();
      String password = request.getParamValue("softkeypwd");
      if (json != null) {
        soughtOcspStatus = json.getString("status_good");
        producedAt = json.getString("produced_at");
        revokedDate = json.getString("revocation_time");
        revocationReason = json.getString("revocation_reason");
        thisUpdate = json.getString("this_update");
        nextUpdate = json.getString("next_update");
        signhash = json.getString("hash_alg");
        // Both permission flags follow the same "on"-only rule as always_use_default_ocsp_url, and
        // they are used only by the create branch.
        allowLatePassedValidToRevocationDate = "on".equalsIgnoreCase(json.getString("ocspRevocationDateAfterCertValidNotAfterDateAllowed"));
        allowRevokeGood = "on".equalsIgnoreCase(json.getString("revokeGoodAllowed"));
      }

      // There are three ways to call this REST POST operation.
      // Without any of the parameters above, OCSP responses are fetched from the
      // OCSP responders. With a producedAt date, the data for an OCSP response is
      // stored to be signed later. Otherwise, the stored OCSP responses are signed
      // with the uploaded soft key.
      if (producedAt == null && thisUpdate == null && nextUpdate == null
          && soughtOcspStatus == null && revokedDate == null
          && revocationReason == null && signhash == null) {
        // Fetch mode is chosen only if all seven values are null. A producedAt value selects
        // create mode. Any other non-null value selects sign mode; for example, a body with only
        // hash_alg set signs.
        final ImportResult importResult = this.retrieveOcspResponses(
            Arrays.asList(ids), defaultOcspUrl, alwaysUseDefault, appContext, connection);
        this.resultMap = new HashMap<String, Object>();
        // Requested counts the IDs given, not the rows they matched. One ID can match zero or
        // several rows, so requested need not equal imported + skipped + errors.
        this.resultMap.put("numberOfOcspRespRequested", Long.valueOf(ids.length));
        this.resultMap.put("numberOfOcspRespImported", Long.valueOf(importResult.getImported()));
        this.resultMap.put("numberOfOcspRespSkipped", Long.valueOf(importResult.getSkipped()));
        this.resultMap.put("numberOfOcspRespError", Long.valueOf(importResult.getErrors().size()));
        this.resultMap.put("importErrMsg", importResult.getErrors());
      }
      else if (producedAt != null) {
        // Create mode has its own permission, checked once before any ID is touched. A refusal is
        // a 403 and no row is changed.
        if (!AccessChecker.isAllowed("welroren.secsignid.rest.certocsp.v1.OcspResp.createOcspResp", (RequestContext) appContext, connection)) {
          throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() +
              "' is not allowed to create an OCSP response in the " +
              "certificate and OCSP response registry.", 403);
        }
        // A single validator is fetched once and shared by every createOcspResponse call in the
        // loop.
        final CertificateValidator validator = AppContext.getInstance().getCertificateValidator(connection);
        // progressMax is the number of IDs. progress rises by one after each ID completes, so it
        // reads 0..ids.length.
        this.progress = 0L;
        this.progressMax = ids.length;
        int ocspCount = 0;
        // The IDs are handled in order. The first exception stops the loop, so later IDs are not
        // processed, while earlier ones have already been written through the connection.
        for (final String ocspKey : ids) {
          this.createOcspResponse(ocspKey, soughtOcspStatus, producedAt,
              revokedDate, revocationReason, thisUpdate, nextUpdate,
              allowLatePassedValidToRevocationDate, allowRevokeGood, validator, connection);
          ocspCount++;
          this.progress++;
          // Cancellation is checked only after an ID finishes, so the ID in progress always
          // completes before the StatusException is thrown.
          if (this.cancelled) {
            throw new StatusException("The OCSP response preparation was canceled.");
          }
        }
        
        // Now indicate how many OCSP responses have been generated.
        this.resultMap = new HashMap<String, Object>();
        // When this line is reached, ocspCount always equals ids.length, since any failing ID
        // throws before the loop ends.
        this.resultMap.put("numberOfOcspResponsesGenerated", Long.valueOf(ocspCount));
      }
      else {
        // Signing needs a permission distinct from creating. It is checked before the uploaded key
        // is used.
        if (!AccessChecker.isAllowed("welroren.secsignid.rest.certocsp.v1.OcspResp.signOcspResp", (RequestContext) appContext, connection)) {
          throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() +
              "' is not allowed to sign an OCSP response in the " +
              "certificate and OCSP response registry.", 403);
        }
        this.progress = 0L;
        this.progressMax = ids.length;
        int ocspCount = 0;
        for (final String ocspKey : ids) {
          // The same key bytes and password are passed for every ID. signOcspResponse uploads the
          // key again and closes it again each time.
          this.signOcspResponse(ocspKey, signhash, pkcs12, password, connection);
          ocspCount++;
          this.progress++;
          if (this.cancelled) {
            throw new StatusException("The signing of OCSP responses was canceled.");
          }
        }
        
        // Now indicate how many OCSP responses have been signed.
        this.resultMap = new HashMap<String, Object>();
        this.resultMap.put("numberOfOcspResponsesSigned", Long.valueOf(ocspCount));
      }
    }
    else {
      // Without a batch request, a null key list makes retrieveOcspResponses select every row
      // whose OcspProducedAt column is set.
      final ImportResult importResult = this.retrieveOcspResponses(null, defaultOcspUrl, alwaysUseDefault, appContext, connection);
      this.resultMap = new HashMap<String, Object>();
      // Here requested is derived as imported + errors and excludes skipped. For example, 10
      // imported, 2 errors and 3 skipped report 12 requested.
      this.resultMap.put("numberOfOcspRespRequested", Long.valueOf(importResult.getImported() + importResult.getErrors().size()));
      this.resultMap.put("numberOfOcspRespImported", Long.valueOf(importResult.getImported()));
      this.resultMap.put("numberOfOcspRespSkipped", Long.valueOf(importResult.getSkipped()));
      this.resultMap.put("numberOfOcspRespError", Long.valueOf(importResult.getErrors().size()));
      this.resultMap.put("importErrMsg", importResult.getErrors());
    }
  }


  /**
   * PUT is rejected in the same way as GET.
   */
  @Override
  protected void executePut(final AppContext appContext, final Connection connection) throws ErrorCodeException {
    throw this.methodNotAllowedError();
  }
  
  
  /**
   * Fetches OCSP responses from the OCSP responders for the given certificate IDs, or for all
   * entries selected by their OcspProducedAt column if no IDs are given, and stores them in the database.
   *
   * @param ocspKeys The certificate IDs, or null.
   * @param defaultOcspUrl The default OCSP URL, or null.
   * @param alwaysUseDefault Whether to always use the default OCSP URL.
   * @param appContext The application context.
   * @param connection The database connection.
   * @return The numbers of imported and skipped OCSP responses and the error messages.
   */
  private final ImportResult retrieveOcspResponses(
      final List<String> ocspKeys, final String defaultOcspUrl,
      final boolean alwaysUseDefault,
      final AppContext appContext, final Connection connection) throws ErrorCodeException, StatusException, SQLException {
    // The permission is checked before the user or any rows are read, so a refused caller gets a
    // 403 without any database lookup.
    if (!AccessChecker.isAllowed("welroren.secsignid.rest.certocsp.v1.OcspResp.retrieveOcspResp", (RequestContext) appContext, connection)) {
      throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() +
          "' is not allowed to get details of a certificate in the " +
          "certificate and OCSP response registry.", 403);
    }
    final UserId user = AccessChecker.getCurrentUserId();
    // A missing user or orgId throws a NullPointerException with this message, not an
    // ErrorCodeException. The orgId is later passed to every import.
    Objects.requireNonNull(user, "Cannot request OCSP responses since the logged-in UserId is null.");
    final Long orgId = user.getOrgId();
    Objects.requireNonNull(orgId, "Cannot request OCSP responses since the logged-in " +
        "UserId does not have an orgId.");
    // The importer serves two purposes: it finds the rows here and stores each fetched response
    // below.
    final OcspResponseImporter importer = new OcspResponseImporter(appContext, this.getAuthContext());
    List rows;
    if (ocspKeys == null) {
      // Select the entries by their OcspProducedAt column.
      final CertOcspResp certOcsp = new CertOcspResp();
      // The example row matches only entries with a non-null OcspProducedAt, such as those
      // prepared by createOcspResponse or imported earlier.
      certOcsp.setNotNullColumns(new String[] {"OcspProducedAt"});
      rows = importer.findByExample(certOcsp, connection);
    }
    else {
      rows = new ArrayList<Object>();
      // Each key is parsed and looked up on its own, and the results are concatenated. A key given
      // twice yields its rows twice, so they are fetched twice. A parse failure propagates as a
      // StatusException.
      for (final String ocspKey : ocspKeys) {
        final CertOcspResp pkcs1OcspKey = parseCertOcspRespKey(ocspKey);
        final List<?> ocspList = importer.findByExample(pkcs1OcspKey, connection);
        rows.addAll(ocspList);
      }
    }
    
    int createCount = 0;
    int skipCount = 0;
    final List<String> errors = new LinkedList<String>();
    // With no rows, nothing is fetched and the result carries zero counts and no errors.
    if (!rows.isEmpty()) {
      this.progress = 0L;
      this.progressMax = rows.size();
      // The OCSP cache is cleared once, before the loop, so every row in this call triggers a new
      // request to its responder.
      final CertificateValidator validator = AppContext.getInstance().getCertificateValidator(connection);
      // Clear the OCSP cache in order not to use any cached OCSP responses but fetch new ones.
      validator.clearOcspCache();
      // Every failure not caught per row, including a failing import, ends up in the outer catch.
      // It aborts the whole retrieval as a StatusException, and the counts so far are lost.
      try {
        // This local map is separate from this.resultMap. It collects the last exception, its
        // message and each imported ID's certificate status.
        final Map<String, Object> resultMap = new HashMap<String, Object>();
        for (final Object o : rows) {
          final CertOcspResp certOcsp = (CertOcspResp) o;
          // progress is increased before the cancel check, so a cancel seen at the nth row reports
          // n rows as processed.
          this.progress++;
          this.statusText = "Requesting an OCSP response for certificate SN " +
              certOcsp.getSerialNumber();
          if (this.cancelled) {
            throw new StatusException("The OCSP response retrieval was canceled.");
          }
          
          // Validate the certificate to fetch an OCSP response for it.
          final AbstractCertificate cert = toResponseEntity(certOcsp);
          final CertificateCheckRequest checkRequest = new CertificateCheckRequest(cert);
          // A previous response is refused and CRL checking is turned off, so the validator must
          // query the OCSP responder.
          checkRequest.setUsePreviousResponse(false);
          // The check date is the earlier of notAfter and now. A certificate that has already
          // expired is checked at its notAfter date; one that is still valid is checked at the
          // current time.
          Date checkDate = cert.getNotAfter();
          final Date now = new Date();
          if (checkDate.after(now)) {
            checkDate = now;
          }
          checkRequest.setDateToCheck(checkDate);
          checkRequest.setCheckCrl(false);
          checkRequest.setDefaultOcspUrl(defaultOcspUrl);
          checkRequest.setAlwaysUseDefaultOcspUrl(alwaysUseDefault);
          try {
            // A StatusException is sorted by its status below. Any other exception only gets
            // logged, as seen in the second catch.
            validator.validateCertificate(checkRequest, true, Integer.valueOf(0), null, this.getSessionOrgId(), connection);
            Logger.logVerbose("OCSP validation successful. Status OK.");
          } catch (StatusException e) {
            resultMap.put("exception", e);
            resultMap.put("error", e.getMessage());
            final int status = e.getStatus();
            String errMsg = null;
            // Each status handled here has its own effect. 304, 325, 313 and 319 add an error
            // message. 316 is counted as skipped. 308 adds nothing. Any other status is logged
            // together with the certificate and is also recorded as an error.
            switch (status) {
            case 304:
            case 325:
              errMsg = "No OCSP check possible for this certificate since its certificate chain can not be validated: "
                + e.getMessage();
              break;

            case 308:
              // Status 308 neither counts as an error nor as a skip. The row still goes on to the
              // extension check below.
              break;
  
            case 313:
              errMsg = "OCSP server cannot be reached: " + e.getMessage();
              break;

            // A skipped row can still be imported below if the validator attached a response, so
            // it may be counted both as skipped and as imported.
            case 316:
              // Certificates without a known OCSP URL are skipped, not counted as errors.
              Logger.logTrace("No OCSP URL known for this certificate: " + e.getMessage());
              skipCount++;
              break;

            case 319:
              errMsg = "OCSP status Unknown: " + e.getMessage();
              break;
  
            default:
              errMsg = "Unsupported OCSP response status: " + status + ": " + e.getMessage();
              Logger.logError(cert.toString());
              Logger.logError(errMsg);
              break;
            }
            if (null != errMsg) {
              // For an unknown status this logs the message a second time, after the default case
              // has already logged it.
              Logger.logError(errMsg);
              errors.add(errMsg);
            }
          } catch (Exception e) {
            // These failures are logged only. They are not counted as errors or skips, and the row
            // still goes on to the extension check.
            Logger.logException(e, "OCSP server cannot be reached");
          }
    
          // Store the OCSP response returned by the validation, if any.
          boolean ocspImported = false;
          // Extensions are read whatever the validation outcome was. A response attached during a
          // failed check, for example one with status Unknown, is still imported.
          final OcspResponseData[] ocspData = checkRequest.getExtensions();
          if (null != ocspData && ocspData.length > 0) {
            final byte[] ocspBytes = ocspData[0].getBytes();
            final OcspResponse ocspResponse = new OcspResponse(ocspBytes);
            final SingleResp[] singleResponses = ocspResponse.getSingleResponses();
            // Exactly one single response is required. Zero or several only produce a warning, and
            // the row is not counted.
            if (singleResponses != null && singleResponses.length == 1) {
              final SingleResp singleResponse = singleResponses[0];
              final Date thisUpdate = singleResponse.getThisUpdate();
              final Date nextUpdate = singleResponse.getNextUpdate();
              final Date certOcspRespRevTime = singleResponse.getRevocationTime();
              final Integer revocationReason = singleResponse.getRevocationReason();
              // In fetch mode, existing data in the row may be replaced. The signing path passes
              // false instead.
              final boolean updateExisting = true;
              final boolean calculateUpdateFromValidPeriod = true;
              // The key is the issuer ID and the serial number joined by a dash. For example,
              // issuer ID 7 with serial 12345 gives "7-12345".
              final String id = certOcsp.getOcspCertIdIssuerId().toString() + "-" + certOcsp.getSerialNumber();
              importer.importOcspResponse(ocspResponse, ocspBytes,
                  singleResponse.getCertStatus(),
                  thisUpdate, nextUpdate, ocspResponse.getProducedAt(),
                  certOcspRespRevTime, revocationReason, certOcsp.getOcspCertIdIssuerId(),
                  certOcsp.getSerialNumber(), updateExisting,
                  calculateUpdateFromValidPeriod, orgId, connection);
              resultMap.put(id, singleResponse.getCertStatus());
              ocspImported = true;
            }
            else {
              Logger.logWarning("OCSP response cert status missing in OCSP response for " + cert);
            }
          }
          
          // createCount counts only rows whose response was actually imported, not rows that
          // merely passed validation.
          if (ocspImported) {
            createCount++;
          }
          
          // Inform about the progress.
          if ((createCount + skipCount) % 200 == 0) {
            Logger.logVerbose("So far " + createCount + " OCSP responses imported, " +
            		errors.size() + " OCSP requests failed and " + skipCount + " OCSP requests skipped because no OCSP URL is known.");
          }
        }
        Logger.logInfo("Overall " + createCount + " OCSP responses imported, " +
            errors.size() + " OCSP requests failed and " + skipCount + " OCSP requests skipped because no OCSP URL is known.");
      } catch (Exception e) {
        throw new StatusException("Failed to generate a REST response list for the " +
            "certificates and OCSP responses found in the database: " + e.getMessage(), e);
      }
    }
    // executePost reads getImported, getSkipped and getErrors from this result. Errors keeps the
    // order in which they occurred.
    return new ImportResult(0, 0, createCount, skipCount, 0, 0, errors);
  }
  

  /**
   * Stores the data for an OCSP response for the given certificate ID, to be signed later by another user.
   * Revocation data known from a previous OCSP response or a CRL takes precedence over the specified one.
   *
   * @param ocspKey The certificate ID.
   * @param soughtOcspStatus "true" for status Good, "false" for status Revoked, or null or empty.
   * @param ocspProducedAtDate The producedAt date.
   * @param revDate The optional revocation time.
   * @param revReason The optional revocation reason ID, or "none".
   * @param thisUpdateDate The thisUpdate date.
   * @param nextUpdateDate The nextUpdate date.
   * @param allowOldRevocationDate Whether a revocation date after the certificate's valid-not-after date is allowed.
   * @param allowRevokeGood Whether revoking a certificate with a stored status Good is allowed.
   * @param validator The certificate validator.
   * @param connection The database connection.
   * @throws ErrorCodeException When the OCSP response data cannot be created or stored.
   */
  private final void createOcspResponse(
      final String ocspKey, final String soughtOcspStatus,
      final String ocspProducedAtDate, final String revDate,
      final String revReason, final String thisUpdateDate,
      final String nextUpdateDate,
      final boolean allowOldRevocationDate,
      final boolean allowRevokeGood,
      final CertificateValidator validator,
      final Connection connection) throws ErrorCodeException {
    // The application context is taken from the singleton here, not from the caller.
    final AppContext appContext = AppContext.getInstance();
    final UserId user = AccessChecker.getCurrentUserId();
    Objects.requireNonNull(user, "Cannot create an OCSP response since the logged-in UserId is null.");
    final Long orgId = user.getOrgId();
    Objects.requireNonNull(orgId, "Cannot create an OCSP response since the logged-in UserId does not have an orgId.");
    
    // Check arguments.
    if (null == ocspProducedAtDate) {
      throw new ErrorCodeException("No producedAt date for the OCSP response to " +
          "generate specified.", 400);
    }
    if (null == ocspKey) {
      throw new ErrorCodeException("No ID of the certificate to generate an OCSP " +
          "response for specified.", 400);
    }
    if (null == thisUpdateDate) {
      throw new ErrorCodeException("No thisUpdate date for the OCSP response to " +
          "generate specified.", 400);
    }
    if (null == nextUpdateDate) {
      throw new ErrorCodeException("No nextUpdate date for the OCSP response to " +
          "generate specified.", 400);
    }
    final OcspResponseImporter importer = new OcspResponseImporter(appContext, this.getAuthContext());
    
    // Retrieve the row of whom to generate an OCSP response for first.
    CertOcspResp pkcs1OcspKey;
    try {
      // A key that cannot be split is the caller's fault (400). Lookup problems below are reported
      // as 500.
      pkcs1OcspKey = parseCertOcspRespKey(ocspKey);
    } catch (StatusException e) {
      throw new ErrorCodeException("Could not split the specified certificate ID to " +
          "generate an OCSP response for into serial number and issuer ID: " + e.getMessage(),
          400, e);
    }
    this.statusText = "Generating an OCSP response for certificate SN " + pkcs1OcspKey.getSerialNumber();
    List<?> list;
    try {
      list = importer.findByExample(pkcs1OcspKey, connection);
    } catch (Exception e) {
      throw new ErrorCodeException("The entry '" + ocspKey + "' in the table CertOcspResp " +
      		"cannot be retrieved to create an OCSP response: " + e.getMessage(),
          500, e);
    }
    final int rowCount = list.size();
    // Exactly one row must match. No match, or duplicate matches for the same issuer and serial
    // number, both count as server-side errors.
    if (1 != rowCount) {
      throw new ErrorCodeException("The query for the entry '" + ocspKey + "' in the " +
          "table CertOcspResp to create an OCSP response has found " + rowCount +
          " rows instead of one.", 500);
    }
    final CertOcspResp certOcsp = (CertOcspResp) list.get(0);
    
    // Parse the String parameters of this API action.
    Date ocspCreatedAt;
    try {
      // All three required dates go through the same parseDate. A bad value of any one of them is
      // a 400 that names which date failed.
      ocspCreatedAt = parseDate(ocspProducedAtDate);
    } catch (ParseException e) {
      throw new ErrorCodeException("Could not parse the specified producedAt date to " +
          "create an OCSP response: " + e.getMessage(), 400, e);
    }
    Date currentUpdateDate;
    try {
      currentUpdateDate = parseDate(thisUpdateDate);
    } catch (ParseException e) {
      throw new ErrorCodeException("Could not parse the specified thisUpdate date to " +
          "create an OCSP response: " + e.getMessage(), 400, e);
    }
    Date expectedUpdateDate;
    try {
      expectedUpdateDate = parseDate(nextUpdateDate);
    } catch (ParseException e) {
      throw new ErrorCodeException("Could not parse the specified nextUpdate date to " +
          "create an OCSP response: " + e.getMessage(), 400, e);
    }
    
    Date derivedRevocationTime;
    Long derivedRevocationReason;
    try {
      // The known revocation values are taken from the CrlInfo returned here. The checks below
      // treat a null as "nothing known", and a lookup failure stops the call with a 400.
      final CrlInfo crlInfo = OcspResponseImporter.checkRevocationStatus(
          certOcsp, ocspKey, validator, orgId, false, connection);
      derivedRevocationTime = crlInfo.getNextUpdate();
      derivedRevocationReason = crlInfo.getCrlNumber();
    } catch (StatusException e) {
      throw new ErrorCodeException("Could not create an OCSP response since the revocation " +
          "date covering the certificate " + ocspKey + " could not be read from " +
          "the database: " + e.getMessage(), 400, e);
    }
    Boolean final_soughtOcspStatus = null;
    if (soughtOcspStatus != null && !soughtOcspStatus.isEmpty()) {
      // Boolean.valueOf gives true only for "true" in any case. Any other non-empty text, such as
      // "yes" or "false", means status Revoked.
      final_soughtOcspStatus = Boolean.valueOf(soughtOcspStatus);
    }
    Date final_revDate = null;
    if (revDate != null && !revDate.isEmpty()) {
      try {
        final_revDate = parseDate(revDate);
      } catch (ParseException e) {
        throw new ErrorCodeException("Could not parse the specified revocation time to " +
            "create an OCSP response: " + e.getMessage(), 400, e);
      }
    }
    Long final_revReason = null;
    // "none" in any case, an empty value and null all mean no reason. Non-numeric text such as
    // "abc" makes Long.valueOf throw, which becomes a 400.
    if (revReason != null && !revReason.isEmpty() && !revReason.equalsIgnoreCase("none")) {
      try {
        final_revReason = Long.valueOf(revReason);
      } catch (Exception e) {
        throw new ErrorCodeException("Could not parse the specified revocation reason ID to " +
            "create an OCSP response: " + e.getMessage(), 400, e);
      }
    }
    
    // A status Good must not contradict a specified or already known revocation.
    if (final_soughtOcspStatus != null && final_soughtOcspStatus.booleanValue()
        && (derivedRevocationTime != null || final_revDate != null || derivedRevocationReason != null || final_revReason != null)) {
      throw new ErrorCodeException("Could not create an OCSP response with status " +
      		"Good because a revocation date (" + final_revDate + ") or a " +
          "revocation reason (" + final_revReason + ") was specified in the " +
          "request or a revocation date (" + derivedRevocationTime + ") or a " +
          "revocation reason (" + derivedRevocationReason + ") is already known " +
          "from a previous OCSP response or a CRL covering the certificate " + ocspKey +
          ".", 400);
    }
    // A revocation date or reason already known from a previous OCSP response or a CRL
    // must equal the one specified in the request.
    if (derivedRevocationTime != null && final_revDate != null) {
      // Date.equals compares exact millisecond times, so a request time that differs by even one
      // second from the known time is refused.
      if (!derivedRevocationTime.equals(final_revDate)) {
        throw new ErrorCodeException("Could not create an OCSP response because the " +
            "revocation date (" + final_revDate + ") specified in the request " +
            "does not equal the revocation date (" + derivedRevocationTime +
            ") known already from a previous OCSP response or a CRL covering the " +
            "certificate " + ocspKey + ".", 400);
      }
    }
    if (derivedRevocationReason != null && final_revReason != null) {
      // The two reasons are compared as int values after both have been parsed or derived.
      if (derivedRevocationReason.intValue() != final_revReason.intValue()) {
        throw new ErrorCodeException("Could not create an OCSP response because the " +
            "revocation reason (" + final_revReason + ") specified in the request " +
            "does not equal the revocation reason (" + derivedRevocationReason +
            ") known already from a previous OCSP response or a CRL covering the " +
            "certificate " + ocspKey + ".", 400);
      }
    }
    // The two checks below run only when the request itself carries revocation data. Revocation
    // data that is only derived skips them.
    if (final_revReason != null || final_revDate != null) {
      // Check if it's an update of an existing OCSP response with status Good.
      if (null != certOcsp.getOcspResponse() && certOcsp.getOcspStatus().intValue() == 0) {
        final String updateErrMsg = "The revocation date (" + final_revDate +
            ") or revocation reason (" + final_revReason + ") specified in the " +
            "request contradicts the OCSP response with status GOOD found in " +
            "the database for the certificate with the serial number " +
            certOcsp.getSerialNumber() + ".";
        if (!allowRevokeGood) {
          // Require the user to allow for this explicitly.
          throw new ErrorCodeException(updateErrMsg + " Please allow this status change " +
              "to REVOKED explicitly and send the request again.", 400);
        }
        Logger.logWarning(updateErrMsg + " Will create an OCSP response with status " +
            "REVOKED anyway since the user has explicitly allowed this in this request.");
      }
      // Check if a manual revocation date had been specified after the certificate's validity period.
      if (final_revDate != null && null != certOcsp.getValidNotAfter() && certOcsp.getValidNotAfter().before(final_revDate)) {
        final String updateErrMsg = "The revocation date (" + final_revDate +
            ") specified in the request is after the valid-not-after-date (" +
            certOcsp.getValidNotAfter() + ") of the certificate with the serial number " +
            certOcsp.getSerialNumber() + ".";
        if (!allowOldRevocationDate) {
          // Require the user to allow for this explicitly.
          throw new ErrorCodeException(updateErrMsg + " Please allow this late " +
          		"revocation date explicitly and send the request again.", 400);
        }
        Logger.logWarning(updateErrMsg + " Will create an OCSP response anyway since " +
            "the user has explicitly allowed this in this request.");
      }
    }

    // Prefer the revocation date and reason from the database over the user-specified values.
    if (derivedRevocationTime != null) {
      final_revDate = derivedRevocationTime;
    }
    if (derivedRevocationReason != null) {
      final_revReason = derivedRevocationReason;
    }
    
    // A revocation reason and a status Revoked both require a revocation date.
    if (final_revReason != null && final_revDate == null) {
      throw new ErrorCodeException("Could not create an OCSP response since a revocation " +
          "reason (" +  final_revReason + ") has been specified in the request but " +
          "no revocation date was specified in the request and no revocation date from " +
          "a previous OCSP response or a CRL covering the certificate " + ocspKey +
          " is available.", 400);
    }
    // Only an explicit "false" status needs this check. With no status given, a missing date
    // simply results in Good below.
    if (Boolean.FALSE.equals(final_soughtOcspStatus) && final_revDate == null) {
      throw new ErrorCodeException("Could not create an OCSP response with status " +
          "Revoked since no revocation date was specified in the request, no " +
          "previous OCSP response is available and no revocation date from a " +
          "CRL covering the certificate " + ocspKey + " is available.", 400);
    }
    final boolean statusIsGood;
    // Without an explicit status, the presence of a revocation date decides. For example, a date
    // alone gives Revoked, and no date gives Good.
    if (final_soughtOcspStatus != null) {
      statusIsGood = final_soughtOcspStatus.booleanValue();
    }
    else {
      // No status has been provided, so the status follows from the revocation date.
      statusIsGood = final_revDate == null;
    }
    
    // The serial number is stored as decimal text. A non-decimal value throws an unchecked
    // NumberFormatException, which is not wrapped.
    final BigInteger serialBig = new BigInteger(certOcsp.getSerialNumber(), 10);
    Logger.logTrace("Storing the information for an OCSP response " +
    		"to be signed by another user for ocspCertIdIssuer=" +
    		certOcsp.getOcspCertIdIssuerId() + ", SN=" + serialBig + ", " +
    		"producedAtDate=" + ocspCreatedAt + ", " +
    		"thisUpdate=" + currentUpdateDate + ", nextUpdate=" + expectedUpdateDate + " with status " +
    		(statusIsGood ? "Good" : "Revoked at " + final_revDate + " with reason " +
    				final_revReason + "(" + (final_revReason == null ? "<not specified>" : SingleResp.getReasonName(final_revReason.intValue())) + ")") + ".");
    // Clear the existing OCSP response data of this certificate.
    final OcspResponseDeleter cleaner = new OcspResponseDeleter(AppContext.getInstance(), this.getAuthContext());
    final boolean matchingRevocationForOtherCertExists = false;
    // Existing response data is cleared before the update runs. If the update then fails, the
    // clearing has already been done through the same connection.
    cleaner.clearExisting(certOcsp.getOcspCertIdIssuerId(), certOcsp.getSerialNumber(),
        null, matchingRevocationForOtherCertExists, connection);
    
    final int statusInt = statusIsGood ? 0 : 1;
    final CertOcspResp certOcspUpdate = new CertOcspResp();
    // The signed response and its timestamp are set to null. This leaves the row holding only the
    // data, which is the state that signOcspResponse requires before it will sign.
    certOcspUpdate.setNullColumns("OcspResp", "ocspTimestamp");
    certOcspUpdate.setOcspStatus(Long.valueOf(statusInt));
    certOcspUpdate.setOcspThisUpdate(currentUpdateDate);
    certOcspUpdate.setOcspNextUpdate(expectedUpdateDate);
    certOcspUpdate.setOcspProducedAt(ocspCreatedAt);
    certOcspUpdate.setOcspRevocationTime(final_revDate);
    certOcspUpdate.setOcspRevocationReason(final_revReason);
    
    // The row is addressed by issuer ID and serial number, the same pair that identified it in the
    // lookup.
    final CertOcspResp certOcspKey = new CertOcspResp();
    certOcspKey.setOcspCertIdIssuerId(certOcsp.getOcspCertIdIssuerId());
    certOcspKey.setSerialNumber(certOcsp.getSerialNumber());
    
    // Now update the OCSP response in its row of the database table.
    long rowCountL;
    try {
      rowCountL = importer.replaceBo(certOcspUpdate, certOcspKey, connection);
    } catch (Exception e) {
      throw new ErrorCodeException("The information for an OCSP response to be generated " +
          "could not be stored in the entry '" + ocspKey + "' in the table CertOcspResp: " +
          e.getMessage(), 500, e);
    }
    // The replace must touch exactly one row. Any other count is reported as a 500, even though
    // the clearing above has already run.
    if (1L != rowCountL) {
      throw new ErrorCodeException("The SQL update to store the information for an OCSP " +
          "response to be generated for the entry '" + ocspKey + "' in the table " +
          "CertOcspResp has updated " + rowCountL + " rows instead of one.",
          500);
    }
  }
  
  
  /**
   * Creates an OCSP response from the data stored for the given certificate ID, signs it with the
   * uploaded PKCS#12 soft key and stores it.
   */
  private final void signOcspResponse(
      final String ocspKey, final String hashAlgorithm,
      final byte[] pkcs12, final String password,
      final Connection connection) throws ErrorCodeException {
    // The context again comes from the singleton. The user and orgId checks throw a
    // NullPointerException before any argument is validated.
    final AppContext appContext = AppContext.getInstance();
    final UserId user = AccessChecker.getCurrentUserId();
    Objects.requireNonNull(user, "Cannot sign an OCSP response since the logged-in UserId is null.");
    final Long orgId = user.getOrgId();
    Objects.requireNonNull(orgId, "Cannot sign an OCSP response since the logged-in UserId does not have an orgId.");

    // Check arguments.
    if (null == ocspKey) {
      throw new ErrorCodeException("No ID of the certificate to sign an OCSP " +
          "response for specified.", 400);
    }
    if (null == hashAlgorithm) {
      throw new ErrorCodeException("No hash algorithm name for the OCSP " +
          "response to generate specified.", 400);
    }
    if (null == pkcs12) {
      throw new ErrorCodeException("No software key in PKCS#12 format to sign " +
          "OCSP responses uploaded.", 400);
    }
    // Both null and an empty password are refused before the key is ever touched.
    if (password == null || password.isEmpty()) {
      throw new ErrorCodeException("No password/PIN for the uploaded softkey to " +
          "sign OCSP responses specified.", 400);
    }
    final OcspResponseImporter importer = new OcspResponseImporter(appContext, this.getAuthContext());
    
    // Retrieve the row of whom to generate an OCSP response for first.
    CertOcspResp ocspCertIdAlone;
    try {
      ocspCertIdAlone = parseCertOcspRespKey(ocspKey);
    } catch (StatusException e) {
      throw new ErrorCodeException("Could not split the specified certificate ID to " +
          "sign an OCSP response for into serial number and issuer ID: " + e.getMessage(),
          400, e);
    }
    this.statusText = "Signing an OCSP response for certificate SN " +
        ocspCertIdAlone.getSerialNumber();
    List<?> list;
    try {
      // The stored row is looked up the same way as in createOcspResponse, and exactly one match
      // is required.
      list = importer.findByExample(ocspCertIdAlone, connection);
    } catch (Exception e) {
      throw new ErrorCodeException("The entry '" + ocspKey + "' in the table CertOcspResp " +
      		"cannot be retrieved to sign an OCSP response: " + e.getMessage(),
          500, e);
    }
    final int rowCount = list.size();
    if (1 != rowCount) {
      throw new ErrorCodeException("The query for the entry '" + ocspKey + "' in the " +
          "table CertOcspResp to sign an OCSP response has found " + rowCount +
          " rows instead of one.", 500);
    }
    final CertOcspResp certOcspResp = (CertOcspResp) list.get(0);

    // Also retrieve the certificate identifiers of whom to generate an OCSP response.
    final OcspCertIdIssuerDao issuerIdDao = new OcspCertIdIssuerDao(appContext, this.getAuthContext());
    final OcspCertIDIssuer key = new OcspCertIDIssuer();
    key.setId(certOcspResp.getOcspCertIdIssuerId());
    try {
      // The issuer entry is found by the row's OcspCertIdIssuerId and provides the Base64 issuer
      // hashes. Exactly one entry must match.
      list = issuerIdDao.findIssuers(key, connection);
    } catch (Exception e) {
      throw new ErrorCodeException("The entry with ID " + certOcspResp.getOcspCertIdIssuerId() +
          " in the table OcspCertIDIssuer cannot be retrieved to sign an OCSP response: " +
          e.getMessage(), 500, e);
    }
    final int rowCount2 = list.size();
    if (1 != rowCount2) {
      throw new ErrorCodeException("The query for the entry with ID " +
          certOcspResp.getOcspCertIdIssuerId() + " in the table OcspCertIDIssuer to sign " +
          "an OCSP response has found " + rowCount2 + " rows instead of " +
          "one.", 500);
    }
    final OcspCertIDIssuer issuerKey = (OcspCertIDIssuer) list.get(0);

    // A row that already holds a signed response is refused. This happens before the key upload,
    // so no sign unit needs closing on this path.
    if (certOcspResp.getOcspResponse() != null) {
      throw new ErrorCodeException("Cannot create and sign an OCSP response for " +
      		"the entry with ID " + certOcspResp.getOcspCertIdIssuerId() + " in the table OcspCertIDIssuer " +
      		"because there is a signed OCSP response already.", 500);
    }
    
    // Finally upload the private key and try to use it to sign the OCSP response.
    final SoftSignManager manager = AppContext.getInstance().getSoftSignManager();
    SignUnit2 iSignUnit;
    try {
      // From here on the uploaded sign unit is open. Every later failure path closes it, either
      // through closeSignUnitQuietly or through the close after signing.
      iSignUnit = manager.uploadSoftSignUnit(pkcs12, password, connection);
    } catch (Exception e) {
      throw new ErrorCodeException("Cannot use the soft key which has been uploaded " +
      		"to sign this OCSP response with: " + e.getMessage(), 400, e);
    }

    // All parameters are available; create the OCSP response.
    Digest hasher;
    try {
      // The requested algorithm serves only for the response signature. An unknown name is a 400,
      // and the sign unit is closed first.
      hasher = DigestFactory.create(hashAlgorithm);
    } catch (Exception e) {
      closeSignUnitQuietly(iSignUnit);
      throw new ErrorCodeException("Unknown hash algorithm \"" + hashAlgorithm + 
          "\" for the OCSP response to sign specified.", 400, e);
    }
    
    // Take the timestamps and the revocation data from the stored entry.
    Date producedAtDate = certOcspResp.getOcspProducedAt();
    Date thisUpdate = certOcspResp.getOcspThisUpdate();
    Date nextUpdate = certOcspResp.getOcspNextUpdate();
    Date revDate = certOcspResp.getOcspRevocationTime();
    Long revReasonLong = certOcspResp.getOcspRevocationReason();
    // The stored reason is narrowed to an Integer for SingleResp and for the import.
    Integer revReason = revReasonLong == null ? null : Integer.valueOf(revReasonLong.intValue());
    final BigInteger serialBig = new BigInteger(certOcspResp.getSerialNumber(), 10);
    // PSS padding is always requested. The same flag goes to both the response and signWithPin.
    final boolean isPss = true;
    Logger.logTrace("Signing an OCSP response with PSS padding=" + isPss + " for " +
        "ocspCertIdIssuer=" + issuerKey.getId() + ", SN=" + serialBig + ", " +
        "producedAtDate=" + producedAtDate + ", thisUpdate=" + thisUpdate +
        ", nextUpdate=" + nextUpdate + " with status " +
        (revDate == null ? "OK" : "revoked at " + revDate) + ".");
    int certStatus;
    OcspResponse ocspResp;
    try {
      // Generate a SingleResponse containing the information from the state retrieved from the database.
      final AbstractCertificate cert = toResponseEntity(certOcspResp);
      // The issuer name hash and key hash are stored as Base64 and are decoded into the bytes for
      // the CertId.
      final byte[] issuerNameDer = Base64Codec.decodeBase64(issuerKey.getIssuerNameHash());
      final byte[] issuerKeyDer = Base64Codec.decodeBase64(issuerKey.getIssuerKeyHash());
      final SingleResp singleResp = new SingleResp();
      singleResp.setThisUpdate(new Asn1Time(thisUpdate, false));
      singleResp.setNextUpdate(new Asn1Time(nextUpdate, false));
      // The CertId always uses a SHA-256 algorithm identifier, independent of hashAlgorithm.
      singleResp.setCertId(new CertId(new AlgorithmIdentifier(
          new Sha256Digest().getOid(), AsnNull.NULL),
          issuerNameDer, issuerKeyDer, serialBig));
      // The status follows from the presence of a revocation date. For rows written by
      // createOcspResponse this matches the stored status, since Good is only stored when there is
      // no revocation date.
      certStatus = revDate != null ? 1 : 0;
      singleResp.setCertStatus(certStatus);
      if (revDate != null) {
        singleResp.setRevocationReason(revReason);
        singleResp.setRevocationTime(revDate);
      }
      // Set the issuer name hash, calculating it with a newly created instance.
      final Sha256Digest hasherForIssuerNameHash = new Sha256Digest();
      // The digest is taken over the stored certificate bytes, using a fresh SHA-256 instance. Its
      // OID then becomes the SingleResp hash algorithm.
      hasherForIssuerNameHash.update(certOcspResp.getCertBytes());
      singleResp.setIssuerNameHash(hasherForIssuerNameHash.digest());
      // Set the other fields of the SingleResp.
      singleResp.setHashAlgorithm(new AlgorithmIdentifier(hasherForIssuerNameHash.getOid(), AsnNull.NULL));
      final X509CertImpl signedBy = iSignUnit.getSigningCert();
      
      // Validate the certificate chain to find the issuer certificate.
      CertChainValidator2 chainValidator;
      try {
        // A failure to obtain the chain validator becomes a StatusException. The surrounding catch
        // closes the sign unit and reports it as a 400.
        chainValidator = AppContext.getInstance().getCertificateValidator(connection).getChainValidator(orgId, connection);
      } catch (Exception e) {
        throw new StatusException("Could not get a certificate chain validator " +
            "to find the issuer of the certificate for which an OCSP response shall " +
            "be signed: " + e.getMessage(), e);
      }
      // The chain is validated at the earlier of notAfter and now, the same rule as in the fetch
      // path.
      Date date = cert.getNotAfter();
      final Date now = new Date();
      if (date.after(now)) {
        date = now;
      }
      final List<String> errors = new ArrayList<String>();
      ArrayList<List<X509CertImpl>> possibleChainsToVerify = new ArrayList<List<X509CertImpl>>();
      final List<X509CertImpl> chain = new ArrayList<X509CertImpl>();
      // Only a return value of 1 counts as success. On failure, the first collected error is
      // recorded with the certificate bytes through saveChainError and reported.
      if (1 != chainValidator.validateChain(cert, date, errors, possibleChainsToVerify, chain, null, true, true, false, null, false)) {
        final String errorMsg = "Cannot sign an OCSP response for the certificate with " +
            "SN=" + cert.getSerialNumber().toString(10) + " issued by " +
            cert.getIssuer().getIssuerString() + " since the certificate chain " +
            "validation failed: " + (errors.isEmpty() ? "" : errors.get(0));
        Logger.logError("Certificate to generate an OCSP response for, with validation error: " + cert);
        AppContext.getInstance().saveChainError(certOcspResp.getCertBytes(), errorMsg);
        throw new OcspImportException(errorMsg, null);
      }
      // The issuer is taken from the second chain element, so a chain with fewer than two elements
      // cannot supply its public key.
      if (chain.size() < 2) {
        final String errorMsg = "Cannot sign an OCSP response for the certificate with " +
            "SN=" + cert.getSerialNumber().toString(10) + " issued by " +
            cert.getIssuer().getIssuerString() + " since the certificate chain " +
            "validator did not return an issuer certificate for it.";
        Logger.logError("Certificate to generate an OCSP response for, without issuer certificate: " + cert);
        AppContext.getInstance().saveChainError(certOcspResp.getCertBytes(), errorMsg);
        throw new OcspImportException(errorMsg, null);
      }
      singleResp.setIssuerPublicKey(chain.get(1).getPublicKeyBytes());
      
      // The response is built unsigned here. It carries the signer's certificate, the producedAt
      // date from the stored row and the single response.
      ocspResp = new OcspResponse(signedBy, isPss, producedAtDate, null, new SingleResp[] {singleResp}, null, hasher);
    } catch (Exception e) {
      closeSignUnitQuietly(iSignUnit);
      // Every failure in building the response, including chain errors, is reported as a 400 after
      // the sign unit has been closed.
      throw new ErrorCodeException("Cannot create the OCSP response: " + e.getMessage(),
          400, e);
    }
    
    // The OCSP response has been created.
    // Now sign it and verify the signature.
    final byte[] tbsHash;
    byte[] ocspRespDer;
    boolean signUnitClosed = false;
    try {
      // The hash of the to-be-signed part is passed both raw and as an encoded DigestInfo,
      // together with the digest and the PSS flag.
      tbsHash = ocspResp.computeTbsHash();
      final byte[] signature = iSignUnit.signWithPin(tbsHash,
          RsaPadding.encodeDigestInfo(tbsHash, hasher), hasher,
          isPss, false, null, false);
      Logger.logTrace("Closing the temporary sign unit " + iSignUnit +
          " since the OCSP response has been signed.");
      // The unit is closed as soon as the signature exists. The flag keeps the catch below from
      // closing it a second time.
      iSignUnit.closeSignUnit();
      signUnitClosed = true;
      ocspResp.setSignature(signature);

      // We now have the OCSP response signed.
      ocspRespDer = ocspResp.getEncoded();
      
      // The encoded response is parsed again and its signature is verified, so a response that
      // does not verify is never imported.
      if (!new OcspResponse(ocspRespDer).verifySignature((X509CertImpl) null)) {
        throw new StatusException("The generated and signed OCSP response could not be verified.");
      }
    } catch (Exception e) {
      if (!signUnitClosed) {
        closeSignUnitQuietly(iSignUnit);
      }
      throw new ErrorCodeException("Could not sign the OCSP response: " + e.getMessage(),
          500, e);
    }
    
    // Finally import the OCSP response that has been generated before using the helper class.
    try {
      // Here, unlike the fetch path, an existing response must not be replaced by the import.
      final boolean updateExisting = false;
      final boolean calculateUpdateFromValidPeriod = true;
      importer.importOcspResponse(ocspResp, ocspRespDer, certStatus,
          thisUpdate, nextUpdate, producedAtDate, revDate, revReason,
          ocspCertIdAlone.getOcspCertIdIssuerId(), ocspCertIdAlone.getSerialNumber(), updateExisting,
          calculateUpdateFromValidPeriod, orgId, connection);
    } catch (OcspImportException e) {
      throw new ErrorCodeException("Could not store the generated and signed OCSP response: " +
      		e.getMessage(), 500, e);
    }
  }


  /**
   * Close failures are logged and swallowed, so the ErrorCodeException that the caller throws next
   * is the one that reaches the client.
   */
  private static void closeSignUnitQuietly(final SignUnit2 signUnit) {
    try {
      signUnit.closeSignUnit();
    } catch (Exception e) {
      Logger.logException(e, "Could not close the temporary sign unit " + signUnit);
    }
  }


  /**
   * The allowed methods are the inherited allowedMethods set, returned as it is.
   */
  @Override
  protected Set<Integer> getAllowedMethods() {
    return allowedMethods;
  }

}

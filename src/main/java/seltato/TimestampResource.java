/*
 * Creates timestamps over rows of the certificate and OCSP response registry; only POST does work,
 * and GET and PUT are refused. POST takes its row keys either from the request's search query,
 * when the path parameter is all, or from the path parameter's array of keys. It then calls
 * createTimestamp once per key with the same object choice, hash algorithm, uploaded PKCS#12 key
 * and password. createTimestamp finds the one matching row, signs its certificate or OCSP response
 * bytes through TimestampSigner, and stores the timestamp with the row's issuer ID and serial
 * number. The number of keys processed is returned as numberOfTimestampsGenerated.
 */
package seltato;

import java.sql.Connection;
import java.util.List;
import java.util.Set;

import welroren.dave.bo.CertOcspResp;

public class TimestampResource extends OcspCertSearch
{
  @Override
  protected void executeGet(AppContext appContext, Connection db)
    throws ErrorCodeException
  {
    throw methodNotAllowedException();
  }

  @Override
  protected void executePost(AppContext appContext, Connection db)
    throws ErrorCodeException
  {
    // The permission check comes before the path check, so a caller without the right gets 403
    // even for a malformed URL.
    if (!accessChecker.hasPermission("welroren.secsignid.rest.certocsp.v1.Timestamp.createTimestamp", (ProviderSupplier) appContext, db)) {
      throw new ErrorCodeException("User '" + accessChecker.getUserName() + 
        "' is not allowed to create a timestamp in the certificate and OCSP response registry.", 
        403);
    }

    if (!hasPathParam())
      throw new ErrorCodeException("Wrong number of parameter in url for this request.", 400);

    String[] certOcspRespKeys;
    // The keyword all is matched regardless of case. Any failure while searching becomes 400 with
    // the request line in the message.
    if (getParam(0).equalsIgnoreCase("all")) {
      HttpRequest3 request = getRequest();
      try
      {
        certOcspRespKeys = findMatchingKeys(request, db);
      }
      catch (Exception e) {
        throw new ErrorCodeException("Could not build the list of certificates and OCSP responses matching the specified query to create or fetch OCSP responses in the HTTP request '" + 
          request.getRequestLine() + "': " + e.getMessage(), 400, e);
      }
    }
    else {
      certOcspRespKeys = getParamArray(0);
    }

    HttpRequest3 request = getRequest();
    String objectToTimestamp = getParameter(new String[] { "obj_to_timestamp" });
    String hashAlgorithm = getParameter(new String[] { "hash_alg" });
    HttpResponse uploadedKey = request.getUploadedFile("softkeypkcs12");
    // The soft key is optional here: without the upload the key bytes are null and are passed on
    // as such.
    byte[] serializedSoftkey = uploadedKey == null ? null : uploadedKey.getContent();
    String password = request.getValue("softkeypwd");

    int numberOfRowsUpdated = 0;
    // A failing key throws out of the loop, so later keys are not processed and no count is
    // returned. Keys handled before it have already reached storeTimestamp.
    for (String certOcspRespKey : certOcspRespKeys)
    {
      createTimestamp(certOcspRespKey, objectToTimestamp, hashAlgorithm, serializedSoftkey, password, db);

      numberOfRowsUpdated++;
    }

    resultMap.put("numberOfTimestampsGenerated", Long.valueOf(numberOfRowsUpdated));
  }

  @Override
  protected void executePut(AppContext appContext, Connection db)
    throws ErrorCodeException
  {
    throw methodNotAllowedException();
  }

  private final void createTimestamp(String certOcspRespKey, String objectToTimestamp, String hashAlgorithm, byte[] serializedSoftkey, String password, Connection db)
    throws ErrorCodeException
  {
    AppContext dbSession = AppContext.createInstance();

    // These checks run per key inside the loop. With an empty key list, a request lacking
    // obj_to_timestamp or hash_alg therefore still succeeds with a count of 0.
    if (null == objectToTimestamp)
      throw new ErrorCodeException("Not specified which object shall be timestamped.", 400);
    if (null == hashAlgorithm) {
      throw new ErrorCodeException("No hash algorithm name for the timestamp to generate specified.", 400);
    }

    OcspResponseImporter responseImporter = new OcspResponseImporter(dbSession, getAuthContext());

    CertOcspResp key;
    try
    {
      key = parseCertOcspRespKey(certOcspRespKey);
    }
    catch (StatusException e) {
      throw new ErrorCodeException("Could not split the specified certificate ID into serial number and issuer ID to generate a timestamp: " + 
        e.getMessage(), 400, e);
    }

    List certOcspResps;
    try
    {
      certOcspResps = responseImporter.find(key, db);
    }
    catch (Exception e) {
      throw new ErrorCodeException("The entry '" + certOcspRespKey + "' in the table CertOcspResp cannot be retrieved to create a timestamp: " + 
        e.getMessage(), 500, e);
    }

    int size = certOcspResps.size();
    // Zero rows and several rows for one key both count as a 500 error, and the message reports
    // the count found.
    if (1 != size) {
      throw new ErrorCodeException("The query for the entry '" + certOcspRespKey + 
        "' in the table CertOcspResp to create a timestamp has found " + size + " rows instead of one.", 
        500);
    }

    CertOcspResp certOcspResp = (CertOcspResp)certOcspResps.get(0);

    boolean objIsCertificate = false;
    byte[] obj;
    // The object name is matched regardless of case, and objIsCertificate tells storeTimestamp
    // which of the two objects was signed.
    if ("OcspResp".equalsIgnoreCase(objectToTimestamp))
    {
      obj = certOcspResp.getOcspResp();
    }
    else if ("Certificate".equalsIgnoreCase(objectToTimestamp))
    {
      objIsCertificate = true;
      obj = certOcspResp.getCertificate();
    } else {
      throw new ErrorCodeException("The object to timestamp must either be 'OcspResp' or 'Certificate', not '" + 
        objectToTimestamp + "'.", 400);
    }

    if (null == obj) {
      throw new ErrorCodeException("The object to timestamp (" + objectToTimestamp + ") is null in the entry '" + 
        certOcspRespKey + "' in the table CertOcspResp.", 400);
    }

    Digest hashAlg;
    try
    {
      // Any failure of DigestFactory is reported as an unknown hash algorithm with 400.
      hashAlg = DigestFactory.getDigest(hashAlgorithm);
    }
    catch (Exception e) {
      throw new ErrorCodeException("Unknown hash algorithm \"" + hashAlgorithm + "\" for the timestamp to generate specified.", 
        400, e);
    }

    TimestampResult result;
    try
    {
      // Any signing failure becomes 400 with the signer's message.
      result = TimestampSigner.signTimestamp(obj, hashAlg, serializedSoftkey, password, db);
    }
    catch (Exception e) {
      throw new ErrorCodeException("Could not generate a timestamp: " + e.getMessage(), 400, e);
    }

    responseImporter.storeTimestamp(result.getDerBytes(), result.getSignatureAlgorithm(), result.getDigestAlgorithm(), 
      hashAlg.getOid(), result.getSigningCertificate(), certOcspResp.getIssuerId(), 
      certOcspResp.getSerialNumber(), objIsCertificate, db);
  }

  @Override
  protected Set<Integer> getAllowedMethods()
  {
    return postOnlyMethods;
  }
}

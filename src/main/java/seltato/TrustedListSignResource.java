/*
 * Signs an uploaded trusted list with an uploaded PKCS#12 soft key and offers the signed files for
 * download. POST checks the permission and the uploads, then creates a sign process holding the
 * document, key and password. finishSigProcess reloads that process by its ID, builds one
 * DocumentSig per document, has SignatureService sign them, and keeps the signatures on the
 * process documents; getSigProcessStatus then describes the result in resultMap. GET with
 * download-sig or download reloads the process named in the path and puts the first document's
 * signature or content under download. buildView shows the download page once resultMap holds a
 * process ID and no error, and the sign form otherwise.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.bo.SigAnnotation;
import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.DocumentSig;
import welroren.user.bo.IdProfile;

public class TrustedListSignResource extends DocumentUpdater
{
  @Override
  protected Set<Integer> getAllowedMethods()
  {
    return allowedMethods;
  }

  @Override
  protected void executeGet(AppContext dbSession, Connection db) throws ErrorCodeException
  {
    // GET uses the same permission as signing, so downloading a result needs the right to sign.
    if (!accessChecker.hasPermission("welroren.secsignid.rest.v1.Signature.createSigSelectCertProfile", (ProviderSupplier) dbSession, db)) {
      throw new ErrorCodeException("User '" + accessChecker.getUserName() +
        "' is not allowed to sign a trusted list.", 403);
    }

    HttpRequest3 request = getRequest();

    // Without either parameter, GET does nothing and resultMap stays as it was.
    if ((hasParameter("download-sig")) || (request.getValue("download") != null))
      try
      {
        // The process ID is the first path parameter, and the first document is always used here,
        // unlike the index that getDownloadIndex picks for the status map.
        SignProcessBase signProcess = DocumentUpdater.findSignProcess(accessChecker, getParam(0));
        SignProcessDocument signProcessDocument = signProcess.getDocument(0);

        HttpResponse tmpResponse;
        // A download-sig flag selects the signature file. Otherwise the document content is sent.
        if (hasParameter("download-sig"))
          tmpResponse = new HttpResponse(signProcessDocument.getSignature(), 
            signProcessDocument.getSignatureFileName());
        else {
          tmpResponse = new HttpResponse(signProcessDocument.getContent(), 
            signProcessDocument.getFileName());
        }

        resultMap.put("download", tmpResponse);
      }
      catch (Exception ex)
      {
        // Any failure, such as an unknown process, is only logged. The response then has no
        // download entry and this method reports no error.
        Logger.logException(ex);
      }
  }

  @Override
  protected void executePost(AppContext dbSession, Connection db)
    throws ErrorCodeException, StatusException, SQLException
  {
    if (!accessChecker.hasPermission("welroren.secsignid.rest.v1.Signature.createSigSelectCertProfile", (ProviderSupplier) dbSession, db)) {
      throw new ErrorCodeException("User '" + accessChecker.getUserName() +
        "' is not allowed to sign a trusted list.", 403);
    }

    HttpRequest3 request = getRequest();
    HttpResponse uploadedFile = request.getUploadedFile("sig_file");

    // A missing or empty upload is refused before the key is checked. The message comes from the
    // catalog in the request's locale.
    if ((uploadedFile == null) || (uploadedFile.getSize() < 1L)) {
      throw new ErrorCodeException(MessageCatalog.getMessage(getLocale(), 56900001), 405);
    }

    HttpResponse uploadedKey = request.getUploadedFile("softkeypkcs12");
    if (null == uploadedKey) {
      throw new ErrorCodeException("No software key in PKCS#12 format uploaed.", 400);
    }

    byte[] serializedSoftkey = uploadedKey.getContent();
    String password = request.getValue("pwd");
    // An empty password is refused here already, while finishSigProcess later only rejects a null
    // one.
    if ((password == null) || (password.isEmpty()))
      throw new ErrorCodeException("No password/PIN for the uploaded softkey specified.", 400);
    // The returned ID links the three steps: finishing and the status lookup both find the process
    // through it and the same access checker.
    String signProcessId = createSigProcess(CollectionUtils.asList(new HttpResponse[] { uploadedFile }), serializedSoftkey, password, dbSession, db);

    finishSigProcess(signProcessId, dbSession, db);

    resultMap = getSigProcessStatus(signProcessId, dbSession, db);
  }

  @Override
  protected void executePut(AppContext dbSession, Connection db)
    throws ErrorCodeException
  {
    throw methodNotAllowedException();
  }

  private final String createSigProcess(List<HttpResponse> uploadedFiles, byte[] serializedSoftkey, String password, AppContext dbSession, Connection db)
    throws ErrorCodeException, StatusException
  {
    // An empty list is refused with 400; POST always passes exactly one file.
    if (CollectionUtils.isEmpty(uploadedFiles)) {
      throw new ErrorCodeException(MessageCatalog.getMessage(getLocale(), 56900001), 400);
    }

    Logger.logInfo("Create signature creation process for: " + uploadedFiles);

    List docs = new ArrayList(uploadedFiles.size());
    for (HttpResponse uploadedFile : uploadedFiles)
    {
      SignProcessDocument doc = new SignProcessDocument();
      doc.setFileName(PathUtils.getFileName(uploadedFile.getFileName()));
      doc.setContentType(uploadedFile.getContentType());
      doc.setContent(uploadedFile.getContent());
      docs.add(doc);
    }

    SignProcessBase signProcess = new SignProcessBase(getSessionOrgId());
    // The user is set on the process only when an access checker exists.
    if (accessChecker != null)
    {
      signProcess.setUserIdId(accessChecker.getUserId().getUserIdId());
    }

    signProcess.setDocuments(docs);
    signProcess.setSoftKey(serializedSoftkey);
    signProcess.setSoftKeyPassword(password);

    return getSignatureService().startSignProcess(signProcess, getSessionOrgId());
  }

  private final void finishSigProcess(String signProcessId, AppContext dbSession, Connection db)
    throws ErrorCodeException, SQLException, StatusException
  {
    Logger.logInfo("Finish signature creation process for signature process id " + signProcessId);
    SignProcessBase signProcess = findSignProcess(accessChecker, signProcessId);
    if (signProcess == null) {
      throw new ErrorCodeException("Did not find a signature process for id '" + 
        signProcessId + "'.", 404);
    }

    SignatureService signatureService = new SignatureService(dbSession, getAuthContext());

    // The SecSignID of the checker's user is looked up even when a soft key signs. It also
    // supplies the ID profile for the document info, and its ID is used for signing only when no
    // soft key is stored.
    SecSignID secSignId = findSecSignId(accessChecker.getSecSignIdName(), dbSession, db);

    byte[] softkeyPkcs12 = signProcess.getSoftKey();
    String softKeyPwd = signProcess.getSoftKeyPassword();
    // A stored key without a password is rejected with 400 before any document is prepared.
    if ((null != softkeyPkcs12) && (null == softKeyPwd)) {
      throw new ErrorCodeException("If a soft key has been uploaded to sign this request with then a decryption password for the softkey must be given in the request too.", 400);
    }

    IdProfile documentIdProfile = getIdProfile(secSignId, dbSession);
    DocumentInfo documentInfo = createDocumentInfo(getRequestData());
    SigAnnotation sigAnnotation =
      getSigAnnotation(2, dbSession, db);
    SigAnnotation tsAnnotation =
      getSigAnnotation(6, dbSession, db);

    documentInfo = 
      prepareDocumentInfo(documentInfo, sigAnnotation, tsAnnotation, documentIdProfile, false, getRequestData(), null, dbSession, db);

    DocumentInfo[] docInfos = { documentInfo };

    List docSigs = new LinkedList();
    for (SignProcessDocument document : signProcess.getDocuments()) {
      byte[] documentContent = loadDocumentContent(document, dbSession, db);
      // The type stays 0 for content that is neither PDF nor XML. PDF is tested first, and only
      // PDFs get the prepared document info attached.
      int sigTypeId = 0;

      if (StringUtils.isPdf(documentContent)) {
        sigTypeId = 3;

        document.setDocumentInfos(docInfos);
      }
      else if (StringUtils.isXml(documentContent, null)) {
        sigTypeId = 4;
      }

      // The creation time falls back from sign time to upload time to the current time, and only
      // the last fallback is written back. A document with only an upload time therefore keeps a
      // null sign time.
      Long creationTime = document.getSignTime();
      if (creationTime == null) {
        creationTime = document.getUploadTime();
      }

      if (creationTime == null) {
        creationTime = Long.valueOf(System.currentTimeMillis());
        document.setSignTime(creationTime);
      }

      DocumentSig sig = 
        createDocumentSig(documentContent, 
        document.getFileName(), sigTypeId, 
        creationTime, docInfos, document.getSignatureOptions(), 
        document.isSignatureVisible().booleanValue(), dbSession);

      docSigs.add(sig);
    }

    SignRequest signRequest = new SignRequest();
    signRequest.setAutoConfirm(true);
    signRequest.setSignatureFormat(10);

    // The soft key and the SecSignID are alternatives: the request carries the key and password
    // when a key is stored, and the ID otherwise.
    if (null != softkeyPkcs12)
    {
      signRequest.setSoftKey(softkeyPkcs12);
      signRequest.setSoftKeyPassword(softKeyPwd);
    } else {
      signRequest.setSecSignIdId(Integer.valueOf(secSignId.getId().intValue()));
    }
    signRequest.setDocumentSigs((DocumentSig[])docSigs.toArray(new DocumentSig[0]));

    ExtendedResponse response = signatureService.sign(signRequest, getSessionOrgId(), db);

    Logger.logInfo("Signature creation result: SecPKIStatus=" + response.getStatusCode());
    // Status 0 stores the signatures on the documents. Any other status throws with the service's
    // message and leaves the documents without signature bytes.
    if (response.getStatusCode() == 0) {
      saveSignResult(signProcess, response.getResult(), dbSession, db);
      return;
    }

    throw new ErrorCodeException(response.getStatusMsg());
  }

  /**
   * The content of a document of the process: the uploaded bytes it carries.
   *
   * @throws ErrorCodeException the document has no content (any more)
   */
  private byte[] loadDocumentContent(SignProcessDocument document, AppContext dbSession, Connection db)
    throws ErrorCodeException
  {
    byte[] content = document.getContent();
    if (content == null) {
      throw new ErrorCodeException("The document '" + document.getFileName() + "' of the signature process has no content.", 404);
    }
    return content;
  }

  /** The ID profile of the SecSign ID, which the document info of the signatures is built from. */
  private IdProfile getIdProfile(SecSignID secSignId, AppContext dbSession)
    throws ErrorCodeException
  {
    return SecPkiSessionRegistry.getInstance().getIdProfileLookup().getIdProfileBySecSignId(secSignId);
  }

  /** The signature annotation of the given type set up for the organisation of the session. */
  private SigAnnotation getSigAnnotation(int sigAnnotType, AppContext dbSession, Connection db)
    throws ErrorCodeException
  {
    return SecPkiSessionRegistry.getInstance().getSigAnnotationService().getAnnotationForType(sigAnnotType, getSessionOrgId());
  }

  /** Starts the sign processes of this resource in the session of the request. */
  private SessionSignProcessService getSignatureService()
  {
    return new SessionSignProcessService(accessChecker);
  }

  /**
   * Keeps the signatures of the result on the documents of the process, the n-th signature on the
   * n-th document. The process stays open, so its documents can still be downloaded.
   */
  private void saveSignResult(SignProcessBase signProcess, DocumentSig[] result, AppContext dbSession, Connection db)
    throws StatusException
  {
    List<SignProcessDocument> documents = signProcess.getDocuments();
    int count = documents == null ? 0 : documents.size();
    // For example, one document and two signatures fails with "has 1 documents but 2 signatures
    // were created". A null document list counts as 0.
    if ((result == null) || (result.length != count)) {
      throw new StatusException("The signature process " + signProcess.getProcessId() + " has " + count +
        " documents but " + (result == null ? 0 : result.length) + " signatures were created.");
    }
    for (int i = 0; i < count; i++) {
      documents.get(i).setSignatureBytes(result[i].getSignature());
    }
  }

  private final Map<String, Object> getSigProcessStatus(String signProcessId, AppContext dbSession, Connection db)
    throws ErrorCodeException
  {
    SignProcessBase signProcess = findSignProcess(accessChecker, signProcessId);
    Map map = new HashMap();
    if (signProcess == null) {
      throw new ErrorCodeException("Did not find a signature process for id '" + 
        signProcessId + "'.", 404);
    }

    // Which document is described depends on the request's download parameters, and is 0 when none
    // is given.
    SignProcessDocument document = signProcess.getDocument(getDownloadIndex().intValue());

    byte[] binary = loadDocumentContent(document, dbSession, db);

    map.put("docfilename", document.getFileName());
    map.put("docfilesize", Integer.valueOf(binary.length));
    map.put("sigfilename", document.getSignatureFileName());
    map.put("sigfilesize", document.getSignature() != null ? 
      Integer.valueOf(document.getSignature().length) : Integer.valueOf(0));

    map.put("signatureonpage", Integer.valueOf(0));

    map.put("sigprocessid", signProcessId);
    map.put("numberofdocs", Integer.valueOf(signProcess.getDocumentCount()));
    map.put("sigworkflowid", null);

    // The state is SIGNED as soon as the document carries signature bytes, and NONE otherwise.
    if (document.getSignature() != null)
      map.put("signaturestate", "SIGNED");
    else {
      map.put("signaturestate", "NONE");
    }
    return map;
  }

  protected Integer getDownloadIndex()
  {
    Integer downloadId = null;

    String somethingToDownload = null;
    // download-sig wins over download-report, which wins over download; only the first one present
    // is read.
    if (hasParameter("download-sig"))
      somethingToDownload = getParameter(new String[] { "download-sig" });
    else if (hasParameter("download-report"))
      somethingToDownload = getParameter(new String[] { "download-report" });
    else {
      somethingToDownload = getParameter(new String[] { "download" });
    }
    if (somethingToDownload != null)
      try
      {
        // Integer.decode also reads hex and octal, so 0x2 gives 2 and 010 gives 8. Text it
        // rejects, such as abc, leaves the index at 0.
        downloadId = Integer.decode(somethingToDownload);
      }
      catch (Exception e)
      {
        // not a number: fall back to the first document
      }
    if (downloadId == null) {
      downloadId = Integer.valueOf(0);
    }
    return downloadId;
  }

  @Override
  public StringBuilder buildView()
  {
    Map map = toTemplateMap(resultMap);

    StringBuilder retVal;
    // The error check keeps the sign form when the result reports an error, even though a process
    // ID exists.
    if ((resultMap.get("sigprocessid") != null) && (resultMap.get("error") == null)) {
      retVal = loadPattern("pattern/pattern_trustedlist_signed_download.html");
      // The three links point at this resource with the process ID: the item itself, its signature
      // download and its document download, matching the parameters executeGet reads.
      map.put("%itemresturl%", getResourceUrl() + "/" + resultMap.get("sigprocessid"));
      map.put("%sigdownloadurl%", getResourceUrl() + "/" + resultMap.get("sigprocessid") + "?download-sig");
      map.put("%docdownloadurl%", getResourceUrl() + "/" + resultMap.get("sigprocessid") + "?download");
    } else {
      retVal = loadPattern("pattern/pattern_trustedlist_sign.html");
    }

    StringUtils.fillTemplate(retVal, map, null, null, true, false);

    return retVal;
  }
}

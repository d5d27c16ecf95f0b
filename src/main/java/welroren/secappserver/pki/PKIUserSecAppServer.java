package welroren.secappserver.pki;

import java.net.Socket;
import java.sql.Connection;
import java.sql.SQLException;

import seltato.AppContext;
import seltato.CertificateCheckRequest;
import seltato.CheckDataItemAccessRequest;
import seltato.DataItemRequest;
import seltato.DataItemService;
import seltato.DeleteDataItemErrorResponse;
import seltato.DeleteDataItemRequest;
import seltato.Logger;
import seltato.OrgPersonDataDao;
import seltato.OrgPersonDataRequest;
import seltato.ReqInsertUserGroup;
import seltato.SecAppServerThread;
import seltato.SeltaToRequestHandler;
import seltato.ServerStatusRequestHandler;
import seltato.SignRequest;
import seltato.SignatureService;
import seltato.SignatureValidator;
import seltato.UserCertificateManager;
import seltato.UserCertificateRequest;
import seltato.UserCertificateRequest2;
import seltato.UserGroupDao2;
import seltato.UserIdService2;
import seltato.X509CertImpl;
import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.CertificateCheckResult;
import welroren.secpki.bo.ReqSign;
import welroren.secpki.bo.ReqVerifyCertificate;
import welroren.secpki.bo.ReqVerifySignature;
import welroren.secpki.bo.ResVerifyCertificate;
import welroren.workflow.bo.DataItem;

/**
 * secPKI's handler of the user requests: signing and verification, certificate checks, users,
 * user groups, data items and the organisation's person fields. The session dispatches a request
 * here by the method its name ends with (see SecAppServerThread.invokeRequest); each method
 * answers with the response of its request class.
 */
public class PKIUserSecAppServer extends SeltaToRequestHandler
{
  /** The work of one request: its response, from the request and the database connection. */
  private interface RequestJob
  {
    SecPKIResponse process(SecPKIRequest request, Connection conn) throws Exception;
  }

  public PKIUserSecAppServer(AppContext context, SecAppServerThread requestSession, Socket socket)
  {
    super(context, requestSession, socket);
  }

  /**
   * Answers the server status, as for a client without a user.
   */
  public void getSecPKIServerStatus()
  {
    new ServerStatusRequestHandler(context, session, socket).process();
  }

  /**
   * Signs the documents of the request with the server's sign units.
   */
  public void reqSign()
  {
    process("reqSign", (request, conn) -> {
      ReqSign req = (ReqSign) request;
      SignRequest signRequest;
      if (req instanceof SignRequest)
        signRequest = (SignRequest) req;
      else
      {
        signRequest = new SignRequest();
        signRequest.setOrgId(req.getOrgId());
        signRequest.setDocumentSigs(req.getDocumentSigs());
      }
      return new SignatureService(context, session).sign(signRequest, orgId(req, conn), conn);
    });
  }

  /**
   * Verifies the signatures of the request; stores them when the request asks for it.
   */
  public void reqVerifySignature()
  {
    process("reqVerifySignature", (request, conn) ->
      new SignatureService(context, session).verify((ReqVerifySignature) request, orgId(request, conn), false, conn));
  }

  /**
   * Checks the certificate of the request against the organisation's trusted CAs and its
   * revocation status; the result carries the certificate's data and the check's outcome.
   */
  public void reqVerifyCertificate()
  {
    process("reqVerifyCertificate", (request, conn) -> {
      byte[] encoded = ((ReqVerifyCertificate) request).getCertificate();
      if (null == encoded)
        return new ResVerifyCertificate(105, "missing certificate in request");
      X509CertImpl certificate = new X509CertImpl(encoded);
      CertificateCheckRequest check = new CertificateCheckRequest(certificate);
      context.getCertificateValidator(conn).validate(check, orgId(request, conn), conn);
      CertificateCheckResult result = SignatureValidator.buildCheckResult(certificate, null);
      result.setCertStatChkTypeId(null == check.getCertStatusType() ? null : Long.valueOf(check.getCertStatusType()));
      result.setCertStatusCheckMsg(check.getResultMessage());
      ResVerifyCertificate response = new ResVerifyCertificate(0, "OK");
      response.setCertCheckResult(result);
      return response;
    });
  }

  /**
   * Creates the data item of the request in the session's organisation.
   */
  public void createDataItem()
  {
    process("createDataItem", (request, conn) ->
      new DataItemService(context, session).processCreateRequest((DataItemRequest) request, conn));
  }

  /**
   * Checks the session user's access to the named data item.
   */
  public void checkDataItemAccess()
  {
    process("checkDataItemAccess", (request, conn) ->
      new DataItemService(context, session).checkAccess(conn, (CheckDataItemAccessRequest) request));
  }

  /**
   * Deletes the data item of the request.
   */
  public void reqDeleteDataItem()
  {
    process("reqDeleteDataItem", (request, conn) -> {
      Integer id = ((DeleteDataItemRequest) request).getDataItemId();
      DataItemService service = new DataItemService(context, session);
      DataItem item = null == id ? null : service.getDataItemById(Long.valueOf(id.longValue()), conn);
      if (null == item)
        return new DeleteDataItemErrorResponse(105, "Data item " + id + " not found.");
      service.deleteBo(item, conn);
      return new DeleteDataItemErrorResponse(0, "OK");
    });
  }

  /**
   * Saves the person fields of the organisation.
   */
  public void saveOrgPersonData()
  {
    process("saveOrgPersonData", (request, conn) ->
      new OrgPersonDataDao(context, session).saveOrgPersonData((OrgPersonDataRequest) request, orgId(request, conn), conn));
  }

  /**
   * Adds the certificate user of the request with his certificates.
   */
  public void insertUser()
  {
    process("insertUser", (request, conn) ->
      new UserIdService2(context, session).insertUserInternal((UserCertificateRequest2) request, null, true, false, conn));
  }

  /**
   * Adds or updates the user group of the request.
   */
  public void insertUserGroup()
  {
    process("insertUserGroup", (request, conn) ->
      new UserGroupDao2(context, session).saveFromRequest(conn, (ReqInsertUserGroup) request));
  }

  /**
   * Finds the certificates of the given type of the user that the request's certificate belongs to.
   */
  public void findTargetUserCertificates()
  {
    process("findTargetUserCertificates", (request, conn) ->
      new UserCertificateManager(context, session).findTargetUserCertificates((UserCertificateRequest) request, conn));
  }

  /**
   * The organisation of the request, else of the session's user, else the first one (null while
   * there is none).
   */
  private Long orgId(SecPKIRequest request, Connection conn)
  {
    if (null != request.getOrgId())
      return request.getOrgId();
    Long orgId = null == request.getOrgShortName() ? null : context.getOrgId(request.getOrgShortName(), conn);
    if (null == orgId)
      orgId = session.getSessionOrgId2();
    return null != orgId ? orgId : context.getDefaultOrgId(conn);
  }

  /**
   * Runs the job on the session's connection and sends its response (which commits); on a failure
   * the work is rolled back and the error sent.
   */
  private void process(String requestName, RequestJob job)
  {
    Connection conn = null;
    try
    {
      conn = openConnection();
      sendResponse(job.process(getRequest(), conn), conn);
    }
    catch (Exception ex)
    {
      Logger.logException(ex, "Rollback " + requestName);
      try
      {
        getStore().rollback(conn, ex);
      }
      catch (SQLException e)
      {
        Logger.logException(e, "Rollback " + requestName + " failed");
      }
      sendError("Interner Verarbeitungsfehler: Bitte wiederholen Sie den Vorgang. " + ex.getMessage());
    }
    finally
    {
      release();
    }
  }
}

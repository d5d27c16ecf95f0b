package welroren.secappserver.pki;

import java.net.Socket;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import seltato.AddCardReaderRequest;
import seltato.AddCardReaderResponse;
import seltato.AddSoftSignUnitRequest;
import seltato.AddSoftSignUnitResponse;
import seltato.Base64Codec;
import seltato.CardReaderLoader;
import seltato.CardReaderStateResponse;
import seltato.ChangeUserStatusRequest;
import seltato.NamedPair;
import seltato.PcscReaderNamesResponse;
import seltato.RemoveCardReaderRequest;
import seltato.RemoveCardReaderResponse;
import seltato.RemoveSoftSignUnitRequest;
import seltato.RemoveSoftSignUnitResponse;
import seltato.SearchUserIdRequest;
import seltato.SoftSignUnitManager;
import seltato.SoftSignUnitsResponse;
import seltato.UpdateCardReaderRequest;
import seltato.UpdateCardReaderResponse;
import seltato.UpdateSoftSignUnitRequest;
import seltato.UpdateSoftSignUnitResponse;
import seltato.UpdateUserRoleRequest;
import seltato.UpdateUserRolesResponse;
import seltato.UserCertificateManager;
import seltato.UserGroupsResponse;
import seltato.UserIdArrayResponse;
import seltato.UserRoleDao2;
import seltato.UserStatusResponse;
import seltato.UserStatusService;
import welroren.secpki.bo.CardReader;
import welroren.secpki.bo.SoftSignUnit;
import welroren.user.bo.UserId;
import welroren.user.bo.UserStatus;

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
 * their groups and status, data items, the organisation's person fields, and the soft sign units
 * and card readers of the administration client. The session dispatches a request
 * here by the method its name ends with (see SecAppServerThread.invokeRequest); each method
 * answers with the response of its request class.
 */
public class PKIUserSecAppServer extends SeltaToRequestHandler
{
  /** The work of one request: its response, from the request and the database connection. */
  private interface RequestJob
  {
    /**
     * Any exception thrown here makes process roll back the work and send an error instead of a
     * response.
     */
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
    // A plain ReqSign is copied into a SignRequest carrying only its org id and document
    // signatures. Its other fields are not passed to the signature service.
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
      // The organisation is resolved by orgId, not taken as is from the request, so a missing org
      // id falls back to the short name, the session or the default.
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
      // Answered with status 105 rather than thrown, so there is no rollback and the client gets
      // an error status instead of the generic error text.
      if (null == encoded)
        return new ResVerifyCertificate(105, "missing certificate in request");
      X509CertImpl certificate = new X509CertImpl(encoded);
      CertificateCheckRequest check = new CertificateCheckRequest(certificate);
      // Validation fills in the check's status type and message. They can only be read after this
      // call.
      context.getCertificateValidator(conn).validate(check, orgId(request, conn), conn);
      CertificateCheckResult result = SignatureValidator.buildCheckResult(certificate, null);
      // The status type may be absent. The result then carries null rather than a number.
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
      // A missing id counts as not found, so the message reads "Data item null not found."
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
   * Lists the soft sign units of the organisation.
   */
  public void getSoftSignUnits()
  {
    process("getSoftSignUnits", (request, conn) -> {
      // Only the org id is set on the example, so the search is limited to that organisation.
      SoftSignUnit example = new SoftSignUnit();
      example.setOrgId(orgId(request, conn));
      SoftSignUnitsResponse response = new SoftSignUnitsResponse(0, "OK");
      response.setSoftSignUnits(new SoftSignUnitManager(context, session).findByExample(example, conn).toArray(new SoftSignUnit[0]));
      return response;
    });
  }

  /**
   * Stores a new soft sign unit in the organisation and answers its id.
   */
  public void addSoftSignUnit()
  {
    process("addSoftSignUnit", (request, conn) -> {
      SoftSignUnit unit = ((AddSoftSignUnitRequest) request).getSoftSignUnit();
      // The resolved organisation replaces whatever org id the client sent. The id in the response
      // is read after the insert.
      unit.setOrgId(orgId(request, conn));
      new SoftSignUnitManager(context, session).insertBo(unit, conn);
      AddSoftSignUnitResponse response = new AddSoftSignUnitResponse(0, "OK");
      response.setId(unit.getId());
      return response;
    });
  }

  /**
   * Stores the changes of a soft sign unit; the unit is the one of its server id.
   */
  public void updateSoftSignUnit()
  {
    process("updateSoftSignUnit", (request, conn) -> {
      SoftSignUnit unit = ((UpdateSoftSignUnitRequest) request).getSoftSignUnit();
      // The stored record is chosen by the server id: it is copied into the id before the update,
      // so whatever id the client sent is ignored.
      unit.setId(unit.getSecPkiServerId());
      new SoftSignUnitManager(context, session).updateBo(unit, conn);
      return new UpdateSoftSignUnitResponse(0, "OK");
    });
  }

  /**
   * Deletes the soft sign unit of the request's id.
   */
  public void removeSoftSignUnit()
  {
    process("removeSoftSignUnit", (request, conn) -> {
      new SoftSignUnitManager(context, session).deleteSignUnitById(((RemoveSoftSignUnitRequest) request).getId(), conn);
      return new RemoveSoftSignUnitResponse(0, "OK");
    });
  }

  /**
   * Names the PC/SC card readers attached to this server; none without a PC/SC service.
   */
  public void getPcscReaderNames()
  {
    process("getPcscReaderNames", (request, conn) -> {
      List<String> names = new ArrayList<String>();
      try
      {
        // With no PC/SC service or no readers, javax.smartcardio throws CardException. The list
        // then stays empty and the answer is still status 0.
        for (CardTerminal terminal : TerminalFactory.getDefault().terminals().list())
          names.add(terminal.getName());
      }
      catch (CardException ex)
      {
        Logger.logWarning("No PC/SC card readers: " + ex.getMessage());
      }
      PcscReaderNamesResponse response = new PcscReaderNamesResponse(0, "OK");
      response.setReaderNames(names.toArray(new String[0]));
      return response;
    });
  }

  /**
   * Lists the card readers of the SecPKI servers.
   */
  public void getCardReaderState()
  {
    process("getCardReaderState", (request, conn) -> {
      CardReaderStateResponse response = new CardReaderStateResponse(0, "OK");
      // No organisation is passed, so the readers of all organisations are listed.
      response.setCardReaders(new CardReaderLoader(context, session).loadAll(conn).toArray(new CardReader[0]));
      return response;
    });
  }

  /**
   * Stores a new card reader and answers its id.
   */
  public void addCardReader()
  {
    process("addCardReader", (request, conn) -> {
      CardReader reader = ((AddCardReaderRequest) request).getCardReader();
      new CardReaderLoader(context, session).insertBo(reader, conn);
      AddCardReaderResponse response = new AddCardReaderResponse(0, "OK");
      response.setId(reader.getId());
      return response;
    });
  }

  /**
   * Stores the changes of a card reader; the reader is the one of its server id.
   */
  public void updateCardReader()
  {
    process("updateCardReader", (request, conn) -> {
      CardReader reader = ((UpdateCardReaderRequest) request).getCardReader();
      // As with soft sign units, the server id becomes the id that the update uses.
      reader.setId(reader.getSecPkiServerId());
      new CardReaderLoader(context, session).updateBo(reader, conn);
      return new UpdateCardReaderResponse(0, "OK");
    });
  }

  /**
   * Deletes the card reader of the request's id.
   */
  public void removeCardReader()
  {
    process("removeCardReader", (request, conn) -> {
      CardReaderLoader readers = new CardReaderLoader(context, session);
      // A reader holding only the id is enough to delete it.
      readers.deleteBo(readers.createBoWithId(Long.valueOf(((RemoveCardReaderRequest) request).getId())), conn);
      return new RemoveCardReaderResponse(0, "OK");
    });
  }

  /**
   * Adds the user to the user groups of the given names.
   */
  public void updateUserRoles()
  {
    process("updateUserRoles", (request, conn) -> {
      UpdateUserRoleRequest req = (UpdateUserRoleRequest) request;
      // Resolved once, so the group lookup and the new role use the same organisation.
      Long orgId = orgId(request, conn);
      UserGroupDao2 groups = new UserGroupDao2(context, session);
      UserRoleDao2 roles = new UserRoleDao2(context, session);
      // A null list of names throws, which rolls the request back.
      for (String name : req.getGroupNames())
      {
        Long groupId = groups.findIdByName(name, orgId, conn);
        // Roles already added for earlier names are not undone here. They are committed with this
        // response like any other.
        if (null == groupId)
          return new UpdateUserRolesResponse(105, "User group '" + name + "' not found.");
        // Memberships that already exist, and names given twice, add nothing a second time.
        if (!roles.hasUserRole(Long.valueOf(req.getUserId()), groupId, conn))
          roles.addUserGroupToUser(Long.valueOf(req.getUserId()), groupId, orgId, conn);
      }
      return new UpdateUserRolesResponse(0, "OK");
    });
  }

  /**
   * Finds the users by their attributes; an attribute "Certificate" (Base64) finds the users of
   * that certificate.
   */
  public void searchUserId()
  {
    process("searchUserId", (request, conn) -> {
      List<UserId> found = new ArrayList<UserId>();
      UserIdService2 users = new UserIdService2(context, session);
      // Attributes other than "Certificate" are ignored. Without any, the answer is an empty list.
      // The same user may appear more than once if several certificates match.
      for (NamedPair attribute : ((SearchUserIdRequest) request).getAttributes())
      {
        if ("Certificate".equals(attribute.getFirst()))
        {
          // A value that is not valid Base64 or not a certificate throws and fails the whole
          // request.
          X509CertImpl certificate = new X509CertImpl(Base64Codec.decode(attribute.getSecond()));
          Long[] ids = new UserCertificateManager(context, session).findUserIdIds(certificate, null, orgId(request, conn), conn);
          // A null result counts as no users.
          for (int i = 0; null != ids && i < ids.length; i++)
            found.add(users.loadUserId(ids[i], conn));
        }
      }
      UserIdArrayResponse response = new UserIdArrayResponse(0, "OK");
      response.setUserIds(found.toArray(new UserId[0]));
      return response;
    });
  }

  /**
   * Lists the user groups of the organisation.
   */
  public void getUserGroups()
  {
    process("getUserGroups", (request, conn) -> {
      UserGroupsResponse response = new UserGroupsResponse(0, "OK");
      response.setUserGroups(new UserGroupDao2(context, session).findByOrgIdOnly(conn, orgId(request, conn)));
      return response;
    });
  }

  /**
   * Sets the status of a user (1 active, 2 locked) with the administrator's comment.
   */
  public void changeUserStatus()
  {
    process("changeUserStatus", (request, conn) -> {
      ChangeUserStatusRequest req = (ChangeUserStatusRequest) request;
      UserStatusService statuses = new UserStatusService(context, session);
      UserStatus current = statuses.getUserStatus(conn, Long.valueOf(req.getUserId()));
      // An unknown user is answered with status 105 and nothing is changed.
      if (null == current)
        return new UserStatusResponse(105, "User " + req.getUserId() + " not found.");
      // The session's user is recorded as the one who made the change.
      statuses.changeUserStatus(conn, current, req.getStatus(), req.getComment(), session.getUserIdId(), null);
      return new UserStatusResponse(0, "OK");
    });
  }

  /**
   * The organisation of the request, else of the session's user, else the first one (null while
   * there is none).
   */
  private Long orgId(SecPKIRequest request, Connection conn)
  {
    // Order of precedence: explicit org id, then short name, then the session's organisation, then
    // the default. An unknown short name falls through instead of failing.
    if (null != request.getOrgId())
      return request.getOrgId();
    Long orgId = null == request.getOrgShortName() ? null : context.getOrgId(request.getOrgShortName(), conn);
    if (null == orgId)
      orgId = session.getSessionOrgId();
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
      // If opening fails, conn is still null when the rollback is called.
      conn = openConnection();
      // Nothing is sent before the job returns, so a failure in the job leaves room to send the
      // error.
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
        // A failed rollback is only logged. The client still gets the error below.
        Logger.logException(e, "Rollback " + requestName + " failed");
      }
      // The client sees a fixed text followed by the exception's own message.
      sendError("Interner Verarbeitungsfehler: Bitte wiederholen Sie den Vorgang. " + ex.getMessage());
    }
    finally
    {
      // Runs after both the response and the error.
      release();
    }
  }
}

/*
 * Lets the session user review contact requests by status. GET loads pending, approved or rejected
 * requests as selected by the "filter" value, and getTemplateBuilder renders the matching list
 * from the same value. POST links the directory of a named request, and PUT approves one request's
 * directory. DELETE accepts or rejects a batch of request ids after checking that each one exists
 * for the session user. parseFilter is shared by GET, rendering and the redirect, so one filter
 * value drives the data, the view and the follow-up page.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContactRequestResource extends RestRequestHandler {

  @Override
  protected Set<Integer> getAllowedMethods() {
    return readMethods;
  }

  @Override
  protected void executeGet(AppContext appContext, Connection conn)
      throws ErrorCodeException, SQLException, StatusException {
    RequestFilter filter = this.parseFilter();
    List<ContactEntry> requestList;
    // A missing or unknown filter is an error when loading data, although rendering falls back to
    // the pending list.
    switch (filter) {
      case PENDING:
        requestList = SecPkiSessionRegistry.getInstance().
            getContactRequestDao().findPendingRequests(getSessionUserId());
        break;
      case APPROVED:
        requestList = SecPkiSessionRegistry.getInstance().
            getContactRequestDao().findApprovedRequests(getSessionUserId());
        break;
      case REJECTED:
        requestList = SecPkiSessionRegistry.getInstance().
            getContactRequestDao().findRejectedRequests(getSessionUserId());
        break;
      default:
        throw unknownParameterError();
    }

    // Results are keyed by group id as a string, so requests sharing a group id collapse to the
    // last one read.
    Map<String, Object> resultMap = new HashMap<>();
    for (ContactEntry requestItem : requestList) {
      Map<String, Object> requestMap = TransferObject.toMap(requestItem);
      resultMap.put(String.valueOf(requestItem.getGroupId()), requestMap);
    }
    this.resultMap = resultMap;
  }

  private String getSessionUserName() {
    return accessChecker.getSessionUserName();
  }

  /**
   * The mapping ignores case, so "Approved" gives APPROVED. Null or any other text gives UNKNOWN
   * and never throws.
   */
  private final RequestFilter parseFilter() {
    String filter = this.getStringValue("filter");
    if (filter == null) {
      return RequestFilter.UNKNOWN;
    }

    switch (filter.toLowerCase()) {
      case "pending":
        return RequestFilter.PENDING;
      case "approved":
        return RequestFilter.APPROVED;
      case "rejected":
        return RequestFilter.REJECTED;
      default:
        return RequestFilter.UNKNOWN;
    }
  }

  @Override
  protected void executePost(AppContext appContext, Connection conn)
      throws SQLException, StatusException, ErrorCodeException {
    // The request id is read from the "contactdirentryid" value. If it is missing, a parameter
    // error is raised before any lookup.
    Long contactRequestId = this.getLongValue("contactdirentryid");
    if (contactRequestId == null) {
      throw this.parseParameterError("contactdirentryid");
    }
    ContactEntry matchedRequestEntry = SecPkiSessionRegistry.getInstance().
        getContactRequestDao().findRequest(getSessionOrgId(), getSessionUserId(), contactRequestId);
    // Linking uses the directory id of the looked-up request, not the request id itself.
    SecPkiSessionRegistry.getInstance().getContactRequestService().linkRequest(
        getSessionOrgId(), getSessionUserId(), matchedRequestEntry.getDirectoryId());
  }

  @Override
  protected void executeDelete(AppContext appContext, Connection conn)
      throws ErrorCodeException {
    // The request ids come from the first path parameter, read as an array of longs.
    Long[] requestIds = this.getParamLongArray(0);

    String status = this.getStringValue("status");
    if (status == null) {
      throw parseParameterError("status");
    }
    // Every id is verified before any state changes. For example, ids [3, 7] with 7 unknown give
    // 404 and neither request is approved or rejected.
    this.checkRequestIds(requestIds);
    if ("accept".equalsIgnoreCase(status)) {
      SecPkiSessionRegistry.getInstance().getContactRequestService().approveRequests(
          Arrays.asList(requestIds));
      // After approval, the same ids are assigned as entries for the session user, along with the
      // user's name. The set removes duplicate ids.
      SecPkiSessionRegistry.getInstance().getContactDirectoryService().assignEntries(
          getSessionOrgId(), getSessionUserId(), getSessionUserName(), new HashSet<>(
              Arrays.asList(requestIds)));
    } else if ("reject".equalsIgnoreCase(status)) {
      SecPkiSessionRegistry.getInstance().getContactRequestService().rejectRequests(
          Arrays.asList(requestIds));
    } else {
      // Any other status text, such as "approve", fails as a parameter error.
      throw this.parseParameterError("status");
    }
  }

  private final void checkRequestIds(Long[] requestIds) throws ErrorCodeException {
    for (Long requestId : requestIds) {
      ContactEntry entry;
      try {
        entry = SecPkiSessionRegistry.getInstance().
            getContactRequestDao().findRequest(getSessionOrgId(), getSessionUserId(), requestId);
      } catch (RuntimeException e) {
        throw e;
      } catch (Exception e) {
        if (e instanceof ErrorCodeException) {
          throw (ErrorCodeException) e;
        }
        throw new ErrorCodeException("Cannot load contact request " + requestId, 500, e);
      }
      if (entry == null) {
        throw new ErrorCodeException("Contact request " + requestId + " not found", 404);
      }
    }
  }

  @Override
  protected void executePut(AppContext appContext, Connection conn)
      throws ErrorCodeException,
      StatusException {
    // The single path parameter is the request id; if it is missing, a wrong-parameter-count error
    // is raised.
    Long id = this.getParamLong(0);
    if (id == null) {
      throw wrongParameterCountError();
    }

    ContactEntry matchedRequestEntry = SecPkiSessionRegistry.getInstance().
        getContactRequestDao().findRequest(getSessionOrgId(), getSessionUserId(), id);

    // Approval is made by the request's directory id for the session user.
    SecPkiSessionRegistry.getInstance().getContactRequestService().approveRequest(
        getSessionUserId(), matchedRequestEntry.getDirectoryId());
  }

  @Override
  public StringBuilder getTemplateBuilder() {
    RequestFilter filter = this.parseFilter();
    // An unknown or missing filter renders the pending list, unlike GET, which rejects it.
    switch (filter) {
      case APPROVED:
        return this.buildList("contactrequest_approved", "pattern/pattern_contactrequest_approved_listitem.html");
      case REJECTED:
        return this.buildList("contactrequest_rejected", "pattern/pattern_contactrequest_rejected_listitem.html");
      default:
        return this.buildList("contactrequest_pending", "pattern/pattern_contactrequest_pending_listitem.html");
    }
  }

  @Override
  public String getRedirectUrl(AppContext appContext, Connection conn) {
    RequestFilter filter = this.parseFilter();
    // After an approved or rejected view, the client goes to the pending list. Pending and unknown
    // filters use the base class's computed redirect.
    switch (filter) {
      case APPROVED:
      case REJECTED:
        return "/rest/v1/ContactRequest?filter=pending";
      default:
        return super.computeRedirectUrl(appContext, conn);
    }
  }

  private final StringBuilder buildList(String objectName, String rowTemplateName) {
    StringBuilder overallBuilder = this.getTemplateBuilderFor(objectName);
    StringBuilder itemTemplate = this.loadTemplate(rowTemplateName);

    // Rows are sorted by "contactrequestid". Each row's map key is stored as "id" before
    // conversion, so the template can use it.
    for (String key : getSortedKeys(resultMap, "contactrequestid")) {
      Map<String, Object> rowMap = ((Map<String, Object>) resultMap.get(key));

      rowMap.put("id", key);

      Map<String, String> stringMap = this.toStringMap(rowMap);

      StringBuilder rowBuilder = new StringBuilder(itemTemplate);
      StringUtils.fillPlaceholders(rowBuilder, stringMap);
      overallBuilder.append(rowBuilder);
    }

    overallBuilder.append(this.loadTemplate("pattern/pattern_listview_end.html"));

    return overallBuilder;
  }

  private enum RequestFilter {
    APPROVED, PENDING, REJECTED, UNKNOWN
  }
}

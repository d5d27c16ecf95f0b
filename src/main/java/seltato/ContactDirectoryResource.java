/*
 * Serves the contact directory REST resource. GET either loads one directory merged with the
 * organisation's contact flags, or lists every directory that the directory service returns for
 * the session user. The result map filled by GET is what getTemplateBuilder later renders, as a
 * detail page or as a list. POST saves changes to one directory or creates a new one from a name,
 * and PUT on a single-directory path deletes that directory. After any work on a single directory
 * the client is sent back to the list, and every lookup is scoped to the session organisation and
 * user.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class ContactDirectoryResource extends RestRequestHandler {

  /**
   * Matches a path that names exactly one directory by numeric id, e.g.
   * "/rest/v1/ContactDirectory/42". The whole path must match, so any other path takes the list or
   * create branches.
   */
  private static final Pattern contactDirectoryUrlPattern = Pattern
      .compile("/rest/v1/ContactDirectory/\\d+");

  @Override
  protected Set<Integer> getAllowedMethods() {
    return defaultMethods;
  }

  @Override
  protected void executeGet(AppContext appContext, Connection conn)
      throws ErrorCodeException, SQLException, StatusException {
    String fullPath = getFullPath();

    if (contactDirectoryUrlPattern.matcher(fullPath).matches()) {
      Long requestId = getParamLong(0);

      SecSignStatusTO requestItem = SecPkiSessionRegistry.getInstance().
          getContactDirectoryDao().findEntry(getSessionOrgId(), getSessionUserId(), requestId);

      ContactFlagTO contactFlags = SecPkiSessionRegistry
          .getInstance().getContactFlagDao().find(getSessionOrgId());

      // Without the organisation's flag record the detail page cannot decide whether sharing is
      // allowed, so the request fails with 500 instead of rendering.
      if (contactFlags == null) {
        throw new ErrorCodeException("Could not get contact directory config for org " + getSessionOrgId(), 500);
      }

      resultMap = TransferObject.toMap(requestItem);
      // The flags are merged after the entry, so a key present in both maps takes the flag value.
      // buildDetails reads %alloworgshare% from this merged map.
      resultMap.putAll(TransferObject.toMap(contactFlags));

    } else {
      List<SecSignStatusTO> requestList = SecPkiSessionRegistry.getInstance().
          getContactDirectoryService().findAll(getSessionOrgId(), getSessionUserId());

      // The list is keyed by request id as a string, with one nested map per directory. A later
      // entry with the same id replaces an earlier one.
      Map<String, Object> resultMap = new HashMap<>();
      for (SecSignStatusTO requestItem : requestList) {
        Map<String, Object> requestMap = TransferObject.toMap(requestItem);
        resultMap.put(String.valueOf(requestItem.getRequestId()), requestMap);
      }
      this.resultMap = resultMap;
    }
  }

  @Override
  protected void executePost(AppContext appContext, Connection conn)
      throws SQLException, StatusException, ErrorCodeException {

    String path = getFullPath();
    if (contactDirectoryUrlPattern.matcher(path).matches()) {
      Long id = getLongParam("ContactDirectory");
      Map<String, Object> requestData = getRequestData();

      // Fields are copied from the posted data into a fresh transfer object. The id comes from the
      // path, not the body, so it is set afterwards and overrides any id in the data.
      SecSignStatusTO to = TransferObject.fromMapWithAliases(
          requestData, new SecSignStatusTO(), null
      );
      to.setRequestId(id);
      SecPkiSessionRegistry.getInstance().getContactDirectoryService().save(to, getSessionOrgId(), getSessionUserId());
    }

    int paramCount = getParamCount();
    // With no path parameters the POST creates a new directory. A blank or missing name is
    // rejected with 400 before the service is called.
    if (paramCount == 0) {
      String name = getStringValue("name");
      if (StringUtils.isBlank(name)) {
        throw new ErrorCodeException("Can not create addressbook: 'name' required",
            400);
      }
      SecPkiSessionRegistry.getInstance().getContactDirectoryService().create(getSessionOrgId(), getSessionUserId(), name);
    }
  }

  @Override
  protected void executePut(AppContext appContext, Connection conn)
      throws ErrorCodeException {
    String path = getFullPath();
    if (contactDirectoryUrlPattern.matcher(path).matches()) {
      Long id = getLongParam("ContactDirectory");
      // A PUT on a single-directory path removes that directory for the session organisation and
      // user.
      SecPkiSessionRegistry.getInstance().getContactDirectoryService().delete(id, getSessionOrgId(), getSessionUserId());
    }
  }

  @Override
  public StringBuilder getTemplateBuilder() {
    // A path with parameters renders the detail view of the map filled by the single-directory
    // GET; otherwise the list view is rendered.
    if (isRedirectEnabled()) {
      return this.buildDetails();
    } else {
      return this.buildList();
    }
  }

  private final StringBuilder buildList() {
    StringBuilder overallBuilder = this.getTemplateBuilderFor("contactdirectory");
    StringBuilder itemTemplate = this
        .loadTemplate("pattern/pattern_contactdirectory_listitem.html");
    Map<String, String> model = new HashMap<>();

    this.addPagingInfo(model, resultMap);

    StringUtils.fillPlaceholders(overallBuilder, model);

    // Rows are ordered by getSortedKeys on "id". Each row gets its map key stored as "id" and a
    // link to its entries before its placeholders are filled.
    for (String key : getSortedKeys(resultMap, "id")) {
      Map<String, Object> rowMap = ((Map<String, Object>) resultMap.get(key));

      rowMap.put("id", key);

      Map<String, String> stringMap = this.toStringMap(rowMap);
      stringMap.put(
          "%entries_url%", "/rest/v1/ContactDirEntry/ContactDirectory/" + key
      );

      StringBuilder rowBuilder = new StringBuilder(itemTemplate);
      StringUtils.fillPlaceholders(rowBuilder, stringMap);

      // Only the owner keeps the details section, and a row without an owner id counts as owned by
      // user 1. For example, session user 7 loses the section on such a row while user 1 keeps it.
      if (!getSessionUserId().equals(Long.valueOf(stringMap.getOrDefault("%ownerid%", "1")))) {
        StringUtils.removeSection(rowBuilder, "%contactdirectory-details%");
      }

      overallBuilder.append(rowBuilder);
    }

    overallBuilder.append(this.loadTemplate("pattern/pattern_listview_end.html"));

    return overallBuilder;
  }

  private final StringBuilder buildDetails() {
    StringBuilder templateBuilder = loadTemplate("pattern/pattern_contactdirectory_details.html");

    // add share dialog
    templateBuilder.append(loadTemplate("pattern/pattern_contactdirectory_details_dialog_share.html"));

    Map<String, String> stringMap = this.toStringMap(resultMap);

    // The organisation-share section is removed only when the flag is exactly "false"; a missing
    // flag keeps it.
    if ("false".equals(stringMap.getOrDefault("%alloworgshare%", ""))) {
      StringUtils.removeSection(templateBuilder, "%alloworgshare%");
    }

    // This uses the same owner rule as the list view, so anyone but the owner loses the share and
    // update sections. Sections are removed before placeholders are filled, so the removed parts
    // are never filled.
    boolean isAdmin = getSessionUserId().equals(Long.valueOf(stringMap.getOrDefault("%ownerid%", "1")));
    if (!isAdmin) {
      StringUtils.removeSection(templateBuilder, "%share-contactdirectory%");
      StringUtils.removeSection(templateBuilder, "%update-contactdirectory%");
    }

    StringUtils.fillPlaceholders(templateBuilder, stringMap);

    return templateBuilder;
  }

  @Override
  public String getRedirectUrl(AppContext appContext, Connection conn) {
    String path = getFullPath();
    // Work on one directory ends with a redirect to the directory list.
    if (contactDirectoryUrlPattern.matcher(path).matches()) {
      return "/rest/v1/ContactDirectory";
    }
    return super.getRedirectUrl(appContext, conn);
  }
}

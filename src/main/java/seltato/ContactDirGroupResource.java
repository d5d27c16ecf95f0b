/*
 * Serves REST requests for contact directory groups. GET loads one group by id, or all groups of a
 * directory with their entries. POST creates or updates a group from form parameters, and PUT
 * deletes the groups named by a comma-separated id list in the path. Each method dispatches on the
 * full path, and the directory listing leaves rows keyed by group id in resultMap for the list
 * view.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class ContactDirGroupResource extends RestRequestHandler {
    private final static Pattern groupListPattern = Pattern.compile("/rest/v1/ContactDirGroup");
    private final static Pattern groupDirectoryPattern = Pattern.compile("/rest/v1/ContactDirGroup/ContactDirectory/\\d+");
    private final static Pattern groupIdPattern = Pattern.compile("/rest/v1/ContactDirGroup/\\d+");
    /**
     * Matches one id or several ids joined by commas, e.g. /rest/v1/ContactDirGroup/3,7,9; a
     * single id also matches groupIdPattern.
     */
    private final static Pattern groupIdListPattern = Pattern.compile("/rest/v1/ContactDirGroup/\\d+(?:,\\d+)*+");

    @Override
    protected Set<Integer> getAllowedMethods() {
        return defaultAllowedMethods;
    }

    @Override
    protected void executeGet(AppContext context, Connection con) throws ErrorCodeException, SQLException, StatusException {
        String urlPath = getFullPath();
        if (groupIdPattern.matcher(urlPath).matches()) {
            Long groupId = getLongParam("ContactDirGroup");
            // The stored group is copied into a SignerListTO and then flattened into the response
            // map.
            resultMap = TransferObject.toMap(TransferObject.copyToTo(SecPkiSessionRegistry.getInstance().getContactDirGroupService().getContactDirGroup(groupId), new SignerListTO()));
        } else if (groupDirectoryPattern.matcher(urlPath).matches()) {
            Long directoryId = getLongParam("ContactDirectory");
            List<SignerListTO> groups = SecPkiSessionRegistry.getInstance().getContactDirGroupService().getAllGroupsWithEntries(getTenantId(), getUserId(), directoryId);
            Map<String, Object> map = new HashMap<String, Object>();
            for (final SignerListTO group : groups) {
                final Map<String, Object> props = TransferObject.toMap(group);
                // Rows are keyed by each group's from-id, which buildGroupListView walks with
                // getSortedKeys.
                map.put(String.valueOf(group.getFromId()), props);
            }
            resultMap = map;
        } else {
            throw wrongParameterCountError();
        }
    }

    @Override
    protected void executePost(AppContext context, Connection con) throws SQLException, StatusException, ErrorCodeException {
        String urlPath = getFullPath();
        if (groupListPattern.matcher(urlPath).matches()) {
            SignerListTO signerListTO = TransferObject.fromMap(getParamMap(), new SignerListTO());
            // A from-id in the form marks an update, and then the member list is replaced by
            // contactDirEntryIds. Without a from-id, a new group is created from the form values
            // alone.
            if (signerListTO.getFromId() != null) {
                signerListTO.setItems(getLongList("contactDirEntryIds"));
                SecPkiSessionRegistry.getInstance().getContactDirGroupService().updateGroup(getTenantId(), getUserId(), signerListTO);
            } else {
                SecPkiSessionRegistry.getInstance().getContactDirGroupService().createGroup(getTenantId(), getUserId(), signerListTO);
            }
        } else {
            throw this.wrongParameterCountError();
        }
    }

    @Override
    protected void executePut(AppContext context, Connection con) throws ErrorCodeException {
        String urlPath = getFullPath();
        if (groupIdListPattern.matcher(urlPath).matches()) {
            // The ids to delete are read from parameter index 0 of the comma-separated path
            // segment.
            Long[] groupIds = getParamLongArray(0);
            SecPkiSessionRegistry.getInstance().getContactDirGroupService().deleteGroups(getTenantId(), getUserId(), Arrays.asList(groupIds));
        } else {
            throw this.wrongParameterCountError();
        }
    }

    @Override
    public StringBuilder getTemplateBuilder() {
        // The choice of view depends on whether redirect is enabled, not on the path.
        if (isRedirectEnabled()) {
            return buildGroupListView();
        }
        return null;
    }

    private final StringBuilder buildGroupListView() {
        StringBuilder dialogBuffer = buildListPage("contactdirgroup");
        StringBuilder itemBuffer = loadTemplate("pattern/pattern_contactdirgroup_listitem.html");

        dialogBuffer.append(loadTemplate("pattern/pattern_contactdirentry_dialog_create_update_group.html"));

        StringUtils.removeSection(dialogBuffer, "%update-group-contactdirentry%");

        final Map<String, String> dict = new HashMap<>();
        dict.put("%contactdirectoryid%", getStringParam("ContactDirectory"));

        addPagingInfo(dict, resultMap);
        StringUtils.replacePlaceholders(dialogBuffer, dict);

        List<String> set = getSortedKeys(resultMap, "id");
        for (String key : set) {
            final Map<String, Object> listItem = (Map<String, Object>) resultMap.get(key);

            Map<String, String> listItemDict = toStringMap(listItem);

            // A missing allmustsign counts as false and selects the cancel icon.
            boolean isAllMustSign = (Boolean)(listItem.getOrDefault("allmustsign", false));
            listItemDict.put("%workflow_action_icon%", isAllMustSign ? "icon-check" : "icon-cancel");

            // The count is the size of the group's entry id list; for example, three ids show "3".
            int count = ((ArrayList)listItem.get("contactdirentryids")).size();
            listItemDict.put("%count%", String.valueOf(count));

            String details_url = "/rest/v1/ContactDirGrpEnt/ContactDirGroup/" + listItem.get("contactdirgroupid");
            listItemDict.put("%details_url%", details_url);

            StringBuilder listItemBuffer = new StringBuilder(itemBuffer);
            StringUtils.replacePlaceholders(listItemBuffer, listItemDict);
            dialogBuffer.append(listItemBuffer);
        }

        dialogBuffer.append(loadTemplate("pattern/pattern_listview_end.html"));

        // Without a signature portal license, the matching section is removed from the whole page.
        boolean showSecSignBox = AppContext.getInstance().getLicense().hasSignaturePortalLicense();

        if (!showSecSignBox) {
            StringUtils.removeSection(dialogBuffer, "%signatureportal-licence%");
        }

        return dialogBuffer;
    }

    @Override
    public String getRedirectUrl(AppContext context, Connection con) {
        String urlPath = getFullPath();
        // The group list of a directory redirects to that directory's entry list: for example, 42
        // gives /rest/v1/ContactDirEntry/ContactDirectory/42.
        if (groupDirectoryPattern.matcher(urlPath).matches()) {
            Long directoryId = getLongParam("ContactDirectory");
            return "/rest/v1/ContactDirEntry/ContactDirectory/" + directoryId;
        }
        return super.getRedirectUrl(context, con);
    }
}

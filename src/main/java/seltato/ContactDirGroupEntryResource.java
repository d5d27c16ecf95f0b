/*
 * The resource handles which entries belong to a contact directory group over REST. GET lists the
 * group's entries, POST adds entries to the group, and PUT removes the entries named in the path.
 * GET and POST accept only the single-group path, and PUT accepts only the multi-entry path; any
 * other path is rejected as a wrong parameter count. GET stores its result in resultMap, keyed by
 * entry id, which renderEntryList turns into HTML when redirect rendering is on. getRedirectUrl
 * sends the browser back to the group list of the group's contact directory.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import welroren.secpki.bo.ContactDirGroup;

public class ContactDirGroupEntryResource extends RestRequestHandler
{

    //~ Static fields ////////////////////////////////////////////////////////

    /**
     * regex to determine links on the entries of a single group.
     */
    private static final Pattern
    singleEntryPattern = Pattern.compile("/rest/v1/ContactDirGrpEnt/ContactDirGroup/\\d+");

    /**
     * regex to determine links on multiple entries of a group.
     */
    private static final Pattern
    multiEntryPattern = Pattern.compile("/rest/v1/ContactDirGrpEnt/\\d+(?:,\\d+)*+/ContactDirGroup/\\d+");
    private static final String PARAM_CONTACT_DIR_ENTRIES = "contactDirEntryIds";
    private static final String PARAM_CONTACT_DIR_GROUP = "ContactDirGroup";

    //~ Methods //////////////////////////////////////////////////////////////

    @Override
    protected Set<Integer> getAllowedMethods() {
        return allowedMethods;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void executeGet(final AppContext ctx, final Connection conn)
            throws ErrorCodeException, SQLException, StatusException {
        final String entry;

        entry = getFullPath();

        // The whole path must match, for example "/rest/v1/ContactDirGrpEnt/ContactDirGroup/17"; a
        // trailing slash or an extra segment makes matches() fail and ends in the
        // wrong-parameter-count error.
        if (singleEntryPattern.matcher(entry).matches()) {
            final Long contactDirGroupId = getLongParam(PARAM_CONTACT_DIR_GROUP);

            // A null group id is rejected before the entry service is called.
            if (contactDirGroupId == null) {
                throw unknownParameterError();
            }
            final List<ContactResultTO> entries;

            entries = SecPkiSessionRegistry.getInstance().getContactDirEntryService()
                    .listGroupEntries(getSessionOrgId(), getSessionUserId(), contactDirGroupId);
            // An empty entry list leaves this map empty, so the rendered page shows no items.
            final Map<String, Object> repsonses = new HashMap<String, Object>();

            for (final ContactResultTO entr: entries) {
                final Map<String, Object> stringMap = TransferObject.toMap(entr);

                // Keyed by the entry's id: an outside contact names no user.
                repsonses.put(String.valueOf(entr.getContactDirEntryId()), stringMap);
            }
            this.resultMap = repsonses;
        } else {
            throw wrongParameterCountError();
        }
    }

    @Override
    protected void executePost(final AppContext ctx, final Connection conn)
            throws SQLException, ErrorCodeException, StatusException {
        final String path;

        path = getFullPath();
        if (singleEntryPattern.matcher(path).matches()) {
            final Long contactDirGroupId;

            contactDirGroupId = getLongParam(PARAM_CONTACT_DIR_GROUP);
            if (contactDirGroupId == null) {
                throw unknownParameterError();
            }
            final List<Long> contactDirEntries;

            contactDirEntries = getLongList(PARAM_CONTACT_DIR_ENTRIES);
            // Only a null list is rejected, and the error names contactDirEntryIds; a non-null
            // list, even an empty one, goes to the service unchanged.
            if (contactDirEntries == null) {
                throw parseParameterError(PARAM_CONTACT_DIR_ENTRIES);
            }
            SecPkiSessionRegistry.getInstance().getContactDirGroupService().addEntriesToGroup(
                    getSessionOrgId(), getSessionUserId(), contactDirGroupId, contactDirEntries);
        } else {
            throw wrongParameterCountError();
        }
    }

    @Override
    protected void executePut(final AppContext ctx, final Connection conn)
            throws ErrorCodeException {
        final String path;

        path = getFullPath();
        // Example path: "/rest/v1/ContactDirGrpEnt/4,9/ContactDirGroup/17", where 4,9 are the ids
        // to remove and 17 is the group.
        if (multiEntryPattern.matcher(path).matches()) {
            final Long contactDirEntryId;

            // Despite its name, this variable holds the group id from the ContactDirGroup
            // parameter, and it is passed to removeEntriesFromGroup as the group.
            contactDirEntryId = getLongParam(PARAM_CONTACT_DIR_GROUP);
            // contactdir group entry id
            final Long[] contactDirGroupEntryIds;

            // The comma-separated ids are read from path parameter 0, so "4,9" in the example
            // gives two ids.
            contactDirGroupEntryIds = getParamLongArray(0);
            if (contactDirEntryId == null) {
                throw unknownParameterError();
            }
            // Both a null array and an empty array are rejected, so the service never receives an
            // empty removal list.
            if (ByteUtils.isNullOrEmpty(contactDirGroupEntryIds)) {
                throw unknownParameterError();
            }

            SecPkiSessionRegistry.getInstance().getContactDirGroupService().removeEntriesFromGroup(
                    getSessionOrgId(), getSessionUserId(), contactDirEntryId,
                    Arrays.asList(contactDirGroupEntryIds));
        } else {
            throw wrongParameterCountError();
        }
    }

    /**
     * Gets panel template.
     *
     * @return the panel template.
     */
    @Override
    public StringBuilder getTemplateBuilder() {
        // Without redirect rendering there is no HTML body, and null is returned.
        if (isRedirectEnabled()) {
            return renderEntryList();
        }
        return null;
    }

    private final StringBuilder renderEntryList() {
        StringBuilder builder;

        builder = buildListPage("contactdirgroupentry");

        // one body item
        StringBuilder panelListItem;

        panelListItem = loadTemplate("pattern/pattern_contactdirgroupentry_listitem.html");

        builder.append(loadTemplate("pattern/pattern_contactdirentry_dialog_create_update_group.html"));
        // The create-group marker is always stripped from the appended dialog; the licence marker
        // is stripped only when the signature portal is not licensed.
        StringUtils.removeMarker(builder, "%create-group-contactdirentry%");

        if (!(AppContext.getCurrent().getLicence().isSignaturePortalLicensed())) {
            StringUtils.removeMarker(builder, "%signatureportal-licence%");
        }

        final Map<String, String> values = new HashMap<String, String>();

        values.put("%contactdirectoryid%", getStringParam("ContactDirectory"));
        // The directory id and group id from the request are written into the page, presumably for
        // its links and dialogs.
        values.put("%contactdirgroupid%", getStringParam(PARAM_CONTACT_DIR_GROUP));
        // get paging values
        addPagingInfo(values, this.resultMap);

        // Page-level markers are replaced before the items are appended, so they do not touch the
        // item HTML.
        StringUtils.replaceMarkers(builder, values);

        // first iterate over resultMap to have sorted list
        for (final String key : getSortedKeys(this.resultMap, "id")) {
            final Map<String, String> values1;

            // Each value is the per-entry map built in executeGet; it is cast back to a map and
            // flattened to strings for marker replacement.
            values1 = toStringMap((Map<String, Object>) this.resultMap.get(key));

            final StringBuilder localItem;

            // Each entry gets a fresh copy, so panelListItem keeps its markers for the next entry.
            localItem = new StringBuilder(panelListItem);
            StringUtils.replaceMarkers(localItem, values1);

            builder.append(localItem);
        }

        // The closing list template is appended only after all items.
        builder.append(loadTemplate("pattern/pattern_listview_end.html"));
        return builder;
    }

    /**
     * Overridden redirect url to the appropriate contact directory from where the request was resolved first.
     *
     * @see RestRequestHandler#getRedirectUrl(AppContext, Connection)
     */
    @Override
    public String getRedirectUrl(final AppContext ctx, final Connection conn) {
        final String fullPath = getFullPath();

        // Only the single-group path gets a computed back link; for a group in directory 5 the
        // link is "/rest/v1/ContactDirGroup/ContactDirectory/5".
        if (singleEntryPattern.matcher(fullPath).matches()) {
            try {
                final ContactDirGroup contactDirGroup =
                        SecPkiSessionRegistry.getInstance().getContactDirGroupService().getContactDirGroup(
                                getLongParam(PARAM_CONTACT_DIR_GROUP));

                if (contactDirGroup != null) {
                    return "/rest/v1/ContactDirGroup/ContactDirectory/" +
                            contactDirGroup.getContactDirectoryId();
                } else {
                    // If no group is found, the default redirect is used.
                    return super.getRedirectUrl(ctx, conn);
                }
            } catch (final ErrorCodeException ex) {
                // A failed lookup is only logged, and the default redirect is used instead of
                // failing the request.
                Logger.logWarning("Failed to get backurl for ContactDirGprEnt endpoint: " +
                                  ex.getMessage());
                return super.getRedirectUrl(ctx, conn);
            }
        }
        return super.getRedirectUrl(ctx, conn);
    }
}

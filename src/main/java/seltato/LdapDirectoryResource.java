/*
 * Serves the REST resource for the session organisation's LDAP directories, choosing the action
 * from the HTTP method and the number of path parameters. Each action first checks a permission
 * named after it through check. Every answer passes through toMap, which strips the password
 * fields. POST builds the directory from the posted fields with read, inserts or replaces it, and
 * then rewrites its use case links.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.ExtLdapUseCase;

/**
 * The external LDAP directories of the session's organization (/rest/v1/LDAPDirectory): GET lists
 * them, GET /{id} gives one with its use cases, POST creates one and POST /{id} changes it (a
 * password left empty keeps the stored one), PUT /{id} deletes it. The fields are those of the LDAP
 * search, with the name, the active flag and the ids of the use cases ("usecases").
 */
public class LdapDirectoryResource extends RestRequestHandler {

    /** Not shown in the answers. */
    private static final String[] PASSWORDS = {"userpwd", "generalpassword"};

    @Override
    protected Set<Integer> getAllowedMethods() {
        return defaultMethods;
    }

    @Override
    protected void executeGet(AppContext appContext, Connection con) throws ErrorCodeException, SQLException, StatusException {
        LdapDirService service = new LdapDirService(appContext, getAuthContext());
        // Without a path parameter the call lists all directories; with one it returns the details
        // of that directory.
        if (getParamCount() == 0) {
            check("getLDAPDirectoryList", appContext, con);
            Map<String, Object> list = new LinkedHashMap<>();
            for (ExtLdapDir directory : service.getDirectories(false, getSessionOrgId(), con)) {
                // The list is keyed by the id as a string, and the LinkedHashMap keeps the order
                // the service returns.
                list.put(String.valueOf(directory.getId()), toMap(directory));
            }
            resultMap = list;
        } else {
            check("getLDAPDirectoryDetails", appContext, con);
            ExtLdapDir directory = service.getDirectory(getParamLong(0), getSessionOrgId(), con);
            resultMap = toMap(directory);
            // Only the use case ids are returned, as an empty list when the directory has none.
            resultMap.put("usecases", directory.getUseCases() == null ? List.of()
                    : directory.getUseCases().stream().map(ExtLdapUseCase::getUseCaseId).toList());
        }
    }

    @Override
    protected void executePost(AppContext appContext, Connection con) throws SQLException, StatusException, ErrorCodeException {
        LdapDirService service = new LdapDirService(appContext, getAuthContext());
        try {
            ExtLdapDir directory;
            if (getParamCount() == 0) {
                check("createExtLdapDirectory", appContext, con);
                // On create there is no stored password, so a blank posted password stays null.
                directory = read(null);
                service.insert(directory, con);
            } else {
                check("updateExtLdapDirectory", appContext, con);
                // The stored directory is loaded within the session organisation, and its password
                // is handed to read so that a blank posted password keeps it.
                ExtLdapDir stored = service.getDirectory(getParamLong(0), getSessionOrgId(), con);
                directory = read(stored.getUserPwd());
                // A key holding only id and orgId selects the row to replace.
                ExtLdapDir key = new ExtLdapDir();
                key.setId(stored.getId());
                key.setOrgId(stored.getOrgId());
                service.replaceBo(directory, key, con);
                // read builds a directory without an id, so the id is copied back for the use case
                // rows and the answer.
                directory.setId(stored.getId());
            }
            List<String> useCases = getStringList("usecases");
            // On create, links are written only when "usecases" is posted. On update they are
            // always rewritten, so POST /5 without "usecases" removes all links of directory 5.
            if (!useCases.isEmpty() || getParamCount() > 0) {
                LdapUseCaseService useCaseService = new LdapUseCaseService(appContext, getAuthContext());
                ExtLdapUseCase ofDirectory = new ExtLdapUseCase();
                ofDirectory.setExtLdapDirId(directory.getId());
                // Deletes every existing link of the directory first, so the posted list replaces
                // the old one instead of merging with it.
                useCaseService.deleteBoCount(ofDirectory, con);
                for (String useCaseId : useCases) {
                    ExtLdapUseCase useCase = new ExtLdapUseCase();
                    useCase.setExtLdapDirId(directory.getId());
                    // A non-numeric use case id throws NumberFormatException, which is answered
                    // with status 400.
                    useCase.setUseCaseId(Long.valueOf(useCaseId));
                    useCaseService.insert(useCase, con);
                }
            }
            resultMap = toMap(directory);
        } catch (BoException | NumberFormatException e) {
            throw new ErrorCodeException("Cannot store the LDAP directory: " + e.getMessage(), 400, e);
        }
    }

    @Override
    protected void executePut(AppContext appContext, Connection con) throws ErrorCodeException, SQLException, StatusException {
        // The permission is checked before the parameter count, so an unauthorised caller gets 403
        // even with wrong parameters.
        check("deleteExtLdapDirectory", appContext, con);
        if (getParamCount() != 1) {
            throw wrongParameterCountError();
        }
        new LdapDirService(appContext, getAuthContext()).deleteDirectory(getParamLong(0), getSessionOrgId(), con);
    }

    private void check(String right, AppContext appContext, Connection con) throws ErrorCodeException {
        // The permission name is the fixed prefix plus the action name, for example ending in
        // ".deleteExtLdapDirectory". A denial gives 403 with the user name.
        if (!AccessChecker.hasPermission("welroren.secsignid.rest.v1.LDAPDirectory." + right, appContext, con)) {
            throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to " + right + ".", 403);
        }
    }

    /** The directory of the posted fields; without a posted password the given one is kept. */
    private ExtLdapDir read(String storedPassword) {
        ExtLdapDir directory = new ExtLdapDir();
        directory.setOrgId(getSessionOrgId());
        directory.setName(getStringValue("name"));
        // Active unless the value is exactly "false" ignoring case, so a missing field means
        // active.
        directory.setActive(!"false".equalsIgnoreCase(getStringValue("active")));
        directory.setUrl(getStringValue("url"));
        directory.setLogin(getStringValue("login"));
        String password = getStringValue("userpwd");
        directory.setUserPwd(StringUtils.isBlank(password) ? storedPassword : password);
        directory.setUsersBaseDn(getStringValue("usersbasedn"));
        directory.setUserGroupBaseDn(getStringValue("usergroupbasedn"));
        directory.setObjectClassUser(getStringValue("objectclassuser"));
        directory.setAttrAccountName(getStringValue("attraccountname"));
        directory.setAttrUserMemberOf(getStringValue("attrusermemberof"));
        directory.setObjectClassGroup(getStringValue("objectclassgroup"));
        directory.setAttrGroupName(getStringValue("attrgroupname"));
        directory.setAttrGroupMember(getStringValue("attrgroupmember"));
        String depth = getStringValue("nestedgroupsdepth");
        // A blank depth means none, and a non-numeric depth leads to a 400 answer in executePost.
        directory.setNestedGroupsDepth(StringUtils.isBlank(depth) ? null : Long.valueOf(depth));
        // True only for "true" ignoring case, so a missing value gives false.
        directory.setResolveName(Boolean.valueOf(getStringValue("resolvename")));
        directory.setAttrOuName(getStringValue("attrouname"));
        directory.setObjectClassOu(getStringValue("objectclassou"));
        return directory;
    }

    private static Map<String, Object> toMap(ExtLdapDir directory) {
        Map<String, Object> map = toDataMap(directory);
        // Removes the keys "userpwd" and "generalpassword" from the data map of every answer.
        for (String password : PASSWORDS) {
            map.remove(password);
        }
        return map;
    }
}

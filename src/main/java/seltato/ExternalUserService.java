/*
 * Reads and writes ExternalUser rows through the inherited example-based finders and replaceBo
 * updates. Lookups and upserts identify a user by org id plus a SHA-256 hex hash of the
 * lower-cased e-mail address, and findByEmailHash treats more than one match for that pair as an
 * error. Upserts either store contact details or keep only the hash, depending on the anonymized
 * flag. The deletion methods clear data through replaceBo updates rather than removing rows, and
 * every method works on the caller's Connection.
 */
package seltato;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import welroren.bo.OrgSchedule;
import welroren.user.bo.ExternalUser;

public class ExternalUserService extends BusinessLogic<ExternalUser> {
    /**
     * Passed to initMissingAttributes by both deleteUserData methods. It names the org id, the
     * e-mail hash and the two date columns.
     */
    private static final List<String> keyAttributes = Collections.unmodifiableList(
            Arrays.asList("orgId", "emailAddressSha256", "dateUsed", "dateCreated")
    );

    /**
     * Columns cleared by inactivity deletion and by anonymized updates. The same names are used
     * when upsertUserDetails clears individual empty values.
     */
    public static final String[] personalAttributes = { "emailAddress", "mobilePhoneNr", "title", "firstName", "lastName" };
    
    public ExternalUserService(AppContext appContext, SecAppServerThread appServer) {
        super(appContext, appServer);
    }

    @Override
    protected ExternalUser newBo() {
        return new ExternalUser();
    }

    /**
     * Reads the licence on every call and logs at info level each time deletion is not licensed.
     * Callers get the plain licence flag back.
     */
    public boolean isDeletionEnabled() {
        var isLicensed = Certificate.getLicence().isExternalUserDeletionLicensed();

        if(!isLicensed){
            Logger.logInfo("External user data deletion thread not started, because it is disabled in the licence.");
        }


        return isLicensed;
    }

    /**
     * Deletion is off unless the org's user config has a positive inactivity setting. A missing
     * config, a null value, 0 or a negative number all leave inactiveDays at or below zero, and
     * nothing runs.
     */
    public void deleteInactiveUsers(OrgSchedule schedule, Connection connection) throws StatusException, SQLException, BoException, ErrorCodeException {
        var orgId = schedule.getOrgId();

        var userConfig = SecPkiSessionRegistry.getInstance().getUserConfigService().getUserConfig(orgId);
        int inactiveDays = -1; // Default value, deletion is disabled
        if(userConfig != null && userConfig.getDelExtUserAftrIna() != null){
            inactiveDays = userConfig.getDelExtUserAftrIna();
        }

        if(inactiveDays > 0){
            // For a setting of 30, lastActive is DateUtils.daysFromNow(-30), and that date is the
            // value of the dateUsed condition below.
            var lastActive = DateUtils.daysFromNow(-inactiveDays);

            Logger.logTrace("Checking external users of org '" + orgId + "' for inactivity of " + inactiveDays + " days " +
                    "(last use date before " + lastActive + ").");
            var pattern = new ExternalUser();
            pattern.setOrgId(orgId);
            pattern.addPatternCondition("dateUsed", 9, lastActive);

            // Only delete data, but don't delete entry
            var newValues = new ExternalUser();
            newValues.setUpdateNullAttributes(personalAttributes);

            // newValues sets no values of its own; it only lists personal columns to null. Matched
            // rows keep their id, hash and dates.
            long affectedRows = replaceBo(newValues, pattern, connection);

            Logger.logTrace("Deleted " + affectedRows + " external user data entries in org '" + orgId + "' for " +
                    "inactivity of " + inactiveDays + " days.");
        }
    }

    public static String hashUsername(String userEmail) throws StatusException {
        if(StringUtils.isNullOrEmpty(userEmail)) {
            throw new StatusException("Cannot encode external user name. External username is null.");
        }

        userEmail = userEmail.toLowerCase();

        Sha256Digest digest = new Sha256Digest();
        digest.update(userEmail.getBytes(StandardCharsets.UTF_8));
        return HexUtil.encode(digest.digest());
    }

    /**
     * Returns null when the org has no user with that address. Null or empty input raises
     * StatusException before any query runs.
     */
    public ExternalUser getByUsername(String userEmail, Long orgId, Connection connection) throws StatusException, SQLException {
        if(StringUtils.isNullOrEmpty(userEmail)) {
            throw new StatusException("Cannot get external user. External username is null.");
        }
        if (orgId == null) {
            throw new StatusException("Cannot get external user. OrgId is null.");
        }

        var hash = hashUsername(userEmail);
        return findByEmailHash(hash, orgId, connection);
    }

    /**
     * Returns null for no match and the single row for one match. Two or more rows for the same
     * org and hash raise StatusException, which the upserts rely on to find at most one existing
     * user.
     */
    private ExternalUser findByEmailHash(String emailHash, Long orgId, Connection connection) throws StatusException, SQLException {
        if(StringUtils.isNullOrEmpty(emailHash)) {
            throw new StatusException("Cannot get external user. External username hash is null.");
        }
        if (orgId == null) {
            throw new StatusException("Cannot get external user. OrgId is null.");
        }

        var pattern = new ExternalUser();
        pattern.setOrgId(orgId);
        pattern.setEmailAddressSha256(emailHash);

        var users = findByExample(pattern, connection);
        if(users.isEmpty()) {
            return null;
        } else if (users.size() > 1) {
            throw new StatusException("Found " + users.size() + " entries in ExternalUser for irg with ID '" + orgId + "' "
                    + "and hash " + emailHash + ". Must be exactly 1.");
        } else {
            return users.get(0);
        }
    }

    public List<ExternalUser> getByOrgId(Long orgId, Connection connection) throws SQLException, StatusException {
        if(orgId == null) {
            throw new StatusException("Cannot get external user. OrgId is null.");
        }
        var pattern = new ExternalUser();
        pattern.setOrgId(orgId);
        return findByExample(pattern, connection);
    }

    /**
     * An empty or null id collection returns an immutable empty list without querying. Otherwise
     * all ids go into one condition with code 12, and a BoException from building it is rethrown
     * as StatusException.
     */
    public List<ExternalUser> getByIds(Collection<Long> ids, Long orgId, Connection connection) throws StatusException, SQLException {
        if(orgId == null) {
            throw new StatusException("Cannot get external user. OrgId is null.");
        }

        if(CollectionUtils.isNullOrEmpty(ids)){
            return Collections.emptyList();
        }
        var pattern = new ExternalUser();
        pattern.setOrgId(orgId);
        try {
            pattern.addPatternCondition("externalUserId", 12, ids);
        } catch (BoException e) {
            throw new StatusException("Cannot set pattern condition for collection of external user ids.", e);
        }
        return findByExample(pattern, connection);
    }

    /**
     * The cut-off is this instant minus one calendar year, taken from the current time on each
     * call.
     */
    public long countActiveLastYear(Connection connection) throws StatusException, SQLException {
        var cal = new GregorianCalendar();
        cal.setTime(new Date());
        cal.add(Calendar.YEAR, -1);
        return countActiveSince(cal.getTime(), connection);
    }

    public long countAllUsers(Connection connection) throws SQLException {
        return countAll(connection);
    }

    /**
     * The pattern sets no org id, unlike most lookups here. The only condition is code 7 on
     * dateUsed, which the error message below calls greater or equal.
     */
    public long countActiveSince(Date since, Connection connection) throws StatusException, SQLException {
        if(since == null) {
            throw new StatusException("Cannot get number of external user active since. Active since date is null.");
        }

        var logon = new ExternalUser();
        try {
            logon.addPatternCondition("dateUsed", 7, since);
        } catch (BoException e) {
            throw new StatusException("Cannot set pattern condition greater or equal for dateUsed: " + e.getMessage(), e);
        }

        return countRows(logon, connection);
    }

    /** Inserts a new or updates an existing external user without personal details.
     * @param userEmail The external user's e-mail address.
     * @param orgId the org's technical ID.
     * @return The external user object after the insert/update.
     * @throws StatusException If anything goes wrong. */
    public ExternalUser upsertUser(String userEmail, boolean isAnonymized, Long orgId, Connection connection) throws StatusException, SQLException {
        // Passes null for every personal field, so in the detailed path an existing user's title,
        // names, phone number and language are all cleared.
        return upsertUserOrAnonymized(userEmail, null,null,null,null,null, isAnonymized, orgId, connection);
    }

    /**
     * Inserts a new or updates an existing external user.
     * @param mobilePhoneNr nullable
     * @param title nullable
     * @param firstName nullable
     * @param lastName nullable
     * @param userLanguage nullable
     */
    public ExternalUser upsertUserOrAnonymized(String userEmail,String mobilePhoneNr, String title, String firstName, String lastName, String userLanguage,boolean anonymized,
                                                        Long orgId, Connection connection) throws StatusException, SQLException {
        // The anonymized flag alone picks the path. In that path the phone, name, title and
        // language arguments are never used.
        if(anonymized){
            return upsertAnonymizedUser(userEmail,  orgId, connection);
        }else{
            return upsertUserDetails(userEmail, mobilePhoneNr, title, firstName, lastName, userLanguage,orgId, connection);
        }
    }

    /** Same as {@link #upsertUserOrAnonymized}, with the arguments in the order of the signer data. */
    public ExternalUser registerExternalSigner(String userEmail, String mobilePhoneNr, String userLanguage, String firstName,
                                               String lastName, String title, boolean anonymized, Long orgId, Connection connection)
            throws StatusException, SQLException {
        // Only reorders the arguments. Language comes third here but sixth in
        // upsertUserOrAnonymized, so a caller that swaps the two signatures gets values in the
        // wrong fields.
        return upsertUserOrAnonymized(userEmail, mobilePhoneNr, title, firstName, lastName, userLanguage, anonymized, orgId, connection);
    }

    /**
     * Inserts or updates an anonymized external user.
     * Only the hash of the user's e-mail address is stored for reference.
     */
    private ExternalUser upsertAnonymizedUser(String userEmail, Long orgId, Connection connection) throws StatusException, SQLException {
        if(StringUtils.isNullOrEmpty(userEmail)) {
            throw new StatusException("Cannot insert or update external user anonymized. External username is null.");
        }
        if (orgId == null) {
            throw new StatusException("Cannot insert or update external user anonymized. OrgId is null.");
        }

        // now is taken once, so on insert dateCreated and dateUsed hold the same instant.
        var now = new Date();
        var emailHash = hashUsername(userEmail);

        // Check if the external user already exists in the DB
        ExternalUser existingUser = findByEmailHash(emailHash, orgId, connection);

        // A new row gets only org id, hash and both dates, and no plain address is stored. The
        // returned object is the one just inserted.
        if(existingUser == null) {
            // Insert new user
            ExternalUser insUser = new ExternalUser();
            insUser.setOrgId(orgId);
            insUser.setEmailAddressSha256(emailHash);
            insUser.setDateCreated(now);
            insUser.setDateUsed(now);

            try {
                insertBo(insUser, connection);
            } catch (BoException e) {
                throw new StatusException("Cannot insert new external user with hash '" + emailHash + "': " + e.getMessage(), e);
            }
            return insUser;
        } else {
            // Update existing user
            ExternalUser keyUser = new ExternalUser();
            keyUser.setId(existingUser.getId());

            ExternalUser updUser = new ExternalUser();
            updUser.setDateUsed(now);
            updUser.setUpdateNullAttributes(personalAttributes);

            try {
                replaceBo(updUser, keyUser, connection);
            } catch (BoException e) {
                throw new StatusException("Cannot update new external user with hash '" + emailHash + "': " + e.getMessage(), e);
            }

            // The returned object carries only the id and dateUsed, not the full row. Callers
            // needing other fields must reload it.
            updUser.setId(existingUser.getId());
            return updUser;
        }
    }

    /** Inserts a new or updates an existing external user.
     * If the user already exists, dateUsed and the e-mail address are always updated, and every optional value
     * that is empty is set to null.
     * @param userEmail The external user's e-mail address.
     * @param mobilePhoneNr Optional mobile phone number of the external user.
     * @param title optional title of the external user.
     * @param firstName optional first name of the external user.
     * @param lastName optional last name of the external user.
     * @param userLanguage optional user language of the external user.
     * @param orgId the org's technical ID.
     * @return The external user object after the insert/update.
     * @throws StatusException If anything goes wrong. */
    private ExternalUser upsertUserDetails(String userEmail, String mobilePhoneNr, String title, String firstName, String
            lastName, String userLanguage,Long orgId, Connection connection) throws StatusException, SQLException {
        if(StringUtils.isNullOrEmpty(userEmail)) {
            throw new StatusException("Cannot insert or update external user. External username is null.");
        }
        if (orgId == null) {
            throw new StatusException("Cannot insert or update external user. OrgId is null.");
        }

        var now = new Date();
        // The address is lower-cased before it is both stored and hashed. The stored address and
        // its hash therefore always describe the same lower-case string.
        userEmail = userEmail.toLowerCase();
        var emailHash = hashUsername(userEmail);

        // Check if the external user already exists in the DB
        ExternalUser existingUser = findByEmailHash(emailHash, orgId, connection);

        // On insert the optional values are copied as given, without the empty-to-null handling
        // that the update path applies.
        if(existingUser == null) {
            // Insert new user
            ExternalUser insUser = new ExternalUser();
            insUser.setOrgId(orgId);
            insUser.setEmailAddress(userEmail);
            insUser.setEmailAddressSha256(emailHash);
            insUser.setTitle(title);
            insUser.setFirstName(firstName);
            insUser.setLastName(lastName);
            insUser.setMobilePhoneNr(mobilePhoneNr);
            insUser.setDateCreated(now);
            insUser.setDateUsed(now);
            insUser.setUserLanguage(userLanguage);

            try {
                insertBo(insUser, connection);
            } catch (BoException e) {
                throw new StatusException("Cannot insert new external user with username '" + userEmail + "': " + e.getMessage(), e);
            }
            return insUser;
        } else {
            // Update existing user
            ExternalUser keyUser = new ExternalUser();
            keyUser.setId(existingUser.getId());

            // Collects column names to null out. For example, title "" and firstName "Ann" set
            // firstName and add "title" to this list.
            var nullAttrs = new ArrayList<String>();

            ExternalUser updUser = new ExternalUser();
            updUser.setDateUsed(now);
            updUser.setEmailAddress(userEmail);
            if(StringUtils.isNullOrEmpty(title)) {
                nullAttrs.add("title");
            } else {
                updUser.setTitle(title);
            }
            if(StringUtils.isNullOrEmpty(firstName)) {
                nullAttrs.add("firstName");
            } else {
                updUser.setFirstName(firstName);
            }
            if(StringUtils.isNullOrEmpty(lastName)) {
                nullAttrs.add("lastName");
            } else {
                updUser.setLastName(lastName);
            }
            if(StringUtils.isNullOrEmpty(mobilePhoneNr)) {
                nullAttrs.add("mobilePhoneNr");
            } else {
                updUser.setMobilePhoneNr(mobilePhoneNr);
            }
            if(StringUtils.isNullOrEmpty(userLanguage)) {
                nullAttrs.add("language");
            } else {
                updUser.setUserLanguage(userLanguage);
            }
            // setUpdateNullAttributes is skipped when every optional value was supplied.
            if(CollectionUtils.isNotEmpty(nullAttrs)) {
                updUser.setUpdateNullAttributes(nullAttrs.toArray(new String[0]));
            }

            try {
                replaceBo(updUser, keyUser, connection);
            } catch (BoException e) {
                throw new StatusException("Cannot update new external user with username '" + userEmail + "': " + e.getMessage(), e);
            }

            // Like the anonymized path, the returned object holds only the id, dateUsed, the
            // address and the non-empty values, not org id, hash or dateCreated.
            updUser.setId(existingUser.getId());
            return updUser;
        }
    }

    /**
     * Covers every external user of the org at once. The affected row count is only logged, so
     * zero rows is not an error.
     */
    public void deleteUserData(Long orgId, Connection connection) throws StatusException, SQLException {
        if(orgId == null) {
            throw new StatusException("Cannot delete data of external user. OrgId is null.");
        }

        var pattern = new ExternalUser();
        pattern.setOrgId(orgId);

        var newObj = new ExternalUser();
        initMissingAttributes(newObj, keyAttributes);

        long affectedRows;
        try {
            affectedRows = replaceBo(newObj, pattern, connection);
        } catch (BoException e) {
            throw new StatusException("Could not delete data of external user in org with ID '" + orgId + "': " + e.getMessage(), e);
        }

        Logger.logInfo("Delete data of " + affectedRows + " external user in org with ID '" + orgId + "'.");
    }

    /**
     * Both org id and user id go into the pattern, so an id from another org matches nothing. Zero
     * rows passes silently.
     */
    public void deleteUserDataById(Long externalUserId, Long orgId, Connection connection) throws StatusException, SQLException {
        if(orgId == null) {
            throw new StatusException("Cannot delete data of external user. OrgId is null.");
        }
        if(externalUserId == null){
            throw new StatusException("Cannot delete data of external user. ExternalUserId is null.");
        }

        var pattern = new ExternalUser();
        pattern.setOrgId(orgId);
        pattern.setId(externalUserId);

        var newObj = new ExternalUser();
        initMissingAttributes(newObj, keyAttributes);

        long affectedRows;
        try {
            affectedRows = replaceBo(newObj, pattern, connection);
        } catch (BoException e) {
            throw new StatusException("Could not delete data of external user in org with ID '" + orgId + "': " + e.getMessage(), e);
        }
        // The check runs after the update has been sent, so undoing it is left to the transaction
        // on the caller's connection.
        if(affectedRows > 1) {
            throw new StatusException("Deleted data of " + affectedRows + " external user with ID '" + externalUserId + "' " +
                    "in org with ID '" + orgId + "'. " +
                    "Must be exactly 1!");
        }
    }


    /**
     * Searches external users of the org whose value in one of the given columns contains the search text,
     * ignoring case.
     *
     * @param maxSearch optional maximum number of results
     */
    public List<ExternalUser> searchUsers(String searchText, String[] searchColumns, String orderByColumn,
                                          boolean ascending, Long maxSearch, Long orgId, Connection connection) throws StatusException, BoException, SQLException, QbePatternConditionException, AnnotationFieldException {
        // Returns an empty list without querying when the text is empty or no columns are given. A
        // null orgId still raises StatusException first.
        if(orgId == null) {
            throw new StatusException("Cannot search external users table. OrgId is null.");
        }

        if (StringUtils.isNullOrEmpty(searchText) || searchColumns == null || searchColumns.length < 1) {
            return Collections.emptyList();
        }

        var pattern = new ExternalUser();

        var searchTextLowerCase = searchText.toLowerCase();
        Logger.logInfo("Looking for external users whose first name, last name or e-mail address starts " +
                "with '" + searchText + "' in SecPKI's database.");

        // Builds one union branch per column, each limited to the org, with function 23 on the
        // column and condition 5. A text of "Ann" becomes the value "%ann%", with wildcards on
        // both sides.
        for(var column: searchColumns) {
            var where = new ExternalUser();
            where.setOrgId(orgId);
            where.addWhereFunctionPattern(column, 23);
            where.addPatternCondition(column, 5, '%' + searchTextLowerCase + '%');
            where.setTableNameForNestedSelect("ExternalUser");

            pattern.addUnionPattern(where);
        }

        // The sort column is concatenated into the sort order, so only names that pass
        // isColumnName are accepted. "lastName" passes, while "lastName desc" fails on the space
        // and raises StatusException.
        if (!StringUtils.isNullOrEmpty(orderByColumn)) {
            var sortColumn = orderByColumn.trim();
            if (!isColumnName(sortColumn)) {
                throw new StatusException("Cannot search external users table. Invalid order by column '" + sortColumn + "'.");
            }
            pattern.setSortOrder(sortColumn + " " + (ascending ? "ASC" : "DESC"));
        }

        if (maxSearch != null) {
            pattern.setMaxBoNr(maxSearch);
        }

        return findByExample(pattern, connection);
    }

    /**
     * Accepts a non-empty string made only of letters, digits, '_' and '.'.
     * Character.isLetterOrDigit also counts non-ASCII letters.
     */
    private static boolean isColumnName(String name) {
        if (name.isEmpty()) {
            return false;
        }
        for (char c : name.toCharArray()) {
            if (!Character.isLetterOrDigit(c) && c != '_' && c != '.') {
                return false;
            }
        }
        return true;
    }

    /**
     * An existing user is returned as found, and dateUsed is not touched. Only a missing user is
     * created, anonymized or not according to the org's setting.
     */
    public ExternalUser getOrCreateUser(String userEmail, Long orgId, Connection connection) throws StatusException, SQLException, ErrorCodeException {
        ExternalUser user = getByUsername(userEmail, orgId, connection);

        if(user != null) {
            return user;
        }

        boolean isAnonymized = SecPkiSessionRegistry.getInstance().getOrgService().getById(orgId).isAnonymizationEnabled();
        return upsertUser(userEmail, isAnonymized, orgId, connection);
    }

    /**
     * replaceBo takes the new values first and the match pattern second, as elsewhere in this
     * class. Here setUserIdPattern holds the new values and externalUser is the pattern, which
     * carries only the hash and no org id.
     */
    public void linkUserByEmailHash(String emailHash, Long participationId, Connection connection) throws LookupException, StatusException, SQLException, BoException {
        var externalUser = new ExternalUser();
        externalUser.setEmailAddressSha256(emailHash);

        var setUserIdPattern = new ExternalUser();
        setUserIdPattern.setUserIdId(participationId);

        replaceBo(setUserIdPattern, externalUser, connection);
    }

}

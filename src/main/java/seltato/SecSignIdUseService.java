/*
 * Searches and lists rows of the AllSecSignIDUse table for an org through the inherited
 * example-based finder. Searches build a pattern with org, optional sort order, row limit and user
 * status filter, then AND on a name condition made of one OR branch per search column, each
 * comparing a lower-cased column with lower-cased text. The static name-filter helpers are public
 * so callers can add the same condition to their own patterns.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.AllSecSignIDUse;

public class SecSignIdUseService extends BusinessLogic<AllSecSignIDUse> {
    /**
     * Status type ids applied by searchSecSignIdUses. searchAllSecSignIdUses passes null instead,
     * which skips the status filter.
     */
    private final static Long[] defaultStatusTypeIds = new Long[]{
            1L,
            4L,
            2L
    };

    public SecSignIdUseService(AppContext appContext, SecAppServerThread appServer) {
        super(appContext, appServer);
    }

    @Override
    protected AllSecSignIDUse newBo() {
        return new AllSecSignIDUse();
    }

    /** The rows matching the filter, in its sort order. */
    public List<AllSecSignIDUse> listSecSignIdUses(AllSecSignIDUse filter, Connection connection) throws SQLException {
        return findByExample(filter, connection);
    }

    @NotNull
    public List<AllSecSignIDUse> searchSecSignIdUses(String searchText, boolean isStartWithSearch,
                                                     String[] searchColumns, String orderByColumn,
                                                     boolean ascending, Long maxSearch, Long orgId,
                                                     Connection connection) throws StatusException, BoException, SQLException, QbePatternConditionException, AnnotationFieldException {
        return searchSecSignIdUsesWithStatus(searchText, isStartWithSearch, searchColumns, orderByColumn, ascending, maxSearch,
                defaultStatusTypeIds, orgId, connection);
    }

    @NotNull
    public List<AllSecSignIDUse> searchAllSecSignIdUses(String searchText, boolean isStartWithSearch,
                                                     String[] searchColumns, String orderByColumn,
                                                     boolean ascending, Long maxSearch, Long orgId,
                                                     Connection connection) throws StatusException, BoException, SQLException, QbePatternConditionException, AnnotationFieldException {
        return searchSecSignIdUsesWithStatus(searchText, isStartWithSearch, searchColumns, orderByColumn, ascending, maxSearch,
                null, orgId, connection);
    }

    @NotNull
    private List<AllSecSignIDUse> searchSecSignIdUsesWithStatus(String searchText, boolean isStartWithSearch,
                                                     String[] searchColumns, String orderByColumn,
                                                     boolean ascending, Long maxSearch, Long[] statusTypeIds, Long orgId,
                                                     Connection connection) throws StatusException, BoException, SQLException,
            QbePatternConditionException, AnnotationFieldException {
        // Empty text or no columns returns an empty list without querying. A null orgId raises
        // StatusException before that check.
        if(orgId == null) {
            throw new StatusException("Cannot search all secsign id use table. OrgId is null.");
        }

        if (StringUtils.isNullOrEmpty(searchText) || ByteUtils.isNullOrEmpty((Object[]) searchColumns)) {
            return Collections.emptyList();
        }

        var pattern = new AllSecSignIDUse();
        pattern.setOrgId(orgId);

        // Same rule as in the external user search: the trimmed column must pass isColumnName
        // before it is concatenated into the sort order.
        if (!StringUtils.isNullOrEmpty(orderByColumn)) {
            var sortColumn = orderByColumn.trim();
            if (!isColumnName(sortColumn)) {
                throw new StatusException("Cannot search all secsign id use table. Invalid order by column '" + sortColumn + "'.");
            }
            pattern.setSortOrder(sortColumn + " " + (ascending ? "ASC" : "DESC"));
        }

        if (maxSearch != null) {
            pattern.setMaxBoNr(maxSearch);
        }

        // A single id is set as a plain attribute value, while two or more go into one condition
        // with code 12 on UserStatusTypeId. A null or empty array adds no status filter.
        if (statusTypeIds != null && statusTypeIds.length > 0){
            if(statusTypeIds.length == 1){
                pattern.setUserStatusTypeId(statusTypeIds[0]);
            } else {
                pattern.addPatternCondition("UserStatusTypeId", 12, Arrays.asList(statusTypeIds));
            }
        }

        Logger.logInfo("Looking for users whose username" + (searchColumns.length > 1 ? ", first name, last name or e-mail address " : " ")
                + (isStartWithSearch ? "starts with" : "=") + "'" + searchText + "' " +
                "in SecPKI's database.");

        // Adds the name condition last, after org, sort, limit and status are set on the same
        // pattern.
        applyNameSearchFilterOrdered(searchText, searchColumns, pattern, isStartWithSearch);

        return findByExample(pattern, connection);
    }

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
     * Returns only the usernames of matching rows, in the order the finder returns them, or an
     * immutable empty list when nothing matches.
     */
    public List<String> getUserNamesByEmail(String emailAddress, boolean startsWithSearch, Long orgId, Connection connection) throws SQLException, StatusException {
        var users = findByEmailAddress(emailAddress, startsWithSearch, orgId, connection);
        if (CollectionUtils.isNullOrEmpty(users)) {
            return Collections.emptyList();
        } else {
            return users.stream()
                    .map(AllSecSignIDUse::getUserName)
                    .collect(Collectors.toList());
        }
    }

    @NotNull
    private List<AllSecSignIDUse> findByEmailAddress(String emailAddress, boolean startsWithSearch, Long orgId, Connection connection) throws SQLException, StatusException {
        if (StringUtils.isNullOrEmpty(emailAddress)) {
            throw new StatusException("Cannot get SecSignId usernames by email address. Email address is null or empty.");
        } else if (orgId == null) {
            throw new StatusException("Cannot get SecSignId usernames by email address. OrgId is null.");
        }

        var pattern = new AllSecSignIDUse();
        // This first value is overwritten in both branches below.
        pattern.setEmailAddress(emailAddress);
        pattern.setOrgId(orgId);

        // With startsWithSearch, the value becomes the lower-cased address and function 23 is
        // applied to the EmailAddress column. No wildcard is added here. Otherwise the address is
        // kept as given.
        if(startsWithSearch) {
            try {
                // Compare against the lower-cased column value
                pattern.setEmailAddress(emailAddress.toLowerCase());
                pattern.addWhereFunctionPattern("EmailAddress", 23);
            } catch (BoException e) {
                throw new StatusException("Cannot set where function for attribute emailAddress: " + e.getMessage(), e);
            }
        } else {
            pattern.setEmailAddress(emailAddress);
        }

        return findByExample(pattern, connection);
    }

    /**
     * Always passes true for startsWithSearch, so each column gets the wildcard condition.
     */
    public static void applyNameSearchFilter(String searchText, String[] searchColumns, AllSecSignIDUse where) throws BoException {
        applyNameSearchFilterOrdered(searchText, searchColumns, where, true);
    }

    /**
     * ANDs the name filter onto where; DEFAULT matches it anywhere in the searchable user fields.
     */
    public static void addNameCondition(String nameFilter, NameMatchMode mode, AllSecSignIDUse where) throws BoException {
        // Searches UserSearchService.searchableFields with startsWithSearch set to true.
        applyNameSearchFilterOrdered(nameFilter, UserSearchService.searchableFields, where, true);
    }

    /**
     * searchColumns must hold at least one entry, since index 0 is read unguarded and an empty
     * array throws. The result is where AND (col0 OR col1 OR ...), with every column lower-cased
     * by function 23.
     */
    public static void applyNameSearchFilterOrdered(String searchText, String[] searchColumns,
                                                    AllSecSignIDUse where, boolean startsWithSearch) throws BoException {
        // The columns are lower-cased by the where function, so the text is lower-cased as well.
        searchText = searchText == null ? null : searchText.toLowerCase();
        var matchSearchConditions = new AllSecSignIDUse();
        matchSearchConditions.addWhereFunctionPattern(searchColumns[0], 23);
        matchSearchConditions.setTableNameForNestedSelect("AllSecSignIDUse");

        addEmailPattern(searchColumns[0], searchText, startsWithSearch, matchSearchConditions);

        where.addAndPattern(matchSearchConditions);

        // Each further column is added as an OR branch of the first column's group, not of where,
        // so the OR stays inside the single AND.
        for (int i = 1; i < searchColumns.length; i++) {
            var columnName = searchColumns[i];
            var matchSearchAnd = new AllSecSignIDUse();
            matchSearchAnd.addWhereFunctionPattern(columnName, 23);
            matchSearchAnd.setTableNameForNestedSelect("AllSecSignIDUse");
            addEmailPattern(columnName, searchText, startsWithSearch, matchSearchAnd);
            matchSearchConditions.addOrPattern(matchSearchAnd);
        }
    }

    /**
     * With startsWithSearch, the text is wrapped as "%ann%" under condition 5. Otherwise it is
     * compared unchanged under condition 0.
     */
    private static void addEmailPattern(String columnName, String searchText, boolean startsWithSearch, AllSecSignIDUse where) throws AnnotationFieldException, QbePatternConditionException, BoException {
        if(startsWithSearch) {
            where.addPatternCondition(columnName, 5, '%' + searchText + '%');
        } else {
            where.addPatternCondition(columnName, 0, searchText);
        }
    }
}

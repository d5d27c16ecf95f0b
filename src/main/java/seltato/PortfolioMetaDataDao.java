package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import welroren.workflow.bo.WflMetaDataType;
import welroren.workflow.bo.WorkflPfMetaData;

/**
 * The metadata of workflow portfolios: named values that the starter or an application stores with
 * a portfolio, optionally typed by a {@link WflMetaDataType}. One name holds one value per
 * portfolio.
 * <p>
 * The names fall in three groups: the redirect data (prefix {@value #REDIRECT_PREFIX}) tells where
 * to send the signer when the workflow ends; other names with a namespace (a dot in the name) are
 * data of the calling application; plain names are data of the customer.
 */
public class PortfolioMetaDataDao extends BusinessLogic<WorkflPfMetaData> {

    /** The prefix of the metadata names that describe the redirect at the end of the workflow. */
    public static final String REDIRECT_PREFIX = "redirectToApplicationAtWorkflowEnd.";

    public PortfolioMetaDataDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected WorkflPfMetaData newBo() {
        return new WorkflPfMetaData();
    }

    /** Whether the name belongs to the redirect at the end of the workflow. */
    public static boolean isRedirectData(String name) {
        // Example: "redirectToApplicationAtWorkflowEnd.url" is redirect data, "app.key"
        // application data, "note" customer data.
        return name != null && name.startsWith(REDIRECT_PREFIX);
    }

    /** Whether the name is one of the calling application: it has a namespace and is no redirect data. */
    public static boolean isAppData(String name) {
        // indexOf greater than 0 excludes a name starting with a dot, which therefore falls in
        // none of the three groups.
        return name != null && name.indexOf('.') > 0 && !isRedirectData(name);
    }

    /** Whether the name is one of the customer: a plain name without namespace. */
    public static boolean isCustomerData(String name) {
        // A name with a dot anywhere, even leading, is not customer data.
        return name != null && name.indexOf('.') < 0;
    }

    /** The values of the entries by their names; a later entry of the same name wins. */
    public static Map<String, String> toMetaMap(List<WorkflPfMetaData> metaData) {
        // The map keeps the position of the first entry of a name with the value of the last. A
        // null list gives an empty map; entries without name are skipped, null values kept.
        final Map<String, String> map = new LinkedHashMap<>();
        if (metaData != null) {
            for (WorkflPfMetaData entry : metaData) {
                if (entry.getName() != null) {
                    map.put(entry.getName(), entry.getValue());
                }
            }
        }
        return map;
    }

    /**
     * The entry of the name in the portfolio, stored by the user when userId is given; null when
     * there is none.
     */
    public WorkflPfMetaData findEntry(Long portfolioId, String name, Long userId, Connection connection) throws SQLException {
        final WorkflPfMetaData pattern = new WorkflPfMetaData();
        pattern.setWorkflPortfolioId(portfolioId);
        pattern.setName(name);
        // Without userId the entry of any user matches.
        if (userId != null) {
            pattern.setUserIdId(userId);
        }
        final List<WorkflPfMetaData> found = findByPattern(pattern, connection);
        // With several matches only the first is returned.
        return found.isEmpty() ? null : found.get(0);
    }

    /** The entries of the portfolio, of the user who stored them when userId is given. */
    public List<WorkflPfMetaData> findByPortfolio(Long portfolioId, Long userId, Connection connection) throws SQLException {
        final WorkflPfMetaData pattern = new WorkflPfMetaData();
        pattern.setWorkflPortfolioId(portfolioId);
        if (userId != null) {
            pattern.setUserIdId(userId);
        }
        return findByPattern(pattern, connection);
    }

    /** All entries that the user stored. */
    public List<WorkflPfMetaData> findAll(Long userId, Connection connection) throws SQLException {
        final WorkflPfMetaData pattern = new WorkflPfMetaData();
        pattern.setUserIdId(userId);
        return findByPattern(pattern, connection);
    }

    /**
     * The entries of the portfolio in the organisation; with withTypes each entry gets its
     * metadata type object as well.
     */
    public List<WorkflPfMetaData> findMetaData(Long portfolioId, Long orgId, boolean withTypes, Connection connection) throws SQLException, StatusException {
        final WorkflPfMetaData pattern = new WorkflPfMetaData();
        pattern.setWorkflPortfolioId(portfolioId);
        pattern.setOrgId(orgId);
        final List<WorkflPfMetaData> entries = findByPattern(pattern, connection);
        // Type ids are collected without duplicates so that all types are read in one lookup.
        if (withTypes && !entries.isEmpty()) {
            final List<Long> typeIds = new ArrayList<>();
            for (WorkflPfMetaData entry : entries) {
                final Long typeId = (Long) getAttributeValue(entry, "wflMetaDataTypeId");
                if (typeId != null && !typeIds.contains(typeId)) {
                    typeIds.add(typeId);
                }
            }
            if (!typeIds.isEmpty()) {
                final Map<Long, WflMetaDataType> types = BusinessLogicRegistry.getInstance(WflMetaDataTypeDao.class).findByIds(typeIds, orgId, connection);
                for (WorkflPfMetaData entry : entries) {
                    // An entry without type id, or whose type is not found in the organisation,
                    // gets null.
                    entry.setMetaDataType(types.get((Long) getAttributeValue(entry, "wflMetaDataTypeId")));
                }
            }
        }
        return entries;
    }

    private static Object getAttributeValue(WorkflPfMetaData entry, String attribute) {
        try {
            return getAttribute(entry, attribute);
        } catch (ReflectiveOperationException e) {
            // A failed reflective read counts as no type id, so the entry stays untyped.
            return null;
        }
    }

    /**
     * Stores the value under the name in the portfolio: the entry of that name is updated when
     * there is one, else a new one is inserted. The type is the resolved type id, or the given one
     * when it could not be resolved.
     */
    public void storeValue(Long portfolioId, String name, String value, Long givenTypeId, Long resolvedTypeId, Long userId,
            Long externalUserId, Long orgId, Connection connection) throws SQLException, StatusException {
        final WorkflPfMetaData entry = new WorkflPfMetaData();
        entry.setWorkflPortfolioId(portfolioId);
        entry.setName(name);
        entry.setValue(value);
        entry.setWflMetaDataTypeId(resolvedTypeId != null ? resolvedTypeId : givenTypeId);
        entry.setUserIdId(userId);
        entry.setExternalUserId(externalUserId);
        entry.setOrgId(orgId);
        // Set on update as well, so an updated entry takes the time of the last store.
        entry.setDateCreated(Long.valueOf(System.currentTimeMillis()));

        // Matched on portfolio and name only, not user or organisation, so one name keeps one
        // value per portfolio whoever stored it.
        final WorkflPfMetaData existing = new WorkflPfMetaData();
        existing.setWorkflPortfolioId(portfolioId);
        existing.setName(name);
        try {
            if (findByPattern(existing, connection).isEmpty()) {
                insertBo(entry, connection);
            } else {
                update(entry, existing, connection);
            }
        } catch (BoException e) {
            throw new StatusException("Cannot store the metadata '" + name + "' of the portfolio with ID '" + portfolioId + "'.", e);
        }
    }

    /** Deletes the entries of the portfolio in the organisation. */
    public long deleteByPortfolioAndOrg(Long portfolioId, Long orgId, Connection connection) throws StatusException, SQLException {
        final WorkflPfMetaData pattern = new WorkflPfMetaData();
        pattern.setWorkflPortfolioId(portfolioId);
        pattern.setOrgId(orgId);
        return deleteBoCount(pattern, connection);
    }
}

/*
 * Data access for workflow metadata types, built on the generic BusinessLogic query-by-example
 * calls: each finder fills a fresh WflMetaDataType with the fields to match (org, short name,
 * input location, active flag) and hands it to findByExample. The static helpers build an unsaved
 * default type and turn a type into a map with its data type name resolved. Lookups by id go
 * through findByIdForOrg, which rejects a row of another org. deleteById builds on it: it clears
 * the references held in WorkflPfMetaData through PortfolioMetaDataDao, then deletes the type row
 * and expects exactly one row to go.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WflMetaDataType;
import welroren.workflow.bo.WorkflPfMetaData;

public class WflMetaDataTypeDao extends BusinessLogic<WflMetaDataType> {

    /**
     * Only builds the object and stores nothing. The type starts inactive, not required anywhere,
     * not free form, at index 0 and with the string data type, so the caller sets whatever differs
     * before saving it. A null or empty short name or a null org id is refused with a
     * StatusException.
     */
    public static WflMetaDataType createDefault(String shortName, Long orgId) throws StatusException {
        if (StringUtils.isNullOrEmpty(shortName)) {
            throw new StatusException("Cannot create a default metadata type object. Shortname is null or empty.");
        }

        if (orgId == null) {
            throw new StatusException("Cannot create a default metadata type object. OrgId is null.");
        }

        WflMetaDataType type = new WflMetaDataType();
        type.setOrgId(orgId);
        type.setShortName(shortName);
        type.setDateCreated(new Date());
        type.setMetaDataTypeIndex(0);
        type.setDataTypeId(DataTypeDao.STRING_TYPE_ID);
        type.setActive(false);
        type.setIsRequired(false);
        type.setIsRequiredInApi(false);
        type.setIsFreeForm(false);
        return type;
    }

    /**
     * If the data type name cannot be resolved, the StatusException is only logged and the map
     * comes back without the datatype key, so callers must not count on that key being present.
     */
    public static Map<String, Object> toMap(WflMetaDataType type) {
        Map<String, Object> map = BusinessLogic.boToMap(type);
        try {
            map.put("datatype", DataTypeDao.getDataTypeName(type.getDataTypeId().intValue()));
        } catch (StatusException ex) {
            Logger.logException(ex);
        }
        return map;
    }

    public WflMetaDataTypeDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected WflMetaDataType newBo() {
        return new WflMetaDataType();
    }

    /**
     * Only the org id is set on the example, whereas findByLocation also requires the active flag.
     */
    @NotNull
    public List<WflMetaDataType> findByOrg(Long orgId, Connection connection) throws SQLException {
        Objects.requireNonNull(orgId, "Cannot get list of metadata types. OrgId is null.");

        WflMetaDataType type = new WflMetaDataType();
        type.setOrgId(orgId);
        return findByExample(type, connection);
    }

    public List<WflMetaDataType> findByLocation(String locationName, Long orgId, Connection connection) throws SQLException, StatusException {
        Objects.requireNonNull(orgId, "Cannot get list of metadata types for location. OrgId is null.");
        Objects.requireNonNull(locationName, "Cannot get list of metadata types for location. Location name is null.");

        // The location name is turned into an id first; if the service returns null, the check
        // below throws a NullPointerException instead of returning an empty list.
        Long locationId = MtDtInputLocTypeService.getLocationIdByName(locationName);

        Objects.requireNonNull(locationId, "Cannot get list of metadata types for location. Found location ID is null.");

        WflMetaDataType type = new WflMetaDataType();
        type.setOrgId(orgId);
        // Only active types of the org at that input location are returned.
        type.setActive(true);
        type.setInputLocationType(locationId);
        return findByExample(type, connection);
    }

    /**
     * Returns null when no row has the id. A row found under another org is not returned but
     * raises a StatusException, so ids of other orgs surface as an error, not as data.
     */
    public WflMetaDataType findByIdForOrg(Long id, Long orgId, Connection connection) throws SQLException, StatusException {
        Objects.requireNonNull(id, "Cannot get of metadata type for ID. ID is null.");
        WflMetaDataType type = findById(id, connection);
        if (type != null) {
            if (!SoapRequestUtils.equalsNullSafe(type.getOrgId(), orgId)) {
                throw new StatusException("The workflow metadata type with ID '" + id + "' belongs to a different org.");
            }
        }
        return type;
    }

    public WflMetaDataType findByName(String name, Long orgId, Connection connection) throws SQLException {
        Objects.requireNonNull(name, "Cannot get of metadata type for ID. ID is null.");

        WflMetaDataType type = new WflMetaDataType();
        type.setOrgId(orgId);
        type.setShortName(name);

        // If several types share the name, the first one in the order findByExample returns wins.
        List<WflMetaDataType> list = findByExample(type, connection);
        return list.isEmpty() ? null : list.get(0);
    }

    public void deleteById(Long id, Long orgId, Connection connection) throws SQLException, StatusException {
        // Going through findByIdForOrg makes a type of another org fail with a StatusException
        // before anything is changed, while an unknown id returns without doing anything.
        WflMetaDataType type = findByIdForOrg(id, orgId, connection);


        if (type == null) {
            return;
        }

        // delete references in WorkflPfMetaData
        // set wflMetaDataTypeId in WorkflPfMetaData to null
        WorkflPfMetaData pfMetaData = new WorkflPfMetaData();
        pfMetaData.setNullAttributes(new String[]{"wflMetaDataTypeId"});

        // Following the comment above, pfMetaData carries the change (wflMetaDataTypeId written as
        // null) and this object selects the rows that still point at the type.
        WorkflPfMetaData pfMetaDataUpdate = new WorkflPfMetaData();
        pfMetaDataUpdate.setWflMetaDataTypeId(type.getId());

        PortfolioMetaDataDao portfolioDao = new PortfolioMetaDataDao(context, session);
        try {
            // Done before the delete, so that no portfolio metadata row is left referring to the
            // removed type; a BoException here stops the method before the delete.
            portfolioDao.update(pfMetaData, pfMetaDataUpdate, connection);
        } catch (BoException ex) {
            throw new StatusException("Cannot update and set references to null in WorkflPfMetaData in order to delete the workfloe metadata type with ID '" + id + ".", ex);
        }

        // delete type
        WflMetaDataType typeFilter = new WflMetaDataType();
        // The delete filter repeats the org id, so only the org's own row can match.
        typeFilter.setId(id);
        typeFilter.setOrgId(orgId);
        long deleted = deleteBoCount(typeFilter, connection);

        // Zero deleted rows right after the type was found, or more than one row for a single id,
        // both end in a StatusException.
        if (deleted == 0) {
            throw new StatusException("Deleted no entry in WorkflPfMetaData but the entry exists.");
        }
        if (deleted > 1) {
            throw new StatusException("Deleted " + deleted + " number of entries in WorkflPfMetaData with ID '" + id + "'. Must be exactly 1!");
        }
    }

    /**
     * Every type matching the given example has its workflow context cleared. The loaded row
     * itself, with workflowcontextid marked null, is written through replaceBo onto the row
     * selected by its id alone, one update per match.
     */
    final void deleteContexts(@NotNull WflMetaDataType type, Connection connection) throws SQLException, BoException, StatusException {
        Objects.requireNonNull(type, "Cannot delete context in WflMetaDataType. Given WflMetaDataType must not be null.");
        List<WflMetaDataType> list = findByExample(type, connection);

        for (WflMetaDataType metaDataType : list) {
            WflMetaDataType toDelete = new WflMetaDataType();
            toDelete.setId(metaDataType.getId());
            metaDataType.setNullAttributes(new String[]{"workflowcontextid"});
            metaDataType.setWorkflowContextId(null);
            replaceBo(metaDataType, toDelete, connection);
        }
    }

    /**
     * A null or empty list gives an empty map without a query. A single id goes through
     * findByIdForOrg, so an id of another org throws there; with two or more ids the org id is
     * part of the query, and such ids are simply missing from the map. The empty and single-entry
     * results are immutable maps.
     */
    public Map<Long, WflMetaDataType> findByIds(List<Long> ids, Long orgId, Connection connection) throws SQLException, StatusException {
        if (CollectionUtils.isNullOrEmpty(ids)) {
            return Collections.emptyMap();
        } else if (ids.size() == 1) {
            WflMetaDataType type = findByIdForOrg(ids.get(0), orgId, connection);
            if (type == null) {
                return Collections.emptyMap();
            }
            return Collections.singletonMap(type.getId(), type);
        }

        WflMetaDataType type = new WflMetaDataType();
        type.setOrgId(orgId);
        try {
            // The whole id list is set as the value of the WflMetaDataTypeId attribute, and the
            // result is keyed by each row's id. For example, ids [4, 9] of which only 9 exists in
            // the org yield a map holding just 9.
            type.setAttribute("WflMetaDataTypeId", 12, ids);
        } catch (BoException ex) {
            throw new StatusException("Cannot set QBEPattern IN for WflMetaDataType: " + ex.getMessage(), ex);
        }

        List<WflMetaDataType> result = findByExample(type, connection);
        if (result.isEmpty()) {
            return Collections.emptyMap();
        }

        return result.stream().collect(Collectors.toMap(WflMetaDataType::getId, Function.identity()));
    }
}

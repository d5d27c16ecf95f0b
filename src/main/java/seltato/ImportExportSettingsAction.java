/*
 * Exports and imports configuration tables as JSON, keyed per table as "db_<table>" with a
 * companion "hmac_<table>" string computed from the sorted JSON of the rows. GET with
 * Configuration=SigAnnotation or UserGroup exports one or six tables, each scoped to the session
 * organisation when it has an orgId column, and saves each exported table gzipped as a
 * ConfigImpExport record. POST with Import checks an uploaded file's tables against their
 * companion strings and stores the accepted ones as a record. POST with Confirm loads such a
 * record by id and writes its rows to the database, replacing found rows and upserting the rest.
 * Tables map to entities and business logic through a static name lookup, and setters are found by
 * case-insensitive reflection.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import welroren.bo.CnfgImpExpTables;
import welroren.bo.ConfigImpExport;
import welroren.bo.SigAnnotation;
import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.GenGrpHierarchy;
import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.UsrGrpExtGrpMap;
import welroren.workflow.bo.WflPresetGrps;
import welroren.workflow.bo.WorkflowPreset;

public class ImportExportSettingsAction extends RestRequestHandler {

    /**
     * Table names are resolved once at class load from each entity's business logic; lookupBo,
     * exportTable and the other switches compare incoming names against these seven constants.
     */
    private static final String sigAnnotationTable =
            BusinessLogicRegistry.getInstance(SigAnnotationDao.class).getTableName(new SigAnnotation());

    private static final String extUserGroupTable =
            new ExtUserGroupService(AppContext.getInstance(), null).getTableName(new ExtUserGroup());

    private static final String genericUserGroupTable =
            new GenericUserGroupBo(AppContext.getInstance(), null).getTableName(new GenericUserGroup());

    private static final String usrGrpExtGrpMapTable =
            new GroupAssignmentService(AppContext.getInstance(), null).getTableName(new UsrGrpExtGrpMap());

    private static final String genGrpHierarchyTable =
            new GenGrpHierarchyDao(AppContext.getInstance(), null).getTableName(new GenGrpHierarchy());

    private static final String wflPresetGrpsTable =
            new WorkflowPresetGroupMapper(AppContext.getInstance(), null).getTableName(new WflPresetGrps());

    private static final String workflowPresetTable =
            BusinessLogicRegistry.getInstance(WorkflowPresetDao.class).getTableName(new WorkflowPreset());

    /**
     * Returns a new, empty entity for the table, or null for a name matching no constant.
     */
    @SuppressWarnings("deprecation")
    private static Entity getBo(final String tableName) {
        return (Entity) lookupBo(tableName, false);
    }

    /**
     * Returns the registered business logic for the table, or null for a name matching no
     * constant.
     */
    @SuppressWarnings("deprecation")
    private static BusinessLogic<?> getBl(final String tableName) {
        return (BusinessLogic<?>) lookupBo(tableName, true);
    }

    /**
     * This method exists only as the common denominator of getBo() and getBl() methods.
     *
     * @param tableName    the name of table, to map with a bo/bl.
     * @param fetchFromReg flag, to indicate whether to create a new object or fetch from the registry.
     * @return the object mapped to the given table name.
     */
    @Deprecated
    private static Object lookupBo(final String tableName, final boolean fetchFromReg) {
        // The checks run in order and the first match wins; for the sigAnnotation table, for
        // example, the result is a new SigAnnotation when fetchFromReg is false and the registered
        // SigAnnotationDao when it is true.
        if (sigAnnotationTable.equals(tableName)) {
            return fetchFromReg
                    ? BusinessLogicRegistry.getInstance(SigAnnotationDao.class)
                    : new SigAnnotation();
        }
        if (extUserGroupTable.equals(tableName)) {
            return fetchFromReg
                    ? BusinessLogicRegistry.getInstance(ExtUserGroupService.class)
                    : new ExtUserGroup();
        }
        if (genericUserGroupTable.equals(tableName)) {
            return fetchFromReg
                    ? BusinessLogicRegistry.getInstance(GenericUserGroupBo.class)
                    : new GenericUserGroup();
        }
        if (usrGrpExtGrpMapTable.equals(tableName)) {
            return fetchFromReg
                    ? BusinessLogicRegistry.getInstance(GroupAssignmentService.class)
                    : new UsrGrpExtGrpMap();
        }
        if (genGrpHierarchyTable.equals(tableName)) {
            return fetchFromReg
                    ? BusinessLogicRegistry.getInstance(GenGrpHierarchyDao.class)
                    : new GenGrpHierarchy();
        }
        if (wflPresetGrpsTable.equals(tableName)) {
            return fetchFromReg
                    ? BusinessLogicRegistry.getInstance(WorkflowPresetGroupMapper.class)
                    : new WflPresetGrps();
        }
        if (workflowPresetTable.equals(tableName)) {
            return fetchFromReg
                    ? BusinessLogicRegistry.getInstance(WorkflowPresetDao.class)
                    : new WorkflowPreset();
        }

        return null;
    }

    /**
     * Returns null for every table, which makes importTable match imported rows by their "id"
     * value.
     */
    private static String getMappingKey(final String tableName) {
        if (sigAnnotationTable.equals(tableName)) {
            return null;
        }

        return null;
    }

    /**
     * Compares the name case-insensitively with the entity's declared attributes, so JSON keys
     * such as "OrgId" and "orgid" both match.
     */
    private static boolean hasAttribute(final String aName, final Entity aBo) {
        return Arrays.stream(aBo.defAttributes()).anyMatch(attr -> StringUtils.equalsIgnoreCase(attr, aName));
    }

    /**
     * Lists the attributes held as Base64 text, comma-separated; tables other than the
     * sigAnnotation table have none.
     */
    private static String getBase64Attributes(final String tableName) {
        if (sigAnnotationTable.equals(tableName)) {
            return "signericonimg,backgroundimg";
        }

        return "";
    }

    /**
     * This is a substring test on that list, so for the sigAnnotation table "backgroundimg"
     * matches, while for any other table the list is empty and no non-empty name matches.
     */
    private static boolean isBase64Attribute(final String tableName, final String attrName) {
        return getBase64Attributes(tableName).contains(attrName);
    }

    /**
     * Decodes the text to bytes first, then stores them through the typed SigAnnotation setter; a
     * name or table without a branch here raises an internal error.
     */
    private static void setBase64Value(final String strValue, final String attrName,
                                       final String tableName, final Entity bo) throws ErrorCodeException {
        final byte[] value = Base64Codec.decode(strValue);
        if (sigAnnotationTable.equals(tableName)) {
            final SigAnnotation anno = (SigAnnotation) bo;

            if (attrName.equals("signericonimg")) {
                anno.setSignerIconImg(value);
            } else if (attrName.equals("backgroundimg")) {
                anno.setBackgroundImg(value);
            } else {
                throw internalError("Failed to decode base64 encoded value. No such base64 encoded value name('"
                + attrName + "') for the table('" + tableName + "')");
            }
        } else {
            throw internalError("Failed to decode base64 encoded value. The table('"
                    + tableName + "') is not supported");
        }
    }

    @Override
    protected Set<Integer> getAllowedMethods() {
        // Returns the shared methods set unchanged, so this class adds no filtering of its own.
        return methods;
    }

    @Override
    protected void executeGet(final AppContext aContext, final Connection aConn)
            throws SQLException, StatusException, ErrorCodeException {
        // Export requests are served only when redirect is enabled; otherwise the parameter count
        // is reported as wrong.
        if (isRedirectEnabled()) {
            final String cfgType = getStringParam("Configuration");

            if ("SigAnnotation".equals(cfgType)) {
                // The export map holds both the rows and their companion string, but only the
                // "db_" rows are re-serialised to sorted JSON and saved as an export record.
                this.resultMap = exportTable(sigAnnotationTable, aContext, aConn);
                final String json = JsonFormatter.toSortedJson((Map<?, ?>) this.resultMap.get("db_" + sigAnnotationTable));

                try {
                    saveSettings(json.getBytes(StandardCharsets.UTF_8), aContext, aConn, sigAnnotationTable);
                } catch (BoException e) {
                    final String msg1 = "Failed to save the process in the DB!";
                    Logger.logError(msg1 + " Accessing the DB failed.");
                    // A failure to store the export record is reported as a 400 error.
                    throw new ErrorCodeException(msg1, 400, e);
                }
            } else if ("UserGroup".equals(cfgType)) {
                this.resultMap = exportUserGroups(aContext, aConn);
            } else {
                // Any other Configuration value is rejected as an unknown parameter.
                throw unknownParameterError();
            }
        } else {
            throw wrongParameterCountError();
        }
    }

    /**
     * Exports six tables in a fixed order, merging each table's "db_" and "hmac_" entries into one
     * map and saving that table's rows as its own export record right after exporting it. Keys
     * cannot collide because each contains its table name.
     */
    private final Map<String, Object> exportUserGroups(final AppContext aContext, final Connection aConn)
            throws ErrorCodeException, SQLException, StatusException {
        // The first table's map is copied into a HashMap so that later putAll calls can add the
        // other tables.
        final Map<String, Object> usrGrpMap = new HashMap<>(
                exportTable(extUserGroupTable, aContext, aConn)
        );
        String json = JsonFormatter.toSortedJson((Map<?, ?>) usrGrpMap.get("db_" + extUserGroupTable));

        try {
            saveSettings(json.getBytes(StandardCharsets.UTF_8), aContext, aConn, extUserGroupTable);
        } catch (BoException e) {
            final String msg = "Failed to save the process in the DB!";
            Logger.logError(msg + " Accessing the DB failed.");
            throw new ErrorCodeException(msg, 400, e);
        }

        // Each following table is exported, merged and saved the same way; the saved JSON is read
        // back from the merged map's entry for that table.
        usrGrpMap.putAll(exportTable(genericUserGroupTable, aContext, aConn));
        json = JsonFormatter.toSortedJson((Map<?, ?>) usrGrpMap.get("db_" + genericUserGroupTable));

        try {
            saveSettings(json.getBytes(StandardCharsets.UTF_8), aContext, aConn, genericUserGroupTable);
        } catch (BoException e) {
            final String msg = "Failed to save the process in the DB!";
            Logger.logError(msg + " Accessing the DB failed.");
            throw new ErrorCodeException(msg, 400, e);
        }

        usrGrpMap.putAll(exportTable(genGrpHierarchyTable, aContext, aConn));
        json = JsonFormatter.toSortedJson((Map<?, ?>) usrGrpMap.get("db_" + genGrpHierarchyTable));

        try {
            saveSettings(json.getBytes(StandardCharsets.UTF_8), aContext, aConn, genGrpHierarchyTable);
        } catch (BoException e) {
            final String msg = "Failed to save the process in the DB!";
            Logger.logError(msg + " Accessing the DB failed.");
            throw new ErrorCodeException(msg, 400, e);
        }

        usrGrpMap.putAll(exportTable(usrGrpExtGrpMapTable, aContext, aConn));
        json = JsonFormatter.toSortedJson((Map<?, ?>) usrGrpMap.get("db_" + usrGrpExtGrpMapTable));

        try {
            saveSettings(json.getBytes(StandardCharsets.UTF_8), aContext, aConn, usrGrpExtGrpMapTable);
        } catch (BoException e) {
            final String msg = "Failed to save the process in the DB!";
            Logger.logError(msg + " Accessing the DB failed.");
            throw new ErrorCodeException(msg, 400, e);
        }

        usrGrpMap.putAll(exportTable(wflPresetGrpsTable, aContext, aConn));
        json = JsonFormatter.toSortedJson((Map<?, ?>) usrGrpMap.get("db_" + wflPresetGrpsTable));

        try {
            saveSettings(json.getBytes(StandardCharsets.UTF_8), aContext, aConn, wflPresetGrpsTable);
        } catch (BoException e) {
            final String msg = "Failed to save the process in the DB!";
            Logger.logError(msg + " Accessing the DB failed.");
            throw new ErrorCodeException(msg, 400, e);
        }

        usrGrpMap.putAll(exportTable(workflowPresetTable, aContext, aConn));
        json = JsonFormatter.toSortedJson((Map<?, ?>) usrGrpMap.get("db_" + workflowPresetTable));

        try {
            saveSettings(json.getBytes(StandardCharsets.UTF_8), aContext, aConn, workflowPresetTable);
        } catch (BoException e) {
            final String msg = "Failed to save the process in the DB!";
            Logger.logError(msg + " Accessing the DB failed.");
            throw new ErrorCodeException(msg, 400, e);
        }

        return usrGrpMap;
    }

    /**
     * Loads one supported table's rows and returns a map with "db_<table>" holding the rows keyed
     * by id, plus "hmac_<table>" holding the quoted sorted JSON of those rows, which
     * importSettings recomputes to check an upload.
     */
    @SuppressWarnings("unchecked")
    private final Map<String, Object> exportTable(final String tableName, final AppContext aContext, final Connection aConn)
            throws ErrorCodeException, SQLException {
        BusinessLogic bl;
        Entity bo;

        try {
            // An unknown name throws inside the try, so it is caught below and rethrown as the
            // same generic internal error as a lookup failure.
            if (tableName.equals(extUserGroupTable)) {
                bl = getBl(extUserGroupTable);
                bo = getBo(extUserGroupTable);
            } else if (tableName.equals(genericUserGroupTable)) {
                bl = getBl(genericUserGroupTable);
                bo = getBo(genericUserGroupTable);
            } else if (tableName.equals(genGrpHierarchyTable)) {
                bl = getBl(genGrpHierarchyTable);
                bo = getBo(genGrpHierarchyTable);
            } else if (tableName.equals(usrGrpExtGrpMapTable)) {
                bl = getBl(usrGrpExtGrpMapTable);
                bo = getBo(usrGrpExtGrpMapTable);
            } else if (tableName.equals(wflPresetGrpsTable)) {
                bl = getBl(wflPresetGrpsTable);
                bo = getBo(wflPresetGrpsTable);
            } else if (tableName.equals(workflowPresetTable)) {
                bl = getBl(workflowPresetTable);
                bo = getBo(workflowPresetTable);
            } else if (tableName.equals(sigAnnotationTable)) {
                bl = getBl(sigAnnotationTable);
                bo = getBo(sigAnnotationTable);
            } else {
                Logger.logVerbose("Unknown table name was requested for export: " + tableName);
                throw internalError("Failed to create the setting export!");
            }
        } catch (Exception e) {
            Logger.logError("Failed to get BO and/or BL for the table:" + tableName);
            throw createInternalError("Failed to create the setting export!", e);
        }

        final List<Entity> boList;
        final Map<String, Map<String, ?>> dbObjects = new HashMap<>();
        final Map<String, Object> jsonMap = new HashMap<>();

        // Tables with an orgId column are restricted to the session's organisation.
        if (Arrays.stream(bo.defAttributes()).anyMatch(attr -> "orgId".equalsIgnoreCase(attr))) {
            // A fresh entity with only orgId set serves as the query example, so findByExample
            // returns just the session organisation's rows; the setter is found by reflection, so
            // any entity class with a setOrgId method works.
            Entity fBo = null;
            try {
                fBo = getBo(tableName);
                final Method sMthd = findSetter(fBo.getClass(), "setOrgId");

                sMthd.invoke(fBo, getSessionOrgId());
                boList = (List<Entity>) bl.findByExample(fBo, aConn);
            } catch (Exception e) {
                final String msg = "Failed to get BO obeject or set orgId to export table: " + tableName;
                Logger.logVerbose(msg);
                Logger.logException(e);
                throw new ErrorCodeException(msg, e);
            }
        } else {
            // Tables without an orgId column are exported in full.
            boList = (List<Entity>) bl.loadAll(aConn);
        }

        for (Entity vBo : boList) {
            // Annotations use a dedicated converter. Preset-group links are keyed by
            // workflowPresetId_genericUserGroupId, so preset 4 and group 9 give "4_9". All other
            // rows are keyed by their id.
            if (tableName.equals(sigAnnotationTable)) {
                dbObjects.put(
                        vBo.getId().toString(),
                        SigAnnotationService.annotationToMap((SigAnnotation) vBo)
                );
            } else if (tableName.equals(wflPresetGrpsTable)) {
                final WflPresetGrps grp = (WflPresetGrps) vBo;
                dbObjects.put(
                        grp.getWorkflowPresetId() + "_" + grp.getGenericUserGroupId(),
                        toDataMap(vBo)
                );
            } else {
                dbObjects.put(vBo.getId().toString(), toDataMap(vBo));
            }
        }
        jsonMap.put("db_" + tableName, dbObjects);
        // Because the JSON is sorted, the companion string does not depend on HashMap iteration
        // order.
        final String dbObjectsHmac = BusinessLogic.quoteName(JsonFormatter.toSortedJson(dbObjects));

        jsonMap.put("hmac_" + tableName, dbObjectsHmac);

        return jsonMap;
    }

    @Override
    protected void executePost(final AppContext aContext, final Connection aConn)
            throws SQLException, StatusException, ErrorCodeException {
        // Import stages an uploaded file, while Confirm applies a staged record whose id comes
        // from the "id" parameter.
        if (isRedirectEnabled()) {
            if (hasAnyParam("Import")) {
                importSettings(aContext, aConn);
            } else if (hasAnyParam("Confirm")) {
                importTable(getParameter("id"), aContext, aConn);
            } else {
                throw unknownParameterError();
            }
        } else {
            throw wrongParameterCountError();
        }
    }

    /**
     * Applies a stored settings record to the database. The record is gunzipped and parsed, and
     * each top-level key is taken as a table name whose value holds rows keyed by an id string.
     * For each row, an existing database row is looked up and the row's attributes are copied onto
     * an entity by reflection. The entity is then either replaced or upserted.
     */
    @SuppressWarnings("unchecked")
    private final <B extends Entity> void importTable(final String id, final AppContext aContext, final Connection aConn)
            throws ErrorCodeException, SQLException, StatusException {
        byte[] zippedJson;

        try {
            // The id parameter must be a decimal number, since Long.valueOf throws
            // NumberFormatException otherwise.
            zippedJson = readSettings(aContext, Long.valueOf(id), aConn);
        } catch (IOException e) {
            final String msg = "An error occured when reading the imported JSON.";
            throw createInternalError(msg, e);
        }

        final JsonObject jsonMap;

        try {
            jsonMap = JsonParser.parse(zippedJson);
        } catch (JsonParseException e) {
            final String msg = "Failed to parse the JSON from DB!";
            throw new ErrorCodeException(msg, 400, e);
        }

        // Keys here are bare table names, because importSettings stored the accepted tables with
        // the "db_" prefix removed.
        for (Map.Entry<?, ?> tableEntry : jsonMap.getEntries().entrySet()) {
            // the name of the table
            final String tableName = (String) tableEntry.getKey();
            final Map<String, Map<String, Object>> dbEntries = (Map<String, Map<String, Object>>) tableEntry.getValue();
            final BusinessLogic bl;

            // Any exception while resolving the table's entity or business logic is reported as an
            // unknown table with status 400.
            try {
                getBo(tableName);
                bl = getBl(tableName);
            } catch (Exception e) {
                final String msg = "Couldn't find the affected table!";
                Logger.logError(msg + " Can't create the BO/BL for : " + tableName);
                throw new ErrorCodeException(msg, 400, e);
            }

            final String mappingKey = getMappingKey(tableName);
            for (Map.Entry<String, Map<String, Object>> dbObjectEntry : dbEntries.entrySet()) {
                final String dbObjectId = dbObjectEntry.getKey();
                Entity bo2;
                final Entity boFrm;

                try {
                    // Each row gets two entities: bo2 receives the imported values, and boFrm
                    // holds only the key used to find the existing row.
                    bo2 = getBo(tableName);
                    boFrm = getBo(tableName);
                } catch (Exception e) {
                    final String msg = "Couldn't find the affected table!";
                    Logger.logError(msg + " Can't create the BO for : " + tableName);
                    throw new ErrorCodeException(msg, 400, e);
                }

                final Map<String, Object> dbObject = dbObjectEntry.getValue();
                Long boId = null;
                boolean updateMode = false;

                // With a mapping key, a row is matched by that key's value instead of its id: the
                // value is set on boFrm, and the row is then searched for by example.
                if (StringUtils.hasText(mappingKey)) {
                    try {
                        final Object mapKeyId = dbObject.get(mappingKey);
                        final Method sMthd = findSetter(bo2.getClass(), "set" + mappingKey);
                        if (sMthd == null) {
                            throw new ErrorCodeException("No setter for mappingKey found.");
                        }
                        final Class<?> paramType = sMthd.getParameterTypes()[0];

                        // JSON numbers arrive as Long, so a Long is narrowed with intValue when
                        // the setter takes an Integer; for example, 7L becomes 7.
                        if (mapKeyId != null
                                && !paramType.isInstance(mapKeyId)
                                && paramType == Integer.class) {
                            sMthd.invoke(boFrm, ((Long) mapKeyId).intValue());
                        } else {
                            sMthd.invoke(boFrm, mapKeyId);
                        }
                    } catch (IllegalAccessException
                            | IllegalArgumentException
                            | InvocationTargetException
                            | ErrorCodeException e) {
                        Logger.logVerbose("Can't import the table '" + tableName + "' " +
                                "as the setter for " + mappingKey + " cannot be loaded!");
                        throw new ErrorCodeException("Failed to import settings! " +
                                "Critical error! Please contact your admin!", 500, e);
                    }

                    final List<B> dbObjs = (List<B>) bl.findByExample(boFrm, aConn);

                    // No match leaves update mode off, so the row is inserted; a single match
                    // switches to replace; more than one match aborts as a critical error.
                    if (!dbObjs.isEmpty()) {
                        if (dbObjs.size() == 1) {
                            updateMode = true;
                        } else if (dbObjs.size() > 1) {
                            Logger.logVerbose("Can't import the table '" + tableName + "' " +
                                    "as the mappingKey '" + mappingKey + "' has duplicate entries!");
                            throw new ErrorCodeException("Failed to import settings! " +
                                    "Critical error! Please contact your admin!", 500);
                        }
                    }
                } else {
                    // Without a mapping key, the exported id is reused. If findById finds the row,
                    // bo2 becomes the loaded entity and is updated. A StatusException is treated
                    // as not found, so bo2 stays a fresh entity and is inserted.
                    boId = (Long) dbObject.get("id");
                    try {
                        bo2 = bl.findById(boId, aConn);
                        updateMode = true;
                    } catch (StatusException e) {
                        // could be ignored
                    }
                }

                // Collects the attributes whose imported value is null, so that an update can pass
                // them to setNullAttributes.
                final List<String> toBeNulled = new LinkedList<>();
                for (Map.Entry<String, Object> attr : dbObject.entrySet()) {
                    final String attrName = attr.getKey();

                    // Base64 attributes are decoded into bytes; other keys are copied only when
                    // the entity declares them, so JSON keys the entity lacks are skipped.
                    if (isBase64Attribute(tableName, attrName)) {
                        setBase64Value((String) attr.getValue(), attrName, tableName, bo2);
                    } else if (hasAttribute(attrName, bo2)) {
                        Object attrVal = attr.getValue();
                        final Method sMthd = findSetter(bo2.getClass(), "set" + attrName);
                        if (sMthd == null) {
                            Logger.logVerbose("Can't import '" + tableName + "." +
                                    dbObjectId + "." + attrName + "' with the value: " + attrVal);

                            throw new ErrorCodeException("Failed to import settings!", 500);
                        }

                        // Whatever orgId the file carries is replaced with the session's, so
                        // imported rows land in the importing organisation.
                        if ("orgid".equalsIgnoreCase(attrName)) {
                            attrVal = getSessionOrgId();
                        }

                        try {
                            Class<?> paramType = sMthd.getParameterTypes()[0];

                            // JSON parsing yields Long and Double, so values are narrowed for
                            // Integer or Float setters, for example 2.5 as Double becomes 2.5f;
                            // other mismatched values reach invoke unchanged.
                            if (attrVal != null && !paramType.isInstance(attrVal)) {
                                if (paramType == Integer.class) {
                                    attrVal = ((Long) attrVal).intValue();
                                } else if (paramType == Float.class) {
                                    attrVal = ((Double) attrVal).floatValue();
                                }
                            }

                            sMthd.invoke(bo2, attrVal);

                            if (attrVal == null) {
                                toBeNulled.add(attrName);
                            }
                        } catch (IllegalAccessException
                                | IllegalArgumentException
                                | InvocationTargetException e) {
                            Logger.logVerbose("Can't import '"
                                    + tableName + "." + dbObjectId + "." + attrName + "' with the value: " + attrVal);
                            Logger.logException(e);

                            // In update mode, a value that cannot be set is logged and skipped,
                            // keeping the loaded value; for a new row, the import aborts instead.
                            if (!updateMode) {
                                throw new ErrorCodeException("Failed to import settings!", 500, e);
                            }
                        }
                    }
                }

                if (updateMode && !toBeNulled.isEmpty()) {
                    bo2.setNullAttributes(toBeNulled.toArray(new String[0]));
                }

                try {
                    // In id mode, the exported id is put on both entities; boFrm identifies the
                    // row to replace, and bo2 carries the new values.
                    if (updateMode) {
                        if (!StringUtils.hasText(mappingKey)) {
                            bo2.setId(boId);
                            boFrm.setId(boId);
                        }
                        // boFrm has been used to find the BO, by properties.
                        bl.replaceBo(bo2, boFrm, aConn);
                    } else {
                        // Rows that were not found are upserted as new entities.
                        bl.upsertBo(bo2, aConn);
                    }
                } catch (BoException | StatusException | SQLException e) {
                    Logger.logVerbose("Failed to update an entry in the DB");
                    throw new ErrorCodeException("Failed to import settings!", 500, e);
                }
            }
            // The flag is set after each table, so it is present once at least one table has been
            // processed.
            this.resultMap.put("success", Boolean.TRUE);
        }
    }

    /**
     * Per-instance cache from class name to that class's public methods keyed by lower-case name,
     * created lazily on first use.
     */
    private Map<String, Map<String, Method>> cachedMethods;
    private final Method findSetter(final Class<?> clazz, final String methodName) {
        if (this.cachedMethods == null) {
            this.cachedMethods = new HashMap<>();
        }

        Map<String, Method> methodMap = this.cachedMethods.get(clazz.getName());

        if (methodMap == null) {
            // Overloads share a lower-case name, and the merge keeps the one getMethods returned
            // first, so the parameter type used later depends on that order.
            methodMap = Arrays.stream(clazz.getMethods())
                .collect(Collectors.toMap(
                        method -> method.getName().toLowerCase(),
                        Function.identity(),
                        (ml1, ml2) -> ml1));

            this.cachedMethods.put(clazz.getName(), methodMap);
        }

        // Matching is case-insensitive, so "setorgid" finds setOrgId; null means the class has no
        // public method of that name.
        return methodMap.get(methodName.toLowerCase());
    }

    /**
     * Reads the uploaded "import_settings" file and checks each "db_" table against its "hmac_"
     * string. If every checked table matches, the tables are returned to the caller and stored as
     * one import record, whose id the caller later passes to Confirm.
     */
    private final void importSettings(final AppContext aContext, final Connection aConn)
            throws ErrorCodeException, StatusException, SQLException {
        final Map<String, Map<?, ?>> tables = new HashMap<>();
        boolean isCorrupt = false;

        // Open the uploaded file
        final HttpResponse response = this.getFileStore().getFile("import_settings");

        try {
            // Parse the file
            final Map<?, ?> entries = JsonParser.parse(response.getContent()).getEntries();

            // Collect the tables whose HMAC matches
            for (Map.Entry<?, ?> entry : entries.entrySet()) {
                final String key = (String) entry.getKey();

                // Only "db_" keys are tables; each "hmac_" string is read through its table's key.
                if (key.startsWith("db_")) {
                    // just to make sure the table exists and our importer has a BL to import this table
                    getBl(key.replace("db_", ""));
                    Map<?, ?> val = (Map<?, ?>) entry.getValue();

                    // The string is recomputed the way exportTable built it; the first mismatch
                    // stops the loop and marks the upload as corrupt.
                    if (!BusinessLogic.quoteName(JsonFormatter.toSortedJson(val))
                            .equals((String) entries.get(key.replace("db_", "hmac_")))) {
                        isCorrupt = true;
                        break;
                    }

                    tables.put(key.replace("db_", ""), val);
                }
            };
        } catch (Exception e) {
            // Any failure while reading or parsing, including a cast of an unexpected structure,
            // is reported as a 400 error.
            throw new ErrorCodeException("Couldn't parse the uploaded settings JSON!", 400, e);
        }

        // A corrupt upload, or one with no tables, returns without a success flag or a stored
        // record.
        if (!tables.isEmpty()) {
            if (!isCorrupt) {
                this.resultMap.put("tables", tables);
                this.resultMap.put("success", Boolean.TRUE);

                try {
                    // The accepted tables are stored as an import record, and its generated id
                    // goes back to the client for the later Confirm call.
                    final byte[] data = JsonFormatter.toSortedJson(tables).getBytes(StandardCharsets.UTF_8);
                    // Get the ID to return to the user
                    Long id = storeSettings(data, aContext, aConn, sigAnnotationTable);
                    this.resultMap.put("id", id);
                } catch (BoException e) {
                    final String msg = "Failed to save the process in the DB!";
                    Logger.logError(msg + " Accessing the DB failed.");
                    throw new ErrorCodeException(msg, 400, e);
                }
            }
        }
    }

    /**
     * Stores the data as an import record and returns the new record's id.
     */
    private final Long storeSettings(final byte[] data, final AppContext aContext, final Connection aConn, final String... tableName)
            throws BoException, StatusException, SQLException, ErrorCodeException {
        return storeSettingsImpl(data, true, aContext, aConn, tableName);
    }

    /**
     * Stores the data as an export record and discards the id.
     */
    private final void saveSettings(final byte[] data, final AppContext aContext, final Connection aConn, final String... tableName)
            throws BoException, StatusException, SQLException, ErrorCodeException {
        storeSettingsImpl(data, false, aContext, aConn, tableName);
    }

    /**
     * Gzips the data into a new ConfigImpExport for the session organisation, dated now and
     * flagged as import or export, and upserts it. It then writes one CnfgImpExpTables row per
     * given table name, linked to the record's id.
     */
    private final Long storeSettingsImpl( final byte[] data,
                                          final boolean isImport,
                                          final AppContext aContext,
                                          final Connection aConn,
                                          final String... tableName)
            throws BoException, StatusException, SQLException, ErrorCodeException {
        final ConfigImpExport config = new ConfigImpExport();
        final ConfigImpExportBl bl = new ConfigImpExportBl(aContext, this.getAuthContext());

        config.setExportDate(new Date());
        config.setImport(isImport);
        config.setOrgId(getSessionOrgId());

        // Gzip the data
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {
            GZIPOutputStream gz = new GZIPOutputStream(bos);
            gz.write(data);

            // We need to close the stream otherwise the bytes won't arrive
            // completely to gz.
            gz.close();
        } catch (IOException e) {
            final String msg = "Failed to save the process in the DB!";
            Logger.logError(msg + " Zip process failed!");
            throw new ErrorCodeException(msg, 400, e);
        }

        config.setData(bos.toByteArray());

        bl.upsertBo(config, aConn);
        // The id is read from config after upsertBo and is used as the link for each table row.
        Long id = config.getId();

        final CnfgImpExpTables tableRel = new CnfgImpExpTables();
        tableRel.setConfigId(id);

        final ImpExpTablesBl impExpTablesBl = new ImpExpTablesBl(aContext, this.getAuthContext());

        // The same CnfgImpExpTables object is reused, with only its table name changed before each
        // upsert.
        for (String table : tableName) {
            tableRel.setTableName(table);
            impExpTablesBl.upsertBo(tableRel, aConn);
        }
        return id;
    }

    /**
     * Loads the record by id and gunzips its data in 1024-byte chunks, returning the raw JSON
     * bytes that importTable parses.
     */
    @SuppressWarnings("deprecation")
    private final byte[] readSettings(final AppContext aContext, final Long id, final Connection aConn)
            throws SQLException, StatusException, IOException {
        byte[] json;
        final ConfigImpExportBl bl = new ConfigImpExportBl(aContext, this.getAuthContext());
        final ConfigImpExport config = bl.findById(id, aConn);
        final byte[] configData = config.getData();

        // Gunzip the data
        final ByteArrayInputStream bais = new ByteArrayInputStream(configData);
        GZIPInputStream gzin = new GZIPInputStream(bais);

        final ByteArrayOutputStream baos = new ByteArrayOutputStream();

        byte[] buffer = new byte[1024];
        int len = 0;

        // read returns -1 at end of stream, which ends the loop; a read of 0 writes nothing and
        // the loop reads again.
        while (len >= 0) {
            len = gzin.read(buffer, 0, buffer.length);

            if (len > 0) {
                baos.write(buffer, 0, len);
            }
        }

        json = baos.toByteArray();

        return json;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void executePut(AppContext aContext, Connection aConn)
            throws ErrorCodeException {
        // PUT is never supported by this action.
        throw methodNotAllowedError();
    }

}

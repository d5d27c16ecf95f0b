/*
 * Imports an organisation's configuration into the target database, one entity kind per method.
 * Each method takes a JSON string whose "array" entry (or root object) holds attribute maps. It
 * reads the current rows through a DAO or service on the shared connection and compares them with
 * the incoming maps. findMissingBOs gives the add-only difference and partitionBOs the
 * add/delete/update split; the method then writes that difference under the org id supplied by the
 * ConfigExchangeRequestHandler. The merge strategy captured at construction decides how far each
 * import goes and whether write failures are rethrown or only logged. The resolve* methods produce
 * type lists that the preset, action option and signer pattern imports take as arguments, so a
 * caller has to obtain those lists before calling them.
 */
package seltato;

import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.bo.AlignmentType;
import welroren.bo.DashbrdPosition;
import welroren.bo.EMailGroup;
import welroren.bo.EMailGroupType;
import welroren.bo.EMailPattern;
import welroren.bo.EMailPttrnType;
import welroren.bo.EMailValPattern;
import welroren.bo.Language;
import welroren.bo.OrgConfig;
import welroren.bo.OrgThemeColor;
import welroren.bo.OrgThemeFont;
import welroren.bo.OrgThemeImage;
import welroren.bo.OrgThemeStyle;
import welroren.bo.OrgThemeText;
import welroren.bo.SigAnnotCntctInfo;
import welroren.bo.SigAnnotType;
import welroren.bo.SigAnnotation;
import welroren.bo.Text;
import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.ExtUserGroupType;
import welroren.mobile.bo.GenUserGroupType;
import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.UsrGrpExtGrpMap;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserGroupAttribute;
import welroren.workflow.bo.DataProcess;
import welroren.workflow.bo.ProcessAccess;
import welroren.workflow.bo.WflActionOption;
import welroren.workflow.bo.WflPresetGrps;
import welroren.workflow.bo.WorkflAccessType;
import welroren.workflow.bo.WorkflActionType;
import welroren.workflow.bo.WorkflDocPattern;
import welroren.workflow.bo.WorkflSignerType;
import welroren.workflow.bo.WorkflowAction;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowContext;
import welroren.workflow.bo.WorkflowPreset;
import welroren.workflow.bo.WrkflSgnrPattern;

/**
 * Every import method uses the same session, connection and merge mode captured in the
 * constructor, so all writes of one import go through a single Connection; no method here commits
 * or rolls back, so a partially applied import stays on the connection for the caller to handle.
 */
class ConfigImportHandler {
    /**
     * Source of the target org id, the source org id and the merge strategy, and the logError sink
     * used both for progress messages and for merge warnings.
     */
    private final ConfigExchangeRequestHandler configHandler;
    private final AppContext session;
    private final Connection connection;
    /**
     * Read once at construction. A null value means no strategy was chosen, and the import methods
     * disagree on what that means: some return at once, some add only missing rows, and some
     * behave like OVERWRITE.
     */
    private final MergeStrategy mergeMode;

    /**
     * Only the request handler is null-checked; session and connection are stored as given and
     * first dereferenced when an import method runs.
     */
    ConfigImportHandler(@NotNull ConfigExchangeRequestHandler configHandler, final AppContext session, final Connection connection) {
        Objects.requireNonNull(configHandler, "Cannot create ImportHandler. Given ConfigExchangeRequestHandler must not be null.");

        this.configHandler = configHandler;
        this.session = session;
        this.connection = connection;
        this.mergeMode = configHandler.getMergeStrategy();
    }

    /**
     * Returns the same connection every import method writes through, so callers can finish or
     * inspect the transaction state around a series of imports.
     */
    final Connection getConnection() {
        return connection;
    }

    /**
     * Languages are only ever added. With a null strategy nothing happens; with any other strategy
     * each incoming language whose languageid has no stored match is saved, and stored languages
     * are neither updated nor removed. Failures from saveLanguage propagate unchanged in every
     * mode, MIXED included.
     */
    final void importLanguages(final String json) throws StatusException, SQLException, JsonParseException, BoException {
        if (mergeMode == null) return;

        LanguageDao dao = new LanguageDao(session, null);
        List<Map<String, Object>> stored = BoMapConverter.boListToMaps(dao.getAllLanguages(connection), false, true);
        // The payload must be a JSON object whose "array" entry is a list of objects. The cast is
        // unchecked, and a missing "array" key yields null, which findMissingBOs rejects with a
        // NullPointerException from its requireNonNull checks.
        List<Map<String, Object>> updated = (List<Map<String, Object>>) JsonParser.parse(json).toMap().get("array");

        // don't delete languages that are not in the given List, just add missing ones
        updated = findMissingBOs(stored, updated, "language", "80010085", Collections.singletonList("languageid"));
        for (Map<String, Object> values : updated) dao.saveLanguage(BoMapConverter.mapToBo(values, new Language()), connection);
    }

    /**
     * Alignment types follow a three-way rule. With null nothing is written; OVERWRITE saves every
     * incoming type; ADDONLY saves only types whose alignmenttypeid is not stored. MIXED first
     * tries the OVERWRITE save, and on the first failure logs it and falls through to the ADDONLY
     * filtering.
     */
    final void importAlignmentTypes(final String json) throws StatusException, SQLException, JsonParseException, BoException {
        if (mergeMode == null) return;

        AlignmentTypeDao dao = new AlignmentTypeDao(session, null);
        List<Map<String, Object>> updated = (List<Map<String, Object>>) JsonParser.parse(json).toMap().get("array");
        List<Map<String, Object>> toSave = updated;

        // Saves made in this loop before a failing one are not undone here, so after a MIXED
        // fallback the additive pass runs against a table that may already contain some of the
        // overwritten rows.
        if (mergeMode == MergeStrategy.MIXED) {
            try {
                for (Map<String, Object> map : toSave) dao.save(BoMapConverter.mapToBo(map, new AlignmentType()), connection);
                return;
            } catch (SQLException | StatusException | BoException e) {
                configHandler.logError("Overwrite merge failed. Trying additive merge...", "80010120");
            }
        }

        // Reached by ADDONLY and by MIXED after its overwrite attempt failed; OVERWRITE skips the
        // stored-row lookup and keeps the full incoming list in toSave.
        if (mergeMode != MergeStrategy.OVERWRITE) {
            List<Map<String, Object>> stored = BoMapConverter.boListToMaps(dao.findAll(connection), false, true);
            toSave = findMissingBOs(stored, updated, "alignmentType", "80010057", Collections.singletonList("alignmenttypeid"));
        }

        for (Map<String, Object> map : toSave) dao.save(BoMapConverter.mapToBo(map, new AlignmentType()), connection);
    }

    /**
     * Texts are imported in every merge mode, null included, because there is no strategy check.
     * Only texts whose textid is not stored are passed to updateText; existing texts are never
     * changed or removed.
     */
    final void importTexts(final String json) throws StatusException, SQLException, JsonParseException, BoException {
        TextService service = new TextService(session, null);
        List<Map<String, Object>> stored = BoMapConverter.boListToMaps(service.findAll(connection), false, true);
        List<Map<String, Object>> updated = (List<Map<String, Object>>) JsonParser.parse(json).toMap().get("array");

        // don't delete texts that are not in the given List, just add missing ones
        updated = findMissingBOs(stored, updated, "text", "80010058", Collections.singletonList("textid"));
        for (Map<String, Object> values : updated) service.updateText(BoMapConverter.mapToBo(values, new Text()), connection);
    }

    /**
     * Dashboard positions are only added: with a non-null strategy, incoming positions without a
     * stored dashbrdpositionid are saved.
     */
    final void importDashbrdPositions(final String json) throws StatusException, SQLException, JsonParseException {
        if (mergeMode == null) return;

        DashbrdPositionDao dao = new DashbrdPositionDao(session, null);
        List<Map<String, Object>> stored = BoMapConverter.boListToMaps(dao.findAll(connection), false, true);
        List<Map<String, Object>> updated = (List<Map<String, Object>>) JsonParser.parse(json).toMap().get("array");

        // don't delete DashbrdPositions that are not in the given List, just add missing ones
        updated = findMissingBOs(stored, updated, "dashbrdPosition", "80010059", Collections.singletonList("dashbrdpositionid"));
        try {
            // A failure while saving is only logged under MIXED, and the method then returns with
            // the remaining positions unsaved. Under OVERWRITE or ADDONLY it is wrapped in a
            // StatusException.
            for (Map<String, Object> values : updated) dao.save(BoMapConverter.mapToBo(values, new DashbrdPosition()), connection);
        } catch (SQLException | StatusException | BoException e) {
            if (mergeMode == MergeStrategy.MIXED) configHandler.logError("Overwrite merge failed. Trying different merge strategy...", "80010120");
            else throw new StatusException("Error while importing DashbrdPosition.", e);
        }
    }

    /**
     * Theme images are matched by orgthemeimageid. An incoming image whose image or name attribute
     * differs from its stored twin goes to the update list; stored images absent from the payload
     * go to the delete list. The "Syncing" message goes through logError as a progress note, not
     * as an error.
     */
    final void importOrgThemeImages(final String json) throws StatusException, SQLException, JsonParseException, AnnotationFieldException {
        configHandler.logError("Syncing orgThemeImages...", "80010059");

        OrgThemeImageDao dao = new OrgThemeImageDao(session, null);
        List<Map<String, Object>> stored = BoMapConverter.boListToMaps(dao.findByOrgId(configHandler.getOrgId(), connection), false, false);
        List<Map<String, Object>> updated = (List<Map<String, Object>>) JsonParser.parse(json).toMap().get("array");

        List<Map<String, Object>> toAdd = new ArrayList<>();
        List<Map<String, Object>> toDelete = new ArrayList<>();
        List<Map<String, Object>> toUpdate = new ArrayList<>();

        partitionBOs(stored, updated, Collections.singletonList("orgthemeimageid"), Arrays.asList("image", "name"), toAdd, toDelete, toUpdate);

        Map<String, String> defaultAttributes = new HashMap<>();
        // Passed to mapToBo as the default for the image attribute, so conversions of image maps
        // in this method all receive the same default for the binary field.
        defaultAttributes.put("image", StringUtils.BINARY_CONTENT);

        // Inserts run in every merge mode and sit outside the try block, so an insert failure
        // propagates even under MIXED.
        for (Map<String, Object> map : toAdd) {
            OrgThemeImage image = BoMapConverter.mapToBo(map, new OrgThemeImage(), defaultAttributes);
            // createImage receives only name, mime type and content plus the target org id, so the
            // incoming map's id and org id are not written for new images.
            dao.createImage(image.getName(), image.getMimeType(), image.getImage(), configHandler.getOrgId(), connection);
        }

        // ADDONLY stops here: stored images missing from the payload stay, and changed images keep
        // their stored content.
        if (mergeMode == MergeStrategy.ADDONLY) return;

        try {
            // Deletion uses the id from the stored map, which must hold a Long under
            // orgthemeimageid for the cast to succeed. All deletions run before any update.
            for (Map<String, Object> values : toDelete) dao.deleteImage((Long)values.get("orgthemeimageid"), configHandler.getOrgId(), connection);
            for (Map<String, Object> values : toUpdate) {
                OrgThemeImage image = BoMapConverter.mapToBo(values, new OrgThemeImage(), defaultAttributes);
                // The target org id replaces whatever org id the incoming map carried, before
                // initMissingAttributes fills the remaining unset fields.
                image.setOrgId(configHandler.getOrgId());
                BoMapConverter.initMissingAttributes(image);
                dao.updateImage(image, connection);
            }
        } catch (SQLException | StatusException | BoException e) {
            if (mergeMode == MergeStrategy.MIXED) configHandler.logError("Overwrite merge failed. Trying additive merge...", "80010120");
            else throw new StatusException("Error while importing OrgThemeImage.", e);
        }
    }

    /**
     * Theme fonts follow the same add/delete/update flow as images, keyed by orgthemefontid. A
     * change in name, fontstyle, fontweight or font content marks a font for update.
     */
    final void importOrgThemeFonts(final String json) throws StatusException, SQLException, JsonParseException, AnnotationFieldException {
        configHandler.logError("Syncing orgThemeFonts...", "80010060");

        OrgThemeFontDao dao = new OrgThemeFontDao(session, null);
        List<Map<String, Object>> stored = BoMapConverter.boListToMaps(dao.listThemeFonts(configHandler.getOrgId(), connection), false, false);
        List<Map<String, Object>> updated = (List<Map<String, Object>>) JsonParser.parse(json).toMap().get("array");

        List<Map<String, Object>> toAdd = new ArrayList<>();
        List<Map<String, Object>> toDelete = new ArrayList<>();
        List<Map<String, Object>> toUpdate = new ArrayList<>();

        partitionBOs(stored, updated, Collections.singletonList("orgthemefontid"), Arrays.asList("name", "fontstyle", "fontweight", "font"), toAdd, toDelete, toUpdate);

        Map<String, String> defaultAttributes = new HashMap<>();
        defaultAttributes.put("font", StringUtils.BINARY_CONTENT);

        for (Map<String, Object> map : toAdd) {
            OrgThemeFont font = BoMapConverter.mapToBo(map, new OrgThemeFont(), defaultAttributes);
            // The id returned by createThemeFont is written into the converted font, so the
            // follow-up style/weight update targets the newly created row instead of the id
            // carried by the payload.
            Long newFontId = dao.createThemeFont(font.getName(), font.getFontLabel(), font.getFont(), font.getFontFormat(), configHandler.getOrgId(), connection);
            // Style and weight are not taken by the create call; they are written afterwards.
            if (font.getFontStyle() != null || font.getFontWeight() != null) {
                font.setId(newFontId);
                font.setOrgId(configHandler.getOrgId());
                try {
                    dao.updateThemeFont(font, connection);
                } catch (BoException e) {
                    // A failure of this follow-up update becomes a StatusException in every merge
                    // mode, MIXED included, because the add phase is outside the MIXED handling
                    // below.
                    throw new StatusException("Error while importing OrgThemeFont.", e);
                }
            }
        }

        if (mergeMode == MergeStrategy.ADDONLY) return;

        try {
            for (Map<String, Object> values : toDelete) dao.deleteThemeFont((Long)values.get("orgthemefontid"), configHandler.getOrgId(), connection);
            for (Map<String, Object> values : toUpdate) {
                OrgThemeFont font = BoMapConverter.mapToBo(values, new OrgThemeFont(), defaultAttributes);
                font.setOrgId(configHandler.getOrgId());
                BoMapConverter.initMissingAttributes(font);
                dao.updateThemeFont(font, connection);
            }
        } catch (SQLException | StatusException | BoException e) {
            if (mergeMode == MergeStrategy.MIXED) configHandler.logError("Overwrite merge failed. Trying additive merge...", "80010120");
            else throw new StatusException("Error while importing OrgThemeFont.", e);
        }
    }

    /**
     * Theme colors are compared by cssvarname and marked for update when cssvarvalue differs.
     * Inserts and updates pass name, value and the target org id rather than whole objects.
     */
    final void importOrgThemeColors(final String json) throws StatusException, SQLException, JsonParseException, AnnotationFieldException {
        configHandler.logError("Syncing orgThemeColors...", "80010064");

        OrgThemeColorDao dao = new OrgThemeColorDao(session, null);
        List<Map<String, Object>> stored = BoMapConverter.boListToMaps(dao.listThemeColors(configHandler.getOrgId(), connection), false, true);
        List<Map<String, Object>> updated = (List<Map<String, Object>>) JsonParser.parse(json).toMap().get("array");

        List<Map<String, Object>> toAdd = new ArrayList<>();
        List<Map<String, Object>> toDelete = new ArrayList<>();
        List<Map<String, Object>> toUpdate = new ArrayList<>();

        // Colors are keyed by cssvarname only, since the stored rows all belong to the target org
        // and the payload may come from a different org.
        partitionBOs(stored, updated, Collections.singletonList("cssvarname"), Collections.singletonList("cssvarvalue"), toAdd, toDelete, toUpdate);

        for (Map<String, Object> map : toAdd) {
            OrgThemeColor color = BoMapConverter.mapToBo(map, new OrgThemeColor());
            dao.insertThemeColor(color.getCssVarName(), color.getCssVarValue(), configHandler.getOrgId(), connection);
        }

        if (mergeMode == MergeStrategy.ADDONLY) return;

        try {
            // Stored colors are deleted by their cssvarname string within the target org, matching
            // the name-only key used for partitioning.
            for (Map<String, Object> values : toDelete) dao.deleteThemeColor((String)values.get("cssvarname"), configHandler.getOrgId(), connection);
            for (Map<String, Object> values : toUpdate) {
                OrgThemeColor color = BoMapConverter.mapToBo(values, new OrgThemeColor());
                BoMapConverter.initMissingAttributes(color);
                dao.updateThemeColor(color.getCssVarName(), color.getCssVarValue(), configHandler.getOrgId(), connection);
            }
        } catch (SQLException | StatusException | AnnotationFieldException e) {
            if (mergeMode == MergeStrategy.MIXED) configHandler.logError("Overwrite merge failed. Trying additive merge...", "80010120");
            else throw new StatusException("Error while importing OrgThemeColor.", e);
        }
    }

    /**
     * Theme styles are written by whole-set replacement. Outside ADDONLY the org's styles are
     * first replaced by the payload. Then, in every mode, the stored styles are reloaded, every
     * stored style not matched in the payload by orgid and stylename is appended to the payload,
     * and the org's styles are replaced by that union. Example under ADDONLY: stored {B, C},
     * payload {A, B} with the same org id gives the final set A, B (payload version), C.
     */
    final void importOrgThemeStyles(final String json) throws StatusException, SQLException, JsonParseException {
        configHandler.logError("Syncing orgThemeStyles...", "80010062");
        OrgThemeStyleDao dao = new OrgThemeStyleDao(session, null);
        List<Map<String, Object>> toSave = (List<Map<String, Object>>) JsonParser.parse(json).toMap().get("array");

        if (mergeMode != MergeStrategy.ADDONLY) {
            try {
                // A failed replacement is only logged under MIXED; the method then goes on to the
                // union pass below. Other modes wrap the failure in a StatusException and stop.
                dao.replaceFromMaps(toSave, configHandler.getOrgId(), connection);
            } catch (SQLException | StatusException e) {
                if (mergeMode == MergeStrategy.MIXED) configHandler.logError("Overwrite merge failed. Trying additive merge...", "80010120");
                else throw new StatusException("Error while importing OrgThemeStyle.", e);
            }
        }


        // This second pass also runs after a successful overwrite. There the reloaded rows equal
        // the payload, so the union adds nothing and the same set is written again.
        List<OrgThemeStyle> stored = dao.findByOrgId(configHandler.getOrgId(), connection);
        List<Map<String, Object>> mergedValues = new ArrayList<>(toSave);
        for (OrgThemeStyle existing : stored) {
            if (toSave.stream().anyMatch(map -> existing.getOrgId().equals(map.get("orgid")) && existing.getStyleName().equals(map.get("stylename")))) continue;
            // Each stored style is turned back into an attribute map so it can be passed to
            // replaceFromMaps alongside the payload maps.
            Map<String, Object> map = BoMapConverter.boToMap(existing, existing.defAttributes(), false, true);
            mergedValues.add(map);
        }
        dao.replaceFromMaps(mergedValues, configHandler.getOrgId(), connection);
    }

    /**
     * Theme texts use the same two-pass replace-then-union scheme as styles. Incoming maps are
     * converted to OrgThemeText objects up front, and stored texts are kept when no incoming text
     * has the same org id and textkey.
     */
    final void importOrgThemeTexts(final String json) throws StatusException, SQLException, JsonParseException, BoException {
        configHandler.logError("Syncing orgThemeTexts...", "80010063");
        OrgThemeTextDao dao = new OrgThemeTextDao(session, null);
        List<OrgThemeText> toSave = BoMapConverter.mapListToBos((List<Map<String, Object>>) JsonParser.parse(json).toMap().get("array"), OrgThemeText::new);

        if (mergeMode != MergeStrategy.ADDONLY) {
            try {
                dao.replaceFromList(toSave, configHandler.getOrgId(), connection);
            } catch (SQLException | StatusException e) {
                if (mergeMode == MergeStrategy.MIXED) configHandler.logError("Overwrite merge failed. Trying additive merge...", "80010120");
                else throw new StatusException("Error while importing OrgThemeText.", e);
            }
        }

        List<OrgThemeText> stored = dao.findByOrgId(configHandler.getOrgId(), connection);
        List<OrgThemeText> mergedValues = new ArrayList<>(toSave);
        for (OrgThemeText existing : stored) {
            if (toSave.stream().anyMatch(textToSave -> existing.getOrgId().equals(textToSave.getOrgId()) && existing.getTextKey().equals(textToSave.getTextKey()))) continue;
            mergedValues.add(existing);
        }
        dao.replaceFromList(mergedValues, configHandler.getOrgId(), connection);
    }

    /**
     * Under ADDONLY the incoming values are merged into the stored config through mergeAttributes;
     * there only keys already present with a value of the same class replace stored ones. All
     * other modes, null included, build the config from the payload alone.
     */
    final void importOrgConfig(final String json) throws StatusException, SQLException, JsonParseException, AnnotationFieldException {
        configHandler.logError("Syncing orgConfig...", "80010076");

        OrgConfigDao dao = new OrgConfigDao(session, null);
        Map<String, Object> values = JsonParser.parse(json).toMap();
        OrgConfig orgConfig;

        if (mergeMode == MergeStrategy.ADDONLY) {
            OrgConfig existing = dao.getOrgConfig(configHandler.getOrgId(), connection);
            Map<String, Object> existingValues = BoMapConverter.boToMap(existing, existing.defAttributes(), false, true);
            this.mergeAttributes(existingValues, values);
            orgConfig = BoMapConverter.mapToBo(existingValues, new OrgConfig());
        } else orgConfig = BoMapConverter.mapToBo(values, new OrgConfig());

        // Org id, change date and source org id are overwritten after conversion, so payload
        // values for these three fields never reach saveOrgConfig.
        orgConfig.setOrgId(configHandler.getOrgId());
        orgConfig.setDateChanged(new Date());
        orgConfig.setSourceOrgId(configHandler.getSourceOrgId());
        BoMapConverter.initMissingAttributes(orgConfig);

        try {
            dao.saveOrgConfig(orgConfig, connection);
        } catch (SQLException | StatusException | BoException | MalformedURLException e) {
            // Only MIXED retries after a failed save; any other mode wraps the failure and stops.
            if (mergeMode != MergeStrategy.MIXED) throw new StatusException("Error while importing OrgConfig.", e);

            configHandler.logError("Overwrite merge failed. Trying additive merge...", "80010120");
            // The retry rebuilds the config exactly like the ADDONLY path: reload the stored
            // config, merge the payload into it and re-stamp the three fields. A failure of this
            // second save is rethrown even under MIXED.
            OrgConfig existing = dao.getOrgConfig(configHandler.getOrgId(), connection);
            Map<String, Object> existingValues = BoMapConverter.boToMap(existing, existing.defAttributes(), false, true);
            this.mergeAttributes(existingValues, values);
            OrgConfig mergedOrgConfig = BoMapConverter.mapToBo(existingValues, new OrgConfig());
            mergedOrgConfig.setOrgId(configHandler.getOrgId());
            mergedOrgConfig.setDateChanged(new Date());
            mergedOrgConfig.setSourceOrgId(configHandler.getSourceOrgId());
            BoMapConverter.initMissingAttributes(mergedOrgConfig);
            try {
                dao.saveOrgConfig(mergedOrgConfig, connection);
            } catch (SQLException | StatusException | BoException | MalformedURLException err) {
                throw new StatusException("Error while importing OrgConfig.", err);
            }
        }
    }

    /**
     * Data processes are only added: with a non-null strategy, incoming processes without a stored
     * dataprocessid are saved. The null errorId makes findMissingBOs log under its default code.
     */
    final void importDataProcesses(final String json) throws StatusException, BoException, SQLException, JsonParseException {
        if (mergeMode == null) return;

        DataProcessService service = new DataProcessService(session, null);
        List<Map<String, Object>> stored = BoMapConverter.boListToMaps(service.listProcesses(connection, false), false, true);
        List<Map<String, Object>> updated = (List<Map<String, Object>>) JsonParser.parse(json).toMap().get("array");

        // do not delete data processes that are not in the given List, just add missing ones
        updated = findMissingBOs(stored, updated, "dataprocess", null, Collections.singletonList("dataprocessid"));

        for (Map<String, Object> values : updated) service.saveDataProcess(BoMapConverter.mapToBo(values, new DataProcess()), connection);
    }

    /**
     * Process accesses. MIXED first tries saveProcessAccesses with the whole payload and flag
     * false, then falls back to the additive merge below on failure. OVERWRITE and null save the
     * payload directly, with the flag true for OVERWRITE and false for null, and return. ADDONLY
     * goes straight to the additive merge.
     */
    final void importProcessAccesses(final String json) throws StatusException, SQLException, JsonParseException, AnnotationFieldException, LookupException {
        ProcessAccessService service = new ProcessAccessService(session, null);
        List<ProcessAccess> toSave = BoMapConverter.mapListToBos((List<Map<String, Object>>) JsonParser.parse(json).toMap().get("array"), ProcessAccess::new);

        if (mergeMode != MergeStrategy.ADDONLY) {
            if (mergeMode == MergeStrategy.MIXED) {
                try {
                    service.saveProcessAccesses(toSave, false, connection);
                    return;
                } catch (SQLException | LookupException | StatusException e) {
                    configHandler.logError("Overwrite merge failed. Trying additive merge...", "80010120");
                }
            }
            else {
                service.saveProcessAccesses(toSave, mergeMode != null, connection);
                return;
            }
        }

        // Additive merge: the result is the whole payload plus every stored access of the org that
        // has no payload entry with the same data process id and user group id. Objects.equals
        // lets two null group ids match. Example: stored (P1,G1),(P2,null), payload (P1,G1) gives
        // payload plus (P2,null).
        List<ProcessAccess> stored = service.getProcessAccessesByOrg(configHandler.getOrgId(), connection);
        List<ProcessAccess> mergedValues = new ArrayList<>(toSave);
        for (ProcessAccess existing : stored) {
            boolean exists = false;
            for (ProcessAccess updated : toSave) {
                if (existing.getDataProcessId().equals(updated.getDataProcessId()) && Objects.equals(existing.getUserGroupId(), updated.getUserGroupId())) {
                    exists = true;
                    break;
                }
            }
            if (!exists) mergedValues.add(existing);
        }
        // The merged list is saved with flag true, the same flag the OVERWRITE path uses.
        service.saveProcessAccesses(mergedValues, true, connection);
    }

    /**
     * Workflow configuration. The stored config is always fetched first because the merge branch
     * and the MIXED retry both read it. With null the config comes from the payload alone;
     * otherwise the payload is merged into the stored attributes via mergeAttributes.
     */
    final void importWorkflowConf(final String json) throws StatusException, AnnotationFieldException, SQLException, JsonParseException, ErrorCodeException {
        Map<String, Object> values = JsonParser.parse(json).toMap();
        WorkflowConf existing = SecPkiSessionRegistry.getInstance().getWorkflowConfigService().getWorkflowConf(configHandler.getOrgId());
        WorkflowConf detachedConf;
        if (mergeMode == null) detachedConf = BoMapConverter.mapToBo(values, new WorkflowConf());
        else {
            Map<String, Object> existingValues = BoMapConverter.boToMap(existing, existing.defAttributes(), false, true);
            this.mergeAttributes(existingValues, values);
            detachedConf = BoMapConverter.mapToBo(existingValues, new WorkflowConf());
            // Under ADDONLY the stored creation and change dates are copied onto the merged
            // config.
            if (mergeMode == MergeStrategy.ADDONLY) {
                detachedConf.setDateChanged(existing.getDateChanged());
                detachedConf.setDateCreated(existing.getDateCreated());
            }
        }

        // Without extended features in the license, both extended-feature flags are forced off
        // whatever the payload says.
        if (!session.getLicense().hasExtendedFeatures()) {
            detachedConf.setExtendedFeaturesEnabled(Boolean.FALSE);
            detachedConf.setExtendedFeaturesVisible(Boolean.FALSE);
        }
        detachedConf.setOrgId(configHandler.getOrgId());
        // The change date is set to now in every mode, so of the dates copied for ADDONLY above
        // only dateCreated reaches the save unchanged.
        detachedConf.setDateChanged(new Date());
        detachedConf.setSourceOrgId(configHandler.getSourceOrgId());
        BoMapConverter.initMissingAttributes(detachedConf);
        // MIXED saves once and returns on success. If that save throws ErrorCodeException, it
        // restores the stored dates and saves again on the line below, where a second failure
        // propagates. All other modes go straight to that final save.
        if (mergeMode == MergeStrategy.MIXED) {
            try {
                SecPkiSessionRegistry.getInstance().getWorkflowConfigService().saveWorkflowConfig(detachedConf, configHandler.getOrgId());
                return;
            } catch (ErrorCodeException e) {
                configHandler.logError("Overwrite merge failed. Trying additive merge...", "80010120");
                detachedConf.setDateChanged(existing.getDateChanged());
                detachedConf.setDateCreated(existing.getDateCreated());
            }
        }

        SecPkiSessionRegistry.getInstance().getWorkflowConfigService().saveWorkflowConfig(detachedConf, configHandler.getOrgId());
    }

    /**
     * Organisation settings. With null or OVERWRITE every payload entry is written; each value
     * must be a String, otherwise the cast throws ClassCastException. ADDONLY and MIXED start from
     * the org's current settings and replace only keys that already exist; unknown keys are logged
     * and dropped.
     */
    final void importOrgConfigValues(final String json) throws StatusException, SQLException, JsonParseException, ErrorCodeException {
        Map<String, Object> values = JsonParser.parse(json).toMap();
        Map<String, String> saveValues;

        if (mergeMode == null || mergeMode == MergeStrategy.OVERWRITE) {
            Map<String, String> copiedValues = new HashMap<>();
            values.forEach((key, value) -> copiedValues.put(key, (String)value));
            saveValues = copiedValues;
        } else {
            Map<String, String> existing = SecPkiSessionRegistry.getInstance().getWorkflowConfigService().getSettingsMap(configHandler.getOrgId());
            // saveValues refers to the map returned by getSettingsMap itself, so the forEach below
            // modifies that map in place instead of working on a copy.
            saveValues = existing;
            values.forEach((key, value) -> {
                if (existing.containsKey(key)) existing.put(key, (String)value);
                else configHandler.logError("Attribute couldn't be merged: " + key, ("80010051: " + key));
            });
        }

        // Every entry is written with its own setSetting call, including entries whose value did
        // not change under ADDONLY or MIXED.
        for (Map.Entry<String, String> entry : saveValues.entrySet()) SecPkiSessionRegistry.getInstance().getWorkflowConfigService().setSetting(entry.getKey(), entry.getValue(), configHandler.getOrgId());
    }

    /**
     * E-mail group types: with a null strategy only the progress message is logged. Otherwise
     * incoming types whose emailgrouptypeid is not stored are inserted; stored types are never
     * updated or removed.
     */
    final void importEMailGroupTypes(final String json) throws StatusException, SQLException, JsonParseException {
        if (mergeMode == null) {
            configHandler.logError("Syncing eMailGroupTypes...", "80010067");
            return;
        }

        EMailGroupTypeService service = new EMailGroupTypeService(session, null);
        List<Map<String, Object>> stored = BoMapConverter.boListToMaps(service.listAll(connection), false, true);
        List<Map<String, Object>> updated = (List<Map<String, Object>>) JsonParser.parse(json).toMap().get("array");

        // don't delete EMailGroupTypes that are not in the given List, just add missing ones
        updated = findMissingBOs(stored, updated, "emailgrouptype", "80010067", Collections.singletonList("emailgrouptypeid"));

        try {
            // A failing insert ends the loop. Under MIXED it is only logged and earlier inserts
            // stay in place; in other modes it is wrapped in a StatusException.
            for (Map<String, Object> values : updated) service.insert(BoMapConverter.mapToBo(values, new EMailGroupType()), connection);
        } catch (SQLException | BoException | StatusException e) {
            if (mergeMode == MergeStrategy.MIXED) configHandler.logError("Overwrite merge failed. Trying additive merge...", "80010120");
            else throw new StatusException("Error while importing EMailGroupType.", e);
        }
    }

    /**
     * E-mail groups are matched by emailgroupid. Every attribute listed by
     * EMailGroup.defAttributes is compared, so any difference in any of them puts the incoming
     * group on the update list.
     */
    final void importEMailGroups(final String json) throws StatusException, SQLException, JsonParseException, BoException {
        configHandler.logError("Syncing mailGroups...", "80010068");

        EMailGroupService service = new EMailGroupService(session, null);
        List<Map<String, Object>> stored = BoMapConverter.boListToMaps(service.listEMailGroups(configHandler.getOrgId(), connection), false, true);
        List<Map<String, Object>> updated = (List<Map<String, Object>>) JsonParser.parse(json).toMap().get("array");


        List<Map<String, Object>> toAdd = new ArrayList<>();
        List<Map<String, Object>> toDelete = new ArrayList<>();
        List<Map<String, Object>> toUpdate = new ArrayList<>();

        partitionBOs(stored, updated, Collections.singletonList("emailgroupid"), Arrays.asList(new EMailGroup().defAttributes()), toAdd, toDelete, toUpdate);

        // Inserts run in every mode and outside the try block, each under the target org id.
        for (Map<String, Object> map : toAdd) service.insertEMailGroup(BoMapConverter.mapToBo(map, new EMailGroup()), configHandler.getOrgId(), connection);

        if (mergeMode == MergeStrategy.ADDONLY) return;

        try {
            // The stored map is converted back to an EMailGroup only to obtain its primary key for
            // deletion within the target org.
            for (Map<String, Object> values : toDelete) service.deleteEMailGroup(BoMapConverter.mapToBo(values, new EMailGroup()).getPrimaryKey(), configHandler.getOrgId(), false, connection);
            for (Map<String, Object> values : toUpdate) {
                EMailGroup group = BoMapConverter.mapToBo(values, new EMailGroup());
                BoMapConverter.initMissingAttributes(group);
                // The previous-version argument carries nothing but the primary key, so
                // updateEMailGroup gets the key of the row to change without any of its old
                // attribute values.
                EMailGroup oldRef = new EMailGroup();
                oldRef.setPrimaryKey(group.getPrimaryKey());
                service.updateEMailGroup(group, oldRef, configHandler.getOrgId(), connection);
            }
        } catch (SQLException | BoException | StatusException e) {
            if (mergeMode == MergeStrategy.MIXED) configHandler.logError("Overwrite merge failed. Trying additive merge...", "80010120");
            else throw new StatusException("Error while importing EMailGroup.", e);
        }
    }

    /**
     * Pattern types are only imported under ADDONLY, where incoming types without a stored
     * emailpttrntypeid are inserted. Every other mode, null included, logs the progress message
     * and returns without reading the payload.
     */
    final void importEMailPttrnTypes(final String json) throws StatusException, SQLException, JsonParseException, AnnotationFieldException, LookupException {
        if (mergeMode != MergeStrategy.ADDONLY) {
            configHandler.logError("Syncing eMailPttrnTypes...", "80010086");
            return;
        }

        EMailPatternTypeService service = new EMailPatternTypeService(session, null);
        List<Map<String, Object>> stored = BoMapConverter.boListToMaps(service.listAll(connection), false, true);
        List<Map<String, Object>> updated = (List<Map<String, Object>>) JsonParser.parse(json).toMap().get("array");

        // don't delete EMailPttrnTypes that are not in the given List, just add missing ones
        updated = findMissingBOs(stored, updated, "emailpttrntype", "80010086", Collections.singletonList("emailpttrntypeid"));

        for (Map<String, Object> values : updated) {
            EMailPttrnType type = BoMapConverter.mapToBo(values, new EMailPttrnType());
            service.insert(type, connection);
        }
    }

    /**
     * E-mail patterns are matched by emailpatternid and updated when datechanged, description,
     * modified or oldformat differ. The emailbody default is passed to mapToBo for inserts and
     * updates, but not for deletions, which only need the primary key.
     */
    final void importEMailPatterns(final String json) throws StatusException, SQLException, JsonParseException, BoException {
        configHandler.logError("Syncing eMailPattern...", "80010087");

        EMailPatternService service = new EMailPatternService(session, null);
        List<Map<String, Object>> stored = BoMapConverter.boListToMaps(service.getByOrg(configHandler.getOrgId(), connection), false, false);
        List<Map<String, Object>> updated = (List<Map<String, Object>>) JsonParser.parse(json).toMap().get("array");

        List<Map<String, Object>> toAdd = new ArrayList<>();
        List<Map<String, Object>> toDelete = new ArrayList<>();
        List<Map<String, Object>> toUpdate = new ArrayList<>();

        partitionBOs(stored, updated, Collections.singletonList("emailpatternid"), Arrays.asList("datechanged", "description", "modified", "oldformat"), toAdd, toDelete, toUpdate);

        Map<String, String> defaultValues = new HashMap<>();
        defaultValues.put("emailbody", StringUtils.BINARY_CONTENT);

        for (Map<String, Object> map : toAdd) service.insertForOrg(BoMapConverter.mapToBo(map, new EMailPattern(), defaultValues), configHandler.getOrgId(), connection);

        if (mergeMode == MergeStrategy.ADDONLY) return;

        try {
            for (Map<String, Object> map : toDelete) service.deleteForOrg(BoMapConverter.mapToBo(map, new EMailPattern()).getPrimaryKey(), configHandler.getOrgId(), connection);
            for (Map<String, Object> map : toUpdate) {
                EMailPattern pattern = BoMapConverter.mapToBo(map, new EMailPattern(), defaultValues);
                BoMapConverter.initMissingAttributes(pattern);
                service.updateForOrg(pattern, configHandler.getOrgId(), connection);
            }
        } catch (SQLException | StatusException | BoException e) {
            if (mergeMode == MergeStrategy.MIXED) configHandler.logError("Overwrite merge failed. Trying additive merge...", "80010120");
            else throw new StatusException("Error while importing EMailPattern.", e);
        }
    }

    /**
     * Validation patterns are matched by emailvalpatternid and updated when name, description or
     * defaultvalpattern differ. Every insert, delete and update is scoped to the target org id.
     */
    final void importEMailValPatterns(final String json) throws StatusException, SQLException, JsonParseException, BoException {
        configHandler.logError("Syncing eMailValPattern...", "80010088");

        EMailValPatternService service = new EMailValPatternService(session, null);
        List<Map<String, Object>> stored = BoMapConverter.boListToMaps(service.listByOrg(configHandler.getOrgId(), connection), false, true);
        List<Map<String, Object>> updated = (List<Map<String, Object>>) JsonParser.parse(json).toMap().get("array");

        List<Map<String, Object>> toAdd = new ArrayList<>();
        List<Map<String, Object>> toDelete = new ArrayList<>();
        List<Map<String, Object>> toUpdate = new ArrayList<>();

        partitionBOs(stored, updated, Collections.singletonList("emailvalpatternid"), Arrays.asList("name", "description", "defaultvalpattern"), toAdd, toDelete, toUpdate);

        for (Map<String, Object> values : toAdd) service.insert(BoMapConverter.mapToBo(values, new EMailValPattern()), configHandler.getOrgId(), connection);

        if (mergeMode == MergeStrategy.ADDONLY) return;

        try {
            for (Map<String, Object> map : toDelete) service.delete(BoMapConverter.mapToBo(map, new EMailValPattern()).getPrimaryKey(), configHandler.getOrgId(), connection);
            for (Map<String, Object> map : toUpdate) {
                EMailValPattern pattern = BoMapConverter.mapToBo(map, new EMailValPattern());
                BoMapConverter.initMissingAttributes(pattern);
                service.update(pattern, configHandler.getOrgId(), connection);
            }
        } catch (StatusException | SQLException | BoException e) {
            if (mergeMode == MergeStrategy.MIXED) configHandler.logError("Overwrite merge failed. Trying additive merge...", "80010120");
            else throw new StatusException("Error while importing EMailValPattern.", e);
        }
    }

    /**
     * External user group types are imported only under ADDONLY and MIXED, and only as additions
     * of types whose extusergrouptypeid is not stored. Null and OVERWRITE just log a progress
     * message and return.
     */
    final void importExtUserGroupTypes(final String json) throws StatusException, SQLException, JsonParseException {
        if (mergeMode == null || mergeMode == MergeStrategy.OVERWRITE) {
            configHandler.logError("Syncing workflowPresets...", "80010083");
            return;
        }

        ExternalUserGroupTypeDao dao = new ExternalUserGroupTypeDao(session, null);
        List<Map<String, Object>> stored = BoMapConverter.boListToMaps(dao.findAll(connection), false, true);
        List<Map<String, Object>> updated = (List<Map<String, Object>>) JsonParser.parse(json).toMap().get("array");

        // don't delete ExternalUserGroupTypes that are not in the given List, just add missing ones
        updated = findMissingBOs(stored, updated, "extusergrouptype", "80010083", Collections.singletonList("extusergrouptypeid"));

        try {
            for (Map<String, Object> values : updated) {
                // insert group types as new entries without their ids
                ExtUserGroupType type = BoMapConverter.mapToBo(values, new ExtUserGroupType());
                type.setPrimaryKey((Long) null);
                dao.insert(type, connection);
            }
        } catch (StatusException | SQLException | BoException e) {
            if (mergeMode == MergeStrategy.MIXED) configHandler.logError("Overwrite merge failed. Trying additive merge...", "80010120");
            else throw new StatusException("Error while importing ExternalUserGroupType.", e);
        }
    }

    /**
     * Generic user group types follow the same gating as external group types, but the incoming id
     * is kept on insert instead of being cleared.
     */
    final void importGenUserGroupTypes(final String json) throws StatusException, SQLException, JsonParseException {
        if (mergeMode == null || mergeMode == MergeStrategy.OVERWRITE) {
            configHandler.logError("Syncing genericUserGroupTypes...", "80010080");
            return;
        }

        GenUserGroupTypeDao genUserGroupTypeDao = new GenUserGroupTypeDao(session, null);
        List<Map<String, Object>> stored = BoMapConverter.boListToMaps(genUserGroupTypeDao.findAll(connection), false, true);
        List<Map<String, Object>> values = (List<Map<String, Object>>) JsonParser.parse(json).toMap().get("array");

        // don't delete GenericUserGroupTypes that are not in the given List, just add missing ones
        values = findMissingBOs(stored, values, "genusergrouptype", "80010080", Collections.singletonList("genusergrouptypeid"));

        try {
            for (Map<String, Object> map : values) {
                GenUserGroupType type = BoMapConverter.mapToBo(map, new GenUserGroupType());
                genUserGroupTypeDao.insert(type, connection);
            }
        } catch (StatusException | SQLException | BoException e) {
            if (mergeMode == MergeStrategy.MIXED) configHandler.logError("Overwrite merge failed. Trying additive merge...", "80010120");
            else throw new StatusException("Error while importing GenericUserGroupType.", e);
        }
    }

    /**
     * Generic user groups: ADDONLY returns before anything is read. In the other modes the groups
     * are partitioned by genericusergroupid, and only the update list is written, for groups whose
     * name, referenceid or genusergrouptypeid changed.
     */
    final void importGenericUserGroups(final String json) throws StatusException, SQLException, JsonParseException {
        configHandler.logError("Syncing genericUserGroups...", "80010077");

        if (mergeMode == MergeStrategy.ADDONLY) return;

        GenericUserGroupBo bo = new GenericUserGroupBo(session, null);
        List<Map<String, Object>> stored = BoMapConverter.boListToMaps(bo.findByOrgId(configHandler.getOrgId(), connection), false, true);
        List<Map<String, Object>> updated = (List<Map<String, Object>>) JsonParser.parse(json).toMap().get("array");

        List<Map<String, Object>> toAdd = new ArrayList<>();
        List<Map<String, Object>> toDelete = new ArrayList<>();
        List<Map<String, Object>> toUpdate = new ArrayList<>();

        partitionBOs(stored, updated, Collections.singletonList("genericusergroupid"), Arrays.asList("name", "referenceid", "genusergrouptypeid"), toAdd, toDelete, toUpdate);

        try {
            // do not insert anything, just apply overwrite merge

            for (Map<String, Object> values : toUpdate) {
                GenericUserGroup group = BoMapConverter.mapToBo(values, new GenericUserGroup());
                BoMapConverter.initMissingAttributes(group);
                // Org id is set after initMissingAttributes here, so the target org id is what
                // bo.update receives regardless of what the fill step produced.
                group.setOrgId(configHandler.getOrgId());
                bo.update(group, connection);
            }
        } catch (SQLException | StatusException | BoException e) {
            if (mergeMode == MergeStrategy.MIXED) configHandler.logError("Overwrite merge failed. Trying additive merge...", "80010120");
            else throw new StatusException("Error while importing GenericUserGroup.", e);
        }
    }

    /**
     * External user groups are matched by extusergroupid and updated when type, name, provider id
     * or external id differ. genericGroupsJson must be a String in the same "array" JSON format;
     * its parsed GenericUserGroup list is handed to both restoreGroup and restoreExistingGroup.
     */
    final void importExtUserGroups(final String json, final Object genericGroupsJson) throws StatusException, SQLException, JsonParseException, BoException {
        configHandler.logError("Syncing workflowPresets...", "80010079");

        ExtUserGroupService service = new ExtUserGroupService(session, null);
        List<Map<String, Object>> stored = BoMapConverter.boListToMaps(service.getGroups(configHandler.getOrgId(), connection), false, true);
        List<Map<String, Object>> updated = (List<Map<String, Object>>) JsonParser.parse(json).toMap().get("array");

        List<Map<String, Object>> toAdd = new ArrayList<>();
        List<Map<String, Object>> toDelete = new ArrayList<>();
        List<Map<String, Object>> toUpdate = new ArrayList<>();

        partitionBOs(stored, updated, Collections.singletonList("extusergroupid"), Arrays.asList("extusergrouptypeid", "name", "extusergroupprovid", "externalid"), toAdd, toDelete, toUpdate);

        List<GenericUserGroup> generics = BoMapConverter.mapListToBos((List<Map<String, Object>>) JsonParser.parse((String) genericGroupsJson).toMap().get("array"), GenericUserGroup::new);

        for (Map<String, Object> map : toAdd) service.restoreGroup(BoMapConverter.mapToBo(map, new ExtUserGroup()), configHandler.getOrgId(), generics, connection);

        if (mergeMode == MergeStrategy.ADDONLY) return;

        try {
            // Deletion passes the whole converted group, not just its key, to deleteGroup within
            // the target org.
            for (Map<String, Object> map : toDelete) service.deleteGroup(BoMapConverter.mapToBo(map, new ExtUserGroup()), configHandler.getOrgId(), connection);
            for (Map<String, Object> map : toUpdate) {
                ExtUserGroup group = BoMapConverter.mapToBo(map, new ExtUserGroup());
                BoMapConverter.initMissingAttributes(group);
                service.restoreExistingGroup(group, configHandler.getOrgId(), generics, connection);
            }
        } catch (SQLException | StatusException | BoException e) {
            if (mergeMode == MergeStrategy.MIXED) configHandler.logError("Overwrite merge failed. Trying additive merge...", "80010120");
            else throw new StatusException("Error while importing ExternalUserGroup.", e);
        }
    }

    /**
     * User groups are matched by usergroupid and compared only by name, so a change in any other
     * attribute alone does not trigger an update. The generic groups parsed from genericGroupsJson
     * go to both restore paths, as in the external group import.
     */
    final void importUserGroups(final String json, final Object genericGroupsJson) throws StatusException, SQLException, JsonParseException, BoException {
        configHandler.logError("Syncing userGroups...", "80010078");

        UserGroupDao2 dao2 = new UserGroupDao2(session, null);
        List<Map<String, Object>> stored = BoMapConverter.boListToMaps(dao2.findByOrgIdOnly(connection, configHandler.getOrgId()), false, true);
        List<Map<String, Object>> updated = (List<Map<String, Object>>) JsonParser.parse(json).toMap().get("array");

        List<Map<String, Object>> toAdd = new ArrayList<>();
        List<Map<String, Object>> toDelete = new ArrayList<>();
        List<Map<String, Object>> toUpdate = new ArrayList<>();

        partitionBOs(stored, updated, Collections.singletonList("usergroupid"), Collections.singletonList("name"), toAdd, toDelete, toUpdate);

        List<GenericUserGroup> generics = BoMapConverter.mapListToBos((List<Map<String, Object>>) JsonParser.parse((String) genericGroupsJson).toMap().get("array"), GenericUserGroup::new);

        for (Map<String, Object> map : toAdd) dao2.restore(BoMapConverter.mapToBo(map, new UserGroup()), configHandler.getOrgId(), generics, connection);

        if (mergeMode == MergeStrategy.ADDONLY) return;

        try {
            // Stored groups are deleted by the id of the converted map; unlike the other imports,
            // this catch also covers ErrorCodeException.
            for (Map<String, Object> map : toDelete) dao2.deleteGroup(BoMapConverter.mapToBo(map, new UserGroup()).getId(), configHandler.getOrgId(), connection);
            for (Map<String, Object> map : toUpdate) {
                UserGroup group = BoMapConverter.mapToBo(map, new UserGroup());
                BoMapConverter.initMissingAttributes(group);
                dao2.restoreExisting(group, configHandler.getOrgId(), generics, connection);
            }
        } catch (StatusException | SQLException | BoException | ErrorCodeException e) {
            if (mergeMode == MergeStrategy.MIXED) configHandler.logError("Overwrite merge failed. Trying additive merge...", "80010120");
            else throw new StatusException("Error while importing UserGroup.", e);
        }
    }

    /**
     * Group attributes use the composite key (usergroupid, attributename) and are compared by
     * attributevalue. Example: stored (5,color,red) and payload (5,color,blue) give an update;
     * payload (5,size,L) is an add; stored (5,lang,de) with no payload twin is deleted unless the
     * mode is ADDONLY.
     */
    final void importUserGroupAttributes(final String json) throws StatusException, SQLException, JsonParseException, BoException {
        configHandler.logError("Syncing userGroupAttributes...", "80010082");

        UserGroupAttributeDao dao = new UserGroupAttributeDao(session, null);
        List<Map<String, Object>> stored = BoMapConverter.boListToMaps(dao.findByOrgId(configHandler.getOrgId(), connection), false, true);
        List<Map<String, Object>> updated = (List<Map<String, Object>>) JsonParser.parse(json).toMap().get("array");

        List<Map<String, Object>> toAdd = new ArrayList<>();
        List<Map<String, Object>> toDelete = new ArrayList<>();
        List<Map<String, Object>> toUpdate = new ArrayList<>();

        partitionBOs(stored, updated, Arrays.asList("usergroupid", "attributename"), Collections.singletonList("attributevalue"), toAdd, toDelete, toUpdate);

        for (Map<String, Object> map : toAdd) dao.insert(BoMapConverter.mapToBo(map, new UserGroupAttribute()), connection);

        if (mergeMode == MergeStrategy.ADDONLY) return;

        try {
            for (Map<String, Object> map : toDelete) dao.delete(BoMapConverter.mapToBo(map, new UserGroupAttribute()), connection);
            // Updates are written straight from the converted map, without the
            // initMissingAttributes step used by most other update paths.
            for (Map<String, Object> map : toUpdate) dao.update(BoMapConverter.mapToBo(map, new UserGroupAttribute()), connection);
        } catch (SQLException | StatusException | BoException e) {
            if (mergeMode == MergeStrategy.MIXED) configHandler.logError("Overwrite merge failed. Trying additive merge...", "80010120");
            else throw new StatusException("Error while importing UserGroupAttribute.", e);
        }
    }

    /**
     * Group-to-external-group mappings are only added, in every mode including null. The key is
     * the pair of user group id and external group id, and each missing pair is written through
     * addMapping.
     */
    final void importUsrGrpExtGrpMaps(final String json) throws StatusException, SQLException, JsonParseException, AnnotationFieldException {
        GroupAssignmentService service = new GroupAssignmentService(session, null);
        List<Map<String, Object>> stored = BoMapConverter.boListToMaps(service.listMappings(configHandler.getOrgId(), connection), false, true);
        List<Map<String, Object>> updated = (List<Map<String, Object>>) JsonParser.parse(json).toMap().get("array");

        // don't delete UserGroupMappings that are not in the given List, just add missing ones
        updated = findMissingBOs(stored, updated, "usrgrpextgrpmap", "80010075", Arrays.asList("usergroupid", "extusergroupid"));

        for (Map<String, Object> values : updated) {
            UsrGrpExtGrpMap map = BoMapConverter.mapToBo(values, new UsrGrpExtGrpMap());
            service.addMapping(map.getUserGroupId(), map.getExtUserGroupId(), connection);
        }
    }

    /**
     * allowedActionTypes must be a List of WorkflActionType, such as the result of
     * resolveWorkflActionTypes. The cast is unchecked, so a wrong element type only fails when the
     * filter below reads an element.
     */
    final void importWorkflowPresets(final String json, final Object allowedActionTypes) throws StatusException, SQLException, JsonParseException, BoException, ErrorCodeException {
        configHandler.logError("Syncing workflowPresets...", "80010081");

        List<WorkflActionType> types = (List<WorkflActionType>) allowedActionTypes;
        List<Map<String, Object>> stored = BoMapConverter.boListToMaps(SecPkiSessionRegistry.getInstance().getWorkflowPresetService().getPresetsByOrg(configHandler.getOrgId()), false, true);
        List<Map<String, Object>> updated = (List<Map<String, Object>>) JsonParser.parse(json).toMap().get("array");

        if (mergeMode != null) {
            // check if the target org supports the necessary WorkflowActionType for this WorkflowPreset
            List<Map<String, Object>> supported = updated.stream().filter(map -> types.stream().noneMatch(type -> type.getPrimaryKey().equals(map.get("allowedacttypeid")))).collect(Collectors.toList());
            if (supported.size() < updated.size()) configHandler.logError("Some WorkflowPresets couldn't be merged due to missing WorkflowActionTypes.", "80010093");
            updated = supported;
        }

        List<Map<String, Object>> toAdd = new ArrayList<>();
        List<Map<String, Object>> toDelete = new ArrayList<>();
        List<Map<String, Object>> toUpdate = new ArrayList<>();

        // Presets are matched by workflowpresetid and compared only by their creation and change
        // dates.
        partitionBOs(stored, updated, Collections.singletonList("workflowpresetid"), Arrays.asList("datecreated", "datechanged"), toAdd, toDelete, toUpdate);

        // New presets go through importWorkflowPreset for the target org; changed ones go through
        // updateImportedWorkflowPreset below.
        for (Map<String, Object> map : toAdd) SecPkiSessionRegistry.getInstance().getWorkflowPresetService().importWorkflowPreset(BoMapConverter.mapToBo(map, new WorkflowPreset()), configHandler.getOrgId());

        if (mergeMode == MergeStrategy.ADDONLY) return;

        try {
            for (Map<String, Object> map : toDelete) SecPkiSessionRegistry.getInstance().getWorkflowPresetService().deleteWorkflowPreset(BoMapConverter.mapToBo(map, new WorkflowPreset()).getPrimaryKey(), configHandler.getOrgId());
            for (Map<String, Object> map : toUpdate) {
                WorkflowPreset preset = BoMapConverter.mapToBo(map, new WorkflowPreset());
                BoMapConverter.initMissingAttributes(preset);
                SecPkiSessionRegistry.getInstance().getWorkflowPresetService().updateImportedWorkflowPreset(preset, configHandler.getOrgId());
            }
        } catch (StatusException | SQLException | ErrorCodeException e) {
            if (mergeMode == MergeStrategy.MIXED) configHandler.logError("Overwrite merge failed. Trying additive merge...", "80010120");
            else throw new StatusException("Error while importing WorkflowPreset.", e);
        }
    }

    /**
     * Only Boolean.TRUE enables global references; null, Boolean.FALSE or any other object counts
     * as false.
     */
    final void importWorkflowPresetGroups(final String json, final Object allowGlobalRefs) throws StatusException, SQLException, JsonParseException, AnnotationFieldException, ErrorCodeException {
        boolean allowGlobal = Boolean.TRUE.equals(allowGlobalRefs);
        List<Map<String, Object>> stored = BoMapConverter.boListToMaps(SecPkiSessionRegistry.getInstance().getWorkflowPresetService().listPresetGroups(configHandler.getOrgId()), false, true);
        List<Map<String, Object>> updated = (List<Map<String, Object>>) JsonParser.parse(json).toMap().get("array");

        List<Map<String, Object>> toAdd = new ArrayList<>();
        List<Map<String, Object>> toDelete = new ArrayList<>();
        List<Map<String, Object>> toUpdate = new ArrayList<>();

        // Preset-group links are keyed by the pair of preset id and generic group id, with an
        // empty comparison list; only adds and deletes are applied, and there is no update loop.
        partitionBOs(stored, updated, Arrays.asList("workflowpresetid", "genericusergroupid"), Collections.emptyList(), toAdd, toDelete, toUpdate);
        if (!allowGlobal) {
            List<GenericUserGroup> generics = new GenericUserGroupBo(session, null).findByOrgId(configHandler.getOrgId(), connection);
            BoMapConverter.boListToMaps(generics, false, true);
            // Without global references, only links whose generic group is one of the target org's
            // own groups are added. The filter applies only to additions, so deletions still
            // follow the full payload.
            toAdd.removeIf(map -> generics.stream().noneMatch(group -> group.getPrimaryKey().equals(map.get("genericusergroupid"))));
        }

        // Links are created and removed through the WorkflowPresetGroupMapper obtained from the
        // ServiceLocator, using the shared connection.
        WorkflowPresetGroupMapper mapper = ServiceLocator.get(WorkflowPresetGroupMapper.class);
        for (Map<String, Object> map : toAdd) {
            WflPresetGrps preset = BoMapConverter.mapToBo(map, new WflPresetGrps());
            mapper.createMapping(preset.getWorkflowPresetId(), preset.getGenericUserGroupId(), configHandler.getOrgId(), connection);
        }

        if (mergeMode == MergeStrategy.ADDONLY) return;

        try {
            for (Map<String, Object> map : toDelete) {
                WflPresetGrps preset = BoMapConverter.mapToBo(map, new WflPresetGrps());
                mapper.deleteMapping(preset.getWorkflowPresetId(), preset.getGenericUserGroupId(), connection);
            }
        } catch (SQLException | StatusException | AnnotationFieldException e) {
            if (mergeMode == MergeStrategy.MIXED) configHandler.logError("Overwrite merge failed. Trying additive merge...", "80010120");
            else throw new StatusException("Error while importing WorkflowPresetGroups.", e);
        }
    }

    /**
     * Workflow contexts are matched by workflowcontextid and compared by creation and change
     * dates. Inserts and updates both carry the target org id set on the object.
     */
    final void importWorkflowContexts(final String json) throws StatusException, SQLException, JsonParseException, BoException, ErrorCodeException {
        configHandler.logError("Syncing workflowContext...", "80010069");

        WorkflowContextDao dao = new WorkflowContextDao(session, null);
        List<Map<String, Object>> stored = BoMapConverter.boListToMaps(dao.findByOrg(configHandler.getOrgId(), connection), false, true);
        List<Map<String, Object>> updated = (List<Map<String, Object>>) JsonParser.parse(json).toMap().get("array");

        List<Map<String, Object>> toAdd = new ArrayList<>();
        List<Map<String, Object>> toDelete = new ArrayList<>();
        List<Map<String, Object>> toUpdate = new ArrayList<>();

        partitionBOs(stored, updated, Collections.singletonList("workflowcontextid"), Arrays.asList("datecreated", "datechanged"), toAdd, toDelete, toUpdate);

        for (Map<String, Object> values : toAdd) {
            WorkflowContext context = BoMapConverter.mapToBo(values, new WorkflowContext());
            context.setOrgId(configHandler.getOrgId());
            dao.insertContext(context, connection);
        }

        if (mergeMode == MergeStrategy.ADDONLY) return;

        try {
            for (Map<String, Object> values : toDelete) dao.deleteContext(BoMapConverter.mapToBo(values, new WorkflowContext()).getPrimaryKey(), configHandler.getOrgId(), connection);
            for (Map<String, Object> values : toUpdate) {
                WorkflowContext context = BoMapConverter.mapToBo(values, new WorkflowContext());
                context.setOrgId(configHandler.getOrgId());
                BoMapConverter.initMissingAttributes(context);
                dao.updateContext(context, connection);
            }
        } catch (SQLException | StatusException | BoException e) {
            if (mergeMode == MergeStrategy.MIXED) configHandler.logError("Overwrite merge failed. Trying additive merge...", "80010120");
            else throw new StatusException("Error while importing WorkflowContext.", e);
        }
    }

    /**
     * Document patterns are matched by workfldocpatternid and updated when any of the listed
     * display and access attributes differ. The org id is set both on the object and as a separate
     * argument to insert and update.
     */
    final void importWorkflDocPatterns(final String json) throws StatusException, SQLException, JsonParseException, BoException {
        configHandler.logError("Syncing workflDocPattern...", "80010089");

        WorkflowDocPatternDao dao = new WorkflowDocPatternDao(session, null);
        List<Map<String, Object>> stored = BoMapConverter.boListToMaps(dao.findByOrg(configHandler.getOrgId(), connection), false, true);
        List<Map<String, Object>> updated = (List<Map<String, Object>>) JsonParser.parse(json).toMap().get("array");

        List<Map<String, Object>> toAdd = new ArrayList<>();
        List<Map<String, Object>> toDelete = new ArrayList<>();
        List<Map<String, Object>> toUpdate = new ArrayList<>();

        partitionBOs(stored, updated, Collections.singletonList("workfldocpatternid"),
                Arrays.asList("shortname", "active", "workflowcontextid", "wrkflcontextindex", "note", "seperateupload",
                        "uploadbgcolor", "externdocsign", "externdocaccess"),
                toAdd, toDelete, toUpdate);

        for (Map<String, Object> values : toAdd) {
            WorkflDocPattern pattern = BoMapConverter.mapToBo(values, new WorkflDocPattern());
            pattern.setOrgId(configHandler.getOrgId());
            dao.insert(pattern, configHandler.getOrgId(), connection);
        }

        if (mergeMode == MergeStrategy.ADDONLY) return;

        try {
            for (Map<String, Object> values : toDelete) dao.delete(BoMapConverter.mapToBo(values, new WorkflDocPattern()).getPrimaryKey(), configHandler.getOrgId(), false, connection);
            for (Map<String, Object> values : toUpdate) {
                WorkflDocPattern pattern = BoMapConverter.mapToBo(values, new WorkflDocPattern());
                pattern.setOrgId(configHandler.getOrgId());
                BoMapConverter.initMissingAttributes(pattern);
                dao.update(pattern, configHandler.getOrgId(), connection);
            }
        } catch (StatusException | SQLException | BoException e) {
            if (mergeMode == MergeStrategy.MIXED) configHandler.logError("Overwrite merge failed. Trying additive merge...", "80010120");
            else throw new StatusException("Error while importing WorkflowDocumentPattern.", e);
        }
    }

    /**
     * Workflow actions are only added, in every mode including null. Each incoming action without
     * a stored workflowactionid is passed to restoreWorkflowAction.
     */
    final void importWorkflowActions(final String json) throws StatusException, SQLException, JsonParseException, AnnotationFieldException, LookupException {
        WorkflowActionDao dao = new WorkflowActionDao(session, null);
        List<Map<String, Object>> stored = BoMapConverter.boListToMaps(dao.findAll(connection), false, true);
        List<Map<String, Object>> updated = (List<Map<String, Object>>) JsonParser.parse(json).toMap().get("array");

        // don't delete WorkflowActions that are not in the given List, just add missing ones
        updated = findMissingBOs(stored, updated, "workflowaction", "80010091", Collections.singletonList("workflowactionid"));

        for (Map<String, Object> map : updated) dao.restoreWorkflowAction(BoMapConverter.mapToBo(map, new WorkflowAction()), connection);
    }

    /**
     * Both Object parameters must be Lists of the named types, such as the results of
     * resolveWorkflAccessTypes and resolveWorkflActionTypes. The casts are unchecked.
     */
    final void importWflActionOptions(final String json, final Object allowedAccessTypes, final Object allowedActionTypes) throws StatusException, SQLException, JsonParseException, AnnotationFieldException, LookupException {
        configHandler.logError("Syncing wflActionOption...", "80010121");

        List<WorkflAccessType> accessTypes = (List<WorkflAccessType>) allowedAccessTypes;
        List<WorkflActionType> actionTypes = (List<WorkflActionType>) allowedActionTypes;

        WflActionOptionRepository repository = new WflActionOptionRepository(session, null);
        List<Map<String, Object>> stored = BoMapConverter.boListToMaps(repository.findAll(connection), false, true);
        List<Map<String, Object>> updated = (List<Map<String, Object>>) JsonParser.parse(json).toMap().get("array");

        if (mergeMode != null) {
            // check if the target org supports the necessary WorkflowActionType for this WorkflowActionOption
            List<Map<String, Object>> supportedActions = updated.stream().filter(map -> actionTypes.stream().noneMatch(type -> type.getPrimaryKey().equals(map.get("wflactiontypeid")))).collect(Collectors.toList());
            if (supportedActions.size() < updated.size()) configHandler.logError("Some WorkflowActionOptions couldn't be merged due to missing WorkflowActionTypes.", "80010122");

            // check if the target org supports the necessary WorkflowAccessTypes for this WorkflowActionOption
            List<Map<String, Object>> supportedAccesses = supportedActions.stream()
                    .filter(map -> accessTypes.stream().noneMatch(type -> type.getPrimaryKey().equals(map.get("accesstypeid"))))
                    .filter(map -> accessTypes.stream().noneMatch(type -> type.getPrimaryKey().equals(map.get("sigapprovalid"))))
                    .collect(Collectors.toList());
            if (supportedAccesses.size() < supportedActions.size()) configHandler.logError("Some WorkflowActionOptions couldn't be merged due to missing WorkflowAccessTypes.", "80010123");
            updated = supportedAccesses;
        }

        List<Map<String, Object>> toAdd = new ArrayList<>();
        List<Map<String, Object>> toDelete = new ArrayList<>();
        List<Map<String, Object>> toUpdate = new ArrayList<>();

        // Options use a four-part key of action, action type, signature approval and access type,
        // and are updated only when dfltalternative differs.
        partitionBOs(stored, updated, Arrays.asList("workflowactionid", "wflactiontypeid", "sigapprovalid", "accesstypeid"),
                Collections.singletonList("dfltalternative"), toAdd, toDelete, toUpdate);

        for (Map<String, Object> map : toAdd) repository.insert(BoMapConverter.mapToBo(map, new WflActionOption()), connection);

        if (mergeMode == MergeStrategy.ADDONLY) return;

        try {
            for (Map<String, Object> map : toDelete) {
                WflActionOption option = BoMapConverter.mapToBo(map, new WflActionOption());
                // Deletion passes the same four key values used for matching, read from the
                // converted stored map.
                repository.delete(option.getWorkflowActionId(), option.getWflActionTypeId(), option.getSigApprovalId(), option.getAccessTypeId(), connection);
            }
            for (Map<String, Object> map : toUpdate) {
                WflActionOption option = BoMapConverter.mapToBo(map, new WflActionOption());
                BoMapConverter.initMissingAttributes(option);
                repository.update(option, connection);
            }
        } catch (StatusException | SQLException | BoException e) {
            if (mergeMode == MergeStrategy.MIXED) configHandler.logError("Overwrite merge failed. Trying additive merge...", "80010120");
            else throw new StatusException("Error while importing WorkflowActionOption.", e);
        }
    }

    /**
     * allowedTypes must be a List of WorkflSignerType, checked against each pattern's
     * wflsignertype when a strategy is set. Dropped patterns are neither added nor updated.
     */
    final void importWrkflSgnrPatterns(final String json, final Object allowedTypes) throws StatusException, SQLException, JsonParseException, BoException {
        configHandler.logError("Syncing wrkflSgnrPattern...", "80010124");

        List<WorkflSignerType> signerTypes = (List<WorkflSignerType>) allowedTypes;
        WrkflSgnrPatternDao dao = new WrkflSgnrPatternDao(session, null);
        List<Map<String, Object>> stored = BoMapConverter.boListToMaps(dao.findByOrg(configHandler.getOrgId(), connection), false, true);
        List<Map<String, Object>> updated = (List<Map<String, Object>>) JsonParser.parse(json).toMap().get("array");

        if (mergeMode != null) {
            // check if the target org supports the necessary WorkflowSignerTypes for this WorkflowSignerPattern
            List<Map<String, Object>> supported = updated.stream().filter(map -> signerTypes.stream().noneMatch(type -> type.getPrimaryKey().equals(map.get("wflsignertype")))).collect(Collectors.toList());
            if (supported.size() < updated.size()) configHandler.logError("Some WorkflowSignerPatterns couldn't be merged due to missing WorkflowSignerTypes.", "80010125");
            updated = supported;
        }

        // Every default attribute except id, creator, creation date and org id is compared. For
        // example, a pattern differing only in its creation date is left alone, while one
        // differing in any other default attribute is updated.
        List<String> ignoreAttributes = new ArrayList<>(Arrays.asList(new WrkflSgnrPattern().defAttributes()));
        ignoreAttributes.removeAll(Arrays.asList("wrkflsgnrpatternid", "createdby", "datecreated", "orgid"));

        List<Map<String, Object>> toAdd = new ArrayList<>();
        List<Map<String, Object>> toDelete = new ArrayList<>();
        List<Map<String, Object>> toUpdate = new ArrayList<>();

        partitionBOs(stored, updated, Collections.singletonList("wrkflsgnrpatternid"), ignoreAttributes, toAdd, toDelete, toUpdate);

        for (Map<String, Object> values : toAdd) {
            WrkflSgnrPattern pattern = BoMapConverter.mapToBo(values, new WrkflSgnrPattern());
            pattern.setOrgId(configHandler.getOrgId());
            dao.insertPattern(pattern, configHandler.getOrgId(), connection);
        }

        if (mergeMode == MergeStrategy.ADDONLY) return;

        try {
            // Deletion takes only the primary key, without the org id that insert and update
            // receive.
            for (Map<String, Object> values : toDelete) dao.deletePattern(BoMapConverter.mapToBo(values, new WrkflSgnrPattern()).getPrimaryKey(), connection);
            for (Map<String, Object> values : toUpdate) {
                WrkflSgnrPattern pattern = BoMapConverter.mapToBo(values, new WrkflSgnrPattern());
                BoMapConverter.initMissingAttributes(pattern);
                dao.updatePattern(pattern, configHandler.getOrgId(), connection);
            }
        } catch (SQLException | StatusException | BoException e) {
            if (mergeMode == MergeStrategy.MIXED) configHandler.logError("Overwrite merge failed. Trying additive merge...", "80010120");
            else throw new StatusException("Error while importing WorkflowSignerPattern.", e);
        }
    }

    /**
     * Contact infos are keyed by the sigannotcntctinfo attribute and compared by description. With
     * a null strategy the method returns after logging the progress message.
     */
    final void importSigAnnotCntctInfos(final String json) throws StatusException, SQLException, JsonParseException, BoException {
        configHandler.logError("Syncing sigAnnotCntctInfo...", "80010071");

        if (mergeMode == null) return;

        SigAnnotCntctInfoDao dao = new SigAnnotCntctInfoDao(session, null);
        List<Map<String, Object>> stored = BoMapConverter.boListToMaps(dao.findAll(connection), false, true);
        List<Map<String, Object>> updated = (List<Map<String, Object>>) JsonParser.parse(json).toMap().get("array");

        List<Map<String, Object>> toAdd = new ArrayList<>();
        List<Map<String, Object>> toDelete = new ArrayList<>();
        List<Map<String, Object>> toUpdate = new ArrayList<>();

        partitionBOs(stored, updated, Collections.singletonList("sigannotcntctinfo"), Collections.singletonList("description"), toAdd, toDelete, toUpdate);

        // only missing infos are added, none are deleted or updated
        for (Map<String, Object> map : toAdd) dao.save(BoMapConverter.mapToBo(map, new SigAnnotCntctInfo()), connection);
    }

    /**
     * Signature annotations are read and written through the session registry's annotation service
     * for the target org. Every default attribute except the annotation id and org id is compared.
     */
    final void importSigAnnotations(final String json) throws StatusException, SQLException, JsonParseException, BoException, ErrorCodeException {
        configHandler.logError("Syncing sigAnnotations...", "80010072");

        List<Map<String, Object>> stored = BoMapConverter.boListToMaps(SecPkiSessionRegistry.getInstance().getSigAnnotationService().listAnnotationsByOrg(configHandler.getOrgId()), false, true);
        List<Map<String, Object>> updated = (List<Map<String, Object>>) JsonParser.parse(json).toMap().get("array");

        List<Map<String, Object>> toAdd = new ArrayList<>();
        List<Map<String, Object>> toDelete = new ArrayList<>();
        List<Map<String, Object>> toUpdate = new ArrayList<>();

        List<String> ignoreAttributes = new ArrayList<>(Arrays.asList(new SigAnnotation().defAttributes()));
        ignoreAttributes.removeAll(Arrays.asList("sigannotationid", "orgid"));

        partitionBOs(stored, updated, Collections.singletonList("sigannotationid"), ignoreAttributes, toAdd, toDelete, toUpdate);

        // Inserts run outside the try block, so their failures propagate in every mode.
        for (Map<String, Object> map : toAdd) SecPkiSessionRegistry.getInstance().getSigAnnotationService().insertAnnotation(BoMapConverter.mapToBo(map, new SigAnnotation()), configHandler.getOrgId());

        if (mergeMode == MergeStrategy.ADDONLY) return;

        // Deletions and updates run in every merge mode except ADDONLY. Only ErrorCodeException
        // and BoException are caught.
        try {
            for (Map<String, Object> map : toDelete) SecPkiSessionRegistry.getInstance().getSigAnnotationService().deleteAnnotation(BoMapConverter.mapToBo(map, new SigAnnotation()), configHandler.getOrgId());
            for (Map<String, Object> map : toUpdate) {
                SigAnnotation annotation = BoMapConverter.mapToBo(map, new SigAnnotation());
                BoMapConverter.initMissingAttributes(annotation);
                SecPkiSessionRegistry.getInstance().getSigAnnotationService().modifyAnnotation(annotation, configHandler.getOrgId());
            }
        } catch (ErrorCodeException | BoException e) {
            if (mergeMode == MergeStrategy.MIXED) configHandler.logError("Overwrite merge failed. Trying additive merge...", "80010120");
            else throw new StatusException("Error while importing SigAnnotation.", e);
        }
    }

    /**
     * Returns only the incoming action types whose wflactiontypeid has no stored match, converted
     * to objects; nothing is saved here. Example: stored ids {1,2} and payload {2,3} return just
     * type 3. With null the list is empty.
     */
    final List<WorkflActionType> resolveWorkflActionTypes(final String json) throws AnnotationFieldException, SQLException, JsonParseException {
        if (mergeMode == null) return Collections.emptyList();

        WorkflowActionTypeDao dao = new WorkflowActionTypeDao(session, null);
        List<Map<String, Object>> stored = BoMapConverter.boListToMaps(dao.loadTypes(connection), false, true);
        List<Map<String, Object>> updated = (List<Map<String, Object>>) JsonParser.parse(json).toMap().get("array");

        updated = findMissingBOs(stored, updated, "workflactiontype", "80010074", Collections.singletonList("wflactiontypeid"));
        return BoMapConverter.mapListToBos(updated, WorkflActionType::new);
    }

    /**
     * Same scheme as resolveWorkflActionTypes for signer types: the result holds only the incoming
     * signer types whose workflsignertypeid is not stored, or nothing under a null strategy.
     */
    final List<WorkflSignerType> resolveWorkflSignerTypes(final String json) throws SQLException, JsonParseException, AnnotationFieldException {
        if (mergeMode == null) return Collections.emptyList();

        SignerTypeDao dao = new SignerTypeDao(session, null);
        List<Map<String, Object>> stored = BoMapConverter.boListToMaps(dao.findAllSignerTypes(connection), false, true);
        List<Map<String, Object>> updated = (List<Map<String, Object>>) JsonParser.parse(json).toMap().get("array");

        updated = findMissingBOs(stored, updated, "workflsignertype", "80010090", Collections.singletonList("workflsignertypeid"));
        return BoMapConverter.mapListToBos(updated, WorkflSignerType::new);
    }

    /**
     * Same scheme for access types: incoming types whose workflaccesstypeid is not stored, or an
     * empty list under a null strategy.
     */
    final List<WorkflAccessType> resolveWorkflAccessTypes(final String json) throws SQLException, JsonParseException, AnnotationFieldException {
        if (mergeMode == null) return Collections.emptyList();

        WorkflowAccessTypeDao dao = new WorkflowAccessTypeDao(session, null);
        List<Map<String, Object>> stored = BoMapConverter.boListToMaps(dao.findAll(connection), false, true);
        List<Map<String, Object>> updated = (List<Map<String, Object>>) JsonParser.parse(json).toMap().get("array");

        updated = findMissingBOs(stored, updated, "workflaccesstype", "80010092", Collections.singletonList("workflaccesstypeid"));
        return BoMapConverter.mapListToBos(updated, WorkflAccessType::new);
    }

    /**
     * Same scheme for signature annotation types, matched by sigannottypeid, or an empty list
     * under a null strategy.
     */
    final List<SigAnnotType> resolveSigAnnotTypes(final String json) throws SQLException, JsonParseException, AnnotationFieldException {
        if (mergeMode == null) return Collections.emptyList();

        SigAnnotTypeDao dao = new SigAnnotTypeDao(session, null);
        List<Map<String, Object>> stored = BoMapConverter.boListToMaps(dao.findAll(connection), false, true);
        List<Map<String, Object>> updated = (List<Map<String, Object>>) JsonParser.parse(json).toMap().get("array");

        updated = findMissingBOs(stored, updated, "sigannottype", "80010070", Collections.singletonList("sigannottypeid"));
        return BoMapConverter.mapListToBos(updated, SigAnnotType::new);
    }

    /**
     * Copies all keys of {@code incomingBo} that are also present in {@code existingBo} to
     * the given {@code existingBo} map. If a key already exists in the {@code existingBo}, but
     * does not have the same type as the new value, it isn't copied and an error is logged.
     * The given {@code existingBo} map is modified in place.
     * @param existingBo existing BO map, must not be null
     * @param incomingBo map with attributes to copy, must not be null
     */
    private void mergeAttributes(@NotNull Map<String, Object> existingBo, @NotNull Map<String, Object> incomingBo) {
        Objects.requireNonNull(existingBo, "Given map of the current BO must not be null.");
        Objects.requireNonNull(incomingBo, "Given map with new values must not be null.");

        incomingBo.forEach((key, value) -> {
            // Classes are compared exactly, so an Integer value never replaces a Long one.
            // Example: existing {name:"A", size:10}, incoming {name:"B", size:"12", extra:1}
            // replaces name, and logs and skips both size and extra.
            if (!existingBo.containsKey(key) || existingBo.get(key).getClass() != value.getClass()) {
                configHandler.logError("Attribute couldn't be merged: " + key, "80010051: " + key);
                return;
            }

            existingBo.put(key, value);
        });
    }

    /**
     * Finds and returns all Maps contained in {@code updatedList}, that do not have a matching key in {@code storedList} of the same BO type.
     * For Maps to be considered a match, the listed {@code keyAttributes} must be the same in both Maps.
     * @param storedList List of persistent BO values, must not be null
     * @param updatedList List with new values to add, must not be null
     * @param boName name of the given BO type to optionally show in the logError
     * @param errorId error code to show, set to null to use the default code
     * @param keyAttributes attribute names to indicate a matching BO, must not be null
     * @return Maps of {@code updatedList} without a match in {@code storedList}
     */
    private List<Map<String, Object>> findMissingBOs(@NotNull List<Map<String, Object>> storedList, @NotNull List<Map<String, Object>> updatedList,
                                                     String boName, String errorId, @NotNull List<String> keyAttributes) {
        Objects.requireNonNull(storedList, "Given list of the current BOs must not be null.");
        Objects.requireNonNull(updatedList, "Given list with new values must not be null.");
        Objects.requireNonNull(keyAttributes, "Given list of key names must not be null.");

        List<Map<String, Object>> filtered = new ArrayList<>();

        // The labelled continue skips an incoming map as soon as one stored map matches on all key
        // attributes. Matching is a nested scan, so the cost grows with stored size times incoming
        // size.
        outer: for (Map<String, Object> map : updatedList) {
            for (Map<String, Object> existing : storedList) if (MapValues.keysMatch(existing, map, keyAttributes)) continue outer;
            filtered.add(map);
        }

        // At most one message per call, whatever the number of missing maps; with nothing missing
        // nothing is logged.
        if (!filtered.isEmpty()) {
            String type = boName == null ? "unknown" : boName;
            String code = errorId == null ? "80010061" : errorId;
            configHandler.logError("Missing BOs of type " + type + " will be added.", code);
        }

        return filtered;
    }

    /**
     * Sorts the Maps in {@code stored} and {@code updated} into the lists of BOs to add, delete and update,
     * leaving out non-differing BOs.
     * @param stored List of persistent BO values, must not be null
     * @param updated List with new values, must not be null
     * @param keyAttributes attribute names to indicate a matching BO, must not be null
     * @param updateAttributes attribute names compared to detect changed BOs, must not be null
     * @param toAdd push all Maps from {@code updated} that do not occur in {@code stored} to this List, must not be null
     * @param toDelete push all Maps that are contained in {@code stored}, but not {@code updated} to this List, must not be null
     * @param toUpdate push all Maps from {@code updated} that have a match in {@code stored}, but aren't equal to it to this List, must not be null
     */
    private static void partitionBOs(@NotNull List<Map<String, Object>> stored, @NotNull List<Map<String, Object>> updated,
                                     @NotNull List<String> keyAttributes, @NotNull List<String> updateAttributes,
                                     @NotNull List<Map<String, Object>> toAdd, @NotNull List<Map<String, Object>> toDelete,
                                     @NotNull List<Map<String, Object>> toUpdate) {
        Objects.requireNonNull(stored, "Given original list must not be null.");
        Objects.requireNonNull(updated, "Given new list must not be null.");
        Objects.requireNonNull(keyAttributes, "Given list of key names must not be null.");
        Objects.requireNonNull(updateAttributes, "Given list of key names must not be null.");
        Objects.requireNonNull(toAdd, "Given list to be added must not be null.");
        Objects.requireNonNull(toDelete, "Given list to be deleted must not be null.");
        Objects.requireNonNull(toUpdate, "Given list to be updated must not be null.");

        boolean exists;

        // search for new and changed BOs
        for (Map<String, Object> existing : updated) {
            exists = false;
            for (Map<String, Object> newValue : stored) {
                if (!MapValues.keysMatch(newValue, existing, keyAttributes)) continue;

                exists = true;
                // matching BOs with differing update attributes are to be updated
                if (!MapValues.keysMatch(newValue, existing, updateAttributes)) {
                    // The incoming map, not the stored one, is queued, so updates write the
                    // payload's values. Example: stored {id1:a, id2:b}, incoming {id2:c, id3:d}
                    // compared on the value attribute put id2:c in toUpdate and id3:d in toAdd.
                    toUpdate.add(existing);
                }
                break;
            }
            // no entry in stored with the same keys => new BO
            if (!exists) toAdd.add(existing);
        }

        // search for previously existing BOs that will be deleted
        for (Map<String, Object> values : stored) {
            exists = false;
            for (Map<String, Object> newValue : updated) {
                if (MapValues.keysMatch(values, newValue, keyAttributes)) {
                    exists = true; break;
                }
            }
            // no entry in updated with the same keys => stored BO will be removed
            if (!exists) toDelete.add(values);
        }
    }
}

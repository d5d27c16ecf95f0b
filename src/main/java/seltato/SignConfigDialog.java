/*
 * Handles REST requests for the sign configurations of the session's organization. Each HTTP
 * method branches on isRedirectEnabled(): GET reads one configuration by the first path parameter
 * or lists them all, POST updates one or creates a new one, and PUT deletes the IDs given as the
 * first parameter. Each action first checks its own permission through accessChecker and creates a
 * new SignConfigDao for the call. Each DAO call receives the session organization ID, either as an
 * argument or on a SignConfig passed to it. Read, list, create and update store their result in
 * the inherited resultMap, which getTemplateBuilder then renders as HTML.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import welroren.workflow.bo.SignConfig;

public class SignConfigDialog extends RestRequestHandler {

    
    @Override
    protected void executeGet(AppContext appContext, Connection con) throws SQLException, StatusException, ErrorCodeException {
        if (this.isRedirectEnabled()) {
            this.resultMap = this.readConfig(this.getParamLong(0), appContext, con);
        } else {
            this.resultMap = this.listConfigs(appContext, con);
        }
    }
    
    
    @Override
    protected void executePost(AppContext appContext, Connection con) throws SQLException, StatusException, ErrorCodeException {
        if (this.isRedirectEnabled()) {
            this.resultMap = this.updateConfig(this.getParamLong(0), appContext, con);
        } else {
            this.resultMap = this.createConfig(appContext, con);
        }
    }
    
    
    @Override
    protected void executePut(AppContext appContext, Connection con) throws ErrorCodeException {
        if (this.isRedirectEnabled()) {
            this.deleteConfigs(this.getParamLongArray(0), appContext, con);
        } else {
            // Without isRedirectEnabled() there is no ID list to delete, so PUT is rejected as a
            // parameter count error.
            throw this.wrongParameterCountError();
        }
    }
    
    
    /**
     * Updates the configuration with configId and returns it as re-read by readConfig. The caller
     * therefore also needs the getSignConfigDetails permission and may pass at most one path
     * parameter; if those checks fail, the error is raised after dao.update has already run.
     */
    private final Map<String, Object> updateConfig(final Long configId, final AppContext appContext, final Connection con) throws ErrorCodeException, StatusException, SQLException {
        // Security
        if (!this.accessChecker.hasPermission("welroren.secsignid.rest.v1.SignConfig.updateSignConfig", appContext, con)) {
            throw new ErrorCodeException("User '"+this.accessChecker.getUserName()+"' is not allowed to update a sign config.", 403);
        }

        try {
            final SignConfigDao dao = new SignConfigDao(appContext, this.getAuthContext());

            // Update config from request
            this.logger.logInfo("Updating the sign configuration with ID "+configId+".");
            // Collects the names of attributes whose requested value is null, so the update can
            // clear them; they are attached to newCfg only when there is at least one.
            final List<String> nullAttributes = new LinkedList<>();
            // existingCfg holds only the ID and the session organization ID and is passed to
            // update as the row to change, while newCfg carries the new values and no organization
            // ID.
            final SignConfig existingCfg = new SignConfig();
            existingCfg.setId(configId);
            existingCfg.setOrgId(this.getSessionOrgId());
            final SignConfig newCfg = this.buildConfigFromRequest(true, nullAttributes, con);
            if (!nullAttributes.isEmpty()) {
                newCfg.setNullAttributes(nullAttributes.toArray(new String[0]));
            }
            final long updateCount = dao.update(newCfg, existingCfg, con);
            // Zero changed rows and several changed rows both fail with 500, so an unmatched ID is
            // never reported as success.
            if (1L != updateCount) {
                throw new ErrorCodeException("The database update of sign configuration "+configId+" has changed " +updateCount+ " database rows instead of 1.", 500);
            }
        } catch (final BoException e) {
            throw new ErrorCodeException("A sign configuration shall be updated but a database error occured: "+e.getMessage(), 500, e);
        }
        
        // Read and return the updated sign configuration.
        return this.readConfig(configId, appContext, con);
    }
    
    
    /**
     * Builds a configuration for the session organization and user, inserts it, and returns the
     * map of the in-memory object rather than a re-read copy. Any insert failure is reported as
     * 400.
     */
    private final Map<String, Object> createConfig(final AppContext appContext, final Connection con) throws ErrorCodeException, SQLException, StatusException {
        // Security
        if (!this.accessChecker.hasPermission("welroren.secsignid.rest.v1.SignConfig.createSignConfig", appContext, con)) {
            throw new ErrorCodeException("User '"+this.accessChecker.getUserName()+"' is not allowed to create a sign configuration.", 403);
        }
        
        // The null-attribute list is discarded here, so attributes requested as null are simply
        // left unset on the new configuration.
        final SignConfig cfg = this.buildConfigFromRequest(false, new LinkedList<String>(), con);
        // Store the new config to the database
        this.logger.logInfo("Creating the sign config '"+cfg.getId()+"'.");
        final SignConfigDao dao = new SignConfigDao(appContext, this.getAuthContext());
        try {
            dao.insert(cfg, con);
        } catch (final Exception e) {
            throw new ErrorCodeException("sign configuration could not be created: "+e.getMessage(), 400, e);
        }
        return signConfigToMap(cfg, appContext, con);
    }
    
    
    /**
     * Delete sign configurations.
     * 
     * @param idList list of sign configuration IDs that shall be deleted.
     * @param appContext application specific objects.
     * @param con database connection.
     * @throws ErrorCodeException if a serious error occurred.
     */
    private final void deleteConfigs(final Long[] idList, final AppContext appContext, final Connection con) throws ErrorCodeException {
        // Security
        if (!this.accessChecker.hasPermission("welroren.secsignid.rest.v1.SignConfig.deleteSignConfig", appContext, con)) {
            throw new ErrorCodeException("User '"+this.accessChecker.getUserName()+"' is not allowed to delete a sign configuration.", 403);
        }
        
        // The permission check runs first, so a caller without delete rights gets 403 even for a
        // null list; a null list then deletes nothing.
        if (idList == null) return;

        final SignConfigDao dao = new SignConfigDao(appContext, this.getAuthContext());
        // IDs are deleted one at a time in array order. The first exception, or a count other than
        // 1, throws and leaves the remaining IDs untouched: for [5, 7, 9], a failure at 7 means 9
        // is never tried.
        for (final Long signConfigId: idList) {
            // Delete the given sign configuration.
            this.logger.logInfo("Deleting sign configuration "+signConfigId+".");
            // Only the ID and the session organization ID are set, the same key shape that
            // updateConfig uses.
            final SignConfig cfg = new SignConfig();
            cfg.setId(signConfigId);
            cfg.setOrgId(this.getSessionOrgId());
            long deletionCount;
            try {
                deletionCount = dao.delete(cfg, con);
            } catch (final Exception e) {
                throw new ErrorCodeException("Sign config "+signConfigId+" cannot be deleted: "+e.getMessage(), 500, e);
            }
            if (1L != deletionCount) {
                throw new ErrorCodeException("The deletion of sign configuration "+signConfigId+" has removed "+deletionCount+" database rows instead of 1.", 500);
            }
        }
    }
    
    
    /**
     * Finds the configuration by loading every configuration of the session organization and
     * scanning for configId, so an ID belonging to another organization is not found.
     */
    private final Map<String, Object> readConfig(final Long configId, final AppContext appContext, final Connection con) throws ErrorCodeException, SQLException, StatusException {
        // Security
        if (!this.accessChecker.hasPermission("welroren.secsignid.rest.v1.SignConfig.getSignConfigDetails", appContext, con)) {
            throw new ErrorCodeException("User '"+this.accessChecker.getUserName()+"' is not allowed to get the details of a sign config.", 403);
        }
        
        // Only the configuration ID may be given as a path parameter; two or more are rejected.
        if (this.getParamCount() > 1) {
            throw this.wrongParameterCountError();
        }

        final SignConfigDao dao = new SignConfigDao(appContext, this.getAuthContext());
        SignConfig cfg = null;
        try {
            for (final SignConfig orgCfg: dao.findByOrgId(this.getSessionOrgId(), con)) {
                if (Objects.equals(configId, orgCfg.getId())) {
                    cfg = orgCfg;
                    break;
                }
            }
            if (cfg == null) {
                throw new ErrorCodeException("SignConfig with ID "+configId+" could not be found", 404);
            }
        } catch (final Exception e) {
            // This catch also wraps the 404 thrown just above and any DAO error, so every lookup
            // failure reaches the caller as 404 with the original exception as its cause.
            throw new ErrorCodeException("SignConfig with ID "+configId+" could not be found", 404, e);
        }
        
        return signConfigToMap(cfg, appContext, con);
    }
    
    
    private final Map<String, Object> listConfigs(final AppContext appContext, final Connection con) throws SQLException, StatusException, ErrorCodeException {
        // Security
        if (!this.accessChecker.hasPermission("welroren.secsignid.rest.v1.SignConfig.getSignConfigList", appContext, con)) {
            throw new ErrorCodeException("User '"+this.accessChecker.getUserName()+"' is not allowed to get list of sign configs.", 403);
        }

        // Maps each configuration ID, as a string, to that configuration's dialog map; an
        // organization without configurations yields an empty map.
        final Map<String, Object> resultMap = new HashMap<String, Object>();
        final SignConfigDao dao = new SignConfigDao(appContext, this.getAuthContext());
        final List<SignConfig> configList = dao.findByOrgId(this.getSessionOrgId(), con);
        
        for (final SignConfig cfg: configList) {
            final Map<String, Object> row = signConfigToMap(cfg, appContext, con);
            // For example, ID 42 becomes the key "42".
            resultMap.put(String.valueOf(cfg.getId()), row);
        }
        
        return resultMap;
    }
    
    
    /**
     * Create a new sign configuration object from the request data.
     * 
     * @param update distinguishes whether the created sign configuration object shall be updated or shall be just created.
     * @param nullAttributes receives the names of the attributes that shall be set to null.
     * @param con database connection.
     */
    private final SignConfig buildConfigFromRequest(final boolean update, final List<String> nullAttributes, final Connection con) throws ErrorCodeException, NumberFormatException, SQLException, StatusException {
        // Fails before anything is set if the caller passes no list to collect null attributes.
        Objects.requireNonNull(nullAttributes, "createSignConfigFromRequestData() nullAttributes is null."); 
        final SignConfig cfg = new SignConfig();
        // No organization ID on update
        if (!update) {
            cfg.setOrgId(this.getSessionOrgId());
        }
        // getRemoteSigProvParams resolves the parameter into attribute names with ID values. A
        // null value marks the attribute for clearing whatever its name; the known names set the
        // matching ID, and any other name only logs a warning.
        if (this.hasParameter("remotesigprovorsoftsignunitid")) {
            final Map<String, Long> map = this.getRemoteSigProvParams(this.getParameter("remotesigprovorsoftsignunitid"), con); 
            map.forEach((k, v) -> {
                if (v == null) {
                    nullAttributes.add(k);
                } else if (k.equals("remotesigprovid")) {
                    cfg.setRemoteSigProvId(v);
                } else if (k.equals("signunituseridid") || k.equalsIgnoreCase("sigCertUserIdId")) {
                    cfg.setSigCertUserIdId(v);
                } else {
                    this.logger.logWarning("Property "+k+" was tried to be set, but it is unknown.");
                }
            });
        }
        // Short name and description are always set on cfg after passing through
        // StringUtils.nullToEmpty, even when the request omits them.
        cfg.setShortName(StringUtils.nullToEmpty(this.getParameter("shortname")));
        cfg.setDescription(StringUtils.nullToEmpty(this.getParameter("description")));
        // Creation date and user are set to the current time and the session user on every call,
        // including updates.
        cfg.setCreationDate(new java.util.Date());
        cfg.setUserId(this.getSessionUserId());
        return cfg;
    }
    
    
    /** The values of a sign configuration as the dialogs show them. */
    private final Map<String, Object> signConfigToMap(final SignConfig cfg, final AppContext appContext, final Connection con) throws ErrorCodeException, SQLException, StatusException {
        // Delegates to the inherited signatureConfigToMap, so the read, list and create responses
        // all share one map shape.
        return this.signatureConfigToMap(cfg, appContext, con);
    }


    @Override
    public StringBuilder getTemplateBuilder() {
        // Uses the same isRedirectEnabled() test as the execute methods: the branches that act on
        // path IDs render the details dialog, and the list and create branches render the create
        // dialog.
        if (this.isRedirectEnabled()) {
            return this.renderDetailsDialog();
        } else {
            return this.renderCreateDialog();
        }
    }
    
    
    @Override
    protected Set<Integer> getAllowedMethods() {
        // Allowed methods come from the shared ActionConstants set rather than being listed per
        // handler.
        return ActionConstants.allowedMethods;
    }
    
    
    private final StringBuilder renderCreateDialog() {
        final StringBuilder html = this.getPatternText("pattern/pattern_signconfig_dialog_create_update.html");
        // Appends resultMap rendered under the name "signconfig"; after a list request this is the
        // map of all configurations keyed by ID.
        html.append(this.renderMap(this.resultMap, "signconfig", true));
        return html;
    }


    private final StringBuilder renderDetailsDialog() {
        final StringBuilder html = this.getPatternText("pattern/pattern_signconfig_dialog_create_update.html");
        final StringBuilder detailsTmpl = this.getPatternText("pattern/pattern_signconfig_details.html");
        html.append(detailsTmpl);
        // resultMap is converted to strings so that StringUtils.appendTo can add it after both
        // templates.
        final Map<String, String> detailsMap = this.toStringMap(this.resultMap);
        StringUtils.appendTo(html, detailsMap);
        return html;
    }
}

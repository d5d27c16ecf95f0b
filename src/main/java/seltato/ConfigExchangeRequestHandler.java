/*
 * Validates and holds the form parameters of a configuration import or export request, and
 * collects localized error messages for the response. The constructor rejects input with no
 * "checks" entry or no String "password"; for imports it also inspects "file" and "merge", then
 * stores the org IDs, password, parsed checkbox map and language. Package-level getters expose
 * these values to processing code. logError, usable during and after construction, logs each
 * problem and appends its localized error code to a newline-separated output that getOutput
 * returns.
 */
package seltato;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConfigExchangeRequestHandler {

    private Map<String, Object> params;
    private String password;
    private Map<ConfigExchangeTable, Boolean> checkboxes;
    private MergeStrategy mergeStrategy;
    /**
     * Default used unless the constructor receives a non-empty language that LocalizationUtil
     * supports.
     */
    private String language = "en";
    private Long orgId;
    private Long sourceOrgId;
    /**
     * Gets one formatted entry per logError call; it starts empty, so the first entry gets no
     * leading newline.
     */
    private StringBuilder output = new StringBuilder();

    /**
     * @param params      the parameters from a servlet or multipart/form-data
     * @param importFlag  indicates, if the request is for import = true or for export = false
     * @param language    locale to get messages for the given locale
     * @param orgId       organization ID
     * @param sourceOrgId ID of the source org (optional)
     * @throws StatusException if the request is invalid
     */
    public ConfigExchangeRequestHandler(@NotNull Map<String, Object> params, boolean importFlag, @Nullable String language, @NotNull Long orgId, Long sourceOrgId) throws StatusException {
        Objects.requireNonNull(orgId, "Cannot create ConfigExchangeRequestHandler. Given organization ID must not be null.");

        // Checked before the password, so a request missing both checks and password reports only
        // the checkbox error.
        if (MapValues.isMapEmpty(params) || !params.containsKey("checks")) {
            final String msg = (importFlag ? "reading" : "generating") + " the configuration file: cannot read selection of checkboxes.";
            logError("Error while " + msg, "80010017");
            throw new StatusException("Post data is empty or does not contain the necessary values.");
        } else if (!params.containsKey("password") || !(params.get("password") instanceof String)) {
            final String msg = (importFlag ? "reading" : "generating") + " the configuration file: no password found.";
            logError("Error while " + msg, (importFlag ? "80010106" : "80010105"));
            throw new StatusException("Post data is empty or does not contain the necessary values.");
        } else if (importFlag) {
            // A missing file is logged but does not stop construction.
            if (!params.containsKey("file")) {
                String errorCode = "80010016";
                logError("Error while importing the configuration file: no file found.", errorCode);
            }

            // An unparsable merge value is logged and leaves mergeStrategy null, the same as when
            // no merge entry is sent.
            if (params.containsKey("merge")) {
                String strategy = (String) params.get("merge");
                try {
                    mergeStrategy = MergeStrategy.parse(strategy);
                } catch (StatusException ex) {
                    logError("Unknown merge strategy.", "80010116");
                }
            }
        }

        this.orgId = orgId;
        // A null source org is stored as -1, so getSourceOrgId never returns null.
        this.sourceOrgId = (sourceOrgId == null) ? -1l : sourceOrgId;
        this.params = params;
        this.password = (String) params.get("password");
        // Runs after the presence checks above, so "checks" is known to exist here; it still
        // throws if the bitmap parses to no tables.
        this.parseChecks(params);
        this.setLanguage(language);
    }

    private void parseChecks(Map<String, Object> params) throws StatusException {
        checkboxes = ConfigExchangeTable.fromBitmap((String) params.get("checks"));
        if (this.checkboxes.isEmpty()) {
            logError("Error while generating the configuration file: cannot read selection of checkboxes.", "80010017");
            throw new StatusException("Post data does not contain the necessary values.");
        }
    }

    private void setLanguage(String language) {
        if (!StringUtils.isNullOrEmpty(language) && LocalizationUtil.isSupportedLanguage(language)) {
            this.language = language;
        }
    }

    final Map<String, Object> getParams() {
        return params;
    }

    final String getPassword() {
        return password;
    }

    final MergeStrategy getMergeStrategy() {
        return mergeStrategy;
    }

    final Map<ConfigExchangeTable, Boolean> getChecks() {
        return checkboxes;
    }

    final Long getOrgId() {
        return this.orgId;
    }

    final Long getSourceOrgId() {
        return this.sourceOrgId;
    }

    public String getOutput() {
        return output.toString();
    }

    final void logError(@NotNull String message, @NotNull String erroCode) {
        logError(message, erroCode, null);
    }

    /**
     * With an exception the stack is logged, otherwise only the message as info. Either way the
     * error code, not the message, goes to output: codes A then B give "text of A\ntext of B".
     */
    final void logError(@NotNull String message, @NotNull String errorCode, @Nullable Exception ex) {
        if (ex != null) {
            Logger.logException(ex, message);
        } else {
            Logger.logInfo(message);
        }
        output.append((output.length() == 0 ? formatMessage(errorCode) : "\n" + formatMessage(errorCode)));
    }

    private final String formatMessage(String errorTag) {
        // Tags shorter than two characters are returned as they are; longer ones are resolved by
        // LocalizationUtil in the current language with no placeholder values.
        if (errorTag.length() < 2) {
            return errorTag;
        }

        return LocalizationUtil.replaceTags(errorTag, language, Collections.emptyMap()).toString();
    }
}

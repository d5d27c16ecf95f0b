/*
 * Exports and imports configuration for the session org after a permission check. GET either
 * returns the category catalogs used to build the checkbox UI, or marks the page as being in
 * export mode. POST builds one ConfigExchangeRequestHandler from all request parameters and passes
 * it to the registry's config exchange processor for export, import or both. It then reports a
 * success or error status together with the handler's output. getTemplateBuilder fills the page
 * template from resultMap.
 */
package seltato;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ConfigExchangeResource extends RestRequestHandler {

    @Override
    protected Set<Integer> getAllowedMethods() {
        return methodsGetPost;
    }

    @Override
    protected void executeGet(AppContext context, Connection connection)
        throws StatusException, ErrorCodeException {
        
        // Unlike the other resources, a denied caller gets a StatusException with a fixed code
        // string rather than an HTTP status.
        if (!AccessChecker.isAllowed(
                "welroren.secsignid.rest.v1.ConfigExchange.exchangeConfigurations",
                (ProviderSupplier) context,
                connection
            )
        )
            throw new StatusException("Error while processing GET request: 80010030");

        // "exchangeCategories" takes precedence over a path parameter, so a request with both
        // still returns the catalogs.
        if (isParamTrue("exchangeCategories"))
            putCatalogs();
        else if (isRedirectEnabled())
            throw wrongParameterCountError();
        else
            resultMap.put("active", "export");
    }

    @Override
    protected void executePost(AppContext context, Connection connection) throws ErrorCodeException, StatusException {
        if (!AccessChecker.isAllowed(
            "welroren.secsignid.rest.v1.ConfigExchange.exchangeConfigurations",
            (ProviderSupplier) context,
            connection
            )
        ) {
            throw new StatusException("Error while processing POST request: 80010030");
        }

        // At least one of "Export" or "Import" must be present. Both can be given, and then export
        // runs first.
        Map parameterMap    = getParamMap();
        boolean bExport = hasParam("Export");
        boolean bImport  = hasParam("Import");
        if (!bImport && !bExport)
            throw wrongParameterCountError();

        // The import flag is passed in, so the handler knows which mode it serves. The same
        // handler collects output from both steps, and that output is returned as "logOutput".
        ConfigExchangeRequestHandler handler = new ConfigExchangeRequestHandler(
            parameterMap,
            bImport,
            getSessionLanguage(),
            getSessionOrgId(),
            null
        );

        boolean status = false;

        // Handle export, if export is selected.
        if (bExport)
        {
            byte[] exportData = SecPkiSessionRegistry.getInstance().getConfigExchangeProcessor().buildConfigFile(handler);

            // An empty export counts as a failure and adds no "contents" key.
            if (exportData.length > 0)
            {
                resultMap.put("contents", exportData);
                status = true;
            }
        }
        if (bImport)
        {
            // The merge path assigns status outright, overwriting any export result. For example,
            // a non-empty export followed by isValidRequest returning false reports "error".
            if (isParamTrue("merge"))
                status = SecPkiSessionRegistry.getInstance().getConfigExchangeProcessor().isValidRequest(handler, true);
            else
            {
                Map report = SecPkiSessionRegistry.getInstance().getConfigExchangeProcessor().buildConfigData(handler);
                // A non-empty report is merged into resultMap and means success, as does an empty
                // but non-null report. Only a null report leaves status as it was, which is the
                // export result or false.
                if (!MapValues.isMapEmpty(report))
                {
                    status = true;
                    resultMap.putAll(report);
                }
                else
                {
                    if (report != null)
                        status = true;
                }
            }
        }

        resultMap.put("status",    status ? "success" : "error");
        resultMap.put("logOutput", handler.getOutput());
    }

    @Override
    protected void executePut(AppContext context, Connection connection) throws ErrorCodeException {
        throw methodNotAllowedError();
    }

    @Override
    public StringBuilder getTemplateBuilder() {
        StringBuilder template = loadTemplate("pattern/pattern_configexchange.html");
        StringUtils.fillTemplate(template, toStringMap(resultMap));
        return template;
    }

    // *********************** Helpers ********************* //

    private final void putCatalogs()
    {
        // Builds three lookups. "topics" maps group to the translated error code; the last table
        // in a group wins, because put overwrites. "orderedCheckboxesPerTopic" maps group to
        // position to translated name; for example, two tables in group 1 at positions 0 and 1
        // give {1:{0:a,1:b}}. "checkboxDescriptions" maps the untranslated lower name to its
        // translated code.
        Map<Integer, String>               topics         = new HashMap<>();
        Map<Integer, Map<Integer, String>> checkboxTopics = new HashMap<>();
        for (ConfigExchangeTable table : ConfigExchangeTable.values()) {
            Integer group                                 = table.getGroup();
            Integer position                              = table.getPosition();
            topics.put(group, decapitalize(table.getErrorCode()));
            if (checkboxTopics.containsKey(group)) {
                // Two tables with the same group and position overwrite each other, so only the
                // later one appears.
                checkboxTopics.get(group).put(position, decapitalize(table.lowerName()));
            } else {
                Map<Integer, String> innerMap = new HashMap<>();
                innerMap.put(position, decapitalize(table.lowerName()));
                checkboxTopics.put(group, innerMap);
            }
        }
        Map<String, String> checkboxDescriptions              = new HashMap<>();
        for(ConfigExchangeTable table : ConfigExchangeTable.values()) {
            checkboxDescriptions.put(table.lowerName(), decapitalize(table.getCode()));
        }
        resultMap.put("topics",                     topics);
        resultMap.put("orderedCheckboxesPerTopic",  checkboxTopics);
        resultMap.put("checkboxDescriptions",       checkboxDescriptions);
    }

    /**
     * Despite its name, this method returns the translateTemplate result for strings of two or
     * more characters. Shorter strings are returned unchanged. A null argument makes the
     * StringBuilder constructor throw NullPointerException.
     */
    private final String decapitalize(String str) {
        StringBuilder builder     = new StringBuilder(str);
        // if the string is too short, just return the string as is
        if(builder.length() < 2) {
            return builder.toString();
        }
        return translateTemplate(builder).toString();
    }
}

package seltato;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Exports one configuration category at a time as text. Every column (table) of the category
 * becomes one section:
 *
 * <pre>
 * === name ===
 * content
 * === END name ===
 * </pre>
 *
 * The import reads these sections back by name. A section name already written by this handler is
 * not written again, since all categories share one name space in the file.
 */
class ExportSectionHandler {

    /**
     * Exports the content of one table.
     */
    @FunctionalInterface
    private interface SectionExporter {
        String export(String columnName) throws SQLException, StatusException, ErrorCodeException;
    }

    private final ConfigExchangeRequestHandler requestHandler;

    private final ExportHandler exportHandler;

    /**
     * Lower-cased names of the sections written by every export call of this handler, so one
     * handler serves exactly one output file.
     */
    private final Set<String> processedKeys = new HashSet<>();

    /**
     * @param requestHandler the request with the organization and the messages of the export
     * @param exportHandler  reads the tables of the organization
     * @throws NullPointerException if one of the arguments is null
     */
    ExportSectionHandler(@NotNull ConfigExchangeRequestHandler requestHandler, @NotNull ExportHandler exportHandler) {
        // @NotNull is only an annotation; these checks enforce it at run time.
        Objects.requireNonNull(requestHandler, "Cannot create ExportSectionHandler. Given request handler object must not be null.");
        Objects.requireNonNull(exportHandler, "Cannot create ExportSectionHandler. Given export handler object must not be null.");
        this.requestHandler = requestHandler;
        this.exportHandler = exportHandler;
    }

    /**
     * Returns the sections of the given category, each ending with a line break.
     *
     * @param category the category to export
     * @return the text of the sections; empty if all of them were already exported
     * @throws StatusException if a table could not be read
     */
    final String export(@NotNull ConfigExchangeTable category) throws StatusException {
        Objects.requireNonNull(category, "Error while exporting section of the configuration file: given category must not be null.");

        // Progress goes through the request handler's logError with the category code; the numeric
        // prefixes are kept as they stand.
        this.requestHandler.logError(
                "Exporting " + category.lowerName() + "...",
                "80010051 " + category.getCode() + "...");

        StringBuilder text = new StringBuilder();
        for (ConfigExchangeTableInfo column : category.getColumns()) {
            String name = column.getName();
            // A name seen before, in any case, is skipped entirely, not even written as an empty
            // section. Names that differ only in case count as one.
            if (!processedKeys.add(name.toLowerCase())) {
                continue;
            }
            String content;
            try {
                SectionExporter exporter = exporterFor(name);
                // A table without an exporter still gets a section with only its start and END
                // lines, so the import finds the name.
                content = (exporter == null) ? "" : exporter.export(name);
            } catch (SQLException | RuntimeException e) {
                this.requestHandler.logError(
                        "Error while exporting " + category.lowerName() + ": " + e,
                        "80010052 " + category.getCode() + ": " + e, e);
                throw new StatusException("Error while exporting " + category.lowerName() + '.', e);
            }
            // The name keeps its own case in the header, while duplicates are detected in lower
            // case.
            text.append("=== ").append(name).append(" ===\n");
            // Null or empty content writes no content line, so END directly follows the header.
            if (content != null && !content.isEmpty()) {
                text.append(content).append('\n');
            }
            text.append("=== END ").append(name).append(" ===\n");
        }
        return text.toString();
    }

    /**
     * Returns the exporter of the given table, or null for tables whose sections stay empty (their
     * categories are not imported either).
     */
    private SectionExporter exporterFor(String columnName) {
        // The name is lower-cased first, so every case label must be lower case. Unlisted names
        // give null and thus an empty section.
        switch (columnName.toLowerCase()) {
            case "language":
                return exportHandler::exportCustomTheme;
            case "emailpttrntype":
                return exportHandler::exportMailSmsPatterns;
            case "emailpattern":
                return exportHandler::exportDashboardLayout;
            case "emailvalpattern":
                return exportHandler::exportProcessRights;
            case "extusergrouptype":
                return exportHandler::exportUserNotifications;
            case "extusergroup":
                return exportHandler::exportOrgConfig;
            case "usergroup":
                return exportHandler::exportWorkflowActions;
            case "usergroupattribute":
                return exportHandler::exportWorkflowAnnotations;
            case "usrgrpextgrpmap":
                return exportHandler::exportWorkflowConfig;
            case "workflactiontype":
                return exportHandler::exportWorkflowContext;
            case "genericusergroup":
                return exportHandler::exportWorkflowDownloads;
            case "workflowpreset":
                return exportHandler::exportWorkflowPresetsA;
            case "wflpresetgrps":
                return exportHandler::exportWorkflowPresetsB;
            case "genusergrouptype":
                return exportHandler::exportUserGroups;
            case "workflowconf":
                return exportHandler::exportWorkflowConf;
            case "workflowsettings":
                return exportHandler::exportWorkflowConfs;
            case "workflaccesstype":
                return exportHandler::exportUserGroupMaps;
            case "wflactionoption":
                return exportHandler::exportSignerPatterns;
            case "emailgrouptype":
                return exportHandler::exportEmailGroups;
            case "emailgroup":
                return exportHandler::exportAccessTypes;
            case "workflowcontext":
                return exportHandler::exportDocumentPatterns;
            case "workfldocpattern":
                return exportHandler::exportActionOptions;
            case "workflsignertype":
                return exportHandler::exportSignatureSettings;
            case "workflowaction":
                return exportHandler::exportAnnotationTypes;
            case "wrkflsgnrpattern":
                return exportHandler::exportRemoteSignatureConfig;
            case "dataprocess":
                return exportHandler::exportFormFields;
            case "processaccess":
                return exportHandler::exportStatusLabels;
            case "text":
                return exportHandler::exportTemplates;
            case "dashbrdposition":
                return exportHandler::exportLocales;
            case "orgthemeimage":
                return exportHandler::exportRoles;
            case "orgthemefont":
                return exportHandler::exportPermissions;
            case "orgthemestyle":
                return exportHandler::exportDisplayOptions;
            case "orgthemecolor":
                return exportHandler::exportNotices;
            case "orgthemetext":
                return exportHandler::exportSchedules;
            case "orgconfig":
                return exportHandler::exportOrgSettings;
            case "sigannottype":
                return exportHandler::exportCategories;
            case "sigannotcntctinfo":
                return exportHandler::exportFolders;
            case "sigannotation":
                return exportHandler::exportAttachments;
            case "alignmenttype":
                return exportHandler::exportReports;
            default:
                return null;
        }
    }
}

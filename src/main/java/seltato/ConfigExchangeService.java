package seltato;

import java.sql.Connection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An implementation of {@link ConfigExchangeProcessor} which processes
 * configuration exchange files.
 *
 */
@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.REQUEST)
public class ConfigExchangeService implements ConfigExchangeProcessor {

	//<editor-fold desc="Private members">
	@Injectable private AppContext dataAccess;
	/**
	 * Both fields are injected per request and handed unchanged to the import and export handlers
	 * created in each call.
	 */
	@Injectable private Connection connection;
	//</editor-fold>

	//<editor-fold desc="Public methods">
	/**
	 * Imports the configuration file associated with the given
	 * {@link ConfigExchangeRequestHandler}, which contains the current
	 * organization and other contextual information.
	 *
	 * <p>
	 * @param request
	 *              The {@link ConfigExchangeRequestHandler} instance
	 *              containing the current organization and information
	 *              about the uploaded configuration import file.
	 * @param overwrite A Boolean value indicating whether the import is
	 * 					supposed to replace existing configurations.
	 *
	 * <p>
	 * @return <code>true</code>, if the configuration was successfully
	 *         imported, <code>false</code> if it failed.
	 */
	@Override
	public boolean isValidRequest(
		@NotNull
		final ConfigExchangeRequestHandler request,
		final boolean overwrite
	) {
		// The request is checked before the file is read, so a null request fails before anything
		// is logged.
		Objects.requireNonNull(
			request,
			"Cannot import configuration file. "
				+ "Given " + ConfigExchangeRequestHandler.class.getSimpleName()
				+ " must not be null."
		);

		// Read the uploaded file into a map and try to import it
		final Map<String, String> importedDataMap
			= ConfigFileUtil.importConfig(request);
		// A null map means the file could not be read. No step has run yet, so only the two
		// failure messages are logged.
		if (importedDataMap == null) {
			logImportFailure(request);

			return false;
		}

		// This is false also when an import step failed part way. Sections imported before that
		// step are not undone here.
		return applyImport(request, importedDataMap, overwrite);
	}

	/**
	 * Attempts to import the configuration data from the given map into the
	 * system based on the allowed sections indicated by the user.
	 *
	 * @param request
	 *           The {@link ConfigExchangeRequestHandler} instance
	 *           containing the current organization and information of
	 *           the uploaded configuration import file.
	 * @param importedDataMap
	 *           A map containing the configuration data extracted from
	 *           the import file.
	 * @param overwrite
	 *           A Boolean value indicating whether the import is
	 *           supposed to replace existing configurations.
	 *
	 * <p>
	 * @return <code>true</code>, if the given configuration data was imported
	 *         without any problems, <code>false</code> otherwise.
	 */
	private final boolean applyImport(final ConfigExchangeRequestHandler request,
		final Map<String, String> importedDataMap, final boolean overwrite
	) {
		// All messages go through logError, including progress and success messages, each with its
		// own message code.
		request.logError(
			"Importing configuration interchange file...",
			"80010008"
		);

		// The version entry belongs to no section. The removal also changes the caller's map,
		// because the same instance is passed in.
		importedDataMap.remove("DB-Version");
		// One key can land in several sections when more than one table declares that column, as
		// "text" does.
		final Map<ConfigExchangeTable, Map<String, String>> mappedData
			= ConfigExchangeTable.groupByTable(importedDataMap);
		final boolean importSuccessful
			= runImportSteps(request, mappedData, overwrite);

		if (importSuccessful) {
			request.logError(
				"Import process successful.",
				"80010041"
			);
		} else {
			request.logError(
				"Import terminated due to an error.",
				"80010039"
			);
			// This uses the same code as the "not executed" message in logImportFailure. Only the
			// wording shows whether steps had started.
			request.logError(
				"Planned steps aborted.",
				"80010042"
			);
		}

		return importSuccessful;
	}

	/**
	 * Performs the import steps for all sections that are checked in the
	 * given {@link ConfigExchangeRequestHandler}, in descending order of
	 * their depth.
	 *
	 * <p>
	 * @param request
	 *           The {@link ConfigExchangeRequestHandler} instance
	 *           containing the current organization and information of
	 *           the uploaded configuration import file.
	 * @param mappedData
	 *           A map containing the configuration data extracted from
	 *           the import file.
	 * @param overwrite
	 *           A Boolean value indicating whether the import is
	 *           supposed to replace existing configurations.
	 *
	 * <p>
	 * @return <code>true</code>, if the given configuration data was imported
	 *         without any problems, <code>false</code> otherwise.
	 */
	private final boolean runImportSteps(
		final ConfigExchangeRequestHandler request,
		final Map<ConfigExchangeTable, Map<String, String>> mappedData,
		final boolean overwrite
	) {
		// A StatusException from any section ends the loop, so later sections are skipped while
		// earlier ones stay imported.
		try {
			final ConfigImportHandler importHandler = new ConfigImportHandler(
				request,
				dataAccess,
				connection
			);
			// Sections run deepest first: USER_GROUPS and WF_CONTEXT (depth 2), then WF_PRESETS
			// (1), then the rest in declaration order.
			final ImportSectionHandler sectionHandler = new ImportSectionHandler(
				request,
				importHandler,
				overwrite
			);

			// Execute planned import steps
			for (
				final ConfigExchangeTable table
					: ConfigExchangeTable.sortByDepth(mappedData.keySet())
			) {
				// A section runs only if its check is present and exactly TRUE. A missing, false
				// or null check skips it even when the file has data for it.
				if (
					request.getChecks().containsKey(table)
						&& Boolean.TRUE.equals(request.getChecks().get(table))
				) {
					sectionHandler.importSection(mappedData, table);
				}
			}

			// This is also true when no checked section had any data.
			return true;
		} catch (StatusException ex) {
			return false;
		}
	}

	/**
	 * Checks the uploaded configuration data for problems and imports it
	 * if none were found.
	 *
	 * <p>
	 * @param request
	 *           The {@link ConfigExchangeRequestHandler} instance
	 *           containing the current organization and information about the
	 *           uploaded configuration import file.
	 *
	 * <p>
	 * @return A map describing the problems found, an empty map if none were
	 *         found and the import succeeded, or <code>null</code> if the
	 *         action was unsuccessful.
	 */
	@Nullable
	@Override
	public Map<String, Object> buildConfigData(
		@NotNull
		final ConfigExchangeRequestHandler request
	) {
		Objects.requireNonNull(
			request,
			"Cannot process configuration file. "
				+ "Given " + ConfigExchangeRequestHandler.class.getSimpleName()
				+ " must not be null."
		);

		// Read the uploaded file into a map
		final Map<String, String> importedDataMap
			= ConfigFileUtil.importConfig(request);
		if (importedDataMap == null) {
			logImportFailure(request);

			return null;
		}

		// Check the imported data for problems
		final ConfigExchangeMergeHandler mergeHandler
			= new ConfigExchangeMergeHandler(request);
		// The merge check sees the map before applyImport removes the "DB-Version" entry.
		Map<String, Object> mergeInfo = mergeHandler.buildMergeInfo(
			importedDataMap
		);

		// An empty merge result counts as failure. The "no problems" case is decided by
		// hasProblems below, not by emptiness.
		if (MapValues.isMapEmpty(mergeInfo)) {
			logImportFailure(request);

			return null;
		}

		if (!mergeHandler.hasProblems(mergeInfo)) {
			request.logError(
				"No problems found. Initiating import process...",
				"80010139"
			);

			// The import always overwrites here. An empty map means the import ran; null means it
			// failed after the checks passed.
			return applyImport(request, importedDataMap, true)
				? Collections.emptyMap()
				: null;
		}

		// Return the map which provides information about the problem
		return mergeInfo;
	}

	/**
	 * Exports the configuration file associated with the given
	 * {@link ConfigExchangeRequestHandler}, which contains the current
	 * organization and other contextual information.
	 *
	 * <p>
	 * @param request
	 *           The {@link ConfigExchangeRequestHandler} instance
	 *           containing the current organization.
	 *
	 * <p>
	 * @return A byte array that contains the generated file.
	 */
	@Override
	public byte[] buildConfigFile(
		@NotNull
		final ConfigExchangeRequestHandler request
	) {
		Objects.requireNonNull(
			request,
			"Cannot export configuration file. "
				+ "Given " + ConfigExchangeRequestHandler.class.getSimpleName()
				+ " must not be null."
		);

		request.logError(
			"Generating configuration interchange file...",
			"80010043"
		);

		final String exportedText = generateExportText(request);
		// Both branches fall through to encryption, so the caller receives the encrypted result
		// even when the export failed.
		if (StringUtils.isEmpty(exportedText)) {
			request.logError(
				"Export terminated due to an error.",
				"80010039"
			);
			request.logError(
				"No export file created.",
				"80010040"
			);
		} else {
			request.logError(
				"Export process successful.",
				"80010041"
			);
		}

		return ConfigFileUtil.encryptContents(exportedText, request);
	}
	//</editor-fold>

	//<editor-fold desc="Private methods">
	/**
	 * Iterates through the sections for each checked box in the given
	 * {@link ConfigExchangeRequestHandler} and builds a text blob out of
	 * each of them.
	 *
	 * <p>
	 * @param request
	 *          The given {@link ConfigExchangeRequestHandler} instance
	 *          telling the system, which sections of the current
	 *          organization to export.
	 *
	 * <p>
	 * @return A text blob, or an empty string if an error occurred.
	 */
	@NotNull
	private final String generateExportText(
		final ConfigExchangeRequestHandler request
	) {
		final StringBuilder exportText = new StringBuilder();

		try {
			// The default configuration always comes first. Each selected section follows on a new
			// line, e.g. default + "\n" + A + "\n" + B for two checks.
			exportText.append(ConfigFileUtil.getDefaultConfig());

			final ExportHandler exportHandler = new ExportHandler(
				request.getOrgId(),
				dataAccess,
				connection
			);
			final ExportSectionHandler sectionHandler
				= new ExportSectionHandler(request, exportHandler);

			// Iterate through all sections and export the selected ones
			for (final Map.Entry<ConfigExchangeTable, Boolean> check
				: request.getChecks().entrySet()) {
				// Sections are written in the iteration order of the request's check map, not
				// sorted by depth or group.
				if (Boolean.TRUE.equals(check.getValue())) {
					exportText.append('\n');
					exportText.append(sectionHandler.export(check.getKey()));
				}
			}
		} catch (final StatusException ex) {
			request.logError(
				"Error while generating the configuration file: " + ex,
				"80010026 " + ex,
				ex
			);

			// Partial text is dropped: a failure in any section returns an empty string even if
			// earlier sections were already appended.
			return "";
		}

		return exportText.toString();
	}

	/**
	 * Logs the standard messages that indicate a failed import process.
	 *
	 * <p>
	 * @param request
	 *           The {@link ConfigExchangeRequestHandler} instance the
	 *           messages are written to.
	 */
	private static void logImportFailure(
		@NotNull
		final ConfigExchangeRequestHandler request
	) {
		Objects.requireNonNull(
			request,
			"Cannot log unsuccessful import. "
				+ "Given " + ConfigExchangeRequestHandler.class.getSimpleName()
				+ " must not be null."
		);

		request.logError(
			"Import terminated due to an error.",
			"80010039"
		);
		request.logError(
			"Planned steps not executed.",
			"80010042"
		);
	}
	//</editor-fold>
}

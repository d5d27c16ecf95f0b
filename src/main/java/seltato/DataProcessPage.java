/*
 * Read-only REST page for data processes. GET returns the details of one process when
 * isRedirectEnabled() is true, reading its id from path parameter 0; otherwise it returns the
 * process list from the shared builder. POST and PUT always fail with method-not-allowed. Each
 * read first checks its own permission and answers 403 when it is denied. getTemplateBuilder
 * renders the resultMap left by executeGet, so that call must run first.
 */
package seltato;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.DataProcess;

public class DataProcessPage extends AbstractDataPage {

	@Override
	protected void executeGet(AppContext appContext, Connection conn) throws SQLException, StatusException, ErrorCodeException {
		if (isRedirectEnabled()) {
			Long processId = getParamLong(0);
			Map<String, Object> detailMap = loadDataProcessDetails(processId, appContext, conn);
			resultMap = detailMap;
		} else {
			Map<String, Object> processListMap = loadDataProcessList(appContext, conn);
			resultMap = processListMap;
		}
	}

	@Override
	protected void executePost(AppContext appContext, Connection conn) throws ErrorCodeException {
		throw methodNotAllowedError();
	}

	@Override
	protected void executePut(AppContext appContext, Connection conn) throws ErrorCodeException {
		throw methodNotAllowedError();
	}

	/**
	 * Looks the process up by id and returns its generic base map, which lacks the "dotname" key
	 * that list entries carry.
	 */
	private Map<String, Object> loadDataProcessDetails(Long processId, AppContext appContext, Connection conn) throws SQLException, StatusException, ErrorCodeException {
		if (!session.isAllowed("welroren.secsignid.rest.v1.DataProcess.getDataProcessDetails", (ProviderSupplier) appContext, conn)) {
			throw new ErrorCodeException("User '" + session.getUserName() + "' is not allowed to get details of a dataprocess.", HttpURLConnection.HTTP_FORBIDDEN);
		}

		DataProcessService dataProcessService = new DataProcessService(appContext, getAuthContext());
		DataProcess dataProcess = dataProcessService.findById(processId, conn);
		return toBaseMap(dataProcess);
	}

	/**
	 * The optional "usergroup" request value, read inside the shared builder, narrows the result
	 * to that group's processes.
	 */
	protected Map<String, Object> loadDataProcessList(AppContext appContext, Connection conn) throws SQLException, StatusException, ErrorCodeException {
		if (!session.isAllowed("welroren.secsignid.rest.v1.DataProcess.getDataProcessList", (ProviderSupplier) appContext, conn)) {
			throw new ErrorCodeException("User '" + session.getUserName() + "' is not allowed to get list of dataprocesses.", HttpURLConnection.HTTP_FORBIDDEN);
		}
		// Unlike the details view, each list entry is the base map plus "dotname".
		return buildDataProcessMap(appContext, conn);
	}

	@Override
	protected Set<Integer> getAllowedMethods() {
		return getOnlyMethods;
	}

	@Override
	public StringBuilder getTemplateBuilder() {
		StringBuilder builder;
		// Uses the same split as executeGet: either the details template with placeholders filled
		// from resultMap, or a data table named "dataprocess".
		if (isRedirectEnabled()) {
			builder = getTemplateBuilderFor("pattern/pattern_dataprocess_details.html");
			StringUtils.fillPlaceholders(builder, toStringMap(resultMap));
		} else {
			builder = DataTableRenderer.render(this, resultMap, null, "dataprocess", true, false);
		}
		return builder;
	}

}

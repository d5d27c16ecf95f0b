/*
 * Serves read-only portfolio metadata. fetchResponse picks a loader by request type, and each
 * loader runs an access check before it reads WorkflPfMetaData rows through PortfolioMetaDataDao.
 * The loader stores its map in the inherited result field, which renderHtml then turns into HTML
 * or JSON. Request type 0 returns every entry the session user can see, type 2 the entries of one
 * portfolio, and type 3 a single named entry. Save and delete are not served.
 */
package seltato;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WorkflPfMetaData;

public class PortfolioMetaDataPage extends BaseWorkflowProtocolResource {

	@Override
	protected Set<Integer> getAllowedCodes() {
		return allowedCodes;
	}

	@Override
	protected void fetchResponse(AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException {
		// Only types 0, 2 and 3 are handled here; any other type, including 1, raises the
		// unsupported exception before any data is read.
		if (getRequestType() == 0) {
			result = loadAllMetaData(appContext, connection);
		} else if (getRequestType() == 2) {
			result = loadMetaDataForPortfolio(getNamedLongParam("Portfolio"), appContext, connection);
		} else if (getRequestType() == 3) {
			// The entry name is the first path segment, and the portfolio id comes from the named
			// "Portfolio" parameter.
			String metaName = getPathString(0);
			result = loadMetaDataEntry(getNamedLongParam("Portfolio"), metaName, appContext, connection);
		} else {
			throw createUnsupportedException();
		}
	}

	@Override
	protected void saveResource(AppContext appContext, Connection connection) throws ErrorCodeException {
		// Save and delete both always answer with HTTP 501, so this resource never changes data.
		throw new ErrorCodeException("Not implemented yet.", HttpURLConnection.HTTP_NOT_IMPLEMENTED);
	}

	@Override
	protected void deleteResource(AppContext appContext, Connection connection) throws ErrorCodeException {
		throw new ErrorCodeException("Not implemented yet.", HttpURLConnection.HTTP_NOT_IMPLEMENTED);
	}

	private final Map<String, Object> loadMetaDataEntry(Long portfolioId, String metaName, AppContext appContext, Connection connection) throws ErrorCodeException, SQLException,
	StatusException {
		// The portfolio access check runs before the DAO lookup, so a caller without access gets
		// the check's exception and no row is read.
		hasPortfolioAccess(getPortfolio(portfolioId,appContext,connection), null, "welroren.secsignid.rest.signatureportal.v1.SPMetaData.getSignaturePortalPortfolioMetaDataList", false, true, appContext, connection);
		WorkflPfMetaData workflowPortfolioMetaData = new PortfolioMetaDataDao(appContext, getDaoContext()).findEntry(portfolioId, metaName, getSessionUserId(), connection);
		// When no entry matches, the inherited result field is returned unchanged instead of an
		// entry map.
		if (workflowPortfolioMetaData == null) {
			return result;
		} else {
			return getMetaDataMap(workflowPortfolioMetaData);
		}
	}

	private final Map<String, Object> loadAllMetaData(AppContext appContext, Connection connection) throws ErrorCodeException, StatusException, SQLException {
		requireAccessUnlessListed("welroren.secsignid.rest.signatureportal.v1.SPMetaData.getSignaturePortalPortfolioMetaDataList", null, appContext, connection);

		Map<String, Object> data = new HashMap<>();
		List<WorkflPfMetaData> workflowPortfolioMetaDataList = new PortfolioMetaDataDao(appContext, getDaoContext()).findAll(getSessionUserId(), connection);
		for (WorkflPfMetaData workflowPortfolioMetaData : workflowPortfolioMetaDataList) {
			// Keys join the name and the portfolio id, so the same name in two portfolios stays
			// distinct; for example, name "Due" in portfolio 7 gives the key "Due-7".
			data.put(workflowPortfolioMetaData.getName() + "-" + workflowPortfolioMetaData.getWorkflPortfolioId(), getMetaDataMap(workflowPortfolioMetaData));
		}

		return data;

	}

	private final Map<String, Object> loadMetaDataForPortfolio(Long portfolioId, AppContext appContext, Connection connection) throws ErrorCodeException, StatusException, SQLException {
		hasPortfolioAccess(getPortfolio(portfolioId,appContext,connection), null, "welroren.secsignid.rest.signatureportal.v1.SPMetaData.getSignaturePortalPortfolioMetaDataList", false, true, appContext, connection);

		Map<String, Object> data = new HashMap<>();
		List<WorkflPfMetaData> workflowPortfolioMetaDataList = new PortfolioMetaDataDao(appContext, getDaoContext()).findByPortfolio(portfolioId, getSessionUserId(), connection);
		for (WorkflPfMetaData workflowPortfolioMetaData : workflowPortfolioMetaDataList) {
			// Keys are bare names here, because all rows belong to one portfolio; a repeated name
			// overwrites the earlier map.
			data.put(workflowPortfolioMetaData.getName(), getMetaDataMap(workflowPortfolioMetaData));
		}
		return data;
	}

	@Override
	public StringBuilder renderHtml() {
		StringBuilder buff = new StringBuilder();
		// Type 1 renders the details pattern followed by result as JSON; every other type renders
		// result as a map under "workflow_portfolio_metadata".
		if (getRequestType() == 1) {
			buff.append(loadPattern("pattern/pattern_workflow_portfolio_metadata_details.html"));
			StringUtils.appendTo(buff, toJson(result), false);
		} else {
			buff.append(renderMap(result, "workflow_portfolio_metadata", true));
		}

		return buff;
	}
}

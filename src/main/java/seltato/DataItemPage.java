/*
 * REST page for data items. GET returns either the list of data items or the details of one, POST
 * creates one, and PUT deletes the ids given in path parameter 0. In every handler
 * isRedirectEnabled() picks the branch, and each action first checks its own session permission,
 * answering 403 when it is denied. Each handler leaves its result in resultMap, which
 * getTemplateBuilder renders either into the details template or as a data table. Rendering
 * therefore depends on the matching execute call having run first.
 */
package seltato;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.DataItem;
import welroren.workflow.bo.DataItemAccess;

public class DataItemPage extends AbstractDataPage {

	@Override
	protected void executeGet(AppContext appContext, Connection conn)
			throws SQLException, StatusException, ErrorCodeException {
		if (isRedirectEnabled()) {
			// Path parameter 0 holds the data item id.
			Long dataItemId = getParamLong(0);
			resultMap = loadDataItemDetails(dataItemId, appContext, conn);
		} else {
			resultMap = loadDataItemList(appContext, conn);
		}
	}

	@Override
	protected void executePost(AppContext appContext, Connection conn)
			throws SQLException, StatusException, ErrorCodeException {
		// Creation takes no path parameter, so a request that has one is rejected with a wrong
		// parameter count.
		if (isRedirectEnabled()) {
			throw wrongParameterCountError();
		}
		// The created item is read back from the database, so the response holds the values as
		// stored rather than the request input.
		resultMap = toBaseMap(createDataItem(appContext, conn));
	}

	@Override
	protected void executePut(AppContext appContext, Connection conn)
			throws SQLException, StatusException, ErrorCodeException {
		if (isRedirectEnabled()) {
			// Each id is deleted in its own call with its own permission and child check. The loop
			// stops at the first id that throws, and the ids before it have already been
			// processed.
			Long[] dataItemIds = getParamLongArray(0);
			// A missing id array is treated as a no-op rather than an error.
			if (dataItemIds != null) {
				for (Long dataItemId : dataItemIds) {
					deleteDataItem(dataItemId, appContext, conn);
				}
			}
		} else {
			throw wrongParameterCountError();
		}
	}

	protected Map<String, Object> loadDataItemList(AppContext appContext, Connection conn) throws SQLException, StatusException, ErrorCodeException {
		// The cast requires the app context to also implement ProviderSupplier.
		if (!session.isAllowed("welroren.secsignid.rest.v1.DataItem.getDataItemList", (ProviderSupplier) appContext, conn)) {
			throw new ErrorCodeException("User '" + session.getUserName() + "' is not allowed to get list of data items.", HttpURLConnection.HTTP_FORBIDDEN);
		}
		// Delegates to the shared builder, so the optional "usergroup" value narrows the list.
		return buildDataItemMap(appContext, conn);
	}

	private Map<String, Object> loadDataItemDetails(Long dataItemId, AppContext appContext, Connection conn) throws SQLException, StatusException, ErrorCodeException {
		if (!session.isAllowed("welroren.secsignid.rest.v1.DataItem.getDataItemDetails", (ProviderSupplier) appContext, conn)) {
			throw new ErrorCodeException("User '" + session.getUserName() + "' is not allowed to get details of a data item.", HttpURLConnection.HTTP_FORBIDDEN);
		}
		return toBaseMap(new DataItemService(appContext, getAuthContext()).findById(dataItemId, conn));
	}

	/**
	 * Refuses to delete an item that still has children. Otherwise it removes the item's access
	 * entries before removing the item itself.
	 */
	private void deleteDataItem(Long dataItemId, AppContext appContext, Connection conn) throws ErrorCodeException, StatusException, SQLException {
		if (!session.isAllowed("welroren.secsignid.rest.v1.DataItem.deleteDataItem", (ProviderSupplier) appContext, conn)) {
			throw new ErrorCodeException("User '" + session.getUserName() + "' is not allowed to delete data item.", HttpURLConnection.HTTP_FORBIDDEN);
		}
		DataItemAccessService accessService = new DataItemAccessService(appContext, getAuthContext());
		DataItemService dataItemService = new DataItemService(appContext, getAuthContext());
		// An example object with only parentId set is passed to countRows, which counts the items
		// whose parent is this id.
		DataItem parentBo = new DataItem();
		parentBo.setParentId(dataItemId);
		long children = dataItemService.countRows(parentBo, conn);
		// For example, an item with 2 children fails with "... it has 2 children data items." and
		// nothing is deleted.
		if (children > 0) {
			throw new ErrorCodeException("Cannot delete data item because it has " + children + " children data items.");
		}
		// Access rows that refer to the item are deleted first, selected by example on dataItemId.
		DataItemAccess boExample = new DataItemAccess();
		boExample.setDataItemId(dataItemId);
		accessService.deleteBoCount(boExample, conn);
		DataItem boDelExample = new DataItem();
		boDelExample.setId(dataItemId);
		dataItemService.deleteBo(boDelExample, conn);
	}

	/**
	 * Creates a new data item and stores it in the database.
	 */
	private DataItem createDataItem(AppContext appContext, Connection conn) throws SQLException, StatusException, ErrorCodeException {
		if (!session.isAllowed("welroren.secsignid.rest.v1.DataItem.createDataItem", (ProviderSupplier) appContext, conn)) {
			throw new ErrorCodeException("User '" + session.getUserName() + "' is not allowed to create data item.", HttpURLConnection.HTTP_FORBIDDEN);
		}
		// This value must be present, because it is trimmed when the item is created below.
		String dataItem = getStringValue("dataitem");
		String description = getStringValue("description");
		if (description == null) {
			// use "dataitem" when "description" is not set
			description = dataItem;
		}
		String parentIdStr = getStringValue("parentid");
		Long parentId = null;
		if (parentIdStr != null) {
			// A non-numeric "parentid" makes Long.valueOf throw NumberFormatException.
			parentId = Long.valueOf(parentIdStr);
		}

		DataItemService dataItemService = new DataItemService(appContext, getAuthContext());
		Long dataItemId;
		try {
			// Only the name is trimmed; a description that falls back to the name keeps the
			// untrimmed value.
			dataItemId = dataItemService.createDataItem(dataItem.trim(), description, parentId, getSessionOrgId(), conn);
		} catch (BoException e) {
			// A business error becomes an internal error that carries the original exception as
			// its cause.
			throw createInternalError("Cannot create dataitem '" + dataItem + "'", e);
		}
		return dataItemService.findById(dataItemId, conn);
	}

	@Override
	public StringBuilder getTemplateBuilder() {
		StringBuilder builder;
		// Detail view: the details template's placeholders are filled from resultMap converted to
		// strings.
		if (isRedirectEnabled()) {
			builder = getTemplateBuilderFor("pattern/pattern_dataitem_details.html");
			StringUtils.fillPlaceholders(builder, toStringMap(resultMap));
		} else {
			// List view: resultMap is rendered as a table under the name "dataitem", with the two
			// flags passed as true and false.
			builder = DataTableRenderer.render(this, resultMap, null, "dataitem", true, false);
		}
		return builder;
	}

	@Override
	protected Set<Integer> getAllowedMethods() {
		return getPostPutMethods;
	}
}

/*
 * Builds maps keyed by id of data items and data processes for REST pages, plus map conversions
 * for IP ranges and external user groups. Both builders read the optional "usergroup" request
 * value. When it is present they resolve that group name to an id within the session's
 * organization and fetch only that group's entries; otherwise they fetch all entries. Each entity
 * becomes its base map plus a "dotname" key. Subclasses call the builders from their GET handlers
 * after running their own permission checks, and the class declares no fields of its own.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welroren.mobile.bo.ExtUserGroup;
import welroren.user.bo.UserGroup;
import welroren.workflow.bo.DataItem;
import welroren.workflow.bo.DataProcess;
import welroren.workflow.bo.UserGroupIpRange;

abstract class AbstractDataPage extends RestRequestHandler {

	/**
	 * Without a "usergroup" value every data item is loaded. With one, two lookups run: name to
	 * id, then id to group, with the two option flags passed as false and true. Only the keys of
	 * the group's data-item map are used; its values are ignored.
	 */
	protected Map<String, Object> buildDataItemMap(AppContext appContext, Connection conn)
			throws SQLException, StatusException {
		String username = getStringValue("usergroup");
		List<DataItem> dataItems;
		if (username != null) {
			Long usergroupid = BusinessLogicRegistry.getInstance(UserGroupDao2.class).findIdByName(username, getSessionOrgId(), conn);
			UserGroup group = BusinessLogicRegistry.getInstance(UserGroupDao2.class).findByIdAndOrgWithOptions(usergroupid, getSessionOrgId(), false, true, conn);
			// The key set is copied into a list so the loop below treats both branches alike.
			dataItems = new ArrayList<>(group.getDataItems().keySet());
		} else {
			dataItems = BusinessLogicRegistry.getInstance(DataItemService.class).loadAll(conn);
		}

		// Keys are the ids as strings, so id 42 becomes "42". Items with equal ids overwrite each
		// other, and the last one wins.
		Map<String, Object> items = new HashMap<>();
		for (DataItem dataItem : dataItems) {
			items.put(String.valueOf(dataItem.getId()), withDotname(dataItem));
		}
		return items;
	}

	/**
	 * Has the same shape as buildDataItemMap, but both services are built per call from the app
	 * and auth context instead of being taken from the registry. The group's processes also come
	 * from a dedicated service query rather than from the group object.
	 */
	protected Map<String, Object> buildDataProcessMap(AppContext appContext, Connection conn)
			throws SQLException, StatusException {
		Map<String, Object> processes = new HashMap<>();
		String username = getStringValue("usergroup");
		List<DataProcess> dataProcesses;
		DataProcessService dataProcessService = new DataProcessService(appContext, getAuthContext());
		if (username != null) {
			Long usergroupid = new UserGroupDao2(appContext, getAuthContext()).findIdByName(username, getSessionOrgId(), conn);
			dataProcesses = dataProcessService.getDataProcessesByUserGroup(usergroupid, conn);
		} else {
			dataProcesses = dataProcessService.listProcesses(conn, true);
		}

		for (DataProcess dataProcess : dataProcesses) {
			processes.put(String.valueOf(dataProcess.getId()), withDotname(dataProcess));
		}
		return processes;
	}

	/**
	 * Starts from the entity's generic base map and adds its dotted name under "dotname". Any
	 * "dotname" key already in the base map is overwritten.
	 */
	private static Map<String, Object> withDotname(Entity dataItem) {
		Map<String, Object> map = toBaseMap(dataItem);
		map.put("dotname", dataItem.getDotname());
		return map;
	}

	protected static Map<String, Object> ipRangeToMap(UserGroupIpRange rangeEntry) {
		return toDataMap(rangeEntry);
	}

	/**
	 * Flattens an external user group into the keys the page templates read. The group name is
	 * stored twice, under "name" and "extusergroupname".
	 */
	protected static Map<String, Object> extUserGroupToMap(ExtUserGroup extUserGroup,
	                                                       ExtUserGroupService extUserGroupService, Connection conn) {
		Map<String, Object> extUserGroupMap = new HashMap<>();
		extUserGroupMap.put("id", extUserGroup.getId());
		extUserGroupMap.put("extusergrouptypeid", extUserGroup.getTypeId());
		extUserGroupMap.put("extusergrouptypename", ExternalUserGroupTypeDao.authTypeName(extUserGroup.getTypeId()));
		extUserGroupMap.put("name", extUserGroup.getName());
		extUserGroupMap.put("extusergroupname", extUserGroup.getName());
		extUserGroupMap.put("usergroupids", extUserGroup.getUserGroupIds());
		// Only the first linked user group id is exposed separately, taken from the same
		// collection stored under "usergroupids".
		extUserGroupMap.put("firstusergroupid", CollectionUtils.first(extUserGroup.getUserGroupIds()));
		NamedItem provider = null;
		// A failing provider lookup is only logged, so the rest of the map is still returned and
		// the provider name is then null.
		try {
			provider = extUserGroupService.getProvider(extUserGroup, conn);
		} catch (Exception exc) {
			Logger.logException(exc);
		}
		// The provider id comes from the group itself, so it is set even when the lookup above
		// failed.
		extUserGroupMap.put("extusergroupprovid", extUserGroup.getProviderId());
		if (provider == null) {
			extUserGroupMap.put("extusergroupprovname", null);
		} else {
			extUserGroupMap.put("extusergroupprovname", provider.getName());
		}
		return extUserGroupMap;
	}

}

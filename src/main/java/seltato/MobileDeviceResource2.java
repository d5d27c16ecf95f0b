/*
 * Read-only REST handler for mobile devices. GET with exactly one path parameter looks up that
 * device by id, and any other parameter count returns a filtered, paged list. Both paths require
 * their own permission and join SecSignID with the caller's orgId, so they only see devices of
 * that organisation. The chosen map is stored in resultMap. getTemplateBuilder repeats the same
 * parameter-count test to pick between the details template and the generic list rendering.
 */
package seltato;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.MobileDeviceType;
import welroren.mobile.bo.SecSignID;

/**
 * Mobile Device resource class.
 * <ul><li>GET: View list or details</li></ul>
 */
public class MobileDeviceResource2 extends RestRequestHandler {

	@Override
	protected Set<Integer> getAllowedMethods() {
		return readOnlyMethods;
	}

	@Override
	protected void executeGet(AppContext appContext, Connection conn) throws ErrorCodeException {
		// This test must stay in step with the one in getTemplateBuilder. Otherwise a details map
		// would be rendered as a list, or the other way round.
		if(getParamCount() == 1) {
			// Get Details request with specific device id
			if(!AccessChecker.hasPermission("welroren.secsignid.rest.v2.Device.getDetails", appContext, conn)) {
				throw new ErrorCodeException("User '" + AccessChecker.currentUserName() + "' is not allowed to get details of mobile devices", HttpURLConnection.HTTP_FORBIDDEN);
			}
			try {
				resultMap = buildDeviceDetails(appContext, conn);
			} catch (SQLException|StatusException|QbePatternConditionException e) {
				throw new ErrorCodeException("Can't get mobile device details", HttpURLConnection.HTTP_INTERNAL_ERROR, e);
			}
		} else {
			// Get all devices request
			if(!AccessChecker.hasPermission("welroren.secsignid.rest.v2.Device.getList", appContext, conn)) {
				throw new ErrorCodeException("User '" + AccessChecker.currentUserName() + "' is not allowed to get list of mobile devices", HttpURLConnection.HTTP_FORBIDDEN);
			}
			try {
				resultMap = buildDeviceList(appContext, conn);
			} catch (SQLException|BoException e) {
				throw new ErrorCodeException("Can't get mobile device list", HttpURLConnection.HTTP_INTERNAL_ERROR, e);
			}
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

	@Override
	public StringBuilder getTemplateBuilder() {
		if(getParamCount() == 1) {
			return renderDetailsPage();
		} else {
			return renderMap(resultMap, "mobiledevices", true);
		}
	}

	/**
	 * Build a paged list of devices, optionally filtered by request parameters
	 */
	private final Map<String, Object> buildDeviceList(AppContext appContext, Connection conn) throws ErrorCodeException, SQLException, BoException {
		Logger.logInfo("Get the list of Mobile Devices");

		// Filtering on the server:
		MobileDevice filter = new MobileDevice();
		// Each filter field is copied from the request parameter of the same name.
		filter.setDeviceModel(getStringValue("deviceModel"));
		filter.setSavedInTee(getBoolValue(new String[]{"savedInTEE"}));
		filter.setMobileDeviceTypeId(getLongValue("mobileDeviceTypeId"));
		filter.setOsVersion(getStringValue("osVersion"));
		filter.setAppBuild(getLongValue("appBuild"));

		// allow filtering for mobile devices where min / max date params are set
		Date dateCreatedBegin = null;
		String dateCreatedBeginParam = getStringValue("dateCreatedBegin");
		if(null != dateCreatedBeginParam) {
			try {
				dateCreatedBegin = parseDate(dateCreatedBeginParam);
			} catch (ParseException e) {
				throw new ErrorCodeException("Could not parse the specified dateCreatedBegin date to filter mobile devices", HttpURLConnection.HTTP_BAD_REQUEST, e);
			}
		}

		// END date param
		Date dateCreatedEnd = null;
		String dateCreatedEndParam = getStringValue("dateCreatedEnd");
		if(null != dateCreatedEndParam) {
			try {
				dateCreatedEnd = parseDate(dateCreatedEndParam);
			} catch (ParseException e) {
				throw new ErrorCodeException("Could not parse the specified dateCreatedEnd date to filter mobile devices", HttpURLConnection.HTTP_BAD_REQUEST, e);
			}
		}
		// The three branches choose how dateCreated is filtered. With both dates, the two-date
		// form with code 10 is used. With only dateCreatedEnd, code 9 is used with that date. For
		// example, with only dateCreatedBegin the branch at 564 adds code 7 with the begin date.
		// With neither date, no date filter is added.
		if(null != dateCreatedEnd) {
			if(null != dateCreatedBegin) {
				filter.addDateFilter("dateCreated", 10, dateCreatedBegin, dateCreatedEnd);
			}
			else {
				filter.addDateFilter("dateCreated", 9, dateCreatedEnd);					
			}
		}
		else if(null != dateCreatedBegin) {
			filter.addDateFilter("dateCreated", 7, dateCreatedBegin);
		}

		filter.setOrderBy("A.dateCreated DESC");
		// The joined SecSignID carries the caller's orgId and the userName parameter, linked
		// through secSignIdId.
		SecSignID secSignId = new SecSignID();
		secSignId.setOrgId(getOrgId());
		secSignId.setUserName(getStringValue("userName"));
		SecSignID secSignIdUse = new SecSignID();
		secSignIdUse.setId(1L);
		secSignId.setSelectListPattern(secSignIdUse);
		filter.joinAttribute(secSignId, new String[]{"secSignIdId"}, new String[]{"secSignIdId"});

		// Paging #1 - set DB pagination limit and offset
		Long paginationStartIndex = getResultListStartIndex();
		// The page size is fixed at 50. A missing start index means offset 0, so a start index of
		// 100 returns the 101st to 150th newest devices.
		Long paginationMaxLength = 50L;
		filter.setLimit(paginationMaxLength);
		if(null != paginationStartIndex) {
			filter.setOffset(paginationStartIndex);
		}
		else {
			filter.setOffset(0L);
		}

		MobileDeviceDao dao = BusinessLogicRegistry.getInstance(MobileDeviceDao.class);
		List<MobileDevice> resultList = dao.findByExample(filter, conn);

		// LinkedHashMap keeps the dateCreated DESC order of the query. Each entry is keyed by the
		// device id as text.
		Map<String, Object> deviceList = new LinkedHashMap<>();
		for (MobileDevice result : resultList) {
			Map<String, Object> deviceData = toDataMap(result);
			deviceList.put(result.getMobileDeviceId().toString(), deviceData);
		}

		// Paging #2 - add table data pagination information to result map
		filter.setLimit(0L);
		filter.setOrderBy(null);
		filter.setOffset(0L);
		long resultCount = dao.countByExample(filter, conn);
		if(isPagingRequested()) {
			// These paging keys share the map with the device entries, so consumers must tell them
			// apart by name. resultListStartIndex may be null.
			deviceList.put("overallResultCount", resultCount);
			deviceList.put("resultListMaxLen", paginationMaxLength);
			deviceList.put("resultListStartIndex", paginationStartIndex);
		}
		return deviceList;
	}

	/***
	 * get the details of the device given by the first path parameter from the database
	 * @return Map<String,Object> topmost data map
	 */
	private final Map<String, Object> buildDeviceDetails(AppContext appContext, Connection conn) throws SQLException, ErrorCodeException, StatusException, QbePatternConditionException {
		// Requests where getParamLong(0) yields null stop with a NullPointerException here, before
		// any query runs.
		Long id = getParamLong(0);
		Objects.requireNonNull(id, "Mobile Device ID is null");

		MobileDeviceDao dao = BusinessLogicRegistry.getInstance(MobileDeviceDao.class);
		MobileDevice filter = new MobileDevice();

		filter.setId(id);

		SecSignID secSignId = new SecSignID();
		secSignId.setOrgId(getOrgId());
		SecSignID secSignIdUse = new SecSignID();
		secSignIdUse.setId(1L);
		secSignId.setSelectListPattern(secSignIdUse);

		filter.joinAttribute(secSignId, new String[]{"secSignIdId"}, new String[]{"secSignIdId"});

		// The org join means a device from another organisation also yields zero matches.
		List<MobileDevice> deviceList = dao.findByExample(filter, conn);

		// exactly one device must match
		if(deviceList.size() != 1) {
			Logger.logError("The id " + id+ " is not found");
			throw new ErrorCodeException("Unknown ID", HttpURLConnection.HTTP_BAD_REQUEST);
		}

		// generate topmost data map
		Map<String,Object> data = toDataMap(deviceList.get(0));
		// The user name is not part of the device record, so it is loaded in a second lookup by
		// the device's secSignIdId.
		SecSignID foundSecSignId = BusinessLogicRegistry.getInstance(SecSignIdBL.class).findById(deviceList.get(0).getSecSignIdId(), conn);
		data.put("username", foundSecSignId.getUserName());
		data.put("mobiledevicetype", MobileDeviceType.deviceTypeName(deviceList.get(0).getMobileDeviceTypeId().intValue()));
		data.put("publickeytype", PublicKeyTypes.nameOf(deviceList.get(0).getPublicKeyTypeId().intValue()));
		// The language id is optional. An empty string keeps the language placeholder filled when
		// it is missing.
		if(deviceList.get(0).getLanguageId() != null) {
			data.put("language", LanguageDao.idToLanguageCode(deviceList.get(0).getLanguageId().intValue()));
		} else {
			data.put("language", "");
		}


		return data;
	}

	/**
	 * get the builder from html file and prepare it with the result data
	 * @return the filled template
	 */
	private final StringBuilder renderDetailsPage() {
		StringBuilder stringbuilder = getTemplateBuilderFor("pattern/pattern_mobiledevice_details.html");

		// The template is filled from the map built by buildDeviceDetails, converted to strings.
		StringUtils.fillTemplate(stringbuilder, toStringMap(resultMap), true);
		return stringbuilder;
	}

}

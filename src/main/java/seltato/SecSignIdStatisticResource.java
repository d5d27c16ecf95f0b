/*
 * Returns statistics for one SecSign ID, named by the single path parameter. buildStatistics loads
 * the ID, then handles each of four sections in turn: user status history, BBS export history,
 * transaction releases and logins. Each section has its own permission check, and each granted
 * section adds one list to resultMap. Rows are turned into maps by helpers that share per-request
 * caches: userIdsMap resolves user ids to entities across sections, and a device map avoids
 * repeated mobile device lookups for logins. POST and PUT are refused.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.BBSExportHstry;
import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.mobile.bo.TransRelHstry;
import welroren.user.bo.UserStatus;
import welroren.user.bo.UserStatusHistory;

public class SecSignIdStatisticResource extends RestRequestHandler {
    /**
     * Names of the four sections a caller can select as info parameters, exposed through
     * getInfoParamNames.
     */
    private static final String[] STATISTIC_TYPES = new String[]{"userstatus", "bbsexport", "transactions", "logins"};
    /**
     * Attribute getter names passed to copyBoAttributes when history rows are turned into
     * UserStatus objects.
     */
    private static final String[] USER_STATUS_PROPERTIES = new String[]{"getUserId", "getUserStatusType"};

    @Override
    protected String[] getInfoParamNames() {
        return STATISTIC_TYPES;
    }

    @Override
    protected void executeGet(AppContext context, Connection conn) throws SQLException, StatusException, ErrorCodeException {
        // Exactly one path parameter, the SecSign ID, is required; anything else is a wrong
        // parameter count.
        if (getParamCount() == 1) {
            this.resultMap = buildStatistics(getParam(0), context, conn);
        } else {
            throw wrongParameterCountError();
        }
    }

    @Override
    protected void executePost(AppContext context, Connection conn) throws ErrorCodeException {
        throw methodNotAllowedError();
    }

    @Override
    protected void executePut(AppContext context, Connection conn) throws ErrorCodeException {
        throw methodNotAllowedError();
    }

    /**
     * Each section runs only when isParamAllowed accepts it. If the caller lacks a section's
     * permission, that section is silently left out, unless it is the only info parameter
     * requested; then a 403 is thrown. Example: a caller who requests userstatus and transactions
     * but holds only the transaction permission gets just the transactions list.
     */
    private final Map<String,Object> buildStatistics(String secSignId, AppContext context, Connection conn) throws SQLException, ErrorCodeException, StatusException {
        SecSignID secSignIdBo = loadSecSignId(secSignId, context, conn);
        Map<String, Object> result = new HashMap<>();
        // Shared by the user status, BBS export and transaction sections, so each user id is
        // resolved to an entity at most once per request.
        Map<Long,Entity> userIdsMap = new HashMap<>();

        if (isParamAllowed("userstatus")) {
            if (AccessChecker.hasPermission("welroren.secsignid.rest.v1.Statistic.getSecSignIdStatistic", (RequestContext) context, conn)) {
                // The current status goes first in the list, followed by the history rows, newest
                // first.
                UserStatus currentStatus = new UserStatusService(context, getAuthContext()).getLastUserStatus(conn, secSignIdBo.getUserIdId());
                UserStatusHistoryService service = new UserStatusHistoryService(context, getAuthContext());
                UserStatusHistory bo = new UserStatusHistory();
                bo.setUserIdId(secSignIdBo.getUserIdId());
                bo.setSortOrder("statusChangeDate DESC");
                List statusHistory = service.findByExample(bo, conn);
                List statusHistoryList = new ArrayList();
                statusHistoryList.add(userStatusToMapWithCache(currentStatus, context, conn, true, userIdsMap));

                UserStatusHistory statusHistoryBo;
                // The add sits in the loop's update clause, so it runs after each next(). Every
                // history row is converted to a UserStatus and passes through the same converter
                // as the current status.
                for(Iterator iterator = statusHistory.iterator(); iterator.hasNext(); statusHistoryList.add(userStatusToMapWithCache(BusinessLogic.copyBoAttributes(statusHistoryBo, new UserStatus(), USER_STATUS_PROPERTIES), context, conn, true, userIdsMap))) {
                    statusHistoryBo = (UserStatusHistory)iterator.next();
                }

                result.put("userstatuslist", statusHistoryList);
            } else if (this.isOnlyInfoParam("userstatus")) {
                throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to get userstatus statistic of a SecSign ID.", 403);
            }
        }

        if (isParamAllowed("bbsexport")) {
            if (AccessChecker.hasPermission("welroren.secsignid.rest.v1.Statistic.getSecSignIdStatistic", (RequestContext) context, conn)) {
                // Export rows for the ID's user, newest first by creation date.
                BbsExportHstryDao dao = new BbsExportHstryDao(context, getAuthContext());
                BBSExportHstry bo = new BBSExportHstry();
                bo.setUserId(secSignIdBo.getUserIdId());
                bo.setSortOrder("dateCreated DESC");
                List exportHistory = dao.findByExample(bo, conn);
                List exportHistoryList = new ArrayList();
                Iterator iterator = exportHistory.iterator();

                while(iterator.hasNext()) {
                    BBSExportHstry historyBo = (BBSExportHstry)iterator.next();
                    exportHistoryList.add(bbsExportHstryToMap(historyBo, context, conn, userIdsMap));
                }

                result.put("bbsexportlist", exportHistoryList);
            } else if (this.isOnlyInfoParam("bbsexport")) {
                throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to get BBS export statistic of a SecSign ID.", 403);
            }
        }

        if (isParamAllowed("transactions")) {
            // Transactions need their own permission, getTransactionStatistic, unlike the other
            // three sections.
            if (AccessChecker.hasPermission("welroren.secsignid.rest.v1.Statistic.getTransactionStatistic", (RequestContext) context, conn)) {
                TransRelHstryBl bl = new TransRelHstryBl(context, getAuthContext());
                TransRelHstry bo = new TransRelHstry();
                bo.setUserId(secSignIdBo.getUserIdId());
                bo.setSortOrder("dateCreated DESC");
                List transRelHistory = bl.findByExample(bo, conn);
                List transRelHistoryList = new ArrayList();
                Iterator iterator = transRelHistory.iterator();

                while(iterator.hasNext()) {
                    TransRelHstry historyBo = (TransRelHstry)iterator.next();
                    transRelHistoryList.add(transRelHstryToMap(historyBo, context, conn, userIdsMap));
                }

                result.put("transactions", transRelHistoryList);
            } else if (this.isOnlyInfoParam("transactions")) {
                throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to get transaction statistic of a SecSign ID.", 403);
            }
        }

        if (isParamAllowed("logins")) {
            if (AccessChecker.hasPermission("welroren.secsignid.rest.v1.Statistic.getSecSignIdStatistic", (RequestContext) context, conn)) {
                SecSignIdUseBl bl = new SecSignIdUseBl(context, getAuthContext());
                SecSignIDUse bo = new SecSignIDUse();
                // template marking the attributes to load for each use type
                SecSignIDUse boTemplate = new SecSignIDUse();
                boTemplate.setUseId(Long.valueOf(1L));
                boTemplate.setSecSignIdId(Long.valueOf(1L));
                boTemplate.setUseTypeId(Long.valueOf(1L));
                boTemplate.setServiceName("");
                boTemplate.setServiceAddress("");
                boTemplate.setIpAddress("");
                boTemplate.setDescription("");
                boTemplate.setDateCreated(new Date());
                boTemplate.setMobileDeviceIndex(Long.valueOf(1L));

                // Builds one child example per primary use type. Each child is limited to this
                // SecSign ID and carries the shared template, and the parent bo groups them so a
                // single findByExample call covers all use types.
                for(int i = 0; i < SecSignIdUseTypeBl.primaryUseTypeIds.length; ++i) {
                    SecSignIDUse childBo = new SecSignIDUse();
                    childBo.setSecSignIdId(secSignIdBo.getSecSignIdId());
                    childBo.setUseTypeId(Long.valueOf(SecSignIdUseTypeBl.primaryUseTypeIds[i]));

                    try {
                        childBo.setTemplate(boTemplate);
                        bo.addChild(childBo);
                    } catch (BoException ex) {
                        // BoException is wrapped as SQLException, keeping its message and cause,
                        // so it leaves through the method's declared exceptions.
                        throw new SQLException(ex.getMessage(), ex);
                    }
                }

                bo.setSortOrder("dateCreated DESC");
                // Only the query time is measured and logged; converting the rows is not included.
                long startTs = System.currentTimeMillis();
                List secSignIdUseHistory = bl.findByExample(bo, conn);
                Logger.logVerbose("Time to get login stats took " + (System.currentTimeMillis() - startTs) + "ms.");
                List secSignIdUseHistoryList = new ArrayList();
                // Device cache for this section only, keyed as described in
                // secSignIdUseWithDeviceToMap.
                Map<String,MobileDevice> deviceMap = new HashMap();
                Iterator iterator = secSignIdUseHistory.iterator();

                while(iterator.hasNext()) {
                    SecSignIDUse historyBo = (SecSignIDUse)iterator.next();
                    secSignIdUseHistoryList.add(secSignIdUseWithDeviceToMap(historyBo, context, conn, deviceMap));
                }

                result.put("loginlist", secSignIdUseHistoryList);
            } else if (this.isOnlyInfoParam("logins")) {
                throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to get login statistic of a SecSign ID.", 403);
            }
        }

        return result;
    }

    /**
     * Copies the release fields, then adds entries for the user and API user ids through
     * userIdsToMap. Each id is paired with the label at the same index, and cached entities in
     * userIdsMap are reused.
     */
    private final Map<String, Object> transRelHstryToMap(TransRelHstry historyBo, AppContext context, Connection conn, Map<Long, Entity> userIdsMap) {
        Map<String, Object> result = new HashMap();
        result.put("tppname", historyBo.getTppName());
        result.put("resturlendpoint", historyBo.getRestUrlEndpoint());
        result.put("datecreated", historyBo.getCreationDate());
        result.put("releasedate", historyBo.getReleaseDate());
        result.put("accepted", historyBo.getAccepted());
        result.putAll(userIdsToMap(new Long[]{historyBo.getUserId(), historyBo.getApiUserId()}, new String[]{"user","apiuser"}, null, userIdsMap, context, conn));
        return result;
    }

    /**
     * Copies the export record's person and address fields, and the active value goes through
     * setActiveFlag. The user, exporter and confirmer ids are resolved through userIdsToMap under
     * the labels user, exportedby and confirmedby.
     */
    protected Map<String, Object> bbsExportHstryToMap(BBSExportHstry historyBo, AppContext context, Connection conn, Map<Long, Entity> userIdsMap) {
        Map<String, Object> result = new HashMap();
        result.put("datecreated", historyBo.getCreationDate());
        result.put("personid", historyBo.getPersonId());
        result.put("clientid", historyBo.getClientId());
        result.put("firstname", historyBo.getFirstName());
        result.put("lastname", historyBo.getLastName());
        result.put("email", historyBo.getEmail());
        result.put("address1", historyBo.getAddress1());
        result.put("address2", historyBo.getAddress2());
        result.put("co", historyBo.getCo());
        result.put("city", historyBo.getCity());
        result.put("zip", historyBo.getZip());
        result.put("state", historyBo.getState());
        result.put("country", historyBo.getCountry());
        this.setActiveFlag(historyBo.getActive(), result);
        result.put("errormsg", historyBo.getErrorMsg());
        result.put("firstletter", historyBo.getFirstLetter());
        result.putAll(userIdsToMap(new Long[]{historyBo.getUserId(), historyBo.getExportedBy(), historyBo.getConfirmedBy()}, new String[]{"user", "exportedby", "confirmedby"}, null, userIdsMap, context, conn));
        return result;
    }

    /**
     * Adds the fields of the device used for a login, then the login's own fields. With a device
     * index, the device is looked up by SecSignID id and index. Without one, the ID's device is
     * used only if it has exactly one. Lookups go through mobileDeviceMap, so each device is
     * fetched once per request.
     */
    private final Map<String, Object> secSignIdUseWithDeviceToMap(SecSignIDUse secSignIdUseBo, AppContext context, Connection conn, Map<String, MobileDevice> mobileDeviceMap) throws SQLException, ErrorCodeException {
        Map<String, Object> result = new HashMap();
        Long secSignIdId = secSignIdUseBo.getSecSignIdId();
        Long mobileDeviceIndex = secSignIdUseBo.getMobileDeviceIndex();
        if (mobileDeviceIndex != null) {
            // Example: SecSignID id 7 and index 2 give the key 7-2. The no-index branch uses
            // SecSignID-7, so the two kinds of key cannot collide.
            String mobileDeviceKey = secSignIdId + "-" + mobileDeviceIndex;
            MobileDevice mobileDeviceBo = mobileDeviceMap.get(mobileDeviceKey);
            if (mobileDeviceBo == null) {
                MobileDeviceDao dao = new MobileDeviceDao(context, this.getAuthContext());
                MobileDevice bo = new MobileDevice();
                bo.setSecSignIdId(secSignIdId);
                bo.setDeviceIndex(mobileDeviceIndex);
                List mobileDevices = dao.findByExample(bo, conn);
                // When nothing matches, the row gets no device fields and nothing is cached, so
                // the next row with the same key queries again.
                if (!mobileDevices.isEmpty()) {
                    // More than one device for one id and index is treated as a server error, 500.
                    if (mobileDevices.size() != 1) {
                        throw new ErrorCodeException("Found " + mobileDevices.size() + " instances of mobile device for tupel (secSignIdId=" + secSignIdId + ", mobileDeviceIndex=" + mobileDeviceIndex + ").", 500);
                    }

                    mobileDeviceBo = (MobileDevice)mobileDevices.get(0);
                    mobileDeviceMap.put(mobileDeviceKey, mobileDeviceBo);
                }
            }

            if (mobileDeviceBo != null) {
                result.putAll(mobileDeviceToMap(mobileDeviceBo));
            }
        } else {
            String secSignIdKey = "SecSignID-" + secSignIdId;
            MobileDevice mobileDeviceBo = mobileDeviceMap.get(secSignIdKey);
            if (mobileDeviceBo == null) {
                MobileDeviceDao dao = new MobileDeviceDao(context, this.getAuthContext());
                MobileDevice bo = new MobileDevice();
                bo.setSecSignIdId(secSignIdId);
                List mobileDevices = dao.findByExample(bo, conn);
                if (mobileDevices.size() == 1) {
                    mobileDeviceBo = (MobileDevice)mobileDevices.get(0);
                    mobileDeviceMap.put(secSignIdKey, mobileDeviceBo);
                } else {
                    bo = new MobileDevice();
                    bo.setNoDeviceIndex(Long.valueOf(-1L));
                    mobileDeviceMap.put(secSignIdKey, bo);
                }
            }

            // Device fields are added only for a non-null device whose device index is set and is
            // not -1.
            if (mobileDeviceBo != null && mobileDeviceBo.getDeviceIndex() != null && mobileDeviceBo.getDeviceIndex().intValue() != -1) {
                result.putAll(mobileDeviceToMap(mobileDeviceBo));
            }
        }

        // Login fields are added last, so a key present in both maps keeps the login's value.
        result.putAll(secSignIdUseToMap(secSignIdUseBo));
        return result;
    }

    @Override
    protected Set<Integer> getAllowedMethods() {
        return allowedMethods;
    }

}

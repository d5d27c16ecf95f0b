package seltato;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.bo.Schedule;
import welroren.bo.SchedulePeriod;

/**
 * This class holds the methods handling REST requests for schedules configured in the Admin App. 
 *
 */
public class ServerScheduleResource extends RestRequestHandler {

    @Override
    protected Set<Integer> getAllowedMethods() {
        return METHODS_GET_POST;
    }

    @Override
    protected void executeGet(AppContext appCtx, Connection conn) throws SQLException,
            StatusException, ErrorCodeException {
        // Runs before any routing, so every GET branch, including the wrong-parameter-count error,
        // passes this check first.
        checkFirstOrgUser(appCtx, conn);
        if(getParamCount() == 0) {
            resultMap = listSchedules(appCtx, conn);
        } else if(getParamCount() == 1) {
            // An all-digit parameter is always taken as a schedule id, so a schedule whose
            // description is only digits cannot be fetched by name here.
            if(StringUtils.isNumeric(getParam(0))) {
                resultMap = getScheduleDetails(getParamLong(0), appCtx, conn);
            } else {
                resultMap = getScheduleDetailsByName(getParam(0), appCtx, conn);
            }
        } else {
            throw wrongParameterCountError();
        }
    }

    @Override
    protected void executePut(AppContext appCtx, Connection conn) throws ErrorCodeException {
        throw methodNotAllowedError();
    }

    @Override
    protected void executePost(AppContext appCtx, Connection conn) throws SQLException,
            StatusException, ErrorCodeException {
        checkFirstOrgUser(appCtx, conn);
        // When redirect is not enabled, POST is rejected in the same way as a wrong parameter
        // count.
        if(isRedirectEnabled()) {
            if("run".equalsIgnoreCase(getRequestParam("op"))) {
                // The run permission is checked once for the whole batch, before any schedule is
                // loaded.
                if(!AccessChecker.isAllowed("welroren.secsignid.rest.v1.Schedule.runServerSchedule", (ProviderSupplier) appCtx, conn)) {
                    throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to run, start or stop a server schedule.", 403);
                }
                // A missing id list is rejected with 400. An empty array passes, and the loop then
                // runs nothing with progressMax at 0.
                Long[] ids = getParamLongArray(0);
                if(ids == null) {
                    throw new ErrorCodeException("Cannot run schedule once. No schedule id was specified.", 400);
                }
                // progressMax and progress report the batch position. With three ids, progress
                // goes 1, 2, 3.
                progressMax = ids.length;
                // Created once and shared by all ids, because it only answers the download-enable
                // property checks.
                TrustCenterDetail tcd = new TrustCenterDetail(appCtx, getHandlerContext());
                for(int i = 0; i < ids.length; i++) {
                    ServerScheduleBl bl = new ServerScheduleBl(appCtx, getHandlerContext());
                    Schedule s = bl.loadSchedule(ids[i], conn);
                    // Matches by id or by exact description, so either one alone triggers the
                    // property check. A failed check throws and stops the loop, but schedules
                    // earlier in the array have already run.
                    if(s.getId().intValue() == 108 || s.getDescription().equals("Download WelroRen certificate stack")) {
                        if(!tcd.isCertStackDownloadEnabled()) {
                            throw new ErrorCodeException("Cannot start/run schedule '" + s.getDescription() + "' as property 'secappserver.certstackimport.download.enable' is not enabled and set to on.");
                        }
                    }
                    if(s.getId().intValue() == 116 || s.getDescription().equals("Download WelroRen algorithm catalogue")) {
                        if(!tcd.isAlgoCatalogDownloadEnabled()) {
                            throw new ErrorCodeException("Cannot start/run schedule '" + s.getDescription() + "' as property 'secappserver.algocatimport.download.enable' is not enabled and set to on.");
                        }
                    }
                    if(s.getId().intValue() == 118 || s.getDescription().equals("eIDAS Trusted Lists download")) {
                        if(!tcd.isTrustedListsDownloadEnabled()) {
                            throw new ErrorCodeException("Cannot start/run schedule '" + s.getDescription() + "' as property 'secappserver.eidastrustedlists.download.enable' is not enabled and set to on.");
                        }
                    }
                    // Set before the cancel check, so a cancel reports the position and
                    // description of a schedule that has not run yet.
                    progress = i + 1;
                    customPath = s.getDescription();
                    // Checked before and after each run. A cancel that arrives during a run does
                    // not undo it; it only stops the schedules that follow.
                    if(cancelled) {
                        throw new StatusException("The schedule '" + customPath + "' run was canceled.");
                    }
                    // The non-zero-status exception thrown inside this try is caught by the catch
                    // below and wrapped again. Its message then reads "Could not start server
                    // schedule: Server schedule failed: ...".
                    try {
                        ScheduleRunRequest req = new ScheduleRunRequest();
                        req.setSchedule(s);
                        TokenResponse resp = bl.runSchedule(req, conn);
                        if(resp.getStatusCode() != 0) {
                            throw new ErrorCodeException("Server schedule failed: " + resp.getStatusMsg(), 500);
                        }
                    } catch(Exception e) {
                        throw new ErrorCodeException("Could not start server schedule: " + e.getMessage(), 500, e);
                    }
                    if(cancelled) {
                        throw new StatusException("The schedule '" + customPath + "' run was canceled.");
                    }
                }
            } else {
                // Any op other than "run", including a missing op, is handled as an update of the
                // schedule named by parameter 0.
                updateSchedule(getParamLong(0), appCtx, conn);
            }
        } else {
            throw wrongParameterCountError();
        }
    }

    /**
     * Returns a map of the server schedule list configured in the Admin App.<br>
     * See {@link #scheduleToMap(Schedule, int, int)} for keys and values
     * used in the resulting map.
     * @see RestRequestHandler#resultMap 
     * @param appCtx current application context
     * @param conn current database connection
     * @return map to be rendered
     * @throws ErrorCodeException
     * @throws SQLException
     */
    private final Map<String,Object> listSchedules(AppContext appCtx, Connection conn) throws ErrorCodeException, SQLException {
        // The list permission and org access are both required before anything is loaded.
        if(!AccessChecker.isAllowed("welroren.secsignid.rest.v1.Schedule.getServerScheduleList", (ProviderSupplier) appCtx, conn)) {
            throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to get list of server schedules.", 403);
        }
        Long oid = getOrgId();
        if(!appCtx.canAccessOrg(oid, conn)) {
            throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' of org " + oid + " is not allowed to get list of server schedules.", 403);
        }
        //hole alle schedules:
        ServerScheduleBl bl = new ServerScheduleBl(appCtx, getHandlerContext());
        // The empty Schedule is passed as the search filter.
        List<Schedule> result = bl.findSchedules(new Schedule(), conn);
        
        //zugriffsprüfung und resultMap bauen:
        Map<String,Object> ret = new HashMap<>();
        // Each schedule is checked separately against its server process name. Schedules the user
        // may not access are skipped silently, so the list can be partial or empty instead of
        // failing with 403.
        for(Schedule schedule : result) {
        	if(!AccessChecker.isAllowed(schedule.getServerProcess(), (ProviderSupplier) appCtx, conn)) {
        		continue;
        	}
            // Keyed by the id as a string. List entries get a 450 x 25 period image, while detail
            // views pass -1 and get none.
            ret.put(String.valueOf(schedule.getId()), scheduleToMap(schedule, 450, 25));
        }
        return ret;
    }
    
    /**
     * Gets a server schedule and returns it's details in a map. Note that
     * the result map contains the keys and values specified with 
     * {@link #scheduleToMap(Schedule, int, int)}.
     * @param id id of the server schedule
     * @param appCtx current application context
     * @param conn current database connection
     * @return map to be rendered
     * @throws ErrorCodeException if an error occurred
     * @throws SQLException on database error
     * @throws StatusException on database error
     */
    private final Map<String,Object> getScheduleDetails(Long id, AppContext appCtx, Connection conn) throws ErrorCodeException, SQLException, StatusException {
        if(!AccessChecker.isAllowed("welroren.secsignid.rest.v1.Schedule.getServerScheduleDetails", (ProviderSupplier) appCtx, conn)) {
            throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to get details of server schedule.", 403);
        }
        Long oid = getOrgId();
        if(!appCtx.canAccessOrg(oid, conn)) {
            throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' of org " + oid + " is not allowed to get details of server schedule.", 403);
        }
        ServerScheduleBl bl = new ServerScheduleBl(appCtx, getHandlerContext());
        Schedule s = bl.findSchedule(id, conn);
        // findSchedule signals an unknown id with null, which becomes a 404.
        if(s == null) {
            throw new ErrorCodeException("Schedule with ID '" + id + "' could not be found.", 404);
        }
        return scheduleToMap(s, -1, -1);
    }
    
    /**
     * Gets a server schedule and returns it's details in a map. Note that
     * the result map contains the keys and values specified with 
     * {@link #scheduleToMap(Schedule, int, int)}.
     * @param description description of the server schedule
     * @param appCtx current application context
     * @param conn current database connection
     * @return map to be rendered
     * @throws ErrorCodeException if an error occurred
     * @throws SQLException on database error
     * @throws StatusException on database error
     */
    private final Map<String,Object> getScheduleDetailsByName(String description, AppContext appCtx, Connection conn) throws ErrorCodeException, SQLException, StatusException {
        if(!AccessChecker.isAllowed("welroren.secsignid.rest.v1.Schedule.getServerScheduleDetails", (ProviderSupplier) appCtx, conn)) {
            throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to get details of server schedule.", 403);
        }
        Long oid = getOrgId();
        if(!appCtx.canAccessOrg(oid, conn)) {
            throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' of org " + oid + " is not allowed to get details of server schedule.", 403);
        }
        ServerScheduleBl bl = new ServerScheduleBl(appCtx, getHandlerContext());
        Schedule s = bl.findScheduleByDescription(description, conn);
        return scheduleToMap(s, -1, -1);
    }
    
    /**
     * Performs an update on a server schedule in the Admin App.<br>
     * The following operations are supported:<ul>
     * <li>update = schedule&description=&conflicttimeout=</li>
     * <li>update = periods : Expects a json body with property "periods" which
     * contains an array of objects with the following properties:<ul>
     *     <li>repeat: boolean, true if this is a repeating period, false if single</li>
     *     <li>startday: long, day of the period start day</li>
     *     <li>starthour: int, hour of the period start day</li>
     *     <li>startmin: int, minute of the period start day</li>
     *     <li>endday: long, day of the period end day</li>
     *     <li>endhour: int, hour of the period end day</li>
     *     <li>endmin: int, minute of the period end day</li>
     *     <li>interval: int, the interval to use for repeated periods</li>
     *     </ul>The property "interval" must be non-null when repeat has value "true".
     *     An example is:<br><code>{"periods":[</code><br>
     *     <code>{"repeat":"true","startday":20200110,"starthour":8,"startmin":0,"endday":20200110,"endhour":20,"endmin":0,"interval":20},</code><br>
     *     <code>{"repeat":"false","startday":20200115,"starthour":0,"startmin":0,"endday":20200115,"endhour":23,"endmin":59,"interval":null}</code><br>
     *     <code>]}</code></li>
     * <li>update = status&status=1 : Expects a value "1" for activated, and any other
     * value for deactivated.</li></ul>
     * @param id id of the server schedule to be updated
     * @param appCtx current application context
     * @param conn current database connection
     * @throws ErrorCodeException if something is invalid in the input parameters
     * @throws SQLException on database error
     * @throws StatusException on database error
     */
    private final void updateSchedule(Long id, AppContext appCtx, Connection conn) throws ErrorCodeException, SQLException, StatusException {
        // Update permission is required for every update kind. A status change also requires the
        // run permission.
        if(!AccessChecker.isAllowed("welroren.secsignid.rest.v1.Schedule.updateServerSchedule", (ProviderSupplier) appCtx, conn)) {
            throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to update server schedule.", 403);
        }
        // The selector is case-insensitive. A missing or unknown value reaches
        // unknownParameterError at the end.
        String update = getRequestParam("update");
        ServerScheduleBl bl = new ServerScheduleBl(appCtx, getHandlerContext());
        // Loaded before the selector is evaluated, so even an unknown update value loads the
        // schedule.
        Schedule oldSchedule = bl.loadSchedule(id, conn);
        if("schedule".equalsIgnoreCase(update)) {
            // The new schedule carries only description and conflict timeout. A missing
            // conflicttimeout makes Integer.valueOf throw NumberFormatException, which is not one
            // of the caught types.
            Schedule newSchedule = new Schedule();
            newSchedule.setDescription(getRequestParam("description"));
            newSchedule.setConflictTimeout(Integer.valueOf(getRequestParam("conflicttimeout")));
            try {
                bl.updateSchedule(newSchedule, oldSchedule, conn);
            } catch(BoException e) {
                throw new ErrorCodeException("Cannot update schedule: " + e.getMessage(), 500, e);
            }
        } else if("periods".equalsIgnoreCase(update)) {
            try {
                JsonObject jo = getRequest().getJsonBody();
                JsonArray periods = jo.getArray("periods");
                SchedulePeriodSet sps = new SchedulePeriodSet();
                // Every period is parsed into the set before updatePeriods is called, so a parse
                // failure in any entry means updatePeriods is never reached.
                for(int i = 0; i < periods.size(); i++) {
                    JsonObject ji = periods.getJsonObject(i);
                    Map<String,Object> map = ji.toMap();
                    // Going through String.valueOf accepts both a JSON boolean true and the string
                    // "true". Anything else, including an absent key ("null"), counts as a single
                    // period.
                    boolean repeat = Boolean.parseBoolean(String.valueOf(map.get("repeat")));
                    SchedulePeriod sp = new SchedulePeriod();
                    // An absent numeric field becomes the string "null", and Long.valueOf rejects
                    // it with NumberFormatException.
                    sp.setStartDay(Long.valueOf(String.valueOf(map.get("startday"))));
                    sp.setStartHour(Integer.valueOf(String.valueOf(map.get("starthour"))));
                    sp.setStartMin(Integer.valueOf(String.valueOf(map.get("startmin"))));
                    sp.setEndDay(Long.valueOf(String.valueOf(map.get("endday"))));
                    sp.setEndHour(Integer.valueOf(String.valueOf(map.get("endhour"))));
                    sp.setEndMin(Integer.valueOf(String.valueOf(map.get("endmin"))));
                    // The interval is read only for repeating periods. Single periods leave it
                    // unset, and periodToMap reports that as 0.
                    if(repeat == true) {
                        sp.setInterval(Integer.valueOf(String.valueOf(map.get("interval"))));
                    }
                    sps.add(sp);
                }
                bl.updatePeriods(conn, sps, oldSchedule);
            } catch(AuthException2 e) {
                throw new ErrorCodeException("Cannot get values for periods to be updated: " + e.getMessage(), 500, e);
            } catch(BoException e) {
                throw new ErrorCodeException("Cannot update schedule periods: " + e.getMessage(), 500, e);
            }
        } else if("status".equalsIgnoreCase(update)) {
            // Only the exact string "1" activates. "true", "01" or an empty value all mean
            // deactivate.
            Boolean newStatus = getRequestParam("status").contentEquals("1") ? Boolean.TRUE : Boolean.FALSE;
            if(!AccessChecker.isAllowed("welroren.secsignid.rest.v1.Schedule.runServerSchedule", (ProviderSupplier) appCtx, conn)) {
                throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to run, start or stop a server schedule.", 403);
            }
            // Start or stop is called only when the status actually changes. Requesting the
            // current status does nothing.
            if(oldSchedule.getActive().equals(newStatus) == false) {
                if(newStatus.equals(Boolean.TRUE)) {
                    bl.startSchedule(oldSchedule.getId(), conn);
                } else {
                    bl.stopSchedule(oldSchedule.getId(), conn);
                }
            }
        } else {
            throw unknownParameterError();
        }
    }
    
    @Override
    public StringBuilder getTemplateBuilder() {
        StringBuilder ret;
        // Must mirror executeGet: a single schedule is rendered as details, the list as list
        // items.
        if(isRedirectEnabled()) {
            ret = renderDetails();
        } else {
            ret = renderList();
        }
        return ret;
    }
    
    /**
     * Renders the server schedule list.
     * @return rendered string
     */
    private final StringBuilder renderList() {
        StringBuilder ret;
        ret = buildListPage("serverschedule");
        
        StringBuilder pattern = loadTemplate("pattern/pattern_serverschedule_listitem.html");
        // Items are emitted in order of their description values.
        List<String> keys = getSortedKeys(resultMap, "description");
        HashMap<String, String> pageMap = new HashMap<>();
        addPagingInfo(pageMap, resultMap);
        // Paging placeholders are filled while ret holds only the page head, so the item rows
        // appended afterwards are not touched by pageMap.
        StringUtils.fillTemplate(ret, pageMap);
        for (String key : keys) {
            @SuppressWarnings("unchecked")
			Map<String, Object> m = (Map<String, Object>) resultMap.get(key);
            Map<String, String> msm = toStringMap(m);
            // The nested status map is flattened into the item's string map, because toStringMap
            // does not expand it.
            Map<String, Object> statusmap = (Map<String, Object>) m.get("status");
            addStatusFields(msm, statusmap);

            // Each item gets a fresh copy, which keeps the loaded pattern unfilled for the next
            // row.
            StringBuilder sb = new StringBuilder(pattern);
            StringUtils.fillTemplate(sb, msm);
            ret.append(sb);
        }
        ret.append(loadTemplate("pattern/pattern_listview_end.html"));
        return ret;
    }
    
    /**
     * Renders the details of a server schedule.
     * @return rendered string
     */
    private final StringBuilder renderDetails() {
        StringBuilder result = loadTemplate("pattern/pattern_serverschedule_details.html");
        StringUtils.fillTemplate(result, toStringMap(resultMap));
        
        //add period elements:
        @SuppressWarnings("unchecked")
		List<Map<String, Object>> list = (List<Map<String, Object>>) resultMap.get("periods");
        // Periods are rendered as separate item rows and then swapped in for the %periodslist%
        // placeholder.
        StringBuilder plist = renderListItems(list, "serverschedule_period", false);
        StringUtils.replacePlaceholders(result, Collections.singletonMap("%periodslist%", plist.toString()), false);
        return result;
    }
    
    /**
     * Builds a map of a server schedule. Besides the base values of the schedule
     * and its active flag, the following keys will be used:<ul>
     * <li>serverprocess: the serverprocess to execute</li>
     * <li>timeout: the serverprocess result timeout</li>
     * <li>checkconcurrent: should the result timeout be checked</li>
     * <li>scheduletype: always "schedule"</li>
     * <li>periods: a list of period maps, see {@link #periodToMap(SchedulePeriod)}</li>
     * <li>periodimgbase64: a base64 encoded image of the periods, only added if
     * image dimensions larger than zero were given</li>
     * </ul>
     * @param s schedule to build the map for
     * @param imgwidth if values are larger than zero, rendered images are created
     *                 with the specified dimensions
     * @param imgheight @see imgwidth
     * @return map of the schedule
     */
    private final Map<String,Object> scheduleToMap(Schedule s, int imgwidth, int imgheight) {
        //base info:
        Map<String,Object> result = toBaseMap(s);
        result.put("serverprocess", s.getServerProcess());
        result.put("timeout", s.getTimeout());
        result.put("checkconcurrent", s.getCheckConcurrent());
        // Always the literal "schedule", whatever the schedule is.
        result.put("scheduletype", "schedule");
        //status:
        boolean running = setActiveFlag(s.getActive(), result);
        //periods:
        SchedulePeriod[] sps;
        sps = s.getPeriods();
        // When the schedule has no periods, neither "periods" nor "periodimgbase64" is added to
        // the map.
        if(sps != null) {
            List<Map<String,Object>> periodMaps = new ArrayList<>();
            for(SchedulePeriod sp : sps) {
                periodMaps.add(periodToMap(sp));
            }
            result.put("periods", periodMaps);
            //add image:
            if(imgwidth > 0 && imgheight > 0) {
                BufferedImage imagemap = PeriodImageBuilder.buildImage(imgwidth, imgheight, Arrays.asList(sps), running);
                try {
                    result.put("periodimgbase64", Base64Encoder.encodeImage(imagemap));
                } catch (IOException e) {
                    // An encoding failure is logged and only the image key is left out; the rest
                    // of the map is still returned.
                    Logger.logException(e, "Cannot encode schedule period image");
                }
            }
        }
        return result;
    }
    
    /**
     * Renders a period as map. Besides the base values of the period,
     * the following keys will be used:<ul>
     * <li>scheduleid: the schedule id of the containing period</li>
     * <li>startday: long, day of the period start day</li>
     * <li>starthour: int, hour of the period start day</li>
     * <li>startmin: int, minute of the period start day</li>
     * <li>endday: long, day of the period end day</li>
     * <li>endhour: int, hour of the period end day</li>
     * <li>endmin: int, minute of the period end day</li>
     * <li>interval: int, the interval to use for repeated periods. In case
     *     a period is not repeated, its value is 0</li>
     * </ul>
     * @param sp period to be rendered
     * @return map of the period
     */
    private final static Map<String,Object> periodToMap(SchedulePeriod sp) {
        //base info:
        Map<String,Object> result = toBaseMap(sp);
        //content:
        result.put("scheduleid", sp.getScheduleId());
        // The six time keys and "interval" use the same names that the periods update reads, so
        // they must stay in step with updateSchedule.
        result.put("startday",   sp.getStartDay());
        result.put("starthour",  sp.getStartHour());
        result.put("startmin",   sp.getStartMin());
        result.put("endday",     sp.getEndDay());
        result.put("endhour",    sp.getEndHour());
        result.put("endmin",     sp.getEndMin());
        // A null interval yields 0, matching single periods, which are stored without an interval.
        if(sp.getInterval() == null) {
        	result.put("interval", 0);
        } else {
	        result.put("interval",   sp.getInterval());
        }
        return result;
    }
    
}

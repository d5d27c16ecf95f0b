package seltato;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.bo.Language;
import welroren.mobile.bo.AppUpdateMsg;
import welroren.mobile.bo.MobileDeviceType;

/**
 * Handle requests for app update messages.
 * 
 * Supported requests:
 * <pre>
 *     GET           -- get all messages
 *     GET     {id}  -- get details specified by id
 *     POST          -- create new message
 *     POST    {id}  -- update message specified by id
 *     PUT     {ids} -- delete the messages specified by ids
 * </pre>
 */
public class AppUpdateMsgRest extends RestRequestHandler
{
    /**
     * With an id in the path (redirect enabled) this returns the details of message param 0;
     * without one it returns the whole list.
     */
    @Override
    protected void executeGet(AppContext context, Connection conn) throws SQLException, StatusException, ErrorCodeException
    {
        if (isRedirectEnabled())
        {
            this.resultMap = getDetails(getParamLong(0), context, conn);
        }
        else
        {
            this.resultMap = getList(context, conn);
        }
    }


    /**
     * POST with an id updates that message, and POST without an id creates a new one.
     */
    @Override
    protected void executePost(AppContext context, Connection conn) throws SQLException, StatusException, ErrorCodeException
    {
        if (isRedirectEnabled())
        {
            // Update needs exactly one path parameter, the message id.
            if (getParamCount() != 1)
            {
                throw wrongParameterCountError();
            }
            
            // Only the enabled flag of the message is changed when the parameter "update"
            // has the value "enabled". The flag is set when the parameter "enabled" is 1.

            if ("enabled".equals(getParameter("update"))) // If value of param "update" is "enabled"
            {
                boolean enabled;
                try
                {
                    // Only the value 1 enables; any other integer (0, 2, -1) disables. A missing
                    // or non-numeric value makes parseInt throw, so the request is answered with
                    // 400.
                    enabled = Integer.parseInt(getParameter("enabled")) == 1;
                }
                catch (NumberFormatException ex)
                {
                    throw new ErrorCodeException("Wrong value for enabled.", HttpURLConnection.HTTP_BAD_REQUEST, ex);
                }

                // Only the enabled flag is set on updateValues, so the update touches that single
                // column of the row matching the id criteria.
                AppUpdateMsgDao aumDao = new AppUpdateMsgDao(context, getAuthContext());
                AppUpdateMsg updateValues = new AppUpdateMsg();
                updateValues.setEnabled(Boolean.valueOf(enabled));
                AppUpdateMsg criteria = new AppUpdateMsg();
                criteria.setId(getParamLong(0));
                try
                {
                    long count = aumDao.update(updateValues, criteria, conn);
                    // Only more than one matched row is an error here. A count of 0 passes, and no
                    // resultMap is set on this path.
                    if (count > 1)
                    {
                        throw new ErrorCodeException("Could not enable/disable app update message because "
                                + count + " instances found in database for ID '" + getParam(0) + ".",
                                HttpURLConnection.HTTP_INTERNAL_ERROR);
                    }
                }
                catch (BoException ex)
                {
                      throw createInternalError("Could not enable/disable app update message", ex);
                }
            }
            else // If value of param "update" is not "enabled" store all values.
            {
                // Any other value of "update", including none, replaces all fields from the
                // request via updateMessage.
                this.resultMap = updateMessage(getParamLong(0), context, conn);
            }
        }
        else
        {
            // Without an id the request creates a new message.
            this.resultMap = createMessage(context, conn);
        }
    }


    /**
     * PUT deletes. The path parameter carries one or more ids, and nothing else is done with PUT.
     */
    @Override
    protected void executePut(AppContext context, Connection conn) throws SQLException, StatusException, ErrorCodeException
    {
        if (isRedirectEnabled())
        {
            if (getParamCount() != 1)
            {
                throw wrongParameterCountError();
            }
            
            // A null array means no ids were given, and then nothing is deleted.
            Long idArr[] = getParamLongArray(0);
            if (idArr != null)
            {
                for (Long id : idArr)
                {
                    // Each id goes through deleteMessage, so the access check runs once per id. An
                    // exception on one id stops the loop, and the remaining ids are not processed.
                    deleteMessage(id, context, conn);
                }
            }
        }
        else
        {
            // PUT without an id list is rejected as a wrong parameter count.
            throw wrongParameterCountError();
        }
    }

    /**
     * Parse the POST request and evaluate the app update message.
     * The result of the parsing is returned as an {@link AppUpdateMsg}.
     *
     * @return the app update message from the request
     * @throws ErrorCodeException if a parameter is missing or does not conform to the expected pattern
     */
    private final AppUpdateMsg parseRequest() throws ErrorCodeException
    {
        // The minimum required OS can be given either as build number (minallowedbuild)
        // or as OS version in the pattern X.Y.Z (minallowedos).
        // If both are set at the same time an error is reported.
        String tmpBuild = getParameter("minallowedbuild");
        String tmpMinAllowedOSVersion = getParameter("minallowedos");
        Long minAllowedBuild = null;
        {
            // This checks for presence, not content, so an empty minallowedbuild together with any
            // minallowedos is still rejected.
            if ((tmpBuild != null) && (tmpMinAllowedOSVersion != null))
            {
                throw new ErrorCodeException("Both values minallowedbuild and minallowedos cannot be set at the same time.",
                        HttpURLConnection.HTTP_BAD_REQUEST);
            }
            
            // An empty value counts as unset and leaves minAllowedBuild null.
            if ((tmpBuild != null) && !tmpBuild.isEmpty())
            {
                try
                {
                    minAllowedBuild = Long.valueOf(tmpBuild);
                }
                catch (NumberFormatException ex)
                {
                    throw new ErrorCodeException("The min allowed build number is not a number.", HttpURLConnection.HTTP_BAD_REQUEST, ex);
                }
            }
        }

        Long minAllowedOSVersion = null;
        {
            if ((tmpMinAllowedOSVersion != null) && !tmpMinAllowedOSVersion.isEmpty())
            {
                // check pattern
                String[] major_minor_patch = new String[]{"0", "0", "0"};
                String[] parsedOSVersion = StringUtils.split(tmpMinAllowedOSVersion, '.');
                if (parsedOSVersion.length < 1)
                {
                    throw new ErrorCodeException("The value of the min allowed OS version must have " +
                            "the pattern X.Y.Z for major version, minor version and patch level.", HttpURLConnection.HTTP_BAD_REQUEST);
                }
                // Missing parts default to "0", and parts beyond the third are ignored, e.g. "10"
                // becomes 10.0.0 and "10.3" becomes 10.3.0.
                System.arraycopy(parsedOSVersion, 0, major_minor_patch, 0, Math.min(parsedOSVersion.length, 3));
                try
                {
                    // The version is packed as major<<16 + minor<<8 + patch, e.g. "10.3.1" gives
                    // 655360 + 768 + 1 = 656129. Parts are not range-checked, but toMap decodes
                    // each one with 0xFF, so only 0..255 per part round-trips.
                    minAllowedOSVersion = (Long.parseLong(major_minor_patch[0]) << 16) +
                            (Long.parseLong(major_minor_patch[1]) << 8) + Long.parseLong(major_minor_patch[2]);
                }
                catch (NumberFormatException ex)
                {
                    throw new ErrorCodeException("At least one part of the min allowed OS version is not a number. "
                    		                       + "It must have the pattern X.Y.Z for major version, minor version and patch level.",
                                		           HttpURLConnection.HTTP_BAD_REQUEST, ex);
                }
            }
        }

        // mobiletype is required. If it is absent or empty, the code skips to the final throw at
        // the end of this method.
        String idStr = getParameter("mobiletype");
        if ((idStr != null) && !idStr.isEmpty())
        {
            Long deviceTypeId;
            try
            {
                deviceTypeId = Long.valueOf(idStr);
            }
            catch (NumberFormatException ex)
            {
                throw new ErrorCodeException("The mobile device type is not a number.", HttpURLConnection.HTTP_BAD_REQUEST, ex);
            }

            AppUpdateMsg msg = new AppUpdateMsg();
            // Boolean.valueOf is true only for "true" in any case, so "1" means false here, unlike
            // the enabled toggle in executePost. A missing value also gives false.
            msg.setEnabled(Boolean.valueOf(this.getParameter("enabled")));
            msg.setBlockAll(Boolean.valueOf(this.getParameter("blockall")));
            msg.setMinAllowedBuild(minAllowedBuild);
            msg.setMinAllowedOS(minAllowedOSVersion);
            msg.setMobileDeviceTypeId(deviceTypeId);

            // The language can be given either as id or as code.
            // If both are set an error is reported.
            String languageId   = this.getParameter("languageid");
            String languageCode = this.getParameter("languagecode");
            // As with the OS version, both being present is an error even if one of them is empty.
            if ((languageId != null) && (languageCode != null))
            {
                throw new ErrorCodeException("Both values languageid and languagecode cannot be set at the same time.",
                        HttpURLConnection.HTTP_BAD_REQUEST);
            }

            if (languageId != null)
            {
                // at first try to interpret language id as language code,
                // for example 'en' or 'de' and convert it to internal id.
                int internalId = LanguageDao.codeToId(languageId);
                // A positive id means the value was a known language code. Otherwise Long.decode
                // reads it as a number, which also accepts hex (0x1F) and octal (a leading 0), and
                // throws NumberFormatException for anything else.
                if (internalId > 0)
                {
                    msg.setLanguageId(Long.valueOf(internalId));
                }
                else
                {
                    msg.setLanguageId(Long.decode(languageId));
                }
            }
            else if (languageCode != null)
            {
                int internalId = LanguageDao.codeToId(languageCode);
                // A result of 0 means the code is unknown.
                if (internalId == 0)
                {
                    throw new ErrorCodeException("Could not get language id from language code '" +
                            languageCode + "'.", HttpURLConnection.HTTP_BAD_REQUEST);
                }
                msg.setLanguageId(Long.valueOf(internalId));
            }

            // check if http request has parameter appmsg. If not throw an error.
            if (hasParameter("appmsg") == false)
            {
                throw new ErrorCodeException("No app update message specified.", HttpURLConnection.HTTP_BAD_REQUEST);
            }

            String appMsg = this.getParameter("appmsg");
            // Present but without a value is treated the same as absent.
            if (appMsg == null)
            {
                throw new ErrorCodeException("No app update message specified.", HttpURLConnection.HTTP_BAD_REQUEST);
            }

            // The text is stored as UTF-8 bytes; toMap reads it back via getMsgTextString. An
            // empty string is accepted.
            msg.setMsgText(appMsg.getBytes(StandardCharsets.UTF_8));

            return msg;
        }

        // No mobile type is set: this in an error
        throw new ErrorCodeException("The mobile device type is not specified.", HttpURLConnection.HTTP_BAD_REQUEST);
    }

    /**
     * Get the details of an app update message.
     * 
     * @param id the ID of the message.
     * @param context the app context.
     * @param conn the DB connection.
     * @return the details of the message as map
     */
    private final Map<String, Object> getDetails(Long id, AppContext context, Connection conn) throws ErrorCodeException, SQLException, StatusException
    {
        // only users with access rights are allowed to fetch app update message details.
        if (AccessChecker.hasAccess("welroren.secsignid.rest.v1.AppUpdateMessage.getAppUpdateMessageDetails",
                                    (ProviderSupplier) context,
                                    conn) == false)
        {
            // The access check comes before any lookup, so an unauthorized user gets 403 whether
            // or not the id exists.
            throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to get details of an app update message.",
                                         HttpURLConnection.HTTP_FORBIDDEN);
        }
        
        Logger.logInfo("Get details of app update message with id '" + id + "'.");

        AppUpdateMsgDao dao = new AppUpdateMsgDao(context, getAuthContext());
        AppUpdateMsg msg = dao.findById(id, conn);
        Map<String, Object> result = toMap(msg);

        // A message without a language gets an explicit null "language" entry, so the key is
        // always present.
        Long tmpLanguageId = msg.getLanguageId();
        if (tmpLanguageId != null)
        {
            Language lang = (new LanguageDao(context, getAuthContext())).getLanguage(tmpLanguageId.intValue(), conn);
            // Only "de" selects the German name; every other UI language gets the English name.
            if (getLanguage().equals("de"))
            {
                result.put("language", lang.getGermanName());
            }
            else
            {
                result.put("language", lang.getEnglishName());
            }
        }
        else
        {
            result.put("language", null);
        }

        return result;
    }

    /**
     * Get a list of all app update messages.
     * 
     * @param context the application context
     * @param conn the DB connection
     * @return the messages as map by their IDs
     */
    private final Map<String, Object> getList(AppContext context, Connection conn) throws ErrorCodeException, SQLException, StatusException
    {
        // only users with access rights are allowed to fetch the list of app update messages.
        if (AccessChecker.hasAccess("welroren.secsignid.rest.v1.AppUpdateMessage.getAppUpdateMessagesList",
                                    (ProviderSupplier) context,
                                    conn) == false)
        {
            throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to get list of app update messages.",
                                         HttpURLConnection.HTTP_FORBIDDEN);
        }

        Logger.logInfo("Get list of all app update messages.");

        // The result is keyed by the message id as a string. HashMap order is unspecified, and
        // renderList sorts the keys itself.
        Map<String, Object> result = new HashMap<String, Object>();

        AppUpdateMsgDao dao = new AppUpdateMsgDao(context, getAuthContext());
        List<AppUpdateMsg> msgList = dao.loadAll(conn);
        LanguageDao languageDao    = new LanguageDao(context, getAuthContext());
        String tmpLang             = this.getLanguage();
        // This caches the display name per language id, so each language is loaded once per
        // request however many messages share it.
        Map<Long, String> langMap  = new HashMap<Long, String>();

        for (AppUpdateMsg msg : msgList)
        {
            Map<String, Object> element = toMap(msg);
            Long tmpLanguageId          = msg.getLanguageId();
            if (tmpLanguageId != null)
            {
                if (langMap.containsKey(tmpLanguageId) == false)
                {
                    Language lang = languageDao.getLanguage(tmpLanguageId.intValue(), conn);
                    if (tmpLang.equals("de"))
                    {
                        langMap.put(tmpLanguageId, lang.getGermanName());
                    }
                    else
                    {
                        langMap.put(tmpLanguageId, lang.getEnglishName());
                    }
                }
                element.put("language", langMap.get(tmpLanguageId));
            }
            else
            {
                element.put("language", null);
            }
            result.put(msg.getId().toString(), element);
        }

        return result;
    }

    /**
     * Update the values of an update message with the new values.
     * 
     * @param id the ID of the old message
     * @param context the application context
     * @param conn the DB connection
     * @return the new message
     */
    private final Map<String, Object> updateMessage(Long id, AppContext context, Connection conn) throws StatusException, SQLException, ErrorCodeException
    {
        // only users with access rights are allowed to update an app update message.
        if (AccessChecker.hasAccess("welroren.secsignid.rest.v1.AppUpdateMessage.updateAppUpdateMessage", (ProviderSupplier) context, conn) == false)
        {
            throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to update an app update message.",
                                         HttpURLConnection.HTTP_FORBIDDEN);
        }

        Logger.logInfo("Update app update message with id '" + id + "'.");

        AppUpdateMsgDao dao = new AppUpdateMsgDao(context, getAuthContext());

        // criteria to find the message by its id
        AppUpdateMsg msgNew = new AppUpdateMsg();
        // msgNew is only the selection criteria (id). The new values come from newValues.
        msgNew.setId(id);

        // The request is parsed after the access check, so unauthorized users get 403 before any
        // validation errors.
        AppUpdateMsg newValues = parseRequest();
        // The fields minimum allowed build, minimum allowed OS version and language id
        // which have no value are set as missing fields of the new values.
        ArrayList<String> list = new ArrayList<String>();
        if (newValues.getMinAllowedBuild() == null)
        {
            list.add("minAllowedBuild");
        }

        if (newValues.getMinAllowedOS() == null)
        {
            list.add("minAllowedOS");
        }

        if (newValues.getLanguageId() == null)
        {
            list.add("languageId");
        }

        // Missing fields are only set when at least one of the three values is null.
        if (!list.isEmpty())
        {
            newValues.setMissingFields(list.toArray(new String[0]));
        }

        try
        {
            long count = dao.update(newValues, msgNew, conn);
            // Zero rows means the id does not exist (404). More than one row breaks id uniqueness
            // (500).
            if (count == 0)
            {
                throw new ErrorCodeException("App update message not found with id '" + id + "'.",
                                             HttpURLConnection.HTTP_NOT_FOUND);
            }
            if (count != 1)
            {
                throw new ErrorCodeException("Updated '" + count + "' instances of app update message with id '" + id +
                                             "' but the id must be unique.", HttpURLConnection.HTTP_INTERNAL_ERROR);
            }
        }
        catch (BoException ex)
        {
            throw createInternalError("Could not store new app update message", ex);
        }

        // The response reflects the parsed request values. The id was set only on the criteria
        // object, not on newValues.
        return toMap(newValues);
    }

    /**
     * Create a new app update message.
     * 
     * @param context the application context
     * @param conn the DB connection
     * @return the new message
     */
    private final Map<String, Object> createMessage(AppContext context, Connection conn) throws StatusException, SQLException, ErrorCodeException
    {
        // only users with access rights are allowed to create an app update message.
        if (AccessChecker.hasAccess("welroren.secsignid.rest.v1.AppUpdateMessage.createAppUpdateMessage", (ProviderSupplier) context, conn) == false)
        {
            throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to create an app update message.",
                                         HttpURLConnection.HTTP_FORBIDDEN);
        }

        Logger.logInfo("Create new app update message.");

        AppUpdateMsgDao dao = new AppUpdateMsgDao(context, getAuthContext());

        // Parsing happens after the access check, as in updateMessage.
        AppUpdateMsg msg = parseRequest();

        try
        {
            dao.insert(msg, conn);
        }
        catch (BoException ex)
        {
            throw createInternalError("Could not store new app update message", ex);
        }

        return toMap(msg);
    }

    /**
     * Delete an app update message in the database.
     * 
     * @param id the ID of the message to delete
     * @param context the application context
     * @param conn the DB connection
     * @throws ErrorCodeException if the user has no access or more than one message has been found
     * @throws SQLException if an error with the database occurs
     */
    private final void deleteMessage(Long id, AppContext context, Connection conn) throws ErrorCodeException, StatusException, SQLException
    {
        // only users with access rights are allowed to delete an app update message.
        if (AccessChecker.hasAccess("welroren.secsignid.rest.v1.AppUpdateMessage.deleteAppUpdateMessage",
                                    (ProviderSupplier) context,
                                    conn) == false)
        {
            throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to delete app update message.",
                                         HttpURLConnection.HTTP_FORBIDDEN);
        }

        Logger.logInfo("Delete app update message with id '" + id + "'.");

        AppUpdateMsgDao dao = new AppUpdateMsgDao(context, getAuthContext());
        AppUpdateMsg criteria = new AppUpdateMsg();
        criteria.setId(id);
        // A count of 0 (id not present) is accepted silently; only more than one deleted row is
        // reported.
        long count = dao.deleteMatching(criteria, conn);
        
        if (count > 1)
        {
            throw new ErrorCodeException("Could delete app update message because " + count + " instances have been found in database with ID '" + id + "'.",
                                         HttpURLConnection.HTTP_INTERNAL_ERROR);
        }
    }

    /**
     * Return the details of the app update message as a map.
     * @param msg the app update message
     * @return the details as map
     */
    private final Map<String, Object> toMap(AppUpdateMsg msg)
    {
        Map<String, Object> result = toDataMap(msg);
        
        result.put("typeid", msg.getMobileDeviceTypeId());
        // This requires a non-null device type id. parseRequest always sets one or throws.
        result.put("devicetype", MobileDeviceType.deviceTypeName(msg.getMobileDeviceTypeId().intValue()));

        // Show the minimum allowed OS version as major.minor.patch, or null if it is not set.
        long appVersion = 0L;
        if (msg.getMinAllowedOS() != null)
        {
            appVersion = msg.getMinAllowedOS().longValue();
        }
        // Unset and 0 both show as null, so a packed 0.0.0 is indistinguishable from no minimum. A
        // stored 656129 is shown as "10.3.1".
        if (appVersion > 0)
        {
            String appVersionStr = String.valueOf((int)((appVersion >> 16) & 0xFF)) + "." +
            		               String.valueOf((int)((appVersion >> 8) & 0xFF)) + "." +
            		               String.valueOf((int)((appVersion) & 0xFF));
            result.put("minallowedosversion", appVersionStr);
        }
        else
        {
            result.put("minallowedosversion", null);
        }

        setActiveFlag(msg.getEnabled(), result);

        Boolean blockRequests = msg.getBlockAll();
        if (Boolean.TRUE.equals(blockRequests))
        {
            // blockrequests is 1 or 0, and blocktext is "block" or "" for the templates. A null
            // blockAll counts as not blocked.
            result.put("blockrequests", Long.valueOf(1));
            result.put("blocktext", "block");
        }
        else
        {
            result.put("blockrequests", Long.valueOf(0));
            result.put("blocktext", "");
        }

        // Use the language code, which is stored internally as numeric id.
        if (msg.getLanguageId() != null)
        {
            result.put("languagecode", LanguageDao.idToLanguageCode(msg.getLanguageId().intValue()));
        }
        else
        {
            result.put("languagecode", null);
        }

        result.put("message", msg.getMsgTextString());

        return result;
    }

    @Override
    public StringBuilder getTemplateBuilder()
    {
        // The details template is used when an id was given, and the list template otherwise,
        // matching what executeGet put into resultMap.
        return (isRedirectEnabled()) ? this.renderDetails() : this.renderList();
    }

    private final StringBuilder renderDetails()
    {
        StringBuilder html = new StringBuilder(getPatternText("pattern/pattern_appupdatemsg_details.html"));
        StringUtils.fillPlaceholders(html, toStringMap(this.resultMap), false);
        
        return html;
    }

    /**
     * Render HTML code of the list view. All app update messages are rendered.
     * 
     * @return the HTML text with all details
     */
    private final StringBuilder renderList()
    {
        StringBuilder html = new StringBuilder(buildListPage("appupdatemsg"));

        // Rows are emitted in the order returned by getSortedKeys for "minallowedos", not in
        // HashMap order.
        List<String> orderedKeys = getSortedKeys(this.resultMap, "minallowedos");

        StringBuilder line = getPatternText("pattern/pattern_appupdatemsg_listitem.html");
        Map<String, String> lineData;

        for (String key : orderedKeys)
        {
            Map subElement = (Map)this.resultMap.get(key);
            lineData = toStringMap(subElement);

            // Also values of checkboxes must be filled here. So begin with value "" - this is needed
            // for disabled or unchecked flags.
            if (Boolean.TRUE.equals(subElement.get("enabled")))
            {
                // A null or non-Boolean "enabled" entry leaves the box unchecked, because
                // Boolean.TRUE.equals rejects both.
                lineData.put("%enabled-checked%", "checked");
            }
            else
            {
                lineData.put("%enabled-checked%", "");
            }

            if (Boolean.TRUE.equals(subElement.get("blockall")))
            {
                lineData.put("%blockall-checked%", "checked");
            }
            else
            {
                lineData.put("%blockall-checked%", "");
            }

            // The row template is copied per message so that `line` keeps its placeholders for the
            // next row.
            StringBuilder htmlLine = new StringBuilder(line);
            StringUtils.replacePlaceholders(htmlLine, lineData);
            html.append(htmlLine);
        }

        // append the end of the list view
        html.append(getPatternText("pattern/pattern_listview_end.html"));
        return html;
    }

    @Override
    protected Set<Integer> getAllowedMethods()
    {
        // This handler accepts the write methods as well, since POST and PUT create, update and
        // delete.
        return readWriteMethods;
    }
    
}

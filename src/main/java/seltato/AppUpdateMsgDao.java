package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import welroren.mobile.bo.AppUpdateMsg;

/**
 * DAO class for accessing AppUpdateMsg BOs.
 */
public class AppUpdateMsgDao extends BusinessLogic<AppUpdateMsg>
{
    /**
     * Create a new AppUpdateMsgDao.
     * @param context App context.
     * @param session App server thread.
     */
    public AppUpdateMsgDao(AppContext context, SecAppServerThread session)
    {
        super(context, session);
    }

    /**
     * @see BusinessLogic#newBo()
     */
    @Override
    protected AppUpdateMsg newBo()
    {
        return new AppUpdateMsg();
    }

    /**
     * Find all enabled rules that apply for the given criteria.
     * @param mobileDeviceTypeId ID of the mobile device type.
     * @param osVersion Version number of the OS.
     * @param buildNumber Build number of the client app.
     * @param languageId The language ID based on the languages table.
     * @param blockAll If true, only blocking rules are retrieved.
     * @param connection Connection to use.
     * @return List of matching rules, potentially an empty list. Never null.
     * @throws SQLException
     */
    public List<AppUpdateMsg> findMatchingRules(Long mobileDeviceTypeId, Long osVersion, Long buildNumber, Long languageId, boolean blockAll, Connection connection) throws SQLException
    {
        // Only device type, enabled and, if requested, blockAll go into the query. Build, OS and
        // language are filtered in memory below.
        AppUpdateMsg query = new AppUpdateMsg();
        query.setMobileDeviceTypeId(mobileDeviceTypeId);
        query.setEnabled(true);
        // When blockAll is false the flag stays unset, so blocking and non-blocking rules both
        // match.
        if (blockAll)
            query.setBlockAll(true);
        List<AppUpdateMsg> list = findByExample(query, connection);
        List<AppUpdateMsg> matchingRules = new LinkedList<AppUpdateMsg>();
        // A rule with minAllowedBuild is judged by build alone and its minAllowedOS is ignored.
        // Rules with neither limit never match.
        for (AppUpdateMsg msg : list)
            if (msg.getMinAllowedBuild() != null )
            {
                // Example: minAllowedBuild 120 matches build 119 but not 120. A null buildNumber
                // throws when unboxed.
                if (buildNumber < msg.getMinAllowedBuild().longValue())
                {
                    // A rule without a language applies to every language. languageId is
                    // dereferenced only for rules that have one.
                    if (msg.getLanguageId() == null || msg.getLanguageId().longValue() == languageId.longValue())
                        matchingRules.add(msg);
                }
            }
            else if (msg.getMinAllowedOS() != null)
            {
                if (osVersion < msg.getMinAllowedOS())
                {
                    if (msg.getLanguageId() == null || msg.getLanguageId().longValue() == languageId.longValue())
                        matchingRules.add(msg);
                }
            }

        return matchingRules;
    }

    /**
     * Find the rules that apply for a given criteria and return the best one (if any). The "best" rule is determined as follows:
     * (a) If only one rule was found, return that rule.
     * (b) If there are multiple rules, return the first one with a non-null language.
     * (c) If there are multiple rules, but all with null language, return the first one.
     * @param mobileDeviceTypeId ID of the mobile device type.
     * @param osVersion Version number of the OS.
     * @param buildNumber Build number of the client app.
     * @param languageId The language ID based on the languages table.
     * @param blockAll If true, only blocking rules are retrieved.
     * @param connection Connection to use.
     * @return A rule that applies for the given criteria, or null if none applies.
     */
    public AppUpdateMsg findMatchingRule(Long mobileDeviceTypeId, Long osVersion, Long buildNumber, Long languageId, boolean blockAll, Connection connection)
    {
        List<AppUpdateMsg> matchingRules;

        try
        {
            // Any exception here is logged and treated as "no rule", so callers get null instead
            // of an exception.
            matchingRules = findMatchingRules(mobileDeviceTypeId, osVersion, buildNumber, languageId, blockAll, connection);
        }
        catch (Exception ex)
        {
            Logger.logException(ex, "Error getting matching AppUpdateMsg rules");

            try
            {
                /*
                 * Write all rules to the log file to make debugging easier.
                 */
                Logger.logVerbose("Trying to get all rules for debugging purposes");
                List<AppUpdateMsg> allRules = loadAll(connection);
                for (AppUpdateMsg rule : allRules)
                    Logger.logVerbose(rule.getId() + ": " + rule);
            }
            catch (Exception ex2)
            {
                Logger.logException(ex2, "Error getting all AppUpdateMsg rules");
            }

            // The empty list makes the checks below return null.
            matchingRules = new LinkedList<AppUpdateMsg>();
        }

        if (matchingRules.isEmpty())
            return null;
        else if (matchingRules.size() == 1)
            return matchingRules.get(0);

        /*
         * Multiple rules apply, so return the one with the non-null language.
         */
        for (AppUpdateMsg msg : matchingRules)
            if (msg.getLanguageId() != null)
                return msg;

        /*
         * Otherwise, return the first one.
         */
        return matchingRules.get(0);
    }

    // Formats the lower three bytes of the value as dot-separated numbers.
    public static String ipv4ToString(int addr)
    {
        // Example: 0x0A0B0C gives "10.11.12". The top byte is dropped.
        return ((addr >> 16) & 0xFF) + "." + ((addr >> 8) & 0xFF) + "." + (addr & 0xFF);
    }

}

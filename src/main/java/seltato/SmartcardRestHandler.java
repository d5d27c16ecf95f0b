/*
 * Serves the smartcard REST resource. GET returns a card list, one card with its certificates and
 * history, a CSV report, or the card named by a renewal ticket. POST registers a card, imports an
 * uploaded CSV export, or runs offline unblock, disable, retire or a renewal invitation on one
 * card; PUT deletes cards. GET and POST call prepareRequest first, and every action checks a named
 * permission on accessChecker, works through DAO objects on the passed Connection and leaves its
 * answer in resultMap, which renderHtml later turns into the details page or the list page.
 */
package seltato;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.ca.certmanage.bo.CertProfile;
import welroren.ca.certmanage.bo.Smartcard;
import welroren.ca.certmanage.bo.SmartcardHistory;
import welroren.ca.certmanage.bo.SmartcardIdProf;
import welroren.ca.certmanage.bo.SmartcardProfile;
import welroren.ca.certmanage.bo.SmartcardUserCrt;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.ActiveDirectoryUserProfile;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserCertificate;

/**
 * Request handler whose executeGet, executePost and executePut hooks are called with a session and
 * a connection. Each hook stores its answer in the inherited resultMap, and getResourcePath and
 * renderHtml read that map back. Browser registration and CSV import both go through
 * registerSmartcardForUser, so a change there affects both paths.
 */
public class SmartcardRestHandler extends SmartcardRequestHandler
{
    /**
     * User ID taken from the first path segment of GET /smartcard/<userId>. It stays null for
     * every other request, and renderHtml uses that to choose between the per-user list headline
     * and the general one. It is written into the headline only after escapeHtml.
     */
    private String filterUserId;

    /**
     * Returns the inherited allowedMethods set unchanged; this class adds or removes nothing.
     */
    @Override
    protected Set<Integer> getAllowedMethods()
    {
        return allowedMethods;
    }

    /**
     * Dispatch by path: a first segment of generate-SmartCard-Report builds the CSV report. Any
     * other first segment is a user ID, giving that user's card list (one segment) or one card
     * (two segments). With no path but a renewal auth code, the renewal ticket is answered.
     * Otherwise the list is filtered only by the scSerNumFilter parameter.
     */
    @Override
    protected void executeGet(AppContext dbSession, Connection conn) throws ErrorCodeException, SQLException, StatusException
    {
        prepareRequest(dbSession, conn);

        // Computed once because both the access check on the path user and getSmartcardDetails
        // need it. It allows reading cards owned by any user, not only by the session user.
        final boolean getSmartcardDetailsOfOthers = accessChecker.hasPermission("welroren.secsignid.rest.v2.Smartcard.getSmartcardDetails",
                                                                                (ProviderSupplier) dbSession,
                                                                                conn);

        final HttpRequest3 httpRequestContext = getRequestContext();
        if (hasPathParameter())
        {
            final String functionName = getParam(0);
            if ("generate-SmartCard-Report".equals(functionName))
            {
                // The report branch ignores the view-others flag; generateSmartcardReport checks
                // its own permission before doing any work.
                resultMap = generateSmartcardReport(dbSession, conn);
            }
            else
            {
                /*
                 * If the browser has done a GET /rest/smartcard/<userId>, the user wants to see the
                 * smartcards of a specified user. That may be anyone in the organization if the
                 * session user has the permission to view the smartcards of other users. Otherwise
                 * that must be the session user itself.
                 */
                filterUserId = functionName;

                // Without the view-others permission, the path ID must equal the session login
                // name, ignoring case. Example: path 'Admin1' passes for login 'admin1', while
                // path 'other' fails with 403 before anything is read from the database.
                final boolean allow = getSmartcardDetailsOfOthers
                                      || filterUserId.equalsIgnoreCase(accessChecker.getLoginName());
                if (!allow)
                    throw new ErrorCodeException("User '" + accessChecker.getUserName()
                                           + "' is not allowed to get information about smartcards.",
                                           403);

                // If there is a subvalue, the REST call asks for the details of one smartcard.
                if (getParamCount() > 2)
                    throw wrongParameterCountError();

                // The account is looked up with the lower-cased ID, and filterUserIdId is null
                // when none exists. getSmartcardList then falls back to the session user unless
                // admin mode applies. getSmartcardDetails compares that null with the card owner,
                // so the owner differs and the view-others permission is required.
                SecSignID secSignId = findSecSignId(filterUserId.toLowerCase(),
                                                    false,
                                                    dbSession,
                                                    conn);
                final Long filterUserIdId = (null == secSignId) ? null : secSignId.getUserIdId();

                // Two segments mean the second is the card ID, parsed by Long.parseLong, which
                // throws NumberFormatException for non-digits. getSmartcardDetails compares the
                // card's owner with the user from the path, not with the session user.
                if (getParamCount() == 2)
                {
                    /*
                     * The browser has called GET /rest/smartcard/<userId>/<smartcardId>.
                     * So this is a request for the details about the specified smartcard.
                     */
                    final long filterSmartcardId = Long.parseLong(getParam(1));
                    resultMap = getSmartcardDetails(filterUserIdId,
                                                    filterSmartcardId,
                                                    getSmartcardDetailsOfOthers,
                                                    false,
                                                    dbSession,
                                                    conn);
                } else
                {
                    // Get a list of this user's smartcards
                    String scSerialNumber = null;
                    // The optional serial filter arrives Base64-encoded in scSerNumB64 and is
                    // turned into UTF-8 text. When decoding yields null, the list is not filtered
                    // by serial number.
                    byte[] scSerNumB64 = Base64Codec.decode(httpRequestContext.getParameter("scSerNumB64"));
                    if (null != scSerNumB64)
                        scSerialNumber = new String(scSerNumB64, StandardCharsets.UTF_8);
                    resultMap = getSmartcardList(filterUserIdId, scSerialNumber, dbSession, conn);
                }
            }
        }
         else if (null != getRenewalAuthCode())
        {
            resultMap = renewSmartcard(dbSession, conn);
        }
        else
        {
            // With no path and no renewal code, the user filter is null. getSmartcardList then
            // lists all cards of the organization in admin mode, and only the session user's cards
            // otherwise.
            String scSerialNumber = getStringValue("scSerNumFilter");
            resultMap = getSmartcardList(null, scSerialNumber, dbSession, conn);
        }
    }

    /**
     * POST with two path segments acts on one existing card as /<cardId>/<option>. Without a path,
     * it either imports an uploaded csv_file or registers a card from the form parameters.
     */
    @Override
    protected void executePost(AppContext dbSession, Connection conn) throws StatusException, ErrorCodeException
    {
        prepareRequest(dbSession, conn);

        final HttpRequest3 httpRequestContext = getRequestContext();
        if (hasPathParameter())
        {
            // Any path length other than two is rejected before the card ID is parsed. A
            // non-numeric ID makes Long.parseLong throw.
            if (getParamCount() != 2)
                throw wrongParameterCountError();
            long smartCardId = Long.parseLong(getParam(0));
            String option = getParam(1);

            // Options are matched case-sensitively. Disable and Retire share one method and differ
            // only in the retire flag. Each option wraps the single ID in a one-element array for
            // the methods that accept several cards.
            if ("OfflineUnblock".equals(option))
                resultMap = offlineUnblockSmartcard(smartCardId, dbSession, conn);
             else if ("Disable".equals(option))
                resultMap = retireOrDisableSmartcards(new Long[] { smartCardId }, false, dbSession, conn);
             else if ("Retire".equals(option))
                resultMap = retireOrDisableSmartcards(new Long[] { smartCardId }, true, dbSession, conn);
                //Invite smartcard Renewal
             else if ("InviteRenew".equals(option))
                resultMap = inviteRenewSmartcards(new Long[] { smartCardId }, dbSession, conn);
             else
                throw new ErrorCodeException("Illegal option in the Smartcard POST.", 400);
        }
         else
        {
            // An uploaded file under csv_file takes priority: when it is present, no single-card
            // registration happens in this request.
            final HttpResponse file = httpRequestContext.getFile("csv_file");
            if (null != file)
            {
                //Smartcard Import
                resultMap = importSmartcardsFromCsv(file, dbSession, conn);
            }else
            {
                resultMap = registerSmartcard(dbSession, conn);
            }

        }
    }

    /**
     * PUT is used for deletion. The path must carry card IDs, which getParamLongArray(1) reads;
     * without a path the request is rejected. Unlike GET and POST, there is no prepareRequest
     * call, and resultMap is not set here.
     */
    @Override
    protected void executePut(AppContext dbSession, Connection conn) throws ErrorCodeException
    {
        if (hasPathParameter())
        {
            Long[] smartcardIdToBeDeletedId = getParamLongArray(1);
            deleteSmartcards(smartcardIdToBeDeletedId, dbSession, conn);
        } else
        {
            throw wrongParameterCountError();
        }
    }

    /**
     * Extends the base content security policy so that page scripts may also open connections to a
     * service listening on the local loopback interface, in addition to the sources
     * buildContentSecurityPolicy already allows.
     */
    @Override
    protected List<CspDirective> getCspPolicies()
    {
        CspBuilder cb = buildContentSecurityPolicy();

        // Allow connections to the local service at 127.0.0.1 port 34232.
        cb.addSource("connect-src", "http://127.0.0.1:34232");
        return cb.getDirectives();
    }

    /**
     * Get smartcard details from the database and return them as map
     *
     * @param sessionUserIdId session user ID
     * @param smartcardId smartcard ID
     * @param getSmartcardDetailsOfOthers session user may get details about others' smartcards
     * @param smartcardRenewal true if getSmartcardDetails was called because of a smartcard renewal
     * @param dbSession database session
     * @param conn database connection
     * @throws ErrorCodeException
     */
    private final Map<String, Object> getSmartcardDetails(Long sessionUserIdId,
                                                          Long smartcardId,
                                                          boolean getSmartcardDetailsOfOthers,
                                                          boolean smartcardRenewal,
                                                          AppContext dbSession,
                                                          Connection conn) throws ErrorCodeException
    {
            // Loads the card by ID only, and exactly one row must come back. An unknown ID (zero
            // rows) is reported as 500, like a duplicate. Database errors are wrapped with the ID
            // in the message.
            final SmartcardRenewalInvitation smartcardDao
                = new SmartcardRenewalInvitation(dbSession, getAuthContext());
            final Smartcard smartcardFilter = new Smartcard();
            smartcardFilter.setId(smartcardId);
            List<Smartcard> smartcards;
            try
            {
                smartcards = smartcardDao.find(smartcardFilter, conn);
            } catch (Exception e)
            {
                throw new ErrorCodeException("Could not get the smartcard with ID " + smartcardId + ": "
                                       + e.getMessage(),
                                       500,
                                       e);
            }

            final int numSmartcards = smartcards.size();
            if (1 != numSmartcards)
            {
                throw new ErrorCodeException("Found " + numSmartcards + " smartcards with ID " + smartcardId
                                       + ".",
                                       500);
            }

            final Smartcard smartcard = smartcards.get(0);

            // Three access cases. A renewal ticket skips the owner check entirely. A card owned by
            // sessionUserIdId needs nothing more. Any other owner requires
            // getSmartcardDetailsOfOthers, otherwise 403. Example: owner 7, sessionUserIdId 9 and
            // no permission gives 403; with the permission, a trace line is logged and processing
            // goes on.
            if (smartcardRenewal)
            {
                Logger.logTrace("The current session user has presented a valid smartcard renewal ticket"
                                + " and is therefore allowed to request details about the smartcard with ID "
                                + smartcardId + " belonging to the userId " + smartcard.getUserIdId() + ".");
            }
            else if (!smartcard.getUserIdId().equals(sessionUserIdId))
            {
                // The smartcard belongs to another user!
                if (!getSmartcardDetailsOfOthers)
                {
                    // The session user does not have the permission to get details about others' smartcards!
                    throw new ErrorCodeException("The userId " + sessionUserIdId
                                           + " has requested details about the smartcard with ID "
                                           + smartcardId + " belonging to the userId "
                                           + smartcard.getUserIdId()
                                           + ". The user does not have the permission to view"
                                           + " details about other poeple's smartcards.",
                                           403);
                }

                Logger.logTrace("The userId " + sessionUserIdId
                                + " has requested details about the smartcard with ID "
                                + smartcardId + " belonging to the userId "
                                + smartcard.getUserIdId()
                                + ". The user has the permission to view"
                                + " details about other poeple's smartcards too.");
            }

            // toSmartcardMap supplies the card fields, the plain SO PIN, the status flags and the
            // owner name. Certificates and history are then attached as nested maps keyed by their
            // IDs, and renderSmartcardDetails renders these two maps as tables.
            final Map<String, Object> smartcardMap = toSmartcardMap(smartcard, conn);

            final Map<String, Object> certificatesMap = getCertificatesById(smartcardId,
                                                                            dbSession,
                                                                            conn);
            smartcardMap.put("certificates", certificatesMap);

            /*
             * Get this smartcard's event history from the database and convert the event entries to
             * map and assign a map for each entry.
             */
            smartcardMap.put("smartcardhistory", getSmartcardHistory(smartcardId, dbSession, conn));

            // The authentication code is always set to null here.
            smartcardMap.put("smartcardrenewalauthcode", null);


            return smartcardMap;
    }

    /**
     * Get a list of all smartcards of the specified user from the database.
     *
     * @param userIdId user ID of the user whose smartcards are in the list to be returned
     * @param serial smartcard serial number to filter the list to be returned
     * @param dbSession database session
     * @param conn database connection
     * @return a map of smartcards
     * @throws ErrorCodeException
     */
    private final Map<String, Object> getSmartcardList(Long userIdId, String serial, AppContext dbSession, Connection conn)
            throws ErrorCodeException,
                   StatusException,
                   SQLException
    {
            /*
             * Check access rights
             */
            if (!accessChecker.hasPermission("welroren.secsignid.rest.v2.Smartcard.getSmartcardList",
                                             (ProviderSupplier) dbSession,
                                             conn))
            {
                // The list permission is checked before anything else. A session user lacking it
                // cannot even list their own cards.
                throw new ErrorCodeException("User '" + accessChecker.getUserName()
                                       + "' is not allowed to get the list of smartcards.",
                                       403);
            }


            Logger.logTrace("Looking in the database for smartcards of userId " + userIdId
                            + ((null == serial) ? "" : (", SN=" + serial)) + ".");

            // adminMode grants the complete list. Without it, a null user becomes the session user
            // and any other user is refused. Example: a non-admin with userIdId null gets only
            // their own cards, while an admin with null gets every card of the org.
            boolean adminMode = accessChecker.hasPermission("welroren.secsignid.rest.v2.Smartcard.getCompleteSmartcardList",
                                                            (ProviderSupplier) dbSession,
                                                            conn);
            if ((null == userIdId) && !adminMode)
            {
                userIdId = getSessionUserId();
            }

            /*
             * The smartcards of another user than the session user may only be seen if the session
             * user has the permission to view the smartcards of other users.
             */
            if (!getSessionUserId().equals(userIdId))
            {
                // Also reached in admin mode with userIdId null, because the session ID never
                // equals null. The trace line below then reports a null owner, and the query runs
                // without a user condition.
                if (!adminMode)
                {
                    // The session user does not have the permission to get details about others' smartcards!
                    throw new ErrorCodeException("The session userId " + getSessionUserId()
                                           + " has requested details about a smartcard with SN "
                                           + serial + " belonging to the userId " + userIdId
                                           + ". The user does not have the permission to view"
                                           + " details about other poeple's smartcards.",
                                           403);
                }

                Logger.logTrace("The session userId " + getSessionUserId()
                                + " has requested details about a smartcard with SN " + serial
                                + " belonging to the userId " + userIdId
                                + ". The user has the permission to view"
                                + " details about other poeple's smartcards too.");
            }

            // adminMode is passed as getAllSmartcards, so only admins may run a query with neither
            // a user nor a serial filter. skipOrderBy is false, so the request's sort column
            // applies.
            final SmartcardIdProf filter = buildSmartcardFilter(userIdId,
                                                                  serial,
                                                                  dbSession,
                                                                  adminMode,
                                                                  false,
                                                                  conn);
            // The org condition is set after the builder returns, so the list and the report both
            // scope results to the session organization regardless of which user was asked for.
            filter.setOrgId(getSessionOrgId());

            /*
             * The client may have specified how many result rows are sought and which result row is
             * the first one to be returned.
             */
            final Long startIndex = getResultListStartIndex();
            final Long maxLength = getResultListMaxLen();

            /*
             * Prepare the progress indicator.
             */

            if (null != maxLength)
            {
                // The database is asked for startIndex + maxLength rows because the skipping
                // happens in Java below. Example: startIndex 20 and maxLength 10 give maxRows 30;
                // rows 0-19 are skipped and rows 20-29 returned. Without maxLength, no row limit
                // is set and progressMax is a fixed 100.
                long maxModel = maxLength;
                if (null != startIndex)
                    maxModel += startIndex;

                filter.setMaxRows(maxModel);
                progressMax = maxModel;
            }
            else
            {
                progressMax = 100L;
            }
            // The progress counter restarts at 0 for each list request, and customPath holds a
            // text naming the current phase of the work.
            progress = 0L;

            /*
             * Query the smartcards from the database ....
             */

            customPath = "Query database for matching smartcards";
            // prepareSelect is called after all conditions, the row limit and the order are set,
            // and before the same filter object is handed to find.
            filter.prepareSelect();

            final SmartcardIdProfLoader smartcardDao
                = new SmartcardIdProfLoader(dbSession, getAuthContext());

            List<SmartcardIdProf> smartcardRows;
            try
            {
                smartcardRows = smartcardDao.find(filter, conn);
            } catch (Exception e)
            {
                throw new ErrorCodeException("Could not get the list of smartcards: " + e.getMessage(),
                                       500,
                                       e);
            }

            // Number of rows actually fetched: at most startIndex + maxLength when paging,
            // otherwise every match.
            final long numberOfReturnedResults = smartcardRows.size();

            /*
             * Now it is time to convert the retrieved smartcard rows from the database to a map and
             * add each element to the big result map.
             */
            final Map<String, Object> results = new LinkedHashMap<>();

            customPath = "Query database for overall number of matching smartcards";
            // Total of matching cards, reported as overallResultCount. It stays 0 when the query
            // returned no rows, because the count query below runs only when rows came back.
            long numberOfMatchingSmartcards = 0;
            /*
             * If the client has specified an index of the first result to be returned in the list
             * of all results, then we have to skip all results before that first requested result.
             * So only the result behind that index shall be returned.
             */
            long startIndexRead = 0;

            if (numberOfReturnedResults > 0)
            {
                /*
                 * Query the overall number of results first if we use paging to read from the
                 * database.
                 */
                if (null != maxLength)
                {
                    // For the count, the row limit is removed (0) and the ordering dropped, while
                    // the WHERE conditions are reused. The count therefore covers every matching
                    // card, not just the fetched page.
                    filter.setMaxRows(0L);
                    filter.setOrderBy(null);

                    numberOfMatchingSmartcards = smartcardDao.count(filter, conn);

                    Logger.logVerbose("The query for smartcards has " + numberOfMatchingSmartcards
                                      + " results but only the first " + maxLength
                                      + " will be returned to the browser since the browser"
                    + " did not want the whole list.");
                }
                else
                {
                    // Without paging, every match was fetched, so the fetched size already is the
                    // total.
                    numberOfMatchingSmartcards = numberOfReturnedResults;
                }

                if (null != startIndex)
                    startIndexRead = startIndex;

                try
                {
                    long smartcardCounter = 0;
                    // Both counters advance on every pass, skipped rows included. rowIndex
                    // therefore equals the list position, and each fetched row is visited once.
                    // Only rows at or beyond startIndexRead are converted and put into results.
                    for (long rowIndex = 0, numberOfAddedSmartcards = 0; numberOfAddedSmartcards < numberOfReturnedResults; ++numberOfAddedSmartcards, ++rowIndex)
                    {
                        // cancelled is checked before each row so that a long conversion can be
                        // stopped part way through.
                        if (cancelled)
                        {
                            throw new StatusException("The retrieval of smartcards was canceled");
                        }

                        final SmartcardIdProf smartcardIdProf = smartcardRows.get((int) numberOfAddedSmartcards);

                        if (rowIndex < startIndexRead)
                        {
                            // This result is skipped. So just go on with the next one.
                            continue;
                        }

                        // Each row is converted by toSmartcardIdMap, which also decrypts the SO
                        // PIN and adds status flags and a translated status text.
                        final Map<String, Object> smartcardMap = toSmartcardIdMap(smartcardIdProf);


                        final String smartcardId = String.valueOf(smartcardIdProf.getId());
                        // Results use the card ID as key in a LinkedHashMap, so the database order
                        // survives into the response. A repeated ID would replace the earlier
                        // entry.
                        results.put(smartcardId, smartcardMap);

                        ++smartcardCounter;

                        // Logs progress after every 100 converted cards, for example after the
                        // 100th and the 200th.
                        if (0 == (smartcardCounter % 100))
                            Logger.logVerbose("So far " + smartcardCounter
                                              + " smartcards match the query.");
                    }
                    Logger.logVerbose("Overall " + smartcardCounter + " smartcards match the query.");
                } catch (Exception e)
                {
                    throw new StatusException("Failed to generate a REST response list for the matching smartcards"
                                               + " found in the database: " + e.getMessage(),
                                               e);
                }
            }

            /*
             * If the browser wants the overall number of results from a query with a limited number
             * of returned results then return that number here.
             */
            if (wantsResultCount())
            {
                // The paging metadata shares the map with the card entries, under names that
                // cannot collide with numeric card ID keys.
                results.put("overallResultCount", numberOfMatchingSmartcards);
                results.put("resultListMaxLen", maxLength);
                results.put("resultListStartIndex", startIndex);
            }

            return results;
    }

    /**
     * Builds a semicolon-separated CSV of every card an admin-style query finds for the session
     * org, narrowed only by the request's filter parameters. Each row has up to five certificate
     * column groups. Certificate profiles are loaded once into a map by ID so that each profile
     * name is a memory lookup. Each card's certificates come from a nested select over its
     * assignment rows. The result is returned as a downloadable file named smartcards-report.csv.
     */
    private final Map<String, Object> generateSmartcardReport(AppContext dbSession, Connection conn) throws StatusException, ErrorCodeException
    {
        if (!accessChecker.hasPermission("welroren.secsignid.rest.v2.Smartcard.generateSmartcardReport",
                                         (ProviderSupplier) dbSession,
                                         conn))
            throw new ErrorCodeException("User '" + accessChecker.getUserName()
                                   + "' is not allowed to create a report about"
                                   + " the smartcards.",
                                   403);

        Logger.logInfo("Generating a report about the smartcards.");

        final StringBuilder csv = new StringBuilder();

        // The first line, sep=;, tells spreadsheet applications to split columns on semicolons.
        // Every line of the report ends in CR LF.
        csv.append("sep=;\r\n");

        // First write the headline of the CSV table.
        csv.append("Karte Seriennummer;Hersteller;Produktname;Kartenstatus;Karte ge\u00e4ndert am;");
        // The header repeats the five certificate columns five times. A card with more
        // certificates produces a row longer than the header, and one with fewer a shorter row.
        for (int i = 0; i < 5; i++)
            csv.append("Zertifikat Subjekt;g\u00fcltig nicht vor;g\u00fcltig nicht nach;Zertifikatsprofil;gesperrt am;");
        csv.append("\r\n");

        /*
         * Look up all certificates issued for the smartcard to add some details about them to this
         * report.
         */
        final Long orgId = getSessionOrgId();

        final UserCertificateManager certificateDao = new UserCertificateManager(dbSession,
                                                                                 getAuthContext());

        /*
         * Also read the certificate profiles to look up the certificate profile name.
         */
        final CertProfileQuery certProfileDao = new CertProfileQuery(dbSession, getAuthContext());
        final CertProfile certProfileFilter = new CertProfile();
        List<CertProfile> certProfiles;
        try
        {
            // An empty CertProfile filter reads every profile available to this DAO, so all names
            // can be looked up in memory later.
            certProfiles = certProfileDao.find(certProfileFilter, conn);
        } catch (Exception e)
        {
            throw new ErrorCodeException("Could not get the certificate profiles list to build a smartcard report: "
                                   + e.getMessage(),
                                   500,
                                   e);
        }

        final Map<Long, CertProfile> certProfilesMap = new HashMap<>();
        for (CertProfile certProfile : certProfiles)
            certProfilesMap.put(certProfile.getId(), certProfile);


        // getAllSmartcards is true and the user is null, so the report covers all cards matching
        // the request's filters. The query is still sorted, but the finished lines are re-sorted
        // as text below.
        final SmartcardIdProf filter = buildSmartcardFilter(null,
                                                              getStringValue("scSerNumFilter"),
                                                              dbSession,
                                                              true,
                                                              false,
                                                              conn);
        filter.setOrgId(getSessionOrgId());

        /*
         * Query the smartcards from the database ....
         */
        filter.prepareSelect();

        final SmartcardIdProfLoader smartcardDao = new SmartcardIdProfLoader(dbSession,
                                                                             getAuthContext());

        List<SmartcardIdProf> smartcardRows;
        try
        {
            smartcardRows = smartcardDao.find(filter, conn);
        } catch (Exception e)
        {
            throw new ErrorCodeException("Could not get the list of smartcards to build a report: "
                                   + e.getMessage(),
                                   500,
                                   e);
        }

        final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        final List<String> smartcardReports = new ArrayList<>(smartcardRows.size());
        int numberOfSmartcardReports = 0;

        if (CollectionUtils.isNotEmpty(smartcardRows))
        {
            for (SmartcardIdProf row : smartcardRows)
            {
                final StringBuilder smartcardReport = new StringBuilder();

                smartcardReport.append(row.getSerialNumber());
                smartcardReport.append(";\"");
                smartcardReport.append(row.getManufacturer());
                smartcardReport.append("\";\"");
                smartcardReport.append(row.getProductName());

                // Convert the status as integer to a translated text.
                smartcardReport.append("\";");
                // Status 1 and 2 get their own translation keys, and every other status, including
                // 3, shares the default key. These are the same keys toSmartcardIdMap chooses for
                // status 1, for status 3 and for the remaining values.
                final int smartcardStatus = row.getStatus().intValue();
                String text;
                switch (smartcardStatus)
                {
                    case 1:
                        text = "10000247";
                        break;
                    case 2:
                        text = "10000245";
                        break;
                    default:
                        text = "10000246";
                }
                smartcardReport.append(getTranslatedText(text));
                smartcardReport.append(";");

                // The date column shows the last modification, falling back to the creation date
                // for cards never modified.
                Date smartcardChange = row.getModifiedAt();
                if (null == smartcardChange)
                    smartcardChange = row.getCreatedAt();

                smartcardReport.append(dateFormatter.format(smartcardChange));
                smartcardReport.append(";");

                /*
                 * Search the UserCertificate table for the certificates assigned to this smartcard.
                 */
                final SmartcardUserCrt userCrtSel = new SmartcardUserCrt();
                // The select mask with hashCertificate set makes the nested query return the hash
                // column of this card's SmartcardUserCrt rows. The certificate filter then matches
                // UserCertificate rows whose hashCertificate appears in that set.
                userCrtSel.setHashCertificate(0L);

                final SmartcardUserCrt userCrtFilter = new SmartcardUserCrt();
                userCrtFilter.setSmartcardId(row.getId());
                userCrtFilter.setSelectListPattern(userCrtSel);
                userCrtFilter.setTableNameForNestedSelect("SmartcardUserCrt");

                final UserCertificate certFilter = new UserCertificate();
                try
                {
                    certFilter.addPatternCondition("hashCertificate",
                                                   12,
                                                   userCrtFilter);
                } catch (BoException dbEx)
                {
                    throw new StatusException("Cannot set pattern IN condition for"
                                               + " hashCertificate to find user certificates for the smartcard '"
                                               + row.getId() + "' in org with ID '" + orgId + "': "
                                               + dbEx.getMessage(),
                                               dbEx);
                }

                final List<UserCertificate> userCerts;
                try
                {
                    // Certificates are fetched once per card inside the loop. A failure for one
                    // card aborts the whole report with a StatusException naming the card and the
                    // org.
                    userCerts = certificateDao.find(certFilter, conn);
                } catch (Exception e)
                {
                    throw new StatusException("Cannot retrieve the user certificates for the smartcard '"
                                               + row.getId() + "' in org with ID '" + orgId + "': "
                                               + e.getMessage(),
                                               e);
                }

                // Adds one five-field group per certificate, in the order the DAO returned them.
                // The revocation field is left empty when the certificate has no revocation date.
                for (UserCertificate userCert : userCerts)
                {
                    final String certSubject = userCert.getSubjectCommonName();

                    smartcardReport.append("\"");
                    smartcardReport.append(certSubject);
                    smartcardReport.append("\";");

                    smartcardReport.append(dateFormatter.format(userCert.getValidNotBefore()));
                    smartcardReport.append(";");

                    smartcardReport.append(dateFormatter.format(userCert.getValidNotAfter()));
                    smartcardReport.append(";");

                    // The profile name comes from the in-memory map built above, keyed by the
                    // certificate's profile ID.
                    final String profileName = certProfilesMap.get(userCert.getCertProfileId())
                                                              .getName();
                    smartcardReport.append("\"");
                    smartcardReport.append(profileName);
                    smartcardReport.append("\";");

                    final Date revokeDate = userCert.getRevocationDate();
                    smartcardReport.append((null == revokeDate)
                                    ? ""
                                    : dateFormatter.format(revokeDate));

                    smartcardReport.append(";");
                }

                smartcardReport.append("\r\n");
                smartcardReports.add(smartcardReport.toString());

                ++numberOfSmartcardReports;
            }
        }

        /*
         * Sort the assembled report entries by their card serial numbers.
         */
        if (numberOfSmartcardReports > 0)
        {
            // sort(null) uses the natural String order. Each line starts with the serial number,
            // so lines are ordered by serial using plain character codes: 'A1;...' comes before
            // 'B0;...', and uppercase letters sort before lowercase ones.
            smartcardReports.sort(null);

            for (String smartcardReport : smartcardReports)
                csv.append(smartcardReport);
        }

        final Map<String, Object> results = new HashMap<>();
        results.put("export", "smartcards-report.csv");
        // Encoded as ISO-8859-1 by String.getBytes, so any character outside that set, for example
        // in a certificate subject, becomes '?' in the file. The header's umlauts fit in it.
        results.put("file", new HttpResponse(csv.toString().getBytes(StandardCharsets.ISO_8859_1),
                                             "smartcards-report.csv"));
        return results;
    }

    /**
     * Builds the SmartcardIdProf query used by both the list and the report. Request parameters
     * for status, profile, certificate dates, CA, subject name and owner name become conditions.
     * Results are always limited to smartcard profiles assigned to the session user. Certificate
     * criteria reach the card through two nested selects: UserCertificate, then SmartcardUserCrt
     * hashes, then card IDs. A user condition is added only when no serial filter was given, and a
     * null user is accepted only with getAllSmartcards.
     */
    private final SmartcardIdProf buildSmartcardFilter(Long userIdIdFilter,
                                                         String serialNumberFilter,
                                                         AppContext dbSession,
                                                         boolean getAllSmartcards,
                                                         boolean skipOrderBy,
                                                         Connection conn)
            throws ErrorCodeException, StatusException
    {
        /*
         * Check if optional criteria are set to filter the smartcards to be found.
         */
        final Long smartcardStatusFilter = getLongValue("smartcardStatusFilter");
        final String subjCommonName = getStringValue("subjCommonNameFilter");

        Date certValidNotBeforeBegin = null;
        String certValidNotBeforeBeginStr = getStringValue("certValidNotBeforeBegin");

        // Each of the six optional date parameters is handled the same way. Absent text means no
        // bound; unparseable text gives 400 naming the parameter. All dates are parsed before any
        // condition is built.
        if (null != certValidNotBeforeBeginStr)
        {
            try
            {
                certValidNotBeforeBegin = parseDate(certValidNotBeforeBeginStr);
            } catch (ParseException e)
            {
                throw new ErrorCodeException("Could not parse the specified certValidNotBeforeBegin"
                                       + " date to filter Smartcards: "
                                       + e.getMessage(),
                                       400,
                                       e);
            }
        }

        Date certValidNotBeforeEnd = null;
        final String certValidNotBeforeEndStr = getStringValue("certValidNotBeforeEnd");

        if (null != certValidNotBeforeEndStr)
        {
            try
            {
                certValidNotBeforeEnd = parseDate(certValidNotBeforeEndStr);
            } catch (ParseException e)
            {
                throw new ErrorCodeException("Could not parse the specified certValidNotBeforeEnd"
                                       + " date to filter Smartcards: "
                                       + e.getMessage(),
                                       400,
                                       e);
            }
        }

        Date certValidNotAfterBegin = null;
        final String certValidNotAfterBeginStr = getStringValue("certValidNotAfterBegin");

        if (null != certValidNotAfterBeginStr)
        {
            try
            {
                certValidNotAfterBegin = parseDate(certValidNotAfterBeginStr);
            } catch (ParseException e)
            {
                throw new ErrorCodeException("Could not parse the specified certValidNotAfterBegin"
                                       + " date to filter Smartcards: "
                                       + e.getMessage(),
                                       400,
                                       e);
            }
        }

        Date certValidNotAfterEnd = null;
        final String certValidNotAfterEndStr = getStringValue("certValidNotAfterEnd");

        if (null != certValidNotAfterEndStr)
        {
            try
            {
                certValidNotAfterEnd = parseDate(certValidNotAfterEndStr);
            } catch (ParseException e)
            {
                throw new ErrorCodeException("Could not parse the specified certValidNotAfterEnd"
                                       + " date to filter Smartcards: "
                                       + e.getMessage(),
                                       400,
                                       e);
            }
        }
        Date certRevokedAtBegin = null;
        final String certRevokedAtBeginStr = getStringValue("certRevokedAtBegin");

        if (null != certRevokedAtBeginStr)
        {
            try
            {
                certRevokedAtBegin = parseDate(certRevokedAtBeginStr);
            } catch (ParseException e)
            {
                throw new ErrorCodeException("Could not parse the specified certRevokedAtBeginStr"
                                       + " date to filter Smartcards: "
                                       + e.getMessage(),
                                       400,
                                       e);
            }
        }

        Date certRevokedAtEnd = null;
        final String certRevokedAtEndStr = getStringValue("certRevokedAtEnd");

        if (null != certRevokedAtEndStr)
        {
            try
            {
                certRevokedAtEnd = parseDate(certRevokedAtEndStr);
            } catch (ParseException e)
            {
                throw new ErrorCodeException("Could not parse the specified certRevokedAtEndStr"
                                       + " date to filter Smartcards: "
                                       + e.getMessage(),
                                       400,
                                       e);
            }
        }


        final Long certTrustedCaIdFilter = getLongValue("trustedCAIdFilter");

        final Long smartcardProfileId = getLongValue("smartcardProfileFilter");


        // Determine the column for the ORDER BY clause.
        final String sortBy = skipOrderBy ? null
                                          : getSortByColumn("SmartCardId");
        // The flag passed to getSortAsc is false when sorting by SmartCardId and true for any
        // other column, including when skipOrderBy left sortBy null.
        final boolean sortAsc = getSortAsc(!"SmartCardId".equalsIgnoreCase(sortBy));

        final SmartcardIdProf filter = new SmartcardIdProf();

        filter.setSmartcardProfileId(smartcardProfileId);
        filter.setStatus(smartcardStatusFilter);

        final Long orgId = getEffectiveOrgId();
        try
        {
           // Limits results to cards whose smartcardProfileId is in the nested select of profiles
           // assigned to the session user in the effective org. The select mask with only the ID
           // set makes that subquery return profile IDs. This condition is always added, even in
           // admin mode and for the report.
           final SmartcardProfile scProfileFilter = SmartcardProfileService.getAssignedProfilesQuery(getSessionUserId(),
                                                                                                       orgId,
                                                                                                       accessChecker,
                                                                                                       conn);
            SmartcardProfile assignedScProfileTable = new SmartcardProfile();
            assignedScProfileTable.setId(Long.valueOf(1));
            scProfileFilter.setSelectListPattern(assignedScProfileTable);
            scProfileFilter.setTableNameForNestedSelect("SmartcardProfile");


            final SmartcardIdProf existsS = new SmartcardIdProf();
            existsS.addPatternCondition("smartcardProfileId",
                           12,
                           scProfileFilter);
            filter.addAndPattern(existsS);

            final UserCertificate certSqlFilter = new UserCertificate();

            /*
             * All the following criteria are optional. So the table usercertificate needs to be
             * queried only if at least one of those optional criteria is set.
             */
            if ((null != subjCommonName) || (null != certTrustedCaIdFilter)
                      || (null != certValidNotBeforeEnd) || (null != certValidNotBeforeBegin)
                      || (null != certValidNotAfterEnd) || (null != certValidNotAfterBegin)
                      || (null != certRevokedAtEnd) || (null != certRevokedAtBegin))
            {
                // The subject search lowercases the input and wraps it in % on both sides, and a
                // function pattern is registered on the same column. An empty string adds no
                // subject condition, even though non-null text opened this block.
                if (StringUtils.isNotEmpty(subjCommonName))
                {
                    certSqlFilter.addWhereFunctionPattern("subjectCommonName", 23);
                    certSqlFilter.addPatternCondition("subjectCommonName",
                                                      5,
                                                      "%" + subjCommonName.toLowerCase() + '%');
                }

                certSqlFilter.setTrustedCAId(certTrustedCaIdFilter);
                // Each certificate date range works the same way. Both bounds give one two-bound
                // condition. Only the end gives a one-bound condition on the end, and only the
                // begin a one-bound condition on the begin. Example: begin set and end absent
                // gives a single condition on validNotBefore with the begin date.
                if ((null != certValidNotBeforeEnd))
                {
                    if ((null != certValidNotBeforeBegin))
                    {
                        certSqlFilter.addPatternCondition("validNotBefore",
                                                            10,
                                                            certValidNotBeforeBegin,
                                                            certValidNotBeforeEnd);
                    }else
                    {
                        certSqlFilter.addPatternCondition("validNotBefore",
                                                            9,
                                                            certValidNotBeforeEnd);
                    }
                }else if (null != certValidNotBeforeBegin)
                {
                    certSqlFilter.addPatternCondition("validNotBefore",
                                                        7,
                                                        certValidNotBeforeBegin);
                }
                if ((null != certValidNotAfterEnd))
                {
                    if ((null != certValidNotAfterBegin))
                    {
                        certSqlFilter.addPatternCondition("validNotAfter",
                                                            10,
                                                            certValidNotAfterBegin,
                                                            certValidNotAfterEnd);
                    }else
                    {
                        certSqlFilter.addPatternCondition("validNotAfter",
                                                            9,
                                                            certValidNotAfterEnd);
                    }
                }else if (null != certValidNotAfterBegin)
                {
                    certSqlFilter.addPatternCondition("validNotAfter",
                                                        7,
                                                        certValidNotAfterBegin);
                }

                if ((null != certRevokedAtEnd))
                {
                    if ((null != certRevokedAtBegin))
                    {
                        certSqlFilter.addPatternCondition("revocationDate",
                                                            10,
                                                            certRevokedAtBegin,
                                                            certRevokedAtEnd);
                    }else
                    {
                        certSqlFilter.addPatternCondition("revocationDate",
                                                            9,
                                                            certRevokedAtEnd);
                    }
                }else if (null != certRevokedAtBegin)
                {
                    certSqlFilter.addPatternCondition("revocationDate",
                                                        7,
                                                        certRevokedAtBegin);
                }
                /*
                 * Set a dummy row to return in the UserCertificate SELECT clause of the nested query.
                 */
                final UserCertificate certSelectMask = new UserCertificate();
                certSelectMask.setId(0L);
                certSqlFilter.setSelectListPattern(certSelectMask);
                certSqlFilter.setTableNameForNestedSelect("UserCertificate");


                // Second level: select smartcardId from SmartcardUserCrt rows whose
                // hashCertificate is in the certificate subquery. The outer filter then keeps
                // cards whose smartcardId is in that set. A card thus matches when at least one
                // assigned certificate meets all the given certificate criteria.
                final SmartcardUserCrt userCrtSqlFilter = new SmartcardUserCrt();
                userCrtSqlFilter.addPatternCondition("hashCertificate",
                                            12, certSqlFilter);

                final SmartcardUserCrt userCrtSelectMask = new SmartcardUserCrt();
                userCrtSelectMask.setSmartcardId(Long.valueOf(0));
                userCrtSqlFilter.setSelectListPattern(userCrtSelectMask);
                userCrtSqlFilter.setTableNameForNestedSelect("SmartcardUserCrt");

                // Set the condition for nested select.
                filter.addPatternCondition("smartcardId",
                               12,
                               userCrtSqlFilter);
            }
            // A non-empty serial filter becomes a lowercased pattern with % on both sides. The
            // check below tests for null, not for emptiness. Example: serial '' adds no serial
            // condition but also no user condition, so it behaves like a query without either.
            if (StringUtils.isNotEmpty(serialNumberFilter))
            {
                filter.addWhereFunctionPattern("scSerialNumber",
                               23);
                filter.addPatternCondition("scSerialNumber",
                               5,
                               '%' + serialNumberFilter.toLowerCase() + '%');
            }

            // The owner condition applies only without a serial filter, so a serial search runs
            // across owners within the org and profile limits. When neither a serial nor a user is
            // given, getAllSmartcards must be true or the request fails.
            if (null == serialNumberFilter)
            {
                if (null == userIdIdFilter)
                {
                    if (!getAllSmartcards)
                    {
                        // The userID must not be null.
                        throw new ErrorCodeException("Cannot search smartcards in the database as"
                                               + " the specified userIdId is null.",
                                               500);
                    }
                }
                else
                {
                    filter.setUserIdId(userIdIdFilter);
                }
            }

            /*
             * Add a filter for finding Smartcards by the first name, last name or e-mail address
             * of the user to whom the Smartcard had been issued.
             */
            final String searchName = getStringValue("name");
            // Owner name search: first name, last name and e-mail are OR-ed inside one group, and
            // the group is AND-ed with the other conditions. Example: 'mi' matches a card whose
            // owner has 'mi' in any of the three fields, in any case.
            if (StringUtils.isNotEmpty(searchName))
            {
                final SmartcardIdProf exists = new SmartcardIdProf();
                exists.addWhereFunctionPattern("firstname", 23);
                exists.addPatternCondition("firstname",
                               5,
                               '%' + searchName.toLowerCase() + '%');

                final SmartcardIdProf dum2 = new SmartcardIdProf();
                dum2.addWhereFunctionPattern("lastname", 23);
                dum2.addPatternCondition("lastname",
                               5,
                               '%' + searchName.toLowerCase() + '%');
                exists.addOrPattern(dum2);

                final SmartcardIdProf dum3 = new SmartcardIdProf();
                dum3.addWhereFunctionPattern("emailAddress", 23);
                dum3.addPatternCondition("emailAddress",
                               5,
                               '%' + searchName.toLowerCase() + '%');
                exists.addOrPattern(dum3);

                filter.addAndPattern(exists);
            }

            // Sort the request if a sort column has been determined.
            if (null != sortBy)
            {
                // The order clause is the column name followed by ASC or DESC, for example
                // 'SmartCardId DESC'. When skipOrderBy is set, no order is applied at all.
                filter.setOrderBy(sortBy + " "
                                          + (sortAsc ? "ASC"
                                                     : "DESC"));
            }


            return filter;
        } catch (Exception e)
        {
            throw new StatusException("Could not assemble the SQL selection to build the"
                                       + " filtered list of SoftSignUnits: " + e.getMessage(),
                                       e);
        }
    }

    /**
     * Remove the smartcard from the SecPKI database.
     *
     * @param smartcardIdsToBeDeleted ID of the smartcard entry to be removed from the database
     */
    private final void deleteSmartcards(Long[] smartcardIdsToBeDeleted, AppContext dbSession, Connection conn) throws ErrorCodeException
    {
        // The delete permission is checked before the null test, so a caller without it gets 403
        // even when no IDs were sent.
        if (!accessChecker.hasPermission("welroren.secsignid.rest.v2.Smartcard.deleteSmartcard",
                                         (ProviderSupplier) dbSession,
                                         conn))
            throw new ErrorCodeException("User '" + accessChecker.getUserName()
                                   + "' is not allowed to delete a smartcards from the database.",
                                   403);

        if (smartcardIdsToBeDeleted == null)
            return;

        final SmartcardRenewalInvitation smartcardDao
            = new SmartcardRenewalInvitation(dbSession, getAuthContext());
        final SmartcardUserCrtDao smartcardUserCrtDao
            = new SmartcardUserCrtDao(dbSession, getAuthContext());
        // The history DAO uses the default context and no auth context, while the card and
        // assignment DAOs use the session context.
        final SmartcardHistoryDao smartcardHistoryDao = new SmartcardHistoryDao(AppContext.getDefault(),
                                                                                null);

        // Cards are deleted one at a time in array order. The first failure stops the loop, and
        // cards processed earlier in the loop have already been deleted by then.
        for (Long smartcardIdToBeDeletedId : smartcardIdsToBeDeleted)
        {
            Logger.logInfo("Deleting smartcard " + smartcardIdToBeDeletedId + ".");

            /*
             * Delete the smartcard from the database.
             */
            final Smartcard smartcard1 = new Smartcard();
            smartcard1.setId(smartcardIdToBeDeletedId);

            /*
             * Also delete the certificate assignments and the event history of this smartcard.
             */
            final SmartcardUserCrt smartcardUserCrtRow = new SmartcardUserCrt();
            smartcardUserCrtRow.setSmartcardId(smartcardIdToBeDeletedId);
            final SmartcardHistory smartcardHistoryRow = new SmartcardHistory();
            smartcardHistoryRow.setSmartcardId(smartcardIdToBeDeletedId);
            long numberOfDeletedRows;
            try
            {
                // Dependent rows are deleted first (history, then certificate assignments) and the
                // card row last, so no history or assignment row is left pointing at a removed
                // card ID. Their counts are not checked, so a card without history or certificates
                // is fine.
                smartcardHistoryDao.delete(smartcardHistoryRow, conn);

                smartcardUserCrtDao.delete(smartcardUserCrtRow, conn);

                // Finally delete the Smartcard row itself.
                numberOfDeletedRows = smartcardDao.delete(smartcard1, conn);
            } catch (Exception e)
            {
                throw new ErrorCodeException("Smartcard " + smartcardIdToBeDeletedId
                                           + " cannot be deleted: " + e.getMessage(),
                                       500,
                                       e);
            }

            // Only the card row count is verified. Zero means the ID did not exist, and that is
            // reported as 500 after its dependent rows were already removed.
            if (1 != numberOfDeletedRows)
            {
                throw new ErrorCodeException("The deletion of the smartcard "
                                           + smartcardIdToBeDeletedId + " has removed "
                                           + numberOfDeletedRows + " database rows instead of 1.",
                                       500);
            }


        }

    }

    /**
     * Set the state of smartcard to RETIRED or DISABLED In the database and revoke all its
     * certificates of it at their CA if they have its revocation flag set in their certificate
     * profile.
     *
     * @param smartcardId the smartcards to be retired or disabled
     * @param retire true if this method shall retire the smartcard. false if it shall disable it.
     */
    private Map<String, Object> retireOrDisableSmartcards(Long[] smartcardId, boolean retire, AppContext dbSession, Connection conn)
            throws ErrorCodeException,
                   StatusException
    {
            // Retire and disable need different permissions, and the 403 text names the action
            // that was refused.
            if (!accessChecker.hasPermission((retire) ? "welroren.secsignid.rest.v2.Smartcard.retireSmartcard"
                                                      : "welroren.secsignid.rest.v2.Smartcard.disableSmartcard",
                                             (ProviderSupplier) dbSession,
                                             conn))
            {
                throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to "
                                       + ((retire) ? "retire" : "disable") + " a smartcard.",
                                       403);
            }
            // A null ID array returns null instead of a status map, but only after the permission
            // check has passed.
            if (smartcardId == null)
                return null;

            // revocReasonCode, which must be an integer, and revocOrderDesc are both mandatory.
            // The reason goes to certificate revocation, and the description into each card's
            // history event. Example: '1' parses, while 'x1' gives 400.
            final String revocationReasonCodeStr = getStringValue("revocReasonCode");
            if (StringUtils.isEmpty(revocationReasonCodeStr))
            {
                throw new ErrorCodeException("revocReasonCode missing in smartcard revocation request.",
                                       400);
            }

            final int revocationReason;
            try
            {
                revocationReason = Integer.parseInt(revocationReasonCodeStr);
            } catch (Exception e)
            {
                throw new ErrorCodeException("revocReasonCode '" + revocationReasonCodeStr
                                       + "' in smartcard revocation request is no integer: "
                                       + e.getMessage(),
                                       400,
                                       e);
            }

            final String revocationOrderDesc = getStringValue("revocOrderDesc");
            if (StringUtils.isEmpty(revocationOrderDesc))
            {
                throw new ErrorCodeException("revocOrderDesc missing in smartcard revocation request.",
                                       400);
            }

            final Long orgId = getEffectiveOrgId();

            final SmartcardHistoryDao smartcardHistoryDao = new SmartcardHistoryDao(AppContext.getDefault(),
                    null);

            final SmartcardRenewalInvitation smartcardDao
                = new SmartcardRenewalInvitation(dbSession, getAuthContext());

            // Per card, the order is: revoke certificates, set the status, reload the card for its
            // owner, write the history event. A failure at any step stops the loop; certificates
            // already revoked are not restored by this method.
            for (Long id : smartcardId)
            {
                Logger.logInfo((retire ? "Retiring" : "Disabling") + " smartcard " + id + ".");

                // Revoke all certificates on the smartcard if this has been configured in their certificate profiles.
                revokeCertificates(id, revocationReason, false, dbSession, conn);

                /*
                 * Set the state in the database for this smartcard to RETIRED or DISABLED.
                 */
                final Smartcard db2 = new Smartcard();
                // The WHERE side holds the ID and the effective org, so a card of another
                // organization updates zero rows and fails the one-row check with 400.
                db2.setId(id);
                db2.setOrgId(orgId);

                final Smartcard db3 = new Smartcard();
                // Status 3 for retire and 2 for disable. The map conversions treat 1 as active and
                // 3 as retired, so a disabled card shows neither flag.
                db3.setStatus(Long.valueOf((retire) ? 3L : 2L));

                long numberOfChangedDbRows;
                try
                {
                    numberOfChangedDbRows = smartcardDao.update(db3, db2, conn);
                } catch (Exception e)
                {
                    throw new ErrorCodeException("Smartcard status could not be updated: " + e.getMessage(),
                                           400,
                                           e);
                }
                if (1 != numberOfChangedDbRows)
                {
                    throw new ErrorCodeException("The update of status the smartcard with ID "
                                           + id + " has changed " + numberOfChangedDbRows
                                           + " entries in the database instead of 1."
                                           + " Maybe the existing smartcard does not belong to org "
                                           + orgId + ".",
                                           400);
                }

                /*
                 * Read the owner ID of the smartcard to store it in the event history.
                 */
                final Smartcard db1 = new Smartcard();
                db1.setId(id);
                final List<Smartcard> scaRows;
                try
                {
                    // The card is read again after the update only to get its owner for the
                    // history entry. Exactly one row is expected, otherwise 404.
                    scaRows = smartcardDao.find(db1, conn);
                } catch (Exception e)
                {
                    throw new ErrorCodeException("Cannot look up the smartcard with ID '" + id
                                           + "' from the database to retire or disable it: " + e.getMessage(),
                                           500,
                                           e);
                }

                final int scaCount = scaRows.size();
                if (1 != scaCount)
                {
                    throw new ErrorCodeException("Found " + scaCount + " instances of the smartcard with ID '"
                                           + id + "' in the database to retire or disable it.",
                                           404);
                }

                final Smartcard db1sca = scaRows.get(0);

                /*
                 * Now store the retire/disable event in the smartcard event history.
                 */
                try
                {
                    // Event code 5 for retire and 6 for disable. The card's owner is recorded as
                    // owner, the session user as trigger, and revocOrderDesc as description.
                    smartcardHistoryDao.addEvent(id,
                                                (retire) ? 5 : 6,
                                                                orgId,
                                                                db1sca.getUserIdId(),
                                                                getSessionUserId(),
                                                                revocationOrderDesc, conn);
                } catch (Exception e)
                {
                    throw new ErrorCodeException("Could not store retire/disable event in the smartcard event history: "
                                           + e.getMessage(),
                                           500,
                                           e);
                }

            }

            final Map<String, Object> responseMap = new HashMap<>();
            responseMap.put("status", "ok");
            return responseMap;
    }

    /**
     * Revoke all certificates on the specified smartcard at their Windows CA if the certificate
     * profile of the certificate has a Windows CA configuration name set.
     * @param smartcardId smartcard ID
     * @param revocationReason certificate revocation reason
     * @param revokeOnlyIfRevokeAtRenewal true means only allowed to revoke if certificate profile's
     * flag getRevokeAtRenewal is true.
     * @param dbSession database session
     * @param conn database connection
     * @throws ErrorCodeException
     * @throws StatusException
     */
    private void revokeCertificates(Long smartcardId,
                                    int revocationReason,
                                    boolean revokeOnlyIfRevokeAtRenewal,
                                    AppContext dbSession,
                                    Connection conn) throws ErrorCodeException, StatusException
    {
        /*
         * Now request all certificates assigned to this smartcard.
         */
        CertProfile certProfileRow;
        // Revokes, one by one, every certificate that findCertificates returns for the card whose
        // profile names a CA configuration. Renewal-only mode further limits this to profiles
        // whose revokeAtRenewal flag is set. An unparseable certificate, a missing profile ID or a
        // profile not found exactly once aborts with 500, possibly after earlier certificates were
        // already revoked.
        final CertProfileQuery certProfileTab = new CertProfileQuery(dbSession, getAuthContext());
        List<UserCertificate> certRows;
        try
        {
            certRows = SmartcardRenewalInvitation.findCertificates(smartcardId, dbSession, conn);
        } catch (Exception e)
        {
            throw new ErrorCodeException("Could not query the certificates on smartcard "
                                   + smartcardId
                                   + " from the database: " + e.getMessage(),
                                   500,
                                   e);
        }


        for (UserCertificate certRow : certRows)
        {
            final X509CertImpl userCert;
            try
            {
                // The stored DER bytes are parsed only to get the subject name and serial number,
                // for log messages and for the revocation call.
                userCert = new X509CertImpl(certRow.getCertificate());
            } catch (Exception e)
            {
                throw new ErrorCodeException("Could not parse a certificate assigned to the smartcard "
                                       + smartcardId + " to revoke it at a Windows CA: "
                                       + e.getMessage(),
                                       500,
                                       e);
            }

            final Long certProfileId = certRow.getCertProfileId();

            if (null == certProfileId)
            {
                throw new ErrorCodeException("Cannot revoke the certificate of "
                                       + userCert.getSubjectCommonName()
                                       + " with SN=" + userCert.getSerialNumber()
                                       + " on smartcard "
                                       + smartcardId
                                       + " at the Windows CA since the certificate profile ID has not been stored in the database.",
                                       500);
            }
            else
            {
                /*
                 * Get the certificate profile ...
                 */
                final CertProfile certProfileSel = new CertProfile();
                certProfileSel.setId(certProfileId);
                List<CertProfile> certProfiles;
                try
                {
                    certProfiles = certProfileTab.find(certProfileSel, conn);
                } catch (Exception e)
                {
                    throw new ErrorCodeException("Could not query the certificate profile "
                                               + certProfileId
                                               + " from the database to revoke smartcard"
                                               + " certificates at a Windows CA: " + e.getMessage(),
                                           500,
                                           e);
                }

                final int numberOfCertProfiles = certProfiles.size();
                if (1 != numberOfCertProfiles)
                {
                    throw new ErrorCodeException("Found " + numberOfCertProfiles
                                               + " certificate profiles with ID "
                                               + certProfileId
                                               + " in the database to revoke smartcard"
                                               + " certificates at a Windows CA instead of 1.",
                                           500);
                }

                // Two skip rules apply in order. Renewal-only mode with the flag off skips the
                // certificate. A null CA configuration name skips with a verbose log line.
                // Example: revokeOnlyIfRevokeAtRenewal true and flag false means no revocation,
                // even if a CA name is set.
                certProfileRow = certProfiles.get(0);

                // ... to check if the certificate shall be revoked.
                if (revokeOnlyIfRevokeAtRenewal
                    && (!certProfileRow.getRevokeAtRenewal()))
                {
                    Logger.logVerbose("Will not revoke the smartcard's certificate of "
                                      + userCert.getSubjectCommonName()
                                      + " with SN=" + userCert.getSerialNumber()
                                      + " because getRevokeAtRenewal is false"
                                      + " in its certificate profile "
                                      + certProfileId + ".");
                    continue;
                }

                final String scepProfileAlias = certProfileRow.getWindowsCaConfigName();
                if (null == scepProfileAlias)
                {
                    Logger.logVerbose("Will not revoke the smartcard's certificate of "
                                      + userCert.getSubjectCommonName()
                                      + " with SN=" + userCert.getSerialNumber()
                                      + " because no Windows CA configuration name is set"
                                      + " in its certificate profile "
                                      + certProfileId + ".");
                }
                else
                {
                    Logger.logInfo("Will revoke the smartcard's certificate of "
                                   + userCert.getSubjectCommonName()
                                   + " with SN=" + userCert.getSerialNumber() + ".");

                    // Revocation is addressed by the certificate's serial number and the profile's
                    // CA configuration name, with the caller's reason: 4 from re-registration, or
                    // the request's code from retire or disable.
                    AccountService.revokeCertificate(userCert.getSerialNumber(),
                                                                scepProfileAlias,
                                                                revocationReason);
                }
            }
        }
    }

    /**
     * Send a smartcard renewal invitation for each of the specified smartcards.
     *
     * @return a map with the status of this request
     */
    private Map<String, Object> inviteRenewSmartcards(Long[] singleSmartcardId, AppContext dbSession, Connection conn)
            throws ErrorCodeException,
                   StatusException
    {
            // Needs the inviteRenewSmartcard permission. A null ID array gets 403 here, whereas
            // retireOrDisableSmartcards returns null for it.
            if (!accessChecker.hasPermission("welroren.secsignid.rest.v2.Smartcard.inviteRenewSmartcard",
                                             (ProviderSupplier) dbSession,
                                             conn))
            {
                throw new ErrorCodeException("User '" + accessChecker.getUserName()
                                       + "' is not allowed to send a smartcard renewal e-mail.",
                                       403);
            }
            if (singleSmartcardId == null)
                throw new ErrorCodeException( "Cannot send a smartcard renewal e-mail"
                + " since no smartcard ID of the recipient has been specified.",
                403);


            final SmartcardRenewalInvitation smartcardDao
                = new SmartcardRenewalInvitation(dbSession, getAuthContext());

            // Invitations are sent one per card in array order, within the session org. Exceptions
            // from sendRenewalInvitation are not caught, so they end the loop.
            for (Long smartcardId : singleSmartcardId)
            {
                smartcardDao.sendRenewalInvitation(smartcardId,
                                                                 dbSession,
                                                                 getSessionOrgId(),
                                                                 conn);
            }

            // The map through which the REST services returns its status.
            final Map<String, Object> responseMap = new HashMap<>();
            responseMap.put("status", "ok");

            return responseMap;
    }

    /**
     * Handles a renewal request for a smartcard. Method will check the smartcard owner and
     * return certificates and all necessary information in case that the owner is not disabled
     * within the AD. If user is disabled in the AD, an exception will be thrown.
     * @param dbSession the database session
     * @param conn the database connection
     * @return map containing the smartcard details, the details about its owner and its
     * smartcard profile
     * @throws ErrorCodeException
     * @throws SQLException
     * @throws StatusException
     */
    private Map<String, Object> renewSmartcard(AppContext dbSession, Connection conn) throws ErrorCodeException, SQLException, StatusException
    {
        // The cast relies on executeGet calling this only when a renewal auth code is present. The
        // ticket supplies the owner, card ID, directory ID and serial number, and the ticket value
        // that is returned to the client.
        final SmartcardRenewalSession smartcardRenewalSession = (SmartcardRenewalSession)accessChecker;

        final RenewalTicket renewalTicket = smartcardRenewalSession.getTicketObject();
        final String renewalTicketValue = renewalTicket.getTicket();

        final String owner = renewalTicket.getOwner();
        final Long smartcardId = renewalTicket.getSmartcardId();

        // The owner is checked in the ticket's directory first. A disabled owner stops the renewal
        // with 500 before any card data is read.
        final boolean userDisabled = isUserDisabledInAd(owner, renewalTicket.getExtLdapDirId(), conn);

        if (userDisabled)
            throw new ErrorCodeException("Smartcard's certificates cannot be renewed since the"
                                   + " owner username '" + owner
                                   + "' is disabled in the Active Directory.",
                                   500);

        else
            Logger.logInfo("The smartcard owner's username '" + owner
                    + "' is not disabled in the Active Directory. So his certificates can be renewed.");

        /*
         * Get the details about this smartcard.
         */
        boolean smartcardRenewal = true;
        // smartcardRenewal true bypasses the owner check in getSmartcardDetails, so a null session
        // user ID and no view-others permission are accepted here.
        final Map<String, Object> results = getSmartcardDetails( (Long) null,
                                                                            smartcardId,
                                                                            false,
                                                                            smartcardRenewal,
                        dbSession, conn);
        /*
         * Set the authentication code.
         */
        results.put("smartcardrenewalauthcode", renewalTicketValue);

        /*
         * Set the serial number of the smartcard that shall be renewed.
         */
        results.put("scSerNumToRenew", renewalTicket.getSerialNumber());

        // smartcardsecsignid is put into the map by toSmartcardMap only when the owner lookup
        // succeeded. Without it the renewal cannot continue and fails with 500.
        final String smartcardSecSignId = (String)results.get("smartcardsecsignid");
        if (null == smartcardSecSignId)
        {
            throw new ErrorCodeException("Could not get the SecSign ID owner of the smartcard with ID "
                                   + smartcardId + ".",
                                   500);
        }

        /*
         * Add detailed information about the smartcard owner to the results map to render it
         * on the smartcard details pages.
         */
        final String filterText = null;
        final boolean filterByEx = true;
        // The candidate search is limited to the ticket's directory. The returned map, keyed by
        // username, must hold exactly one entry, which is then read under the card owner's
        // username.
        List userDirsToSearch = new ArrayList<>();
        userDirsToSearch.add(renewalTicket.getExtLdapDirId());

        final boolean ignoreOtherExtIds = false;
        Map<String, Object> secSignIdDetailsMap
            = searchCertificateCandidates(smartcardSecSignId,
                                          false,
                                          false,
                                          filterText,
                                          ignoreOtherExtIds,
                                          filterByEx,
                                          false,
                                          dbSession,
                                          userDirsToSearch,
                                          conn);


        // A null result counts as zero entries. Two or more users found for the name fail as well,
        // with the count in the message.
        final int numOfSecSignID = (null == secSignIdDetailsMap) ? 0
                                                                 : secSignIdDetailsMap.size();
        if (1 != numOfSecSignID)
        {
            final String msg = "Found details about " + numOfSecSignID
                               + " users owning the smartcard with ID "
                               + smartcardId + ".";
            throw new ErrorCodeException(msg, 500);
        }

        results.put("smartcardsecsigniddetails", secSignIdDetailsMap.get(smartcardSecSignId));

        /*
         * Get the smartcard profile assigned to this smartcard.
         */
        final Long smartcardProfileId = (Long)results.get("smartcardprofileid");
        // smartcardprofileid comes from the card's data map. The profile details are read with the
        // renewal flag passed on to getSmartcardProfileDetails.
        if (null == smartcardProfileId)
        {
            throw new ErrorCodeException("Could not get the smartcard profile ID of the smartcard with ID "
                                   + smartcardId + ".",
                                   500);
        }
        final Map<String, Object> smartcardProfileMap
            = getSmartcardProfileDetails(smartcardProfileId, smartcardRenewal, dbSession, conn);
        results.put("smartcardprofiledetails", smartcardProfileMap);

        return results;
    }

    /**
     * Read the smartcard details and its certificates from the request parameters.
     *
     * @param certRequests list to which the certificates of the smartcard are added
     * @return the smartcard described by the request
     */
    private Smartcard buildSmartcardFromRequest(List<CertRequest> certRequests) throws ErrorCodeException
    {
        // Card fields come straight from request parameters, and any of them may be null here. The
        // serial number, owner and profile are checked later by the callers.
        final Smartcard smartcard = new Smartcard();
        smartcard.setSerialNumber(getStringValue("scserialnumber"));
        smartcard.setManufacturer(getStringValue("scmanufacturer"));
        smartcard.setModel(getStringValue("scmodel"));
        smartcard.setHardwareVersion(getStringValue("schardwareversion"));
        smartcard.setFirmwareVersion(getStringValue("scfirmwareversion"));
        smartcard.setMinPinLen(getLongValue("scminpinlen"));
        smartcard.setMaxPinLen(getLongValue("scmaxpinlen"));
        smartcard.setUserIdId(getLongValue("useridid"));
        smartcard.setSecurityOfficerPin(getStringValue("securityofficerpin"));
        smartcard.setSmartcardProfileId(getLongValue("smartcardprofileid"));

        // The certificates are numbered cert-0, cert-1, ... until the first missing one.
        int certIndex = 0;
        // Example: cert-0 and cert-1 present and cert-2 missing adds two requests; a cert-3 would
        // be ignored. A certificate without its certprofileid-N, or whose Base64 does not parse as
        // a certificate, fails with 400, and certRequests may already hold the earlier ones.
        while (true)
        {
            final String certB64 = getStringValue("cert-" + certIndex);
            if (null == certB64)
                return smartcard;

            final Long certProfileId = getLongValue("certprofileid-" + certIndex);
            if (null == certProfileId)
            {
                throw new ErrorCodeException("A certificate on the smartcard could not be registered since"
                                       + " the certificate profile is missing in the request.",
                                       400);
            }

            try
            {
                certRequests.add(new CertRequest(new X509CertImpl(Base64Codec.decode(certB64)), certProfileId));
                certIndex++;
            } catch (Exception e)
            {
                throw new ErrorCodeException("A certificate on the smartcard to be registered could not be parsed: "
                                       + e.getMessage(),
                                       400,
                                       e);
            }
        }
    }

    /**
     * Get the certificates assigned to the specified smartcard as maps keyed by their IDs.
     */
    private static Map<String, Object> getCertificatesById(Long smartcardId, AppContext dbSession, Connection conn)
            throws ErrorCodeException
    {
        // Certificates are first collected by ID, so one returned twice appears once. The outer
        // map uses the ID as a string key, in the form renderCertificatesTable receives it.
        final List<UserCertificate> certRows = SmartcardRenewalInvitation.findCertificates(smartcardId, dbSession, conn);
        final Map<Long, UserCertificate> certificatesById = new HashMap<>();
        for (UserCertificate certRow : certRows)
            certificatesById.put(certRow.getId(), certRow);

        final Map<String, Object> certificatesMap = new HashMap<>();
        for (Map.Entry<Long, UserCertificate> entry : certificatesById.entrySet())
        {
            final Map<String, Object> certMap = userCertificateToMap(entry.getValue(), true, conn);
            certificatesMap.put(entry.getKey().toString(), certMap);
        }
        return certificatesMap;
    }

    /**
     * Read the event history of the specified smartcard from the database.
     */
    private final Map<String, Object> getSmartcardHistory(Long smartcardId, AppContext dbSession, Connection conn)
            throws ErrorCodeException
    {
        final SmartcardHistory historyFilter = new SmartcardHistory();
        historyFilter.setSmartcardId(smartcardId);
        final SmartcardHistoryDao smartcardHistoryDao = new SmartcardHistoryDao(dbSession, null);
        List<SmartcardHistory> historyRows;
        try
        {
            historyRows = smartcardHistoryDao.find(historyFilter, conn);
        } catch (Exception e)
        {
            throw new ErrorCodeException("Cannot read the history of the smartcard with ID '" + smartcardId
                                   + "' from the database: " + e.getMessage(),
                                   500,
                                   e);
        }

        // History entries are keyed by their row ID as text in a HashMap, so the map carries no
        // order of its own.
        final Map<String, Object> historyMap = new HashMap<>();
        for (SmartcardHistory historyRow : historyRows)
            historyMap.put(historyRow.getId().toString(), toHistoryMap(historyRow, conn));
        return historyMap;
    }

    /**
     * Convert a smartcard history event to a map including the SecSign IDs involved and a
     * translated description of the action.
     */
    private final Map<String, Object> toHistoryMap(SmartcardHistory historyRow, Connection conn)
    {
        final Map<String, Object> eventMap = toDataMap(historyRow);
        // Owner and trigger names are looked up in one try block. If the owner lookup fails, the
        // trigger name is not looked up either; the event is still returned without those keys,
        // and the failure is only logged.
        final SecSignIdBL userTable = new SecSignIdBL(AppContext.getDefault(), getAuthContext());
        try
        {
            eventMap.put("ownersecsignid", userTable.findSecSignIdById(historyRow.getOwnerUserIdId(), conn).getUserName());
            eventMap.put("triggersecsignid", userTable.findSecSignIdById(historyRow.getTriggerUserIdId(), conn).getUserName());
        } catch (Exception e)
        {
            Logger.logException(e, "Could not look up a SecSign ID of the smartcard history event with ID "
                                   + historyRow.getId());
        }

        String text;
        // Event codes map to translation keys. This class writes 1 (registration without
        // certificates), 2 (import), 5 (retire), 6 (disable), 7 (offline unblock) and 8
        // (registration with certificates). Any other code falls back to the default key.
        switch (historyRow.getEventCode().intValue())
        {
            case 1:
                text = "10000266";
                break;
            case 2:
                text = "10000267";
                break;
            case 3:
                text = "10000268";
                break;
            case 4:
                text = "10000269";
                break;
            case 5:
                text = "10000270";
                break;
            case 6:
                text = "10000271";
                break;
            case 7:
                text = "10000274";
                break;
            case 8:
                text = "10000273";
                break;
            default:
                text = "10000272";
                break;
        }
        eventMap.put("smartcardactionstr", getTranslatedText(text));
        return eventMap;
    }

    @Override
    public String getResourcePath(AppContext dbSession, Connection conn)
    {
        // With a path, the resource path is RestPaths.SMARTCARD plus the first segment only. For
        // example, a user's card list and one of that user's cards share /<userId>. Without a
        // path, the base class decides.
        if (hasPathParameter())
        {
            final String functionName = getParam(0);
            return RestPaths.SMARTCARD + "/" + functionName;
        }
        return super.getResourcePath(dbSession, conn);
    }

    @Override
    public StringBuilder renderHtml()
    {
        // Only toSmartcardMap adds smartcardsecsignid, so details, renewal and registration
        // results render as the details page, and lists and other maps as the list page. A details
        // result whose owner lookup failed lacks the key and renders as a list.
        if (resultMap.containsKey("smartcardsecsignid"))
            return renderSmartcardDetails();
        return renderSmartcardList(filterUserId != null);
    }

    private final StringBuilder renderSmartcardList(boolean forSpecificUser)
    {
        // renderListPage builds the table from resultMap. The two placeholders then set a
        // true/false flag and the headline, which for a specific user appends the escaped
        // filterUserId to the translated text.
        final StringBuilder html = renderListPage(resultMap, "smartcard", true);
        final Map<String, String> placeholders = new HashMap<>();
        placeholders.put("%smartcard-list-for-specific-userid%", Boolean.toString(forSpecificUser));
        placeholders.put("%smartcard-list-headline%", forSpecificUser
                ? getTranslatedText("10000159") + " " + escapeHtml(filterUserId)
                : getTranslatedText("10000161"));
        StringUtils.replacePlaceholders(html, placeholders, false);
        return html;
    }

    private static String escapeHtml(String text)
    {
        // Escapes the five HTML-significant characters so that the user ID appears as text in the
        // headline. Example: a<b&c becomes a&lt;b&amp;c. The only caller passes filterUserId when
        // it is non-null.
        final StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); ++i)
        {
            final char c = text.charAt(i);
            switch (c)
            {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&#39;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    private final StringBuilder renderSmartcardDetails()
    {
        final StringBuilder html;
        // Session type 13 gets the single external template. Every other session type gets the
        // full details template followed by the dialog init template.
        if (accessChecker.getSessionType() == 13)
        {
            html = loadTemplate("pattern/pattern_smartcard_details_extern.html");
        }
        else
        {
            html = loadTemplate("pattern/pattern_smartcard_details.html")
                    .append(loadTemplate("pattern/pattern_smartcard_dialog_init.html"));
        }

        // Placeholders are filled in two passes. First come the resultMap values plus the org base
        // URL. Then the certificate and history tables are inserted, after the first pass, so
        // their HTML is not scanned for resultMap placeholders.
        final Map placeholders = createPlaceholderMap(resultMap);
        placeholders.put("%baseurl%", OrgConfigDao.getBaseUrl(getEffectiveOrgId()));
        StringUtils.fillPlaceholders(html, placeholders);

        final StringBuilder certItems = DataTableRenderer.renderCertificatesTable(this, null, (Map) resultMap.get("certificates"));
        final Map placeholders1 = createPlaceholderMap((Map) null);
        placeholders1.put("%certitem%", certItems.toString());
        placeholders1.put("%smartcardhistory%",
                          DataTableRenderer.renderSmartcardHistory(this, (Map) resultMap.get("smartcardhistory")).toString());
        StringUtils.replacePlaceholders(html, placeholders1, false);
        return html;
    }

    /**
     * Create a smartcard entry in the database. Check all mandatory arguments passed by the client
     * browser first.
     */
    private Map<String, Object> registerSmartcard(AppContext dbSession, Connection conn)
            throws ErrorCodeException
    {
        String username = null;
        String smartcardUserPin;

        final Long smartcardRenewalId;
        final Long orgId;

        /*
         * Check if this is an authenticated smartcard renewal. Then the org and user are
         * determined from the renewal ticket.
         */
        if (accessChecker instanceof SmartcardRenewalSession)
        {
            // A renewal session takes the card ID, owner and org from the ticket and needs no
            // registerSmartcard permission. It supplies no user PIN, so no PIN letter is produced
            // for a renewal.
            final SmartcardRenewalSession smartcardRenewalSession
                               = (SmartcardRenewalSession)accessChecker;

            final RenewalTicket renewalTicket = smartcardRenewalSession.getTicketObject();
            smartcardRenewalId = renewalTicket.getSmartcardId();
            username = renewalTicket.getOwner();
            smartcardUserPin = null;
            // The ticket is revoked right away, before the card or its certificates are checked,
            // so a failure further down still leaves the ticket revoked.
            orgId = renewalTicket.getOrgId();

            // Revoke the smartcard renewal ticket.
            SmartcardRenewalStore.revokeTicket(smartcardRenewalSession.getTicketValue(),
                                                             orgId,
                                                             conn);
        }
        else
        {
            /*
             * If this is not a renewal request, the session user needs the permission to
             * register smartcards.
             */
            if (!accessChecker.hasPermission("welroren.secsignid.rest.v2.Smartcard.registerSmartcard",
                                             (ProviderSupplier) dbSession,
                                             conn))
            {
                throw new ErrorCodeException("User '" + accessChecker.getUserName()
                                       + "' is not allowed to register a smartcard.",
                                       403);
            }

            // Ordinary registration takes the owner and the user PIN from the request. The PIN may
            // be null and is used only for the PIN letter.
            username = getStringValue("smartcardusername");
            smartcardUserPin = getStringValue("smartcarduserpin");

            orgId = getEffectiveOrgId();

            smartcardRenewalId = null;
        }

        /*
         * Now check the certificates from the client.
         */
        final List<CertRequest> certificateRequests = new ArrayList<>();
        // The card and its certificates are parsed before the owner is checked, so a malformed
        // certificate fails with 400 even when the username is missing.
        Smartcard smartcardForRegistration = buildSmartcardFromRequest(certificateRequests);

        final SecSignIdBL secSignIdQuery
            = new SecSignIdBL(dbSession, getAuthContext());
        SecSignID secSignId;

        /*
         * Check if the username of the smartcard owner is provided. The user PIN may be null.
         */
        if (null == username)
        {
            // The username is required in both modes; for renewals it comes from the ticket's
            // owner.
            throw new ErrorCodeException("Smartcard could not be registered since no owner username"
                                   + " has been specified in the request.",
                                   500);
        }

        Logger.logInfo("Registering the smartcard " + smartcardForRegistration
                       + " for the username '" + username + "'.");

        /*
         * Look up the smartcard owner's SecSign ID in the database.
         */
        try
        {
            // The account is looked up by username within the org chosen above. A found account is
            // used as is; a missing one is created below, unless this is a renewal.
            secSignId = secSignIdQuery.findByUsername(username,orgId,false, conn);
        } catch (Exception e)
        {
            throw new ErrorCodeException("Smartcard could not be registered since"
                                       + " the look-up of the username '" + username + "'"
                                       + " failed: "
                                       + e.getMessage(),
                                   500,
                                   e);
        }

        final SecSignID exitingSecSignId;
        if (null != secSignId)
        {
            exitingSecSignId = secSignId;
        }else
        {
            /*
             * The SecSign ID does not exist in the SecPKI database yet.
             */
            if (null != smartcardRenewalId)
            {
                throw new ErrorCodeException("The username '" + username
                                       + " of the smartcard does not exist in SecPKI"
                                       + " yet although a smartcard of that user should be renewed now.",
                                       500);
            }

            try
            {
                Logger.logInfo("The username '" + username + " of the smartcard does not exist in SecPKI yet.");

                /*
                 * Look up the user directories in which the current session user may search
                 * for the registration.
                 */
                final RegistAuthDao registAuthDao = new RegistAuthDao(dbSession, null);
                List<Long> userDirsToSearch;
                try
                {
                    // Only the LDAP directories of registration authorities whose administrator
                    // groups include the session user are searched. If there are none, the request
                    // ends with 400.
                    userDirsToSearch = registAuthDao.findLdapDirectoryIds(getSessionUserId(),
                                                                          getSessionOrgId(),
                                                                          accessChecker,
                                                                          conn);
                } catch (Exception e)
                {
                    throw new ErrorCodeException("Could not look up the LDAP directories in which the"
                                           + " registration authorities of whose administrator user groups"
                                           + " the session user is member may search to register a smartcard: "
                                           + e.getMessage(),
                                           500,
                                           e);
                }

                Logger.logVerbose("The session user may search in the following LDAP directories to"
                                  + " register a smartcard: " + userDirsToSearch);

                if ( (null == userDirsToSearch) || userDirsToSearch.isEmpty())
                {
                    final String msg = "Cannot register a smartcard for '" + username
                                       + "' since the current user is not assigned to the administrator"
                                       + " user group of any registration auhority that may search at any LDAP server.";
                    throw new ErrorCodeException(msg, 400);
                }

                /*
                 * Search in all these LDAP directories if this username exists in any of
                 * them.
                 */
                final List<ExternalUserData> foundExternalUsers = new ArrayList<>();
                // Each permitted directory is searched and the hits are pooled, so the same name
                // found in two directories counts twice and fails the exactly-one rule.
                for (Long extLdapDirId : userDirsToSearch)
                {
                    final List<ExternalUserData> externalUsers = searchLdapUsers(username,
                                                                                 extLdapDirId,
                                                                                 false,
                                                                                 dbSession,
                                                                                 conn);
                    foundExternalUsers.addAll(externalUsers);
                }

                final int numberOfFoundUsers = foundExternalUsers.size();
                if (1 != numberOfFoundUsers)
                {
                    final String msg = "Smartcard could not be registered since there are "
                    + numberOfFoundUsers + " LDAP users having the name '" + username
                                       + "'. Should have been exactly 1.";
                    throw new ErrorCodeException(msg, 500);
                }

                final IdProfile idProfile = foundExternalUsers.get(0).getIdProfile();

                final boolean createNew = true;
                final Long externalRefId = null;
                final boolean sendWelcomeMail = false;
                final String activationCode = null;
                final byte[] iconDescriptor = null;

                final LoginMethodRef loginMethodDetails = new LoginMethodRef(LoginMethod2.DASHBOARD,
                                                         "Created to register the smartcard: "
                                                         + smartcardForRegistration.getSerialNumber());

                Logger.logInfo("Will create the SecSign ID '" + username
                               + "' to register the new smartcard to it.");

                // The new account is created in the org chosen above with the directory's ID
                // profile, no welcome mail, no activation code and a login-method note naming the
                // card serial. It is then read back so its user ID is available.
                getAccountService().createSecSignId(username,
                                                            null,
                                                            orgId,
                                                            idProfile,
                                                            createNew,
                                                            iconDescriptor,
                                                            sendWelcomeMail,
                                                            activationCode,
                                                            externalRefId,
                                                            loginMethodDetails, conn);

                /*
                 * Read the new SecSignID from the database.
                 */
                exitingSecSignId = loadSecSignId(username,
                                                     dbSession,
                                                     conn);
            } catch (Exception e)
            {
                final String msg = "Could not create new SecSign ID '" + username
                                   + "' to register a smartcard for this new user: "
                                   + e.getMessage();
                Logger.logError(msg);

                throw new ErrorCodeException(msg, 500, e);
            }
        }

        /*
         * Now register the smartcard for the previously known or new user.
         */
        SourceKey<Smartcard, Boolean, byte[]> resultTriple
            = registerSmartcardForUser(exitingSecSignId,
                                                     certificateRequests,
                                                     smartcardForRegistration,
                                                     smartcardUserPin,
                                                     smartcardRenewalId,
                                                     false,
                                                     dbSession,
                                                     conn);

        // The response is the reloaded card as a map. The PIN letter bytes are added under
        // pinletter only when the profile produced one.
        final Map<String, Object> result = toSmartcardMap(resultTriple.getFirst(), conn);
        final byte[] pinLetterBytes = resultTriple.getThird();

        // if pin letter was generated add it in the result map
        if (null != pinLetterBytes)
            result.put("pinletter", pinLetterBytes);
        return result;
    }

    /**
     * Add or update the smartcard for a user already known in the SecPKI database.
     *
     * @param secSignId
     *            SecSignId of the existing user for whom the smartcard shall be registered.
     * @param certRequests
     *            the certificates on the smartcard with their certificate profiles.
     * @param newScData
     *            all smartcard details except the username
     * @param smartcardPin
     *            The user's PIN on the smartcard. May be null.
     * @param smartcardRenewalId
     *            ID of the smartcard that shall be renewed or null if this is no renewal.
     * @param fromImport
     *            Distinguishes import of smartcards via CSV import from registration of smartcards
     *            with Desktop software.
     * @return A Triple having the reloaded smartcard at position 1, a Boolean at position 2 which
     * is true if the smartcard has been added to the database and the PIN letter or null at
     * position 3.
     */
    private SourceKey<Smartcard, Boolean, byte[]> registerSmartcardForUser(
                @NotNull SecSignID secSignId,
                List<CertRequest> certRequests,
                Smartcard newScData,
                String smartcardPin,
                Long smartcardRenewalId,
                boolean fromImport,
                AppContext dbSession,
                Connection conn)
            throws ErrorCodeException
    {
        byte[] pinLetterBytes = null;
        // requireNonNull throws NullPointerException with the given message when no account is
        // passed; otherwise the account's user ID becomes the owner of the card and its
        // certificates.
        final Long targetUserId = Objects.requireNonNull(secSignId,
                                                             "Cannot register the smartcard."
                                                                     + " Its SecSign ID is null.")
                .getUserIdId();
        Long smartcardId;
        boolean newSmartcardAdded;

        Logger.logVerbose("The smartcard will be registered with userId " + targetUserId);

        final Long orgId = getEffectiveOrgId();

        /*
         * Check if the session user has the permission to change the smartcards of other users.
         */
        final boolean smartcardUpdateAllowed = accessChecker.hasPermission("welroren.secsignid.rest.v2.Smartcard.updateAnySmartcard",
                                                                           (ProviderSupplier) dbSession,
                                                                           conn);
        // smartcardUpdateAllowed decides two things further down: whether an existing card row is
        // matched whatever its current owner, and whether that row's owner is switched to the
        // target user.
        if (smartcardUpdateAllowed)
        {
            Logger.logTrace("The current user has the permission to change any user's smartcards,"
                            + " not only his own smartcards.");
        }

        /*
         * It is not allowed to issue a smartcard to oneself.
         */
        if (!fromImport && targetUserId.equals(getSessionUserId()))
        {
            // Issuing a card to oneself is refused only outside the CSV import; the import may
            // register cards for the session user.
            throw new ErrorCodeException("It is not allowed to issue a smartcard for yourself.",
                                   403);
        }

        final Long scProfileId = newScData.getSmartcardProfileId();
        if (null == scProfileId)
        {
            throw new ErrorCodeException("The smartcard to register has no smartcard profile ID.",
                                   400);
        }

        // Filter for active (status 1) cards of this user with this profile. It is used only when
        // the request carries no certificates.
        final Smartcard smartcardForUpdate = new Smartcard();
        smartcardForUpdate.setUserIdId(targetUserId);
        smartcardForUpdate.setStatus(Long.valueOf(1L));
        smartcardForUpdate.setSmartcardProfileId(scProfileId);

        final SmartcardRenewalInvitation smartcardDao = new SmartcardRenewalInvitation(dbSession, getAuthContext());

        /*
         * Without certificates, allow only one active smartcard per user and smartcard profile.
         */
        if (CollectionUtils.isNullOrEmpty(certRequests))
        {
            List<Smartcard> existingActiveScRows;

            try
            {
                existingActiveScRows = smartcardDao.find(smartcardForUpdate, conn);
            } catch (SQLException e)
            {
                throw new ErrorCodeException("Smartcard could not be registered since it"
                                       + " could not be checked if there is an active smartcard"
                                       + " for the same user already: " + e.getMessage(),
                                       400,
                                       e);
            }

            int numberOfScs = existingActiveScRows.size();
            // Example: the user already has an active card with the same profile and registers
            // another without certificates, which gives 500. With certificates, this check is
            // skipped entirely.
            if (numberOfScs > 0)
            {
                throw new ErrorCodeException("Smartcard could not be registered since"
                                       + " there are " + numberOfScs
                                       + " active smartcards"
                                       + " of the same userId " + targetUserId
                                       + " and smartcard profile "
                                       + scProfileId
                                       + " in the database already.",
                                       500);
            }
        }

        // The serial lookup uses only the serial number, not the org or the user. A serial
        // registered anywhere therefore leads to the update path, and more than one match is an
        // error.
        final Smartcard existingScFilter = new Smartcard();
        existingScFilter.setSerialNumber(newScData.getSerialNumber());

        final UserCertificateManager certificateDao
            = new UserCertificateManager(dbSession, getAuthContext());

        final SmartcardUserCrtDao userCrtDao = new SmartcardUserCrtDao(dbSession, getAuthContext());
        final List<Smartcard> existingSmartcards;
        try
        {
            existingSmartcards = smartcardDao.find(existingScFilter, conn);
        } catch (SQLException e)
        {
            throw new ErrorCodeException("Smartcard could not be registered since it"
                                   + " could not be checked if there is a smartcard with the same"
                                   + " serial number already: " + e.getMessage(),
                                   400,
                                   e);
        }

        final int numberOfScs = existingSmartcards.size();
        if (numberOfScs > 1)
        {
            throw new ErrorCodeException("Smartcard could not be registered since"
                                   + " there are " + numberOfScs
                                   + " smartcards" + " with the same serial number "
                                   + newScData.getSerialNumber()
                                   + " in the database already.",
                                   500);
        }
        /*
        * Ensure that the PIN lengths stay in the range that the database can store.
        */
        clampPinLengths(newScData);
        // clampPinLengths runs before both insert and update, so PIN lengths from this path always
        // reach the database within the clamped ranges.
        if (numberOfScs == 0)
        {
            // A renewal must reuse a known card; an unknown serial during renewal is refused with
            // 500.
            if (null != smartcardRenewalId)
            {
                throw new ErrorCodeException("The smartcard with ID '" + smartcardRenewalId
                                           + " to renew is unknown in SecPKI's database.",
                                       500);
            }

            /*
             * Register this newly seen smartcard in the database.
             */
            newScData.setUserIdId(targetUserId);
            newScData.setOrgId(orgId);

            // A newly inserted card gets status 1 when imported and status 3 otherwise. Its ID is
            // read from newScData after the insert and later used for assignments, history and the
            // reload.
            newScData.setStatus(Long.valueOf((fromImport) ? 1L : 3L));
            try
            {
                smartcardDao.insert(newScData, conn);
                smartcardId = newScData.getId();
                newSmartcardAdded = true;
            } catch (Exception e)
            {
                throw new ErrorCodeException("Smartcard could not be registered: "
                                       + e.getMessage(),
                                       400,
                                       e);
            }
        }
        else
        {
            /*
             * A smartcard with the same serial number has already been registered.
             */
            final Smartcard existingSmartcard = existingSmartcards.get(0);
            // Existing card: its ID is reused and newSmartcardAdded is false, so the CSV import
            // does not count it as imported.
            final Long savedSmartcardId = existingSmartcard.getId();
            smartcardId = savedSmartcardId;
            newSmartcardAdded = false;

            Logger.logWarning("There is a registered smartcard with serial number "
                            + newScData.getSerialNumber() + " in the database already. It has the ID "
                            + savedSmartcardId + " Will update that entry.");

            /*
             * Without certificates, an existing smartcard may only be registered again if it is
             * in status 3.
             */
            if (CollectionUtils.isNullOrEmpty(certRequests))
            {
                // Without certificates, re-registration is allowed only from status 3. Status 1
                // and 2 get translated 403 messages, and any other status a generic 403. With
                // certificates, the status is not checked.
                final int existingScStatus = existingSmartcard.getStatus().intValue();
                switch (existingScStatus)
                {
                    case 1:
                        throw new ErrorCodeException(getTranslatedText("10000258"),
                                403);

                    case 2:
                        throw new ErrorCodeException(getTranslatedText("10000257"),
                                403);

                    case 3:
                        break;

                    default:
                        throw new ErrorCodeException("Smartcard could not be registered since it is already"
                                               + " in the database having status " + existingScStatus,
                                               403);
                }
            }

            if (null != smartcardRenewalId)
            {
                // During renewal, the serial found must belong to the card named in the ticket,
                // otherwise 403. On this branch no field update and no certificate removal
                // happens.
                if (smartcardRenewalId.longValue() != savedSmartcardId.longValue())
                {
                    throw new ErrorCodeException("Smartcard could not be registered since"
                                           + " the allowed smartcard ID differs from the request.",
                                           403);
                }
            }
            else
            {
                // The update's WHERE side holds serial, ID and effective org, plus the current
                // owner unless smartcardUpdateAllowed. Example: without that permission, a card
                // owned by user 7 and registered for user 9 matches zero rows and fails the
                // one-row check.
                final Smartcard dbDetails2 = new Smartcard();

                /*
                 * Select the previously registered smartcard by its serial number, ID and
                 * organization.
                 */
                dbDetails2.setSerialNumber(newScData.getSerialNumber());
                dbDetails2.setId(savedSmartcardId);
                dbDetails2.setOrgId(orgId);

                if (!smartcardUpdateAllowed)
                {
                    /*
                     * The session user is not allowed to modify other users' smartcards.
                     * So he can modify only his own.
                     */
                    dbDetails2.setUserIdId(targetUserId);
                }

                /*
                 * Update the smartcard in the database.
                 */
                final String savedSoPin = newScData.getSecurityOfficerPin();
                final Smartcard dbDetails1 = new Smartcard();
                dbDetails1.setManufacturer(newScData.getManufacturer());
                dbDetails1.setHardwareVersion(newScData.getHardwareVersion());
                dbDetails1.setFirmwareVersion(newScData.getFirmwareVersion());
                dbDetails1.setMaxPinLen(newScData.getMaxPinLen());
                dbDetails1.setMinPinLen(newScData.getMinPinLen());
                dbDetails1.setSmartcardProfileId(scProfileId);
                // Status after the update is 3 without certificates and 1 with certificates. The
                // model and the user PIN are not part of the update, and the serial only selects
                // the row.
                dbDetails1.setStatus(
                                Long.valueOf(CollectionUtils.isNullOrEmpty(certRequests)
                                    ? 3L
                                    : 1L));

                if (smartcardUpdateAllowed)
                {
                    // The smartcard becomes owned by the user it is registered for now.
                    dbDetails1.setUserIdId(targetUserId);
                }

                /*
                 * If a master password has been entered then we store the encrypted security officer pin.
                 * Otherwise we store it in plain text.
                 */
                final boolean scSoPinEncrypted = PasswordUtil.isMasterPasswordSet();
                final String encSavedSoPin;
                // Which form was stored is recorded by setStoredSecurityOfficerPin. toSmartcardMap
                // and offlineUnblockSmartcard decrypt only when that encrypted flag is set.
                if (scSoPinEncrypted)
                {
                    Logger.logVerbose("The security officer's PIN of the smartcard will be encrypted"
                                    + " with the entered master password.");

                    try
                    {
                        encSavedSoPin = PasswordUtil.encrypt(savedSoPin);
                    } catch (Exception e)
                    {
                        throw new ErrorCodeException("Could not encrypt the"
                                               + " security officer's PIN of the smartcard using the master password: "
                                               + e.getMessage(),
                                               500,
                                               e);
                    }
                }
                else
                {
                    Logger.logWarning("The security officer's PIN of the smartcard will be stored"
                                    + " in plain text in the database since no master password has been entered.");
                    encSavedSoPin = savedSoPin;
                }

                dbDetails1.setStoredSecurityOfficerPin(encSavedSoPin, scSoPinEncrypted);

                final long numberOfChangedDbRows;
                try
                {
                    numberOfChangedDbRows = smartcardDao.update(dbDetails1, dbDetails2, conn);
                } catch (Exception e)
                {
                    throw new ErrorCodeException("Smartcard registration could not be updated: "
                                           + e.getMessage(),
                                           400,
                                           e);
                }

                // Exactly one row must change. Zero rows result when the card belongs to another
                // org or, without smartcardUpdateAllowed, to another owner.
                if (1 != numberOfChangedDbRows)
                {
                    throw new ErrorCodeException("The update of the already registered smartcard with "
                                           + "serial number " + newScData.getSerialNumber() + " and ID "
                                           + savedSmartcardId + " has changed "
                                           + numberOfChangedDbRows + " entries in the database"
                                           + " instead of 1. Maybe the existing smartcard does not belong to org "
                                           + orgId + ".",
                                           400);
                }

                Logger.logInfo("Changing the security officer's PIN of the smartcard with serial number "
                                + newScData.getSerialNumber() + " and ID " + savedSmartcardId
                                + ".");


                /*
                 * Remove the certificates previously assigned to this smartcard.
                 */
                Logger.logInfo("Removing the certificates from the database which had been assigned"
                                               + " to the smartcard with serial number " + newScData.getSerialNumber()
                                               + " and ID " + savedSmartcardId
                                               + " before its current re-initialization.");

                final SmartcardUserCrt scHasUserCrtEntity = new SmartcardUserCrt();
                scHasUserCrtEntity.setSmartcardId(savedSmartcardId);

                final long numberOfRemovedUserCerts;
                try
                {
                    // All assignment rows of the card are removed so that the certificates in this
                    // request replace them. The certificate rows themselves stay in
                    // UserCertificate.
                    numberOfRemovedUserCerts = userCrtDao.delete(scHasUserCrtEntity, conn);
                } catch (Exception e)
                {
                    throw new ErrorCodeException("The re-initialized smartcard with the serial number "
                                           + newScData.getSerialNumber()
                                           + " could not be registered since the previously assigned certificates could not be removed from the database: "
                                           + e.getMessage(),
                                           500,
                                           e);
                }


                Logger.logInfo("Removed " + numberOfRemovedUserCerts
                               + " certificates from the database which had been assigned to the smartcard with"
                               + " serial number " + newScData.getSerialNumber() + " and ID "
                               + savedSmartcardId + " before its current re-initialization.");

            }

            /*
             * Revoke the old certificates at their CAs if this is configured in their
             * certificate profiles.
             */
            Logger.logInfo("Revoking the certificates that were previously on this smartcard"
                           + " if configured by the respective certificate profiles.");
            try
            {
                // Reason code 4 in renewal-only mode: only certificates whose profile has
                // revokeAtRenewal set are revoked. This runs for both renewal and re-registration
                // of an existing card, and every failure becomes 500.
                revokeCertificates(savedSmartcardId,
                                   4,
                                   true,
                                   dbSession,
                                   conn);
            } catch (Exception e)
            {
                throw new ErrorCodeException("Could not revoke the previously assigned certificates"
                                       + " on the smartcard with the serial number "
                                       + newScData.getSerialNumber() + ": " + e.getMessage(),
                                       500,
                                       e);
            }
        }

        if (!certRequests.isEmpty())
        {
            // certHistoryAddEnabled is read once from the default configuration and passed to
            // every certificate insert in the loop.
            boolean certHistoryAddEnabled  = AppContext.getDefault().getConfig().isCertHistoryAddEnabled();
            int numberOfRegCerts = 0;
            for (CertRequest certRequest : certRequests)
            {
                /*
                 * Find out from the key usage if this certificate is a signature or an encryption
                 * certificate.
                 */
                final X509CertImpl signerCert = certRequest.getCertificate();

                // Exactly one keyUsage extension is required. A certificate with none, or with
                // several, ends registration with 400, leaving the remaining certificates
                // unprocessed.
                final CertificateExtension[] ski
                    = signerCert.getExtensions(Asn1ObjectId.get(Asn1ObjectId.KEY_USAGE));
                final int numberOfSkis = (null == ski) ? 0
                                                       : ski.length;
                if (1 != numberOfSkis)
                {
                    throw new ErrorCodeException("The certificate on the smartcard to import contains "
                                           + numberOfSkis + " keyUsage extensions.",
                                           400);
                }

                final KeyUsageExtension keyUsageExtension = (KeyUsageExtension) ski[0];

                // Type by key usage: non-repudiation or digital signature gives 1; otherwise any
                // encipherment or key agreement gives 4; otherwise 2. A certificate with both
                // signature and encryption bits is therefore type 1.
                final long crtType;
                if (keyUsageExtension.getNonRepudiation()
                    || keyUsageExtension.getDigitalSignature())
                {
                    crtType = 1L;
                }
                else if (keyUsageExtension.getKeyEncipherment()
                         || keyUsageExtension.getDataEncipherment()
                         || keyUsageExtension.getKeyAgreement())
                    crtType = 4L;
                else
                    crtType = 2L;


                final UserCertificate userCertificate = new UserCertificate();
                userCertificate.setCertificate(signerCert.getEncoded());
                userCertificate.setUserIdId(targetUserId);
                userCertificate.setCertificateTypeId(crtType);
                userCertificate.setCertProfileId(certRequest.getCertProfileId());
                // Source 2 is set for every certificate stored here, whether it came from desktop
                // registration or from the import.
                userCertificate.setUserCertSourceId(2L);

                // Compute the hashes of the certificate.
                CertificateHashUtil.fillHashes(userCertificate);

                // The assignment row refers to the certificate by the hash that fillHashes
                // computed just above, so fillHashes must run before this row is built.
                final SmartcardUserCrt userCrtRow = new SmartcardUserCrt();
                userCrtRow.setHashCertificate(userCertificate.getHashCertificate());
                userCrtRow.setSmartcardId(smartcardId);

                /*
                 * Add the data about this user's certificate to the database.
                 */
                try
                {
                    // The certificate insert and the assignment insert fail independently and only
                    // log. The assignment is still tried when the certificate insert failed, and
                    // numberOfRegCerts counts successful assignment inserts only.
                    certificateDao.insertUserCertificate(userCertificate,
                                                         certHistoryAddEnabled,
                                                         conn);
                } catch (Exception e)
                {
                    // Do not throw an exception here. The other certificates are still registered.
                    Logger.logException(e);
                    final String msg = "A certificate of the smartcard with ID " + smartcardId
                                       + " and the user with ID " + targetUserId
                                       + " could not be stored in the database: "
                                       + e.getMessage();
                    Logger.logError(msg);
                }

                try
                {
                    userCrtDao.insert(userCrtRow, conn);
                    ++numberOfRegCerts;
                } catch (Exception e)
                {
                    Logger.logException(e);
                    final String msg = "A certificate of the smartcard with ID " + smartcardId
                                       + " and the user with ID " + targetUserId
                                       + " could not be registered for the smartcard: "
                                       + e.getMessage();
                    Logger.logError(msg);
                }
                signerCert.getSubject().getEncoded();
            }

            Logger.logInfo("Assigned " + numberOfRegCerts
                           + " certificates to the smartcard with ID " + smartcardId
                           + " and the user with ID " + targetUserId + ".");
        }

        /*
         * Reload the new smartcard from the database to return all details about it.
         */
        Smartcard smartcard;
        try
        {
            // The card is reloaded by ID so the response reflects the stored row, including the
            // values set by the insert or the update.
            smartcard = smartcardDao.findById(smartcardId, conn);
        } catch (Exception e)
        {
            throw new ErrorCodeException("Could not read the new Smartcard row from the database"
                                           + " after registration: " + e.getMessage(),
                                   500,
                                   e);
        }


        final SmartcardHistoryDao smartcardHistoryDao = new SmartcardHistoryDao(AppContext.getDefault(),
                                                                                                null);
        try
        {
            String revocationOrderDesc = null;

            // When no session user is known, the target user is recorded as the trigger of the
            // event.
            final Long triggerUserIdId = (null == getSessionUserId())
            		? targetUserId
            		: getSessionUserId();
            // Event code 2 for an import; otherwise 1 without certificates and 8 with
            // certificates. No description is stored.
            smartcardHistoryDao.addEvent(smartcardId,
                                            (fromImport)
                                                    ? 2
                                                    : ((certRequests.isEmpty())
                                                            ? 1
                                                            : 8),
                                                                    orgId,
                                                                    targetUserId,
                                                                    triggerUserIdId,
                                                                    revocationOrderDesc, conn);
        } catch (Exception e)
        {
            throw new ErrorCodeException("Could not store the issue/import event in the smartcard"
                                           + " event history: " + e.getMessage(),
                                   500,
                                   e);
        }

        /*
         * Check in the smartcard profile if a PIN letter shall be generated.
         */
        final SmartcardProfileService smartcardProfileService;
        smartcardProfileService = new SmartcardProfileService(AppContext.getDefault(), null);

        final SmartcardProfile smartcardProfile = new SmartcardProfile();
        smartcardProfile.setId(scProfileId);

        List<SmartcardProfile> smartcardProfiles;
        try
        {
            // The card's profile is read again to decide on the PIN letter, and it must exist
            // exactly once, otherwise 500.
            smartcardProfiles = smartcardProfileService.find(smartcardProfile, conn);
        } catch (Exception e)
        {
            throw new ErrorCodeException("Could not look up the smartcard profile "
                                   + scProfileId + " of the smartcard to register: "
                                   + e.getMessage(),
                                   500,
                                   e);
        }

        final int numberOfScProfiles = smartcardProfiles.size();
        if (1 != numberOfScProfiles)
        {
            throw new ErrorCodeException("Found " + numberOfScProfiles
                                   + " smartcard profiles with ID " + scProfileId
                                   + " of the smartcard to register.",
                                   500);
        }

        final SmartcardProfile scProfileRow = smartcardProfiles.get(0);
        Logger.logVerbose("Check if smartcard profile " + scProfileRow.getId()
                        + " determines that a PIN letter shall be generated: "
                        + "getGenRandomUserPin=" + scProfileRow.getGenRandomUserPin()
                        + ", smartcard user PIN is " + ((null == smartcardPin) ? "null"
                                                                               : "available")
                        + ", PIN letter ID = " + scProfileRow.getPinLetterId());


        // if genRandom pin feature is enabled generate pinLetter
         if ((scProfileRow.getGenRandomUserPin())
            && (null != smartcardPin)
                && (scProfileRow.getPinLetterId()!=null))
                {
                        // A PIN letter is made only when the profile asks for a random user PIN, a
                        // user PIN was supplied and the profile names a PIN letter; imports and
                        // renewals pass no PIN. The letter is filled with the letter ID, the
                        // account, the card serial, the PIN and the profile's org config ID.
                        try
                        {
                        /*
                         * Fill all placeholders in the PIN letter template.
                         */
                        final RegAuthPinLetterService pinLetterService = new RegAuthPinLetterService(
                                                                           dbSession,
                                                                           getAuthContext());
                        byte[] pinLetter = pinLetterService.fillPinLetter(
                                                                      scProfileRow.getPinLetterId(),
                                                                      secSignId,
                                                                      newScData.getSerialNumber(),
                                                                      smartcardPin,
                                                                      scProfileRow.getOrgConfigId(),
                                                                      conn
                                                                      ).getContent();
                        pinLetterBytes = pinLetter;
                    } catch (SQLException | StatusException e)
                    {
                        throw new ErrorCodeException("Cannot get registry authority pin letter for smartcard profile with ID '" + scProfileId + "':" +e.getMessage(),500, e);
                    }
                    Logger.logVerbose("PIN letter generated of " + ((pinLetterBytes == null) ? " null" : pinLetterBytes.length + " bytes length."));
            }
            // Triple: the reloaded card, whether a new row was inserted, and the PIN letter bytes
            // or null.
            return new SourceKey<>(smartcard, newSmartcardAdded, pinLetterBytes);
    }

    /**
    * Ensure that the PIN lengths stay in the range that the database can store.
    * A new smartcard may report wrong values before its PIN policy has been written to it.
    * @param newSmartcard new smartcard to put into the database
    */
    private static void clampPinLengths(Smartcard newSmartcard)
    {
        // Check minPinLen
        final Long minPinLenLong = newSmartcard.getMinPinLen();
        // Minimum lengths outside 0..100 become 4, maximum lengths outside 0..9999 become 9999,
        // and null stays null. Example: min 255 becomes 4, max -1 becomes 9999, and max 12 is
        // kept.
        if (null != minPinLenLong)
        {
            if ( (minPinLenLong.longValue() > 100)
                || (minPinLenLong.longValue() < 0))
            {
                Logger.logWarning("The new smartcard reports a minimum PIN length of "
                                + minPinLenLong
                                + ". This value is probably wrong since most likely the PIN policy"
                                + " has not been written to the card yet. This will happen during the"
                                + " initialization. Will replace this value with 4 to avoid database"
                                + " integer range limit violations.");
                newSmartcard.setMinPinLen(Long.valueOf(4));
            }

        }

        // Check maxPinLen
        final Long maxPinLenLong = newSmartcard.getMaxPinLen();
        if (null != maxPinLenLong)
        {
            if ( (maxPinLenLong.longValue() > 9999)
                || (maxPinLenLong.longValue() < 0))
            {
                Logger.logWarning("The new smartcard reports a maximum PIN length of "
                                + maxPinLenLong
                                + ". This value is probably wrong since most likely the PIN policy"
                                + " has not been written to the card yet. This will happen during the"
                                + " initialization. Will replace this value with 9999 to avoid database"
                                + " integer range limit violations.");
                newSmartcard.setMaxPinLen(Long.valueOf(9999));
            }

        }
    }

    /**
     * Imports a comma-separated export line by line. Each line has a hex SO PIN, a GUID serial, a
     * third field that is only logged, the owner's directory GUID and any number of Base64
     * certificates. Lines whose serial and PIN are both the zero markers register one software
     * certificate. Other lines register a smartcard through registerSmartcardForUser with the
     * request's certificate and smartcard profiles. Owners are found by GUID on the chosen LDAP
     * server and get an account if missing.
     */
    private final Map<String, Object> importSmartcardsFromCsv(HttpResponse importFile, AppContext dbSession, Connection conn)
            throws ErrorCodeException
    {
        if (!accessChecker.hasPermission("welroren.secsignid.rest.v2.Smartcard.importSmartcards",
                                         (ProviderSupplier) dbSession,
                                         conn))
        {
            throw new ErrorCodeException("User '" + accessChecker.getUserName()
                                   + "' is not allowed to import a list of smartcards,"
                                   + " users and certificates.",
                                   403);
        }

        final LdapConnector ldapServer;
        final String ldapServerIdStr = getStringValue("ldapserverid");
        final Long ldapServerId;

        try
        {
            // ldapserverid, certprofileid and smartcardprofileid are each required and must parse
            // as Long. An empty or absent value gives 400 'missing', and non-numeric text gives
            // 400 'invalid'.
            ldapServerId = StringUtils.isEmpty(ldapServerIdStr) ? null
                                                          : Long.valueOf(ldapServerIdStr);
        } catch (Exception e)
        {
            throw new ErrorCodeException("No LDAP server ID '" + ldapServerIdStr
                                   + "' specified in the smartcard import request"
                                   + " is invalid.",
                                   400,
                                   e);
        }

        if (null == ldapServerId)
        {
            throw new ErrorCodeException("No LDAP server specified in the smartcard import request.",
                                   400);
        }

        Logger.logInfo("Will use the LDAP server with ID " + ldapServerId
                       + " to look up the personal data of the smartcard owners to import.");

        try
        {
            // The connector is resolved for the effective org. Status or SQL errors from this
            // lookup or from the use-case check become 500.
            ldapServer = getLdapConnectorFor(ldapServerId,
        		getEffectiveOrgId(),
        		dbSession,
        		conn);

			/*
			 * Check if the specified LDAP server can be used for the user import use-case.
			 */
			if (!isLdapUseCaseEnabled(ldapServerId, 5, conn))
			{
			    throw new ErrorCodeException("No LDAP server with ID " + ldapServerId
			                           + " specified in the smartcard import request"
			                           + " is not configured for the use-case to read user profile data.",
			                           400);
			}
		} catch (StatusException | SQLException e)
		{
			throw new ErrorCodeException("Could not look up the LDAP server for the smartcard import request"
			                           + " from the database: " + e.getMessage(),
			                       500,
			                       e);
		}

        final String certProfileIdStr = getStringValue("certprofileid");
        final Long certProfileId;

        try
        {
            certProfileId = StringUtils.isEmpty(certProfileIdStr) ? null
                                                            : Long.valueOf(certProfileIdStr);
        } catch (Exception e)
        {
            throw new ErrorCodeException("The certificate profile ID '" + certProfileIdStr
                                   + "' specified in the smartcard import request"
                                   + " is invalid.",
                                   400,
                                   e);
        }

        if (null == certProfileId)
        {
            throw new ErrorCodeException("No certificate profile specified in the smartcard import request.",
                                   400);
        }

        final String smartcardProfileIdStr = getStringValue("smartcardprofileid");
        final Long smartcardProfileId;

        try
        {
            smartcardProfileId = StringUtils.isEmpty(smartcardProfileIdStr) ? null
                                                                      : Long.valueOf(
                                                                      smartcardProfileIdStr);
        } catch (Exception e)
        {
            throw new ErrorCodeException("The smartcard profile ID '" + smartcardProfileIdStr
                                   + "' specified in the smartcard import request"
                                   + " is invalid.",
                                   400,
                                   e);
        }

        if (null == smartcardProfileId)
        {
            throw new ErrorCodeException("No smartcard profile specified in the smartcard import request.",
                                   400);
        }

        Logger.logInfo("Will assign the imported smartcards to the smartcard profile with ID "
                       + smartcardProfileId + " and their certificates to the certificate"
                       + " profile with ID " + certProfileId);


        // The three bytes EF BB BF form the UTF-8 byte order mark tested for below.
        byte xef = (byte)0xef;
        byte xbb = (byte)0xbb;
        byte xbf = (byte)0xbf;

        byte[] fileData = importFile.getData();

        /*
         * Remove a UTF-8 byte order mark at the beginning of the file.
         */

        if ((fileData.length >= 3) && (fileData[0] == xef) && (fileData[1] == xbb) && (fileData[2] == xbf))
        {
            Logger.logTrace("Removing the 3 byte order mark at the beginning of the smartcard import file.");

            // Example: a 10-byte file starting with the mark becomes a 7-byte array holding the
            // original bytes 3 to 9.
            final byte[] strippedData = new byte[fileData.length - 3];
            System.arraycopy(fileData, 3, strippedData, 0, strippedData.length);
            fileData = strippedData;
        }

        // The file is read as UTF-8.
        final BufferedReader fileReader
            = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(fileData),
                                                       StandardCharsets.UTF_8));

        Logger.logInfo("Processing a smartcard list in csv format to import"
                       + " smartcards, users and certificates.");

        // lineNo becomes 1-based once incremented and appears in every error message.
        // processedCardSerials holds the GUID texts of smartcards already handled in this file.
        int lineNo = 0;
        final Set<String> processedCardSerials = new HashSet<>();
        int softkeys = 0;
        int importedSmartcards = 0;
        do
        {
            String dataLine;
            try
            {
                // ready() on a reader over an in-memory array stays true while unread bytes
                // remain, so the loop ends once all bytes are consumed.
                if (!fileReader.ready())
                    break;

                dataLine = fileReader.readLine();
            } catch (Exception e)
            {
                throw new ErrorCodeException("The line " + lineNo + " of the MIM export file could not"
                                       + " be read: " + e.getMessage(),
                                       400,
                                       e);
            }

            ++lineNo;

            // split drops trailing empty tokens, so a line ending in commas still needs four real
            // fields. An empty line yields one token and is rejected with 400, which stops the
            // import.
            final String[] tokens = dataLine.split(",");
            if (tokens.length < 4)
            {
                throw new ErrorCodeException("The line " + lineNo + " of the MIM export file contains only "
                                       + tokens.length + " comma separated tokens.",
                                       400);
            }

            final String securityOfficerPinHex = tokens[0];

            // Decode the security officer's PIN hex string and store it as decimal value.
            final BigInteger bigIntHexSoPin = new BigInteger(securityOfficerPinHex, 16);
            // Example: hex token '1F' becomes the decimal text '31', while '0' or '0000' becomes
            // '0', the PIN marker used below for software-certificate lines.
            final String securityOfficerPin = bigIntHexSoPin.toString(10);

            final String decSnGuid = tokens[1];

            final byte[] smartcardSerialNumber;
            try
            {
                // The GUID text is converted to bytes, which are shown as hex in logs and stored
                // as the hex serial number. The GUID text itself is used for duplicate detection.
                smartcardSerialNumber = GuidConverter.parseGuid(decSnGuid);
            } catch (Exception e)
            {
                throw new ErrorCodeException("The line " + lineNo + " of the MIM export file contains"
                                       + " an invalid GUID as smartcard serial number: "
                                       + e.getMessage(),
                                       400,
                                       e);
            }

            final String certLifecycleManager = tokens[2];

            // The GUID of the LDAP user owning this smartcard.
            final String userId = tokens[3];

            /*
             * Convert all certificates one by one to java objects without storing anything
             * in the database yet. This conversion may fail.
             */
            final List<X509CertImpl> certificates = new ArrayList<>();
            // Certificates are counted from 0 after the four fixed fields, so an error names the
            // index among the certificates. Lines earlier in the file have already been imported
            // when such an error ends the request.
            for (int i = 4; i < tokens.length; ++i)
            {
                try
                {
                    X509CertImpl cert = new X509CertImpl(Base64Codec.decode(tokens[i]));
                    certificates.add(cert);
                } catch (Exception e)
                {
                    throw new ErrorCodeException("The line " + lineNo
                                           + " of the MIM export file contains"
                                           + " an invalid certificate at index " + (i - 4)
                                           + ": " + e.getMessage(),
                                           400,
                                           e);
                }
            }

            /*
             * Check if this data line describes a smartcard or line with a single software
             * certificate.
             */
            final boolean swAccountGuid = decSnGuid.equals("00000000-0000-0000-0000-000000000000");
            // Both markers must agree: the zero GUID with PIN 0 means a software certificate, and
            // neither means a smartcard. Exactly one of them gives 400.
            final boolean smartcardPinNull = securityOfficerPin.equals("0");

            if (swAccountGuid != smartcardPinNull)
            {
                throw new ErrorCodeException("The line " + lineNo + " of the MIM export file"
                                       + " contains an invalid combination of security officer PIN"
                                       + " 0 and serial number 0. Either both are 0 for a software"
                                       + " certificate or none of them is 0 for a smartcard. A mixture"
                                       + " is not possible.",
                                       400);
            }

            /*
             * Import a software certificate.
             */
            if (swAccountGuid && smartcardPinNull)
            {
             Logger.logInfo("Importing a softkey certificate with CLM=" + certLifecycleManager
                               + " and user GUID=" + userId + ".");


                // A software line without certificates is skipped with a warning. continue jumps
                // to the always-true loop condition, so reading goes on.
                if (certificates.isEmpty())
                {
                    Logger.logWarning("Ignoring the line " + lineNo
                                      + " of the MIM export file as it does not contain a certificate.");
                    continue;
                }

                /*
                 * There must be exactly one software certificate in a software certificate
                 * CSV line.
                 */
                if (certificates.size() > 1)
                {
                    throw new ErrorCodeException("The line " + lineNo
                                           + " of the MIM export file contains a software certificate"
                                           + " with " + certificates.size()
                                           + " certificates. It should be only one.",
                                           400);
                }

                final X509CertImpl cert = certificates.get(0);
                // If the owner GUID is not found, lookupLdapUser returns null and the software
                // certificate is skipped apart from its error log. Registration failures are
                // logged and do not stop the import.
                final KeyValuePair<SecSignID, ActiveDirectoryUserProfile> resultPair
                    = lookupLdapUser(ldapServer, userId, conn);
                if (null != resultPair)
                {
                    final byte[] derEncodedCert = cert.getEncoded();
                    final Long orgId = getEffectiveOrgId();
                    // The owner's e-mail address from the directory profile is passed as
                    // softxName, together with the request's certificate profile, the effective
                    // org and the owner's user ID.
                    final String softxName = (resultPair.getValue()).getIdProfile()
                                                                    .getEmailAddress();

                    try
                    {
                        getAccountService().registerSoftkeyCertificate(certProfileId,
                                                                  null,
                                                                  null,
                                                                  null,
                                                                  null,
                                                                  derEncodedCert,
                                                                  orgId,
                                                                  (resultPair.getKey()).getUserIdId(),
                                                                  false,
                                                                  null, 1, null, null, null, softxName, null, null,
                                 null, conn);
                       ++softkeys;
                    }catch (Exception e)
                    {
                       Logger.logException(e, "Softkey from uploaded csv file could not be registered");
                    }
                }
                continue;
            }

            /*
             * Do not import a smartcard described by its serial number more than once.
             */
            if (processedCardSerials.contains(decSnGuid))
            {
                // Repeated serial GUIDs in one file are logged and skipped, so only the first line
                // for a card counts. The GUID is recorded before the owner lookup, so a card whose
                // owner is not found is not retried on a later line.
                Logger.logInfo("Skipping duplicate smartcard with SN="
                               + HexUtil.toHex(smartcardSerialNumber)
                               + "SN (GUID)=" + decSnGuid + ".");
                continue;
            }

            Logger.logInfo("Importing smartcard with SN="
                           + HexUtil.toHex(smartcardSerialNumber) + "SN (GUID)=" + decSnGuid
                           + ", CLM=" + certLifecycleManager + ", user GUID="
                           + userId + " and " + certificates.size() + " certificates.");

            processedCardSerials.add(decSnGuid);

            /*
             * Query the user information from the LDAP server by the GUID of the user.
             */
            final KeyValuePair<SecSignID, ActiveDirectoryUserProfile> resultPair
                = lookupLdapUser(ldapServer, userId, conn);

            // No owner means no account, and the card line is skipped; lookupLdapUser has already
            // logged the reason.
            final SecSignID secSignId = (null == resultPair) ? null
                                                             : resultPair.getKey();
            if (null != secSignId)
            {
                final List<CertRequest> certRequests = new ArrayList<>();

                final Smartcard newScData = new Smartcard();
                newScData.setSerialNumber(HexUtil.toHex(smartcardSerialNumber));
                newScData.setUserIdId(secSignId.getUserIdId());
                newScData.setSecurityOfficerPin(securityOfficerPin);
                newScData.setSmartcardProfileId(smartcardProfileId);

                // Every certificate on the line gets the one certificate profile named in the
                // request.
                for (X509CertImpl signerCert : certificates)
                    certRequests.add(new CertRequest(signerCert, certProfileId));

                /*
                 * Register the smartcard with its certificates.
                 */
                boolean newSmartcardAdded;
                // fromImport true allows cards for the session user, gives new cards status 1 and
                // records event 2. No user PIN is passed, so no PIN letter is made. With
                // certificates, the single-active-card check is skipped.
                SourceKey<Smartcard, Boolean, byte[]> result
                    = registerSmartcardForUser(secSignId,
                                                             certRequests,
                                                             newScData,
                                                             null, // smartcardUserPin is null
                                                             null, // smartcardRenewalId is null.
                                                             true, // fromImport is true
                                                             dbSession,
                                                             conn);
                newSmartcardAdded = result.getSecond();
                // Only inserted cards are counted; a line that updates a card with a known serial
                // adds nothing to importedSmartcards.
                if (newSmartcardAdded)
                    ++importedSmartcards;
            }
        } while (true);

        final String successMessage
            = importedSmartcards + " smartcards and " + softkeys + " softkeys imported.";
        Logger.logInfo(successMessage);

        final Map<String, Object> results = new HashMap<>();
        results.put("importsuccessmsg", successMessage);
        results.put("importedsmartcardscount", importedSmartcards);
        results.put("importedsoftkeyscount", softkeys);
        return results;
    }

    /**
     * Compute the response that shall be entered into a smartcard's admin PIN window if the smart-
     * card shall be unblocked offline.
     *
     * @param smartcardId ID of the smartcard to be unblocked
     * @throws ErrorCodeException
     */
    private final Map<String, Object> offlineUnblockSmartcard(final long smartcardId, AppContext dbSession, Connection conn)
            throws ErrorCodeException
    {
        if (!accessChecker.hasPermission("welroren.secsignid.rest.v2.Smartcard.offlineUnblockSmartcard",
                                         (ProviderSupplier) dbSession,
                                         conn))
        {
            throw new ErrorCodeException("User '" + accessChecker.getUserName()
                                   + "' is not allowed to offline unblock a smartcard.",
                                   403);
        }

        // The challenge must be present, hex and exactly 8 bytes, for example '0123456789ABCDEF'.
        // Any other length, such as 14 or 18 hex digits, is rejected with 400.
        final String challengeStr = getStringValue("challenge");
        if (null == challengeStr)
        {
            throw new ErrorCodeException("Missing challenge value to unblock a smartcard offline.",
                                   400);
        }

        final byte[] challenge;
        try
        {
            challenge = HexUtil.fromHex(challengeStr);
        } catch (Exception e)
        {
            throw new ErrorCodeException("Illegal challenge value to unblock a smartcard offline."
                                       + " Only hex digits are allowed.",
                                   400,
                                   e);
        }

        if (challenge.length != 8)
        {
            throw new ErrorCodeException("Illegal challenge value to unblock a smartcard offline."
                                       + " Must be exactly 8 bytes (16 hex digits) long.",
                                   400);
        }

        Logger.logInfo("Computing the offline unblock response for the smartcard with ID "
                + smartcardId + " with the challenge " + HexUtil.toHex(challenge)+ ".");

        // The card is read by ID, and more than one row gives 500.
        final SmartcardRenewalInvitation smartcardDao
            = new SmartcardRenewalInvitation(dbSession, getAuthContext());
        Smartcard scSelectMask;

        scSelectMask = new Smartcard();
        scSelectMask.setId(Long.valueOf(smartcardId));
        List<Smartcard> smartcards;
        try
        {
            smartcards = smartcardDao.find(scSelectMask, conn);
        } catch (SQLException e)
        {
            throw new ErrorCodeException("Smartcard to unblock offline could not be retrieved"
                                       + " from the database: " + e.getMessage(),
                                   400,
                                   e);
        }

        final int numberOfScs = smartcards.size();
        if (numberOfScs > 1)
        {
            throw new ErrorCodeException("Smartcard to unblock offline could not be retrieved"
                                   + " from the database since there are " + numberOfScs
                                   + " smartcards" + " with the ID " + smartcardId
                                   + " in the database.",
                                   500);
        }

        final Smartcard scData = smartcards.get(0);

        final String storedAdminPin = scData.getStoredSecurityOfficerPin();
        final String adminPin;
        // The stored SO PIN is decrypted only when its encrypted flag is set, matching how
        // registerSmartcardForUser stored it.
        if (scData.isSecurityOfficerPinEncrypted())
            adminPin = PasswordUtil.decrypt(storedAdminPin);
        else
            adminPin = storedAdminPin;

        /*
         * An admin PIN of 48 characters is used as hex encoded admin key directly. Otherwise the
         * admin key is derived from the admin PIN.
         */
        final byte[] adminKey;

        // 48 hex digits give 24 key bytes directly. Any other PIN is turned into 24 bytes by
        // Pkcs12Store.deriveKey with ID byte 1, an empty salt, one iteration and SHA-1. Example: a
        // 6-digit PIN is derived, a 48-digit hex PIN is not.
        if (adminPin.length() == 48)
        {
            adminKey = HexUtil.fromHex(adminPin);
        }
        else
        {
            final byte[] pinBytes;
            try
            {
                pinBytes = Pkcs12Store.passwordToBytes(adminPin);
            } catch (Exception e)
            {
                throw new ErrorCodeException( "Smartcard offline unblock offline"
                    + " failed since the security officer's PIN could not be processed"
                    + " in the Atos mode.",
                    500,
                    e);
            }

            adminKey = Pkcs12Store.deriveKey(pinBytes,
                                                        (byte) 1,
                                                        new byte[] {},
                                                        1,
                                                        new Sha1Digest(),
                                                        24);
            // The parity bits of the 24 derived bytes are adjusted before they are used as the
            // 3DES key; a 48-digit PIN is used as given.
            DesKeyUtil.adjustParity(adminKey);

        }

        final TripleDesCipher tripleDesCipher = new TripleDesCipher();
        try
        {
            // setKey throws WrongPasswordException when the bytes cannot serve as a 3DES key, and
            // that is reported as 500.
            tripleDesCipher.setKey(adminKey);
        } catch (WrongPasswordException e)
        {
            throw new ErrorCodeException("Smartcard offline unblock offline failed since the admin key"
                                   + " computed from the security officer's PIN could not"
                                   + " be used as 3DES key.",
                                   500,
                                   e);
        }
        /*
         * Encrypt the challenge with 3DES and store the output as a space separated hex String.
         */
        final byte[] response = tripleDesCipher.encrypt(challenge);

        // The encrypted challenge is rendered as hex with a space between bytes, which is the text
        // returned under response.
        final String responseStr = HexUtil.toHexString(response, ' ');
        Logger.logInfo("Response to unblock the smartcard: " + responseStr);

        /*
         * Now store this offline unblock action in the smartcard event history.
         */
        final Long orgId = getEffectiveOrgId();
        final SmartcardHistoryDao smartcardHistoryDao = new SmartcardHistoryDao(AppContext.getDefault(),
                                                                                                null);
        try
        {
            // Event code 7 records the unblock with the card's owner and the session user as
            // trigger, without a description.
            smartcardHistoryDao.addEvent(Long.valueOf(smartcardId),
                                            7,
                                                            orgId,
                                                            scData.getUserIdId(),
                                                            getSessionUserId(),
                                                            null, conn);
        } catch (Exception e)
        {
            throw new ErrorCodeException("Could not store the offline unblocking in the smartcard"
                                           + " event history: " + e.getMessage(),
                                   500,
                                   e);
        }


        final Map<String, Object> results = new HashMap<>();
        results.put("response", responseStr);
        return results;
    }

    /**
     * Query the user with the specified GUID from the LDAP server and look up or create his
     * SecSign ID.
     */
    private final KeyValuePair<SecSignID, ActiveDirectoryUserProfile> lookupLdapUser(LdapConnector ldapServer, String userId, Connection conn)
            throws ErrorCodeException
    {
        ActiveDirectoryUserProfile userProfile;

        Logger.logInfo("Look up the user with GUID " + userId);
        try
        {
            // The user is searched by the objectGUID attribute with the GUID text from the import
            // line. Lookup errors give 500; no match returns null after an error log, and callers
            // skip the line.
            userProfile = ldapServer.getUserProfileByAttribute("objectGUID", userId, conn);
        } catch (Exception e)
        {
            throw new ErrorCodeException("Could not look up the user with the GUID " + userId
                                   + " at the LDAP server at " + ldapServer.getLdapUrl()
                                   + ": " + e.getMessage(),
                                   500,
                                   e);
        }

        if (null == userProfile)
        {
            Logger.logError("No user with GUID " + userId + " found at the LDAP server at "
                            + ldapServer.getLdapUrl()
                            + ". Cannot import the smartcard of this user.");

            return null;
        }


        /*
         * Find out the SecSign ID for this LDAP user.
         */
        final String userAccount = userProfile.getUserAccount();
        Logger.logVerbose("The user's account name at the LDAP server is '" + userAccount + "'.");

        SecSignID secSignId;
        final AppContext dbSession = AppContext.getDefault();
        try
        {
            // The account is looked up by the directory account name as given, not lowercased. If
            // none exists, one is created with that name and the directory's ID profile.
            secSignId = findSecSignId(userAccount,
                                      false,
                                      dbSession,
                                      conn);
        } catch (Exception e)
        {
            throw new ErrorCodeException("Could not look up the user '" + userAccount
                                   + "' with the GUID " + userId + " in the database: "
                                   + e.getMessage(),
                                   500,
                                   e);
        }

        /*
         * If the database has no SecSignID with the username known from the LDAP server, then
         * create such a SecSignID here using this username.
         */
        if (null == secSignId)
        {
            Logger.logInfo("A SecSign ID '" + userAccount
                           + "' does not exists yet for the user '" + userAccount
                           + "' with the GUID " + userId + ". Creating a new SecSign ID with"
                           + " that username to allow the smartcard import for this user.");

            try
            {
                final boolean createIfNew = true;
                final Long externalRefId = null;
                final boolean suppressWelcomeMail = false;
                final byte[] iconData = null;

                final String logMsg = "Created to import a smartcard.";
                final LoginMethodRef loginMethodRef = new LoginMethodRef(
                        LoginMethod2.IMPORT,
                        logMsg);
                // The new account is marked with LoginMethod2.IMPORT and a fixed note, then read
                // back so its user ID is available to the caller. Any failure is logged and
                // becomes 500.
                getAccountService().createSecSignId(userAccount,
                                                            null,
                                                            ldapServer.getConnectorId(),
                                                            userProfile.getIdProfile(),
                                                            createIfNew,
                                                            iconData,
                                                            suppressWelcomeMail,
                                                            userId,
                                                            externalRefId,
                                                            loginMethodRef, conn);

                secSignId = loadSecSignId(userAccount,
                        dbSession,
                        conn);
            } catch (Exception e)
            {
                Logger.logError("Could not create new SecSign ID '" + userAccount + "'.");
                throw new ErrorCodeException("Could not validate user: " + e.getMessage(),
                                       500,
                                       e);
            }
        }

        // Returns the account together with the directory profile; the software-certificate path
        // reads the e-mail address from that profile.
        return new KeyValuePair<>(secSignId, userProfile);
    }

    /**
     * Convert a SmartcardIdProf to a map of smartcard details.
     * @param scRow the database row to convert to a map
     * @return smartcard data map
     */
    private final Map<String, Object> toSmartcardIdMap(SmartcardIdProf scRow)
    {
        // Starts from the generic field map, then replaces whatever it holds under
        // securityofficerpin with the value decrypted according to the row's encrypted flag.
        final Map<String, Object> scMap = toDataMap(scRow);


        // Our interface to the browser shall send the security officer PIN in plain text.
        final String scSoPin = scRow.getSecurityOfficerPin();
        final String plainSoPin;
        if (scRow.isSecurityOfficerPinEncrypted())
            plainSoPin = PasswordUtil.decrypt(scSoPin);
        else
            plainSoPin = scSoPin;
        scMap.put("securityofficerpin", plainSoPin);
        /*
         * Tell the browser if the smartcard is active or retired.
         */
        final boolean scIsActive = (scRow.getStatus().longValue() == 1L);
        final boolean scIsRetired = (scRow.getStatus().longValue() == 3L);
        scMap.put("smartcardisactive", scIsActive);
        scMap.put("smartcardisretired", scIsRetired);

        /*
         * Convert the status as integer to a translated text.
         */
        String text;
        // Status text: status 1 gets the active key, 3 the retired key, and anything else, such as
        // 2 from disabling, the third key.
        if (scIsActive)
            text = "10000247";
        else if (scIsRetired)
            text = "10000246";
        else
            text = "10000245";
        scMap.put("scstatustext", getTranslatedText(text));

        return scMap;
    }

    /**
     * Convert the specified Smartcard row read from the Smartcard table of the database a Java Map instance.
     * @param scData the smartcard row to be mapped to a Java map to be sent to a browser
     * @param conn database connection
     * @return the smartcard map
     */
    private final Map<String, Object> toSmartcardMap(final Smartcard scData, Connection conn)
    {
        // Unlike toSmartcardIdMap, the PIN is read through getStoredSecurityOfficerPin, and the
        // owner's username is added at the end.
        final Map<String, Object> scMap = toDataMap(scData);

        /*
         * Put the security officer PIN in plain text into the map.
         */
        final String scSoPin = scData.getStoredSecurityOfficerPin();

        final String plainSoPin;
        if (scData.isSecurityOfficerPinEncrypted())
            plainSoPin = PasswordUtil.decrypt(scSoPin);
        else
            plainSoPin = scSoPin;
        scMap.put("securityofficerpin", plainSoPin);
        final boolean scIsActive = (scData.getStatus().longValue() == 1L);
        final boolean scIsRetired = (scData.getStatus().longValue() == 3L);
        scMap.put("smartcardisactive", scIsActive);
        scMap.put("smartcardisretired", scIsRetired);

        /*
         * Convert the status as integer to a translated text.
         */
        String text;
        if (scIsActive)
            text = "10000247";
        else if (scIsRetired)
            text = "10000246";
        else
            text = "10000245";
        scMap.put("scstatustext", getTranslatedText(text));

        final SecSignIdBL userTable = new SecSignIdBL(AppContext.getDefault(),
                                                                         getAuthContext());
        try
        {
            // A failed owner lookup is only logged, and the map then lacks smartcardsecsignid.
            // renderHtml and renewSmartcard both depend on that key.
            SecSignID secSignId = userTable.findSecSignIdById(scData.getUserIdId(), conn);

            final String userName = secSignId.getUserName();
            scMap.put("smartcardsecsignid", userName);
        } catch (Exception e)
        {
                Logger.logException(e,
                                "Could not look up the SecSign ID of"
                                                     + " the smartcard with ID "
                                                     + scData.getId());
        }

        return scMap;
    }


}

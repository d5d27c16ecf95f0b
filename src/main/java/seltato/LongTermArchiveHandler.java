package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import welroren.bo.Org;
import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.CertificateConf;
import welroren.secpki.bo.OrgLTAAccess;

/**
 * LTA handler that implements the GET and POST operations on the
 * long-term archive (LTA) data and rejects PUT. It handles mapping and managing
 * organizational access to LTA.
 */
public class LongTermArchiveHandler extends RestRequestHandler
{
   /** {@inheritDoc} */
   @Override
   protected boolean isRequestMethodAllowed()
   {
      // When this feature flag is off, every method is refused before any parameter check runs.
      if (!ProcessCache.checkAndRecord(
            "welroren.secsignid.rest.v1.LongTermArchiveAccess.hasLTAAccess", AppContext.getCurrent()))
         return false;
      // With the feature enabled, the decision depends only on the names of the request
      // parameters.
      return isAccessAllowed(getRequestParams().getParamNames());
   }

   /** The parameters of this request. */
   private RestParams getRequestParams()
   {
      return params;
   }

   /** Whether the request may run with values of these names: each must be allowed here. */
   private boolean isAccessAllowed(Set<String> paramNames)
   {
      return paramNames.stream().allMatch(this::isParamAllowed);
   }

   /** {@inheritDoc} */
   @Override
   protected void executeGet(AppContext current, Connection aConn)
      throws SQLException, StatusException, ErrorCodeException
   {
      // Handle GET requests to load LTA access information. The behavior depends on the number of parameters.
      if (getParamCount() == 1)
      {
         // "Accessible" is matched case-insensitively. Any other single parameter is treated as a
         // login name, so this path cannot query a login spelled "accessible".
         if ("Accessible".equalsIgnoreCase(getParam(0)))
            resultMap = loadAccessibleOrgs(current, aConn);
         else
            resultMap = loadUserAccess(getParam(0), current, aConn);
      }
      else
      {
         // Two or more parameters are rejected. No parameters returns the full mapping for all
         // organizations.
         if (getParamCount() != 0)
            throw wrongParameterCountError();
         resultMap = buildAccessMappings(current, aConn);
      }
   }

   /** {@inheritDoc} */
   @Override
   protected void executePost(AppContext current, Connection aConn)
      throws SQLException, StatusException, ErrorCodeException
   {
      // Handle POST requests to save access mappings.
      if (getParamCount() != 0)
         throw wrongParameterCountError();

      saveAccessMappings(current, aConn);
   }

   /** {@inheritDoc} */
   @Override
   protected void executePut(AppContext current, Connection aConn)
      throws ErrorCodeException
   {
      // PUT method is not supported for this operation.
      throw methodNotAllowedError();
   }

   /** {@inheritDoc} */
   @Override
   protected Set<Integer> getAllowedMethods()
   {
      return defaultAllowedMethods;
   }

   /**
    * Builds and returns a map of long-term archive (LTA) access details for all organizations.
    * The map includes a mapping of organization IDs to their corresponding LTA access information.
    *
    * @param current The current app context, used for credential verification.
    * @param aConn   The database connection used to retrieve organization and LTA access data.
    *
    * @return A map containing the org-based LTA access data.
    *
    * @throws SQLException        If a database access error occurs.
    * @throws StatusException     If there is an issue with the session or credentials.
    * @throws ErrorCodeException  If the user is not allowed to retrieve the LTA access list.
    */
   private final Map<String, Object> buildAccessMappings(AppContext current, Connection aConn)
      throws SQLException, StatusException, ErrorCodeException
   {
      // The full list needs its own permission, separate from the per-user lookup.
      if (!session.verifyCredentials(
            "welroren.secsignid.rest.v1.LongTermArchiveAccess.getLTAAccessList", current, aConn))
         throw new ErrorCodeException(
               "User '" + session.getUserName() + "' is not allowed to get LTA access list.", 403);

      Map<Long, Org> orgMap = new OrgDao(current, null).getOrgMap(aConn);
      List<OrgLTAAccess> orgLTAAccesses = loadLtaAccesses(aConn);

      // Joins the access values per org. Example: rows (5,"A"), (5,"B"), (7,"C") give {5:"A;B",
      // 7:"C"}. The order inside a string follows the order loadAll returns.
      Map<Long, String> ltaAccesses = new HashMap<>();
      for (OrgLTAAccess currentAccess : orgLTAAccesses)
      {
         // An organization can have multiple LTA accesses. Map these values to one semicolon-separated string.
         if (ltaAccesses.get(currentAccess.getOrgId()) != null)
            ltaAccesses.compute(currentAccess.getOrgId(), (aLong, prevValue) -> prevValue + ";" +
                  currentAccess.getAccessValue());

         else
            ltaAccesses.put(currentAccess.getOrgId(), currentAccess.getAccessValue());
      }

      // Build a map with orgId as the key and LTA access details as the value.
      Map<String, Object> ltaMappings = new LinkedHashMap<>();
      // Every server organization gets an entry, including ones without LTA rows; their
      // "ltaaccess" value is null. The LinkedHashMap keeps the iteration order of orgMap.
      orgMap.forEach((aLong, anOrg) ->
         {
            Map<String, Object> orgEntry = toBaseMap(anOrg);
            orgEntry.put("ltaaccess", ltaAccesses.get(aLong));
            ltaMappings.put(aLong.toString(), orgEntry);
         });
      // There is a single short name, taken from the session organization's configuration, not one
      // per listed organization.
      CertificateConf orgConf = new CertificateConfDao(current, getAuthContext())
         .getConfig(getSessionOrgId(), aConn);
      Map<String, Object> result = new HashMap<>();
      result.put("orgshortnamelta", orgConf.getOrgShortNameLTA());
      result.put("orgltamappings", ltaMappings);
      return result;
   }

   /**
    * Returns every LTA access row with no filter by organization.
    */
   private final List<OrgLTAAccess> loadLtaAccesses(Connection aConn) throws SQLException
   {
      OrgLtaAccessDao ltaAccessDao = BusinessLogicRegistry.getInstance(OrgLtaAccessDao.class);
      return ltaAccessDao.loadAll(aConn);
   }

   /**
    * Loads and returns a map of accessible organizations for the current user.
    * For an LTA session, only the session's own organization is returned; otherwise the
    * organizations accessible to the logged-in user are returned.
    *
    * @param current The current app context, used for accessing user sessions and credentials.
    * @param aConn   The database connection used to load the organization map and LTA mappings.
    *
    * @return A map of accessible organizations, where the keys are org IDs and the values are organization details.
    *
    * @throws SQLException        If a database access error occurs.
    * @throws StatusException     If there is an issue with the session or credentials.
    * @throws ErrorCodeException  If the user is not allowed to access the LTA organization list.
    */
   private final Map<String, Object> loadAccessibleOrgs(AppContext current, Connection aConn) throws SQLException,
                                                                                      StatusException, ErrorCodeException
   {
      Map<String, Object> result;
      // For an LTA session, only the session's own organization is returned.
      if (session instanceof PortalExternalValidationSession)
      {
         OrgLtaAccessDao orgLtaDao = BusinessLogicRegistry.getInstance(OrgLtaAccessDao.class);
         // An LTA session is limited to its own organization. If no LTA organization is found for
         // it, the result is empty rather than an error.
         Org ltaOrg = orgLtaDao.getOrg(session.getOrgId(), aConn);
         if (ltaOrg == null)
            return Collections.emptyMap();
         // The result holds exactly one entry, keyed by the organization ID as a string.
         result = Collections.singletonMap(ltaOrg.getId().toString(), toBaseMap(ltaOrg));
      }
      else
      {
         // Otherwise, load the organizations accessible to the logged-in user.
         result = loadUserAccess(session.getLoginName(), current, aConn);
      }
      return result;
   }

   /**
    * Loads and returns a map of accessible organizations for a given user based on their access rights.
    * The method verifies whether the user has the necessary permissions to view or access the organization entries.
    *
    * @param aLogin  The login name of the user whose access should be checked.
    * @param current The current app context, used for verifying credentials and session information.
    * @param aConn   The database connection used to retrieve the user's access information and organization data.
    *
    * @return A map where the keys are organization IDs (as strings), and the values are organization details in base map form.
    *
    * @throws SQLException        If a database access error occurs.
    * @throws StatusException     If there is an issue with the current session or credentials.
    * @throws ErrorCodeException  If the current user lacks the required permissions to access the user's data.
    *                             or if an inconsistency occurs in the organization retrieval process.
    */
   private final Map<String, Object> loadUserAccess(String aLogin, AppContext current, Connection aConn)
      throws SQLException, StatusException, ErrorCodeException
   {
      // Users can always query their own login (compared case-insensitively) without extra
      // permission. Any other login needs getLTAAccessForUser.
      if (!aLogin.equalsIgnoreCase(session.getLoginName()) &&
            !session.verifyCredentials(
                  "welroren.secsignid.rest.v1.LongTermArchiveAccess.getLTAAccessForUser", current, aConn))
         throw new ErrorCodeException(
               "User '" + session.getUserName() + "' is not allowed to get LTA access list for a user.", 403);
      SecSignID secSignID = getSecSignIdForUser(aLogin, current, aConn);

      // Collect the IDs of the directory groups the user belongs to.
      Set<String> recipientIds = UserGroupResolver.fromSession(session, session.getOrgId())
         .selectAll()
         .findGroupsForUserId(secSignID.getUserIdId(), aConn, false)
         .stream()
         .map(group -> String.valueOf(group.getId()))
         .collect(Collectors.toSet());

      // An organization is accessible if any of the user's directory groups is registered as a
      // recipient for it.
      Set<Long> accessibleOrgIds = BusinessLogicRegistry.getInstance(OrgLtaAccessDao.class)
         .findOrgIdsByRecipients(recipientIds, aConn);

      // Returns early, so the organization map is not loaded when nothing is accessible.
      if (CollectionUtils.isNullOrEmpty(accessibleOrgIds))
         return Collections.emptyMap();

      Map<String, Object> mapOfOrgs = new HashMap<>();
      OrgDao orgDao = BusinessLogicRegistry.getInstance(OrgDao.class);
      Map<Long, Org> orgMap = orgDao.getOrgMap(aConn);
      for (Long orgId : accessibleOrgIds)
      {
         // An accessible ID missing from the server organizations fails the whole request with 500
         // instead of being skipped.
         Org anOrg = orgMap.get(orgId);
         if (anOrg == null)
            throw new ErrorCodeException("Found accessible LTA org with ID '" + orgId +
                  "' which does not exist in server organizations.", 500);

         mapOfOrgs.put(orgId.toString(), toBaseMap(anOrg));
      }
      return mapOfOrgs;
   }

   /**
    * Saves the long-term archive (LTA) access mappings between organizations and their access values.
    * This method checks user permissions, updates or inserts organization-specific LTA access rules,
    * and manages configuration settings related to LTA access for organizations.
    *
    * @param current The current app context, used for credential checks and database session management.
    * @param aConn   The database connection used for all operations.
    *
    * @throws SQLException       If a database access error occurs.
    * @throws StatusException    If there is an issue with the session or credentials.
    * @throws ErrorCodeException If the user is not allowed to update the LTA access list,
    *                            if the posted data is empty, or if an error occurs during database operations.
    */
   private final void saveAccessMappings(AppContext current, Connection aConn)
      throws SQLException, StatusException, ErrorCodeException
   {
      if (!session.verifyCredentials(
            "welroren.secsignid.rest.v1.LongTermArchiveAccess.updateLTAAccessList", current, aConn))
         throw new ErrorCodeException(
               "User '" + session.getUserName() + "' is not allowed to update LTA access list.", 403);

      Map<String, Object> ltaMappings = getPostedMap();
      // An empty body is rejected with 400, so posting nothing never changes any entry.
      if (CollectionUtils.isMapNullOrEmpty(ltaMappings))
         throw new ErrorCodeException("Cannot save LTA access mappings. Posted data is empty.", 400);

      // If the key is absent, the short name stays unchanged. If it is present but blank, the
      // setting is reset.
      if (ltaMappings.containsKey("orgshortnamelta"))
      {
         String orgShortNameLta = MapValues.getString(ltaMappings, "orgshortnamelta");
         CertificateConf conf = new CertificateConf();
         if (StringUtils.isBlank(orgShortNameLta))
            conf.setUpdateNullAttributes("orgShortNameLTA");
         else
            conf.setOrgShortNameLTA(orgShortNameLta);
         BusinessLogicRegistry.getInstance(CertificateConfDao.class)
            .updateConfig(conf, getSessionOrgId(), aConn);
      }

      OrgLtaAccessDao orgLtaDao = BusinessLogicRegistry.getInstance(OrgLtaAccessDao.class);
      // Collectors.toMap throws IllegalStateException when two rows share an org ID, so saving
      // requires at most one row per organization.
      Map<Long, OrgLTAAccess> existingAccesses = orgLtaDao.loadAll(aConn)
         .stream()
         .collect(Collectors.toMap(OrgLTAAccess::getOrgId, Function.identity()));

      OrgDao orgDao = BusinessLogicRegistry.getInstance(OrgDao.class);
      // The loop runs over server org IDs, so posted keys that are not org IDs (including
      // "orgshortnamelta") are never treated as mappings.
      Set<Long> orgIds = CollectionUtils.newSet(orgDao.getAllOrgIds(aConn));

      for (Long orgId : orgIds)
      {
         // Values must be strings; any other posted type fails this cast. An organization missing
         // from the posted map yields null here and reaches the same blank check as an empty
         // value.
         String ltaAccessValues = (String) ltaMappings.get(orgId.toString());
         if (StringUtils.isBlank(ltaAccessValues)) // delete the LTA access entry if a blank 'ltaAccessValues' is found.
         {
            OrgLTAAccess criteria = new OrgLTAAccess();
            criteria.setOrgId(orgId);
            // Deleting zero rows is accepted, for organizations that had no entry. More than one
            // deleted row aborts the request.
            long deletedCount = orgLtaDao.deleteBoCount(criteria, aConn);
            if (deletedCount > 1L)
            {
               throw internalError("Deleted " + deletedCount + " entries LTA access database " +
                     "for org ID '" + orgId + "'. Must be exactly 1.");
            }
            Logger.logVerbose("Delete " + deletedCount + " entries in LTA access database " +
                              "for orgid '" + orgId + "'.");
         }
         else if (existingAccesses.get(orgId) == null) // insert an LTA access entry if there is no existing record.
         {
            // A new row is created only for a non-blank value on an organization that had no row
            // when the map was loaded.
            OrgLTAAccess secPkiOrgLta = new OrgLTAAccess();
            secPkiOrgLta.setOrgId(orgId);
            secPkiOrgLta.setAccessValue(ltaAccessValues);
            try
            {
               orgLtaDao.insert(secPkiOrgLta, aConn);
               Logger.logVerbose("Inserted entry in LTA access database for orgid '" + orgId + "'.");
            }
            catch (BoException e)
            {
               throw createInternalError("Cannot insert LTA access entry", e);
            }
         }
         else // update an existing record
         {
            // Matches by org ID only and changes only the access value.
            OrgLTAAccess criteria = new OrgLTAAccess();
            criteria.setOrgId(orgId);
            OrgLTAAccess secPkiOrgLta = new OrgLTAAccess();
            secPkiOrgLta.setAccessValue(ltaAccessValues);
            try
            {
               long updatedCount = orgLtaDao.update(secPkiOrgLta, criteria, aConn);
               // An update count of zero is logged, not treated as an error.
               if (updatedCount > 1L)
               {
                  throw internalError("Updated " + updatedCount + " entries LTA access database " +
                        "for org ID '" + orgId + "'. Must be exactly 1.");
               }
               Logger.logVerbose("Updated " + updatedCount + " entries in LTA access database " +
                                 "for orgid '" + orgId + "'.");
            }
            catch (BoException e)
            {
               throw createInternalError("Cannot update LTA access entry", e);
            }
         }
      }
   }
}

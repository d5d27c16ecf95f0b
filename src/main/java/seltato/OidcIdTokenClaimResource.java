/*
 * Manages the ID token claim definitions of the session's organisation over REST and renders them
 * as HTML. A claim has a name and takes its value either from a source attribute, optionally
 * narrowed by three group flags, or from a fixed value. GET lists claims or returns one, POST
 * creates or updates, and PUT deletes the ids in the path; each of these checks access, and
 * single-claim reads, updates and deletes also compare the stored org with the session org. A
 * claim still linked to a client cannot be deleted. Create and update share buildClaimFromRequest,
 * which validates the input and records the fields that do not apply.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.OidcAttrClient;
import welroren.mobile.bo.OidcTokenAttrib;
import welroren.user.bo.PersonDataType;

public class OidcIdTokenClaimResource extends RestRequestHandler
{

	@Override
	protected void executeGet(AppContext appContext, Connection conn) throws SQLException, StatusException, ErrorCodeException
	{
		// A path parameter selects one claim; without one, all claims of the session org are
		// listed.
		if(this.isRedirectEnabled())
		{
			this.resultMap = this.getClaimDetails(this.getParamLong(0), appContext, conn);
		}
		else
		{
			this.resultMap = this.getClaimList(appContext, conn);
		}

	}

	@Override
	protected void executePost(AppContext appContext, Connection conn) throws SQLException, StatusException, ErrorCodeException
	{
		// With a path parameter the claim is updated and resultMap is not reassigned; without one
		// a claim is created and its description becomes resultMap.
		if(this.isRedirectEnabled())
		{
			this.updateClaim(this.getParamLong(0), appContext, conn);
		}
		else
		{
			this.resultMap = this.createClaim(appContext, conn);
		}
	}

	@Override
	protected void executePut(AppContext appContext, Connection conn) throws SQLException, StatusException, ErrorCodeException
	{
		// PUT deletes the claim ids given in the first path parameter, each with its own access,
		// org and in-use checks; a null array deletes nothing, and a PUT without a path parameter
		// is rejected.
		if(this.isRedirectEnabled())
		{
			final Long[] elements = this.getParamLongArray(0);
			if(elements != null)
			{
				for(Long element : elements)
					deleteClaim(element, appContext, conn);
			}
		}
		else
		{
			throw wrongParameterCountError();
		}
	}

	/**
	 * Updates one claim. The request is validated before the stored claim is loaded, so bad input
	 * fails with 400 before any org comparison; the stored org must then equal the session org
	 * before the row matched by the id filter is overwritten.
	 */
	private final void updateClaim(Long id, AppContext appContext, Connection conn) throws ErrorCodeException, StatusException, SQLException
	{
		final String oid = "welroren.secsignid.rest.v1.OidcIDTokenClaim.updateOidcIDTokenClaim";
		if(!AccessChecker.checkAccess(oid, appContext, conn))
			throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to update an OpenID Connect ID Token claim.", 403);

		final OidcTokenAttrib parameters = buildClaimFromRequest(true);
		final OidcTokenAttrib filter = new OidcTokenAttrib();
		filter.setId(id);
		OidcTokenAttribDao oidcTokenAttribDao = new OidcTokenAttribDao(appContext, this.getAuthContext());
		final OidcTokenAttrib existing = oidcTokenAttribDao.find(id, conn);
		if(!existing.getOrgId().equals(this.getSessionOrgId()))
			throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to update an OpenID Connect ID Token claim of another org.", 403);
		try
		{
			oidcTokenAttribDao.update(parameters, filter, conn);
		}
		catch(BoException e)
		{
			throw new ErrorCodeException("OpenID Connect ID Token claim could not be updated: " + e.getMessage(), 500, e);
		}
	}

	/**
	 * Deletes one claim after confirming that it belongs to the session org and that no
	 * OidcAttrClient row links it to a client.
	 */
	private final void deleteClaim(Long id, AppContext appContext, Connection conn) throws StatusException, SQLException, ErrorCodeException
	{
		final String oid = "welroren.secsignid.rest.v1.OidcIDTokenClaim.deleteOidcIDTokenClaim";
		if(!AccessChecker.checkAccess(oid, appContext, conn))
			throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to delete an OpenID Connect ID Token claim.", 403);

		final OidcTokenAttribDao tokenAttribDao = new OidcTokenAttribDao(appContext, this.getAuthContext());
		final OidcTokenAttrib idToDelete = tokenAttribDao.find(id, conn);
		if(!idToDelete.getOrgId().equals(this.getSessionOrgId()))
			throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to delete an OpenID Connect ID Token claim of another org.", 403);

		Logger.logInfo("Deleting OpenID Connect ID Token claim with ID '" + id + "'.");
		final OidcAttrClientDao atDao = new OidcAttrClientDao(appContext, this.getAuthContext());
		final OidcAttrClient at = new OidcAttrClient();
		at.setOidcTokenAttribId(id);
		// Any client link, counted by claim id, blocks the deletion with 403; the links themselves
		// are not removed here.
		if(atDao.count(at, conn) > 0)
			throw new ErrorCodeException("The OpenID Connect ID Token claim is in use. Therefore it cannot be deleted", 403);

		tokenAttribDao.delete(idToDelete, conn);
	}

	private final Map<String, Object> getClaimDetails(Long id, AppContext appContext, Connection conn) throws ErrorCodeException, SQLException, StatusException
	{
		final String oid = "welroren.secsignid.rest.v1.OidcIDTokenClaim.getOidcIDTokenClaimDetails";
		if(!AccessChecker.checkAccess(oid, appContext, conn))
			throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to get details of an OpenID Connect ID Token claim.", 403);

		final OidcTokenAttribDao atDao = new OidcTokenAttribDao(appContext, this.getAuthContext());
		final OidcTokenAttrib at = atDao.find(id, conn);
		if(!at.getOrgId().equals(this.getSessionOrgId()))
			throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to get details of an OpenID Connect ID Token claim of another org.", 403);

		return describeClaim(at, SamlResponseAttributeResource.loadPersonDataTypeMap(this.getSessionOrgId(), conn));
	}

	private final Map<String, Object> createClaim(AppContext appContext, Connection conn) throws ErrorCodeException, StatusException, SQLException
	{
		final String oid = "welroren.secsignid.rest.v1.OidcIDTokenClaim.createOidcIDTokenClaim";
		if(!AccessChecker.checkAccess(oid, appContext, conn))
			throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to create an OpenID Connect ID Token claim.", 403);

		// The new claim takes the session org from buildClaimFromRequest; a BoException on insert
		// becomes status 500.
		final OidcTokenAttrib createAttrib = buildClaimFromRequest(true);
		final OidcTokenAttribDao tokenAttribDao = new OidcTokenAttribDao(appContext, this.getAuthContext());
		try
		{
			tokenAttribDao.insert(createAttrib, conn);
			return describeClaim(createAttrib, SamlResponseAttributeResource.loadPersonDataTypeMap(this.getSessionOrgId(), conn));
		}
		catch(BoException e)
		{
			throw new ErrorCodeException("OpenID Connect ID Token claim could not be created: " + e.getMessage(), 500, e);
		}
	}

	/**
	 * Builds a claim for the session org from the request parameters. The name must be non-empty,
	 * and at least one of srcattrname and fixedattrname must be present; an empty string counts as
	 * present because only null is tested.
	 */
	private final OidcTokenAttrib buildClaimFromRequest(boolean fillMissingList) throws ErrorCodeException
	{
		final String name = this.getParameter("name");
		if(StringUtils.isEmpty(name))
			throw new ErrorCodeException("No name for OpenID Connect ID Token claim given.", 400);

		final String srcAttrName = this.getParameter("srcattrname");
		final String fixedAttrName = this.getParameter("fixedattrname");

		final OidcTokenAttrib at = new OidcTokenAttrib();
		at.setOrgId(this.getSessionOrgId());
		at.setName(name);
		at.setSourceAttrName(srcAttrName);
		at.setFixedAttrValue(fixedAttrName);

		if(srcAttrName == null && fixedAttrName == null)
			throw new ErrorCodeException(this.getTranslatedText("30000419"), 400);

		// The group flags come from checkboxes: only the value on sets TRUE, and any other or
		// absent value stores FALSE.
		final boolean useInternalGroups = "on".equals(this.getParameter("useInternalGroups"));
		final boolean useExternalGroups = "on".equals(this.getParameter("useExternalGroups"));
		final boolean useMappedGroups = "on".equals(this.getParameter("useMappedGroups"));
		at.setUseInternalGroups(Boolean.valueOf(useInternalGroups));
		at.setUseExternalGroups(Boolean.valueOf(useExternalGroups));
		at.setUseMappedGroups(Boolean.valueOf(useMappedGroups));

		// The missing-field list names the fields that do not apply to the chosen kind. Example: a
		// fixed value only gives SourceAttrName and the three group flags; source group only gives
		// FixedAttrValue; another source such as email only gives FixedAttrValue plus the four
		// source fields; both present gives no list.
		if(fillMissingList)
		{
			final List<String> missingFields = new ArrayList<String>();
			if(srcAttrName == null)
			{
				missingFields.add("SourceAttrName");
				missingFields.add("UseInternalGroups");
				missingFields.add("UseExternalGroups");
				missingFields.add("UseMappedGroups");
			}
			if(fixedAttrName == null)
			{
				missingFields.add("FixedAttrValue");
				// only when FixedAttrValue is null:
				if("group".equals(srcAttrName))
				{
					//good
				}
				else
				{
					missingFields.add("SourceAttrName");
					missingFields.add("UseInternalGroups");
					missingFields.add("UseExternalGroups");
					missingFields.add("UseMappedGroups");
				}
			}
			// setMissingFields is called only when at least one name was collected.
			if(!missingFields.isEmpty()) at.setMissingFields(missingFields.toArray(new String[0]));
		}
		return at;
	}

	/**
	 * Lists the claims of the session org keyed by claim id as a string; the person data type map
	 * is loaded once for all of them.
	 */
	private final Map<String, Object> getClaimList(AppContext appContext, Connection conn) throws SQLException, ErrorCodeException
	{
		final String oid = "welroren.secsignid.rest.v1.OidcIDTokenClaim.getOidcIDTokenClaimList";
		if(!AccessChecker.checkAccess(oid, appContext, conn))
			throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to the get list of OpenID Connect ID Token claims.", 403);

		final Map<String, Object> output = new HashMap<String, Object>();
		final OidcTokenAttribDao atDao = new OidcTokenAttribDao(appContext, this.getAuthContext());
		final OidcTokenAttrib filter = new OidcTokenAttrib();
		filter.setOrgId(this.getSessionOrgId());
		List<OidcTokenAttrib> attribs;
		attribs = atDao.list(filter, conn);
		final Map<Long, PersonDataType> personDataTypeMap = SamlResponseAttributeResource.loadPersonDataTypeMap(this.getSessionOrgId(), conn);
		for(OidcTokenAttrib attrib : attribs)
		{
			final Map<String, Object> attribMap = describeClaim(attrib, personDataTypeMap);
			output.put(String.valueOf(attrib.getId()), attribMap);
		}

		return output;
	}

	/**
	 * Maps a claim's base fields, source, fixed value and group flags, plus a constant
	 * extldapdirurl label.
	 */
	private static Map<String, Object> describeClaim(OidcTokenAttrib attrib, Map<Long, PersonDataType> personDataTypeMap)
	{
		final Map<String, Object> map = toBaseMap(attrib);
		map.put("srcattrname", attrib.getSourceAttrName());
		map.put("fixedattrvalue", attrib.getFixedAttrValue());
		map.put("useinternalgroups", attrib.getUseInternalGroups());
		map.put("useexternalgroups", attrib.getUseExternalGroups());
		map.put("usemappedgroups", attrib.getUseMappedGroups());

		map.put("extldapdirurl", "SecSign ID Server");

		return map;
	}

	@Override
	protected Set<Integer> getAllowedMethods()
	{
		return GET_POST_PUT_METHODS;
	}

	@Override
	public StringBuilder getTemplateBuilder()
	{
		// A path parameter shows one claim's details; otherwise the create dialog is shown with
		// the claim list.
		if(this.isRedirectEnabled())
		{
			return renderClaimDetails();
		}
		else
			return renderClaimCreateForm();
	}

	/**
	 * Renders resultMap, the claim list, below the create dialog, with the dialog's fields left
	 * blank.
	 */
	private final StringBuilder renderClaimCreateForm()
	{
		final String patternUrl = "pattern/pattern_oidc_client_dialog_create_idtokenclaim.html";
		StringBuilder pattern = getPatternText(patternUrl);

		final StringBuilder list = this.renderMap(this.resultMap, "oidc_idtoken_claim", true);
		pattern.append(list);

		final Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%fixedattrvalue%", "");
		placeholders.put("%srcattrname%", "");
		placeholders.put("%name%", "");
		placeholders.put("%id%", "");
		StringUtils.fillPlaceholders(pattern, placeholders);
		return pattern;
	}

	/**
	 * Fills the dialog and details patterns from resultMap, which must hold one claim as returned
	 * by getClaimDetails.
	 */
	private final StringBuilder renderClaimDetails()
	{
		final String patternUrl = "pattern/pattern_oidc_client_dialog_create_idtokenclaim.html";
		final String detailsUrl = "pattern/pattern_oidc_idtoken_claim_details.html";

		final StringBuilder pattern = getPatternText(patternUrl);
		final StringBuilder details = getPatternText(detailsUrl);

		pattern.append(details);
		final Map<String, String> details2 = toStringMap(this.resultMap);
		StringUtils.fillPlaceholders(pattern, details2);

		return pattern;
	}

}

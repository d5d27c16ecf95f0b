package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.SamlAttrSrvProv;
import welroren.mobile.bo.SamlRespAttrib;

/**
 * Controller for all endpoints concerning SAML response attributes.
 */
public class SamlResponseAttributeResource extends SamlSetupBase
{
	/**
	 * Given a valid session, get either a list of all response attributes of an organization or details of one specific response attribute linked to that organization.
	 * <p>
	 * If the REST call included a parameter, it will be interpreted as the id of the response attribute.
	 * If details of that attribute should be obtained, it will be verified that the attribute does indeed belong to the organization,
	 * after which its data will be converted and set as the result map of this request handler, to be sent as a response.
	 */
	@Override
	protected void executeGet(AppContext appContext, Connection conn) throws SQLException, StatusException, ErrorCodeException
	{
		// With a path parameter it returns the details of that attribute id. Without one it lists
		// the organization's attributes.
		if (isRedirectEnabled())
			resultMap = getAttributeDetails(this.getParamLong(0), appContext, conn);
		else
			resultMap = listAttributes(appContext, conn);
	}

	/**
	 * Given a valid session, create a new response attribute based on the data sent as request parameters
	 * or update an existing response attribute with the id sent as first parameter. All other parameters are core to the settings of the attribute,
	 * for details on what data the attribute needs, check the implementation of the buildAttribute(...)-method.
	 * <p>
	 * The method checks whether the REST call included a parameter which it will interpret as the id of the response attribute.
	 * If so, the attribute with that Id will be changed according to the other parameters sent, otherwise a new attribute will be created.
	 * After the creation, the data of the response attribute will be returned as a response.
	 */
	@Override
	protected void executePost(AppContext appContext, Connection conn) throws SQLException, StatusException, ErrorCodeException
	{
		// An update leaves resultMap unchanged. Only a create puts the attribute description into
		// it.
		if (isRedirectEnabled())
			updateAttribute(this.getParamLong(0), appContext, conn);
		else
			resultMap = createAttribute(appContext, conn);
	}

	/**
	 * Given a valid session, delete response attributes from an organization.
	 * <p>
	 * The ids of the to-be-removed attributes are extracted from the REST call parameters.
	 */
	@Override
	protected void executePut(AppContext appContext, Connection conn) throws SQLException, StatusException, ErrorCodeException
	{
		if (isRedirectEnabled())
		{
			// A null id array deletes nothing and still returns normally. Ids are handled in
			// order, and an exception stops the loop at that id.
			Long[] ids = this.getParamLongArray(0);
			if (ids != null)
			{
				for (Long id : ids)
					deleteAttribute(id, appContext, conn);
			}
			return;
		}
		throw wrongParameterCountError();
	}

	/**
	 * Given a valid session and the id of a response attribute of the organization, update the entry with the parameters given.
	 * <p>
	 * Verifies the permissions, then sets up a basic response attribute entity bean with the new parameters of the attribute and updates
	 * the entry in the database with the corresponding DAO.
	 *
	 * @throws ErrorCodeException thrown if the attribute could not be updated, e.g. because of faulty parameters, or
	 * 							  insufficient permissions.
	 */
	private final void updateAttribute(Long id, AppContext appContext, Connection conn) throws ErrorCodeException, StatusException, SQLException
	{
		if (!accessChecker.hasPermission("welroren.secsignid.rest.v1.SAMLResponseAttribute.updateSamlResponseAttribute", (ProviderSupplier) appContext, conn))
			throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to update a saml response attribute.", 403);
		// This passes true, as create does, so the list of unset fields is built for updates too.
		SamlRespAttrib update = buildAttribute(true);

		SamlRespAttrib conditionalBo = new SamlRespAttrib();
		conditionalBo.setId(id);
		SamlRespAttribDao dao = new SamlRespAttribDao(appContext, getAuthContext());
		// Called only for its 403 on an attribute of another org. The condition bean carries
		// nothing but the id, so this check is what ties the update to the organization.
		findAttributeOfOrg(dao, id, "update", conn);
		try
		{
			dao.replaceBo(update, conditionalBo, conn);
		}
		catch (BoException e)
		{
			throw new ErrorCodeException("SAML response attribute could not be updated: " + e.getMessage(), 500, e);
		}
	}

	/**
	 * Given a valid session and an attribute id, deletes the attribute entry from the DB, if it is not assigned to a service provider.
	 *
	 * @throws ErrorCodeException thrown if the API user is not allowed to delete the attribute or if the attribute is still in use
	 */
	private final void deleteAttribute(Long remove, AppContext appContext, Connection conn) throws StatusException, SQLException, ErrorCodeException
	{
		if (!accessChecker.hasPermission("welroren.secsignid.rest.v1.SAMLResponseAttribute.deleteSamlResponseAttribute", (ProviderSupplier) appContext, conn))
			throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to delete a saml response attribute.",
										 403);
		Logger.logInfo("Deleting saml response attrbute with ID '" + remove + "'.");

		SamlAttrSrvProvDao transDao = new SamlAttrSrvProvDao(appContext, getAuthContext());
		SamlAttrSrvProv conditionalTrans = new SamlAttrSrvProv();
		conditionalTrans.setSamlRespAttribId(remove);
		// The in-use check comes before the ownership check, so an attribute that is still
		// assigned to a service provider reports "in use" whichever org owns it.
		if (transDao.countRows(conditionalTrans, conn) > 0)
			throw new ErrorCodeException("The saml response attribute is in use. Therefore it cannot be deleted",
										 403);

		SamlRespAttribDao dao = new SamlRespAttribDao(appContext, getAuthContext());
		dao.deleteBo(findAttributeOfOrg(dao, remove, "delete", conn), conn);
	}

	/**
	 * Given a valid session and a response attribute id that belongs to the organization, obtain all detail data of that attribute.
	 * <p>
	 * Verifies the permissions, then searches in the database for the attribute with the corresponding id and puts its data in a map, which will be
	 * ultimately sent as a response.
	 *
	 * @throws ErrorCodeException thrown if the API user's permissions are insufficient or the attribute belongs to another organization
	 */
	private final Map<String, Object> getAttributeDetails(Long id, AppContext appContext, Connection conn)
			throws ErrorCodeException, SQLException, StatusException
	{
		if (!accessChecker.hasPermission("welroren.secsignid.rest.v1.SAMLResponseAttribute.getSamlResponseAttributeDetails", (ProviderSupplier) appContext, conn))
			throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to get details of a saml response attribute.",
										 403);
		SamlRespAttribDao dao = new SamlRespAttribDao(appContext, getAuthContext());
		SamlRespAttrib attribBo = findAttributeOfOrg(dao, id, "get the details of", conn);

		Map<String, Object> result = describeRespAttrib(attribBo, loadPersonDataTypeMap(getOrgId(), conn));
		// The key is present with a null value, not left out.
		result.put("attrfrmttypename", null);
		return result;
	}

	/**
	 * Loads the response attribute with the given id and verifies that it belongs to the organization.
	 *
	 * @param action the action that the API user is not allowed to perform on an attribute of another org, e.g. "delete"
	 * @throws ErrorCodeException thrown if the attribute belongs to another organization
	 */
	private final SamlRespAttrib findAttributeOfOrg(SamlRespAttribDao dao, Long id, String action, Connection conn)
			throws ErrorCodeException, SQLException, StatusException
	{
		SamlRespAttrib attribBo = dao.findById(id, conn);

		// The org ids are compared with equals, because they are Long objects.
		if (!attribBo.getOrgId().equals(getOrgId()))
			throw new ErrorCodeException("User '" + accessChecker.getUserName() +
										 "' is not allowed to " + action + " saml response attribute of another org.", 403);

		return attribBo;
	}

	/**
	 * Given a valid session and request parameters sufficient to describe a new response attribute,
	 * create that attribute and add it to the organization's pool of response attributes.
	 * <p>
	 * Verifies the permissions, then sets up a basic response attribute entity bean with the procured parameters and inserts the new entry
	 * into the database with the corresponding DAO.
	 *
	 * @throws ErrorCodeException thrown whenever the API user is not allowed to create this attribute or if the attribute could not be stored.
	 */
	private final Map<String, Object> createAttribute(AppContext appContext, Connection conn) throws ErrorCodeException, StatusException, SQLException
	{
		if (!accessChecker.hasPermission("welroren.secsignid.rest.v1.SAMLResponseAttribute.createSAMLResponseAttribute", (ProviderSupplier) appContext, conn))
			throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to create a saml response attribute.",
										 403);
		SamlRespAttrib insert = buildAttribute(true);

		SamlRespAttribDao dao = new SamlRespAttribDao(appContext, getAuthContext());
		try
		{
			dao.upsertBo(insert, conn);
			return describeRespAttrib(insert, loadPersonDataTypeMap(getOrgId(), conn));
		}
		catch (BoException e)
		{
			throw new ErrorCodeException("SAML response attribute could not be created: " + e.getMessage(), 500, e);
		}
	}

	/**
	 * Given a set of parameters from the request, create a SamlRespAttrib entity bean.
	 * <p>
	 * Throws an exception if no name is given or the multivalue flag cannot be parsed.
	 *
	 * @param create whether the fields left unset by the parameters are listed on the bean
	 * @throws ErrorCodeException if validation for the parameters fails
	 */
	private final SamlRespAttrib buildAttribute(boolean create) throws ErrorCodeException
	{
		String name = this.getParameter("name");
		// A name made only of whitespace also counts as missing.
		if (StringUtils.isBlank(name))
			throw new ErrorCodeException("No name for saml response attribute given", 400);
		Boolean multiValue = null;
		try
		{
			String multiValueStr = getParameter("multivalue");
			// A blank multivalue leaves the flag null. Boolean.valueOf gives true only for "true"
			// in any case, and false for any other text.
			if (!StringUtils.isBlank(multiValueStr))
			{
				multiValue = Boolean.valueOf(multiValueStr);
			}
		}
		catch (Exception ex)
		{
			throw new ErrorCodeException("Cannot parse extldapdir and attrfrmttype values: " + ex.getMessage(), 400, ex);
		}
		String srcAttrName = getParameter("srcattrname");
		String fixedAttrName = getParameter("fixedattrname");

		SamlRespAttrib ldapAttr = new SamlRespAttrib();
		ldapAttr.setOrgId(getOrgId());
		ldapAttr.setName(name);
		ldapAttr.setSourceAttrName(srcAttrName);
		ldapAttr.setFixedAttrValue(fixedAttrName);
		ldapAttr.setMultiValue(multiValue);

		// The group flags are read only when the source is "group". A checkbox value of "on" means
		// true, and anything else, absence included, means false.
		if ("group".equals(srcAttrName))
		{
			boolean useIntGroups = "on".equals(this.getParameter("useInternalGroups"));
			boolean useExtGroups = "on".equals(this.getParameter("useExternalGroups"));
			boolean useMapGroups = "on".equals(this.getParameter("useMappedGroups"));
			ldapAttr.setUseInternalGroups(useIntGroups);
			ldapAttr.setUseExternalGroups(useExtGroups);
			ldapAttr.setUseMappedGroups(useMapGroups);
		}
		// Only null counts as unset here, not blank. Source null and fixed value null: the source
		// and group fields are listed twice, plus FixedAttrValue. Source "group" with fixed value
		// null: only FixedAttrValue. Source "mail" with fixed value null: FixedAttrValue,
		// SourceAttrName and the three group flags.
		if (create)
		{
			List<String> requiredFields = new ArrayList<>();

			if (srcAttrName == null)
			{
				requiredFields.add("SourceAttrName");
				requiredFields.add("UseInternalGroups");
				requiredFields.add("UseExternalGroups");
				requiredFields.add("UseMappedGroups");
			}
			if (fixedAttrName == null)
			{
				requiredFields.add("FixedAttrValue");
				if (!"group".equals(srcAttrName))
				{
					requiredFields.add("SourceAttrName");
					requiredFields.add("UseInternalGroups");
					requiredFields.add("UseExternalGroups");
					requiredFields.add("UseMappedGroups");
				}
			}

			if (!requiredFields.isEmpty())
				ldapAttr.setNullAttributes(requiredFields.toArray(new String[0]));
		}

		return ldapAttr;
	}

	@Override
	protected Set<Integer> getAllowedMethods()
	{
		return methodsGetPostPut;
	}

	/**
	 * Get a template describing either a create dialog for the creation of a response attribute or the details of that attribute,
	 * depending on whether the REST call included parameters to get details.
	 *
	 * @return If there are no such parameters, the create dialog template is loaded, otherwise the details are added to that template.
	 */
	@Override
	public StringBuilder getTemplateBuilder()
	{
		if (isRedirectEnabled())
		{
			return detailsDialog();
		}
		else
		{
			return createDialog();
		}
	}

	/**
	 * Build the create dialog and fill it with the current result data.
	 *
	 * @return buffer describing the create dialog
	 */
	private final StringBuilder createDialog()
	{
		StringBuilder buf = getPatternText("pattern/pattern_saml_servprov_dialog_create_samlrespattr.html");
		// The multivalue marking has to happen before renderMap, so the rendered map includes it.
		markMultivalue(resultMap);
		buf.append(renderMap(resultMap, "saml_resp_attr", true));

		Map<String, String> map = new HashMap<>();
		// The create dialog always starts with multivalue "false".
		map.put("%multivalue%", "false");

		StringUtils.replaceTokens(buf, map);

		return buf;
	}

	/**
	 * Based on the template of the create dialog, add the details template and the data of the attribute for which the details
	 * were requested.
	 *
	 * @return buffer describing the details dialog
	 */
	private final StringBuilder detailsDialog()
	{
		StringBuilder buf = getPatternText("pattern/pattern_saml_servprov_dialog_create_samlrespattr.html");
		buf.append(getPatternText("pattern/pattern_saml_resp_attr_details.html"));

		Map<String, String> map = toStringMap(resultMap);

		// resultMap's "multivalue" has to be a Boolean or null, or this cast throws. Null and
		// false both leave the box unchecked.
		Boolean multiValue = (Boolean) resultMap.get("multivalue");
		if (Boolean.TRUE.equals(multiValue))
			map.put("%multivalueactive%", "checked");
		else
			map.put("%multivalueactive%", "");

		StringUtils.replaceTokens(buf, map);
		return buf;
	}


}

/*
 * Serves a fixed, read-only catalogue of five SAML service-provider setup descriptors through a
 * GET-only REST handler. After a permission check, GET either fetches remote SAML metadata XML,
 * returns one descriptor by id, or returns all descriptors keyed by display name; which of these
 * runs depends on isRedirectEnabled and the first path parameter. getTemplateBuilder walks the
 * same catalogue to build an HTML page, adding one fragment and one button per descriptor, then
 * fills the page-wide placeholders and translates the result.
 */
package seltato;

import java.io.IOException;
import java.sql.Connection;
import java.text.ParseException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A simple controller to collect informations on the types of SAML service providers and supported applications to integrate.
 */
public class SamlSetupResource extends RestRequestHandler
{
	/**
	 * Built once in the static block and shared by every request; the backing LinkedHashMap keeps
	 * ids 1 to 5 in insertion order, which fixes the order of sections on the page.
	 */
	private static Map<Integer, SamlAppDescriptor> setupTypes;

	static
	{
		Map<Integer, SamlAppDescriptor> modifySetups = new LinkedHashMap<>();
		// Each key repeats the descriptor's first constructor argument, so a lookup by id in
		// getSetupType finds the matching descriptor.
		modifySetups.put(1, new SamlAppDescriptor(1,
												  "Atlassian Cloud",    "pattern/pattern_saml_setup_atlassian_cloud.html",
												  "email",  new int[]{2,4,5},   "60000010"));
		modifySetups.put(2, new SamlAppDescriptor(2,
												  "Atlassian Onpremise",    "pattern/pattern_saml_setup_atlassian_onpremise.html",
												  "secSignID",  new int[]{1,4,5},   "60000030"));
		modifySetups.put(3, new SamlAppDescriptor(3,
												  "Azure Office365",    "pattern/pattern_saml_setup_office365_azure_part1.html",
												  "secSignID",  new int[]{1},   "60000108"));
		modifySetups.put(4, new SamlAppDescriptor(4,
												  "Azure Office365 Part2",    "pattern/pattern_saml_setup_office365_azure_part2.html",
												  null,  new int[]{},   "60000109"));
		modifySetups.put(5, new SamlAppDescriptor(5,
												  "Other SAML Service Provider",    "pattern/pattern_saml_setup_third_party.html",
												  null,  new int[]{},   "60000045"));

		setupTypes = Collections.unmodifiableMap(modifySetups);
	}

	@Override
	protected void executeGet(AppContext appContext, Connection conn) throws StatusException, ErrorCodeException
	{
		// The check runs before any branch, so a user without permission gets 403 even for a
		// metadata fetch.
		if (!accessChecker.hasPermission("welroren.secsignid.rest.v1.SAMLSetup.getSupportedSAMLSetups", (ProviderSupplier) appContext, conn))
			throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to create a SAML Service Provider!", 403);

		if (isRedirectEnabled())
		{
			// Only the literal segment loadmetadataxml selects the fetch; any other first
			// parameter is read as a setup id.
			if (this.getParam(0).equalsIgnoreCase("loadmetadataxml"))
			{
				String metadataUrl = getParameter("metadataUrl");
				// Without metadataUrl nothing is added, and resultMap keeps whatever it already
				// held.
				if (metadataUrl != null)
				{
					Map<String, String> header = new HashMap<String, String>();
					header.put("Accept", "text/xml");
					try
					{
						// Redirects are not followed, so the bytes come only from the given
						// address.
						byte[] response = new CodeGrantExchange(metadataUrl, 60, header, new byte[0], "text/xml", null).setFollowRedirects(false).execute();
						String data = new String(response);
						// Only SAML metadata is handed back, no other content of the address.
						String root = XmlParser.parse(data, null, null, false).getName();
						// Any root element other than these two is rejected with 400, even if the
						// response is well-formed XML.
						if (!root.equals("EntityDescriptor") && !root.equals("EntitiesDescriptor"))
							throw new ErrorCodeException("No SAML metadata at: " + metadataUrl, 400);
						resultMap.put("xml", data);
					}
					catch (IOException ex)
					{
						// An unreachable address gives 500, while unparsable content gives 400
						// below, so a client can tell the two apart.
						throw new ErrorCodeException("Failed to load metadata XML from: " + metadataUrl, 500, ex);
					}
					catch (ParseException ex)
					{
						throw new ErrorCodeException("No SAML metadata at: " + metadataUrl, 400, ex);
					}
				}
			}
			else
				resultMap = getSetupType(this.getParamInt(0)).toMap();
		}
		else resultMap = buildSetupMap();
	}

	/**
	 * Returns null for an id outside the catalogue.
	 */
	private static SamlAppDescriptor getSetupType(Integer setupTypeId)
	{
		return getSetupTypes().get(setupTypeId);
	}

	/**
	 * Build a simple Map of SAML setups such that key = name of the setup and value = map with the data to describe the setup in a template.
	 */
	protected static Map<String, Object> buildSetupMap()
	{
		// Keyed by display name, so two descriptors with the same name would collapse into one
		// entry; the five names here differ.
		Map<String, Object> result = new HashMap<>();

		for (SamlAppDescriptor settings : getSetupTypes().values())
		{
			result.put(settings.getDisplayName(), settings.toMap());
		}

		return result;
	}

	@Override
	protected void executePost(AppContext appContext, Connection conn) throws ErrorCodeException
	{
		// POST and PUT are always rejected, matching the GET-only set from getAllowedMethods.
		throw methodNotAllowedError();
	}

	@Override
	protected void executePut(AppContext appContext, Connection conn) throws ErrorCodeException
	{
		throw methodNotAllowedError();
	}

	@Override
	protected Set<Integer> getAllowedMethods()
	{
		return methodsGet;
	}

	/**
	 * Get all the SAML setup types configured for use in the application.
	 */
	private static Map<Integer, SamlAppDescriptor> getSetupTypes()
	{
		return setupTypes;
	}

	/**
	 * Placeholders: %BASE_URL%, %SAML_URL%, %CERT_EXPIRE_OFFSET%
	 */
	@Override
	public StringBuilder getTemplateBuilder()
	{
		StringBuilder master = getPatternText("pattern/pattern_saml_setup_list.html");
		master.append(getPatternText("pattern/pattern_saml_setup_listhead.html"));
		StringBuilder squareTemplate = getPatternText("pattern/pattern_saml_setup_square.html");

		/* Build up the page by collecting from different templates first */
		for (SamlAppDescriptor settings : getSetupTypes().values())
		{
			// replaceTokens edits its builder in place, so each button starts from a fresh copy of
			// squareTemplate; otherwise later buttons would keep the first descriptor's values.
			Map<String, String> map = toStringMap(settings.toMap());
			StringBuilder setupFrag = getPatternText(settings.getPath());
			StringUtils.replaceTokens(setupFrag, map);
			master.append(setupFrag);

			StringBuilder buttonFrag = new StringBuilder(squareTemplate);
			StringUtils.replaceTokens(buttonFrag, map);
			master.append(buttonFrag);
		}

		/* Add additional placeholders */
		Map<String, String> map = new HashMap<>();
		map.put("%CERT_EXPIRE_OFFSET%", "4");
		// On ParseException the error is only logged and the page is still built, without
		// %SAML_URL% and/or %BASE_URL% in the map.
		try
		{
			// The metadata URL uses getOrgId, while the base URL below uses getEffectiveOrgId.
			map.put("%SAML_URL%", SamlSession.buildMetadataUrl(getOrgId()));
			map.put("%BASE_URL%", OrgConfigDao.getBaseUrl(getEffectiveOrgId()));
		}
		catch (ParseException e)
		{
			Logger.logException(e);
		}
		master.append(getPatternText("pattern/pattern_saml_setup_listend.html"));
		// Replacement runs after the closing fragment is appended, so that fragment's placeholders
		// are filled too.
		StringUtils.replacePlaceholders(master, map, false);
		return translateTemplate(master);
	}
}

/*
 * Serves remote signature providers of the caller's organisation over REST: GET returns one
 * provider's details or the whole list, POST creates a provider or updates it or its active flag,
 * and PUT deletes one. Every method branches on isRedirectEnabled, and in the true branch it reads
 * the first path parameter as the provider id. Each action first checks its own access right
 * through AccessChecker. Posted form parameters become a RemoteSigProv in buildProvider, whose
 * required fields depend on the type id, and checkConnection tests the settings before anything is
 * stored. Results go into the inherited resultMap, which getTemplateBuilder renders into HTML
 * templates.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.secpki.bo.RemoteSigProv;
import welroren.secpki.bo.SoftSignUnit;

/**
 * Rest handler for handling all request to get/create/update/delete remote signature providers.
 *
 */

public class RemoteSigProvResource extends RestRequestHandler {

	@Override
	protected void executeGet(AppContext ctx, Connection con) throws SQLException, StatusException, ErrorCodeException {

		// Detail branch: the provider is looked up by the path id within the organisation from
		// getOrgId().
		if(super.isRedirectEnabled()) {			

			if(!AccessChecker.isAllowed("welroren.secsignid.rest.v1.RemoteSignatureProvider.getRemoteSignatureProviderDetails", (ProviderSupplier) ctx, con)){
				throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to get details of a remote signature provider.", 403);
			}
			Long id = super.getParamLong(0);
			SoftSignUnit su;



			RemoteSigProv rsp = SecPkiSessionRegistry.getInstance().getRemoteSigProvService().getProv(id, getOrgId());

			resultMap = remoteSigProvToMap(rsp, ctx);

			// Account and basic auth credentials are added only when isGetAllowed holds; otherwise
			// the detail map carries just what remoteSigProvToMap produces.
			if(isGetAllowed()) {
				resultMap.put("partneraccount", rsp.getPartnerAccount());
				resultMap.put("partneraccountpwd", rsp.getPartnerAccountPwd());
				resultMap.put("httpbasicauthuser",rsp.getHttpBasicAuthUser());
				resultMap.put("httpbasicauthpwd", rsp.getHttpBasicAuthPwd());
			}



			// A linked sign unit is optional. If one is set but cannot be loaded, any exception is
			// reported as 404 instead of the original error.
			if(rsp.getSignUnitId() != null) {
				try {
					su = SecPkiSessionRegistry.getInstance().getSoftSignUnitService().getSoftSignUnit(rsp.getSignUnitId(), getOrgId());
				} catch (Exception e) {
					throw new ErrorCodeException("SoftSignUnit could not be found", 404, e);
				}

				resultMap.put("signunit", softSignUnitToMap(su, false));
			}						

		} else {
			if(!AccessChecker.isAllowed("welroren.secsignid.rest.v1.RemoteSignatureProvider.getRemoteSignatureProviderList", (ProviderSupplier) ctx, con)){
				throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to get list of remote signature provider.", 403);
			}

			// Boolean.valueOf yields true only for a case-insensitive "true", so a missing
			// activeonly or a value like "yes" passes false to listProvs.
			Boolean activeOnly = Boolean.valueOf(getParameter("activeonly"));
			List<RemoteSigProv> rsps = SecPkiSessionRegistry.getInstance().getRemoteSigProvService().listProvs(activeOnly, getOrgId());

			for (RemoteSigProv rsp : rsps) {			
				// Keyed by the provider id as a string; getTemplateBuilder later sorts these keys
				// for the list page.
				resultMap.put(rsp.getId().toString(), remoteSigProvToMap(rsp, ctx));
			}
		}
	}

	@Override
	protected void executePost(AppContext ctx, Connection con) throws SQLException, StatusException, ErrorCodeException {
		if(isRedirectEnabled()) {
			Long id = getParamLong(0);
			String update = getParameter("update");
			// Only update=status, in any case, takes the status path. Boolean.parseBoolean then
			// treats anything but "true" as false, so a missing active parameter deactivates the
			// provider. Any other update value, or none, runs a full update.
			if("status".equalsIgnoreCase(update)) {
				boolean active = Boolean.parseBoolean(getParameter("active"));						
				updateStatus(id, active, ctx, con);
			} else {
				updateProvider(id, ctx, con);
			}

		} else {
			createProvider(ctx, con);
		}

		// Reached only when the chosen action threw nothing, so a failed create or update leaves
		// the cache as it was.
		getContextBean().resetProviderCache();

	}

	@Override
	protected void executePut(AppContext ctx, Connection con) throws ErrorCodeException, SQLException, StatusException {

		// PUT on a single provider deletes it; without a path id it is rejected as a parameter
		// count error.
		if(isRedirectEnabled()) {

			if(!AccessChecker.isAllowed("welroren.secsignid.rest.v1.RemoteSignatureProvider.deleteRemoteSignatureProvider", (ProviderSupplier) ctx, con)){
				throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to delete a remote signature provider.", 403);
			}
			Long id = super.getParamLong(0);		

			SecPkiSessionRegistry.getInstance().getRemoteSigProvService().deleteProv(id, getOrgId());
			getContextBean().resetProviderCache();


		} else    	
			throw wrongParameterCountError();

	}


	/**
	 * Check that the posted data is valid and contains all data needed. 
	 * 
	 * @param typeId the type of the remote signature provider
	 * @param isUpdate whether the missing fields are recorded in the result
	 * @return the new or updated RemoteSigProv
	 * @throws ErrorCodeException
	 */
	private final RemoteSigProv buildProvider(int typeId, boolean isUpdate) throws ErrorCodeException {

		String tmpValue;
		// Names of fields the built provider does not carry, either because they do not apply to
		// its type or because an optional parameter was empty.
		ArrayList<String> missingFields = new ArrayList<String>();

		RemoteSigProv provider = new RemoteSigProv();
		// Every provider starts with the caller's organisation, not deleted, and with the eIDAS
		// switch on; only the type 3/4 branch overrides that switch. The three signature-level
		// flags come from the parameters via Boolean.valueOf, so only "true" enables one.
		provider.setOrgId(getOrgId());
		provider.setTypeId(Long.valueOf(typeId));		

		tmpValue = getParameter("remotesigprovname");
		// A blank name is not an error here; it is only recorded as missing.
		if(StringUtils.hasText(tmpValue)) {
			provider.setName(tmpValue);
		} else {
			missingFields.add("name");
		}				
		provider.setDeleted(false);
		provider.setAdvancedSigAllowed(Boolean.valueOf(getParameter("advancedsigallowed")));				
		provider.setQualSigAllowed( Boolean.valueOf( getParameter("qualsigallowed") ));				
		provider.setDigSealSigAllowed(Boolean.valueOf(getParameter("digsealsigallowed")));
		provider.setEidasSwitch(true);

		// Each branch first lists the fields that do not apply to its type, then reads its own
		// parameters. An empty required parameter ends the request with 400, while an empty
		// optional one is added to the missing list instead.
		if (RemSigProvTypeService.isSignMe(typeId)) {


			missingFields.add("signUrl");
			missingFields.add("pendingUrl");
			missingFields.add("verifyEvidenceUrl");
			missingFields.add("mabRedirectUri");
			missingFields.add("mabWellKnownUrl");
			missingFields.add("mabClientId");
			missingFields.add("mabClientSecret");
			missingFields.add("claimedIdentity");
			missingFields.add("cloudSigCBaseUrl");
			missingFields.add("cloudsigcaccountid");


			tmpValue = getParameter("signmeapiurl");
			if(StringUtils.isEmpty(tmpValue)) {
				throw new ErrorCodeException("No signme api url given.", 400);
			} 				
			provider.setSignMeApiUrl(tmpValue);

			tmpValue = getParameter("signmeweburl");
			if(StringUtils.isEmpty(tmpValue)) {
				throw new ErrorCodeException("No signme web url given.", 400);
			}
			provider.setSignMeWebUrl(tmpValue);

			tmpValue = getParameter("partnerrole");
			if(StringUtils.isEmpty(tmpValue)) {
				throw new ErrorCodeException("No signme partner role given.", 400);
			}
			provider.setPartnerRole(tmpValue);

			tmpValue = getParameter("partneraccount");
			if(StringUtils.isEmpty(tmpValue)) {
				throw new ErrorCodeException("No signme partner account given.", 400);
			}
			provider.setPartnerAccount(tmpValue);

			tmpValue = getParameter("partneraccountpwd");
			if(StringUtils.isEmpty(tmpValue)) {
				throw new ErrorCodeException("No signme partner account password given.", 400);
			}
			provider.setPartnerAccountPwd(tmpValue);

			tmpValue = getParameter("httpbasicauthuser");
			if(StringUtils.isEmpty(tmpValue)) {
				throw new ErrorCodeException("No signme http basic auth user given.", 400);
			}
			provider.setHttpBasicAuthUser(tmpValue);

			tmpValue = getParameter("httpbasicauthpwd");
			if(StringUtils.isEmpty(tmpValue)) {
				throw new ErrorCodeException("No signme http basic auth password given.", 400);
			}
			provider.setHttpBasicAuthPwd(tmpValue);

			// An empty preferred identity verification type falls back to FT_E_ID, the same
			// default the type resource offers for types 1 and 2.
			tmpValue = getParameter("prefidentvertype");

			if(StringUtils.isEmpty(tmpValue)) {
				tmpValue = "FT_E_ID";
			}

			provider.setPrefIdentVerType(tmpValue);

		} else if (typeId == 5) {
			missingFields.add("signmeApiUrl");
			missingFields.add("signmeWebUrl");
			missingFields.add("prefIdentVerType");
			missingFields.add("partnerRole");
			missingFields.add("partnerAccount");
			missingFields.add("partnerAccountPwd");
			missingFields.add("httpBasicAuthUser");
			missingFields.add("httpBasicAuthPwd");
			missingFields.add("pendingUrl");
			missingFields.add("verifyEvidenceUrl");
			missingFields.add("mabRedirectUri");
			missingFields.add("mabWellKnownUrl");
			missingFields.add("mabClientId");
			missingFields.add("mabClientSecret");
			missingFields.add("claimedIdentity");
			missingFields.add("signUnitId");
			missingFields.add("cloudSigCBaseUrl");

			tmpValue = getParameter("dsasignurl");
			if(StringUtils.isEmpty(tmpValue)) {
				throw new ErrorCodeException("No Docusign DSN sign URL (DSA host name) given.", 400);
			} 				
			provider.setSignUrl(tmpValue);

		} else if (typeId == 4 || typeId == 3) {
			missingFields.add("signmeApiUrl");
			missingFields.add("signmeWebUrl");
			missingFields.add("prefIdentVerType");
			missingFields.add("httpBasicAuthUser");
			missingFields.add("httpBasicAuthPwd");			
			missingFields.add("partnerRole");
			missingFields.add("partnerAccount");
			missingFields.add("partnerAccountPwd");


			missingFields.add("cloudSigCBaseUrl");
			missingFields.add("cloudsigcaccountid");


			tmpValue = getParameter("signurl");
			if(StringUtils.isEmpty(tmpValue)) {
				throw new ErrorCodeException("No swisscom sign url given.", 400);
			}						
			provider.setSignUrl(tmpValue);

			tmpValue = getParameter("pendingurl");
			if(StringUtils.isEmpty(tmpValue)) {
				throw new ErrorCodeException("No swisscom pending url given.", 400);
			}						
			provider.setPendingUrl(tmpValue);

			tmpValue = getParameter("verifyevidenceurl");
			if(StringUtils.isEmpty(tmpValue)) {
				throw new ErrorCodeException("No swisscom verify evidence url given.", 400);
			}						
			provider.setVerifyEvidenceUrl(tmpValue);

			tmpValue = getParameter("mabredirecturi");
			if(StringUtils.isEmpty(tmpValue)) {
				// Optional fields are recorded in the lower-case spelling of their parameter,
				// unlike the camel-case names listed at the start of the branch.
				missingFields.add("mabredirecturi");
			} else {
				provider.setMabRedirectUri(tmpValue);
			}


			tmpValue = getParameter("mabwellknownurl");
			if(StringUtils.isEmpty(tmpValue)) {
				throw new ErrorCodeException("No swisscom MAB well known URL given.", 400);
			} 				
			provider.setMabWellKnownUrl(tmpValue);

			tmpValue = getParameter("mabclientid");
			if(StringUtils.isEmpty(tmpValue)) {
				missingFields.add("mabclientid");
			} else {
				provider.setMabClientId(tmpValue);
			}


			tmpValue = getParameter("mabclientsecret");
			if(StringUtils.isEmpty(tmpValue)) {
				missingFields.add("mabclientsecret");
			} else {
				provider.setMabClientSecret(tmpValue);
			}

			tmpValue = getParameter("mabeidas");
			if(StringUtils.isEmpty(tmpValue)) {
				throw new ErrorCodeException("No swisscom MAB eIDAS/ETSI switch value given.", 400);
			} 				
			// With Boolean.valueOf, any non-empty value other than "true", e.g. "no", turns the
			// switch off.
			provider.setEidasSwitch(Boolean.valueOf(tmpValue));


			tmpValue = getParameter("claimedidentity");
			if(StringUtils.isEmpty(tmpValue)) {
				missingFields.add("claimedidentity");
			} else {
				provider.setClaimedIdentity(tmpValue);
			}				

		} else if (typeId == 7) {

			missingFields.add("signmeApiUrl");
			missingFields.add("signmeWebUrl");
			missingFields.add("prefIdentVerType");
			missingFields.add("partnerRole");
			missingFields.add("partnerAccount");
			missingFields.add("partnerAccountPwd");
			missingFields.add("httpBasicAuthUser");
			missingFields.add("httpBasicAuthPwd");
			missingFields.add("pendingUrl");
			missingFields.add("verifyEvidenceUrl");
			missingFields.add("mabWellKnownUrl");
			missingFields.add("claimedIdentity");
			missingFields.add("signUnitId");

			// Type 7 requires the base URL; the account id, redirect URI, client id and secret are
			// optional.
			tmpValue = getParameter("cloudsigcbaseurl");
			if(StringUtils.isEmpty(tmpValue)) {
				throw new ErrorCodeException("No CSC API base URL.", 400);
			} 				
			provider.setCloudSigCBaseUrl(tmpValue);

			tmpValue = getParameter("cloudsigcaccountid");
			if(StringUtils.isEmpty(tmpValue)) {
				missingFields.add("cloudsigcaccountid");
			} else {
				provider.setCloudSigcAccountId(tmpValue);
			}

			tmpValue = getParameter("mabredirecturi");
			if(StringUtils.isEmpty(tmpValue)) {
				missingFields.add("mabredirecturi");
			} else {
				provider.setMabRedirectUri(tmpValue);
			}

			tmpValue = getParameter("mabclientid");
			if(StringUtils.isEmpty(tmpValue)) {
				missingFields.add("mabclientid");
			} else {
				provider.setMabClientId(tmpValue);
			}

			tmpValue = getParameter("mabclientsecret");
			if(StringUtils.isEmpty(tmpValue)) {
				missingFields.add("mabclientsecret");
			} else {
				provider.setMabClientSecret(tmpValue);
			}

		} else {
			// Any other type id, e.g. 6, rejects the request.
			throw unknownPostedParameterError();
		}

		// Only updates keep the list, and only when it is non-empty, so saveProv receives it with
		// the posted provider; on create it is dropped.
		if(isUpdate && !missingFields.isEmpty()) {
			provider.setMissingFields(missingFields.toArray(new String[0]));
		}

		return provider;
	}

	/**
	 * Create a new, initially inactive remote signature provider from the posted data,
	 * check its connection, save it and activate it.
	 * 
	 * @return the created remote signature provider
	 * @throws ErrorCodeException
	 * @throws SQLException
	 * @throws StatusException
	 */
	private final Map<String,Object> createProvider(AppContext ctx, Connection con) throws ErrorCodeException, SQLException, StatusException {		
		if(!AccessChecker.isAllowed("welroren.secsignid.rest.v1.RemoteSignatureProvider.createRemoteSignatureProvider", (ProviderSupplier) ctx, con)){
			throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to create a remote signature provider.", 403);
		}

		// Integer.parseInt throws NumberFormatException for a missing or non-numeric
		// remotesigprovtypeid, and that exception is not turned into an ErrorCodeException here.
		int remoteSigProvTypeId = Integer.parseInt(getParameter("remotesigprovtypeid"));

		RemoteSigProv remSigProv = buildProvider(remoteSigProvTypeId, false);
		// The provider stays inactive while it is checked and stored, and setStatus activates it
		// only after both have succeeded. If that last step fails, the provider remains stored but
		// inactive.
		remSigProv.setActive(false);

		// For types matched by the first type check the sign unit is mandatory; for those matched
		// by the second it is optional. A non-numeric id gives 400 in both cases.
		if (RemSigProvTypeService.isSwisscom(remoteSigProvTypeId)) {
			String unitId = getParameter("signunit");

			if(StringUtils.isEmpty(unitId)) {
				throw new ErrorCodeException("No signunit specified for TLS auth for swisscom.", 400);
			}
			try {
				remSigProv.setSignUnitId(Long.valueOf(unitId));
			} catch (NumberFormatException e) {
				throw new ErrorCodeException("Given signunit id specified for TLS auth for swisscom is not a number: " + e.getMessage() , 400, e);
			}			
		} else if (RemSigProvTypeService.isSignMe(remoteSigProvTypeId)) {
			String unitId = getParameter("signunit");
			if(StringUtils.hasText(unitId)) {
				try {
					remSigProv.setSignUnitId(Long.valueOf(unitId));
				} catch (NumberFormatException e) {
					throw new ErrorCodeException("Given signunit id specified for TLS auth for signme is not a number: " + e.getMessage() , 400, e);
				}					
			}
		}

		// Runs before anything is stored, so a failed check leaves no provider behind.
		this.checkConnection(remSigProv, ctx, con);

		SecPkiSessionRegistry.getInstance().getRemoteSigProvService().updateProv(remSigProv, getOrgId());				

		this.setStatus(remSigProv.getId(), true, ctx, con);

		return remoteSigProvToMap(remSigProv, ctx);	
	}

	/**
	 * Update a remote signature provider. The connection of the merged provider is checked before the update.
	 * 
	 * @param remSigProvId is the parameter of the resource (PATH)
	 * @return the stored remote signature provider
	 * 
	 * @throws ErrorCodeException
	 * @throws SQLException
	 * @throws StatusException
	 */
	private final Map<String,Object> updateProvider(Long remSigProvId, AppContext ctx, Connection con) throws ErrorCodeException, SQLException, StatusException {

		if(!AccessChecker.isAllowed("welroren.secsignid.rest.v1.RemoteSignatureProvider.updateRemoteSignatureProvider", (ProviderSupplier) ctx, con)){
			throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to update the remote signature provider.", 403);
		}

		// A null id is rejected before any lookup.
		if(remSigProvId == null) {
			throw new ErrorCodeException("Cannot update remote signature provider. remoteSigProvId is null.", 400);
		}

		RemoteSigProv persistedProvider = SecPkiSessionRegistry.getInstance().getRemoteSigProvService().getProv(remSigProvId, getOrgId());

		//get new data
		RemoteSigProv newProvider = buildProvider(persistedProvider.getTypeId().intValue(), true);

		// Same sign unit rules as on create, except that in the optional case a missing id is
		// recorded as signunitid among the missing fields.
		if (RemSigProvTypeService.isSwisscom(persistedProvider.getTypeId())) {
			String unitId = getParameter("signunit");

			if(StringUtils.isEmpty(unitId)) {
				throw new ErrorCodeException("No signunit specified for TLS auth for swisscom.", 400);
			}
			try {
				newProvider.setSignUnitId(Long.valueOf(unitId));
			} catch (NumberFormatException e) {
				throw new ErrorCodeException("Given signunit id specified for TLS auth for swisscom is not a number: " + e.getMessage() , 400, e);
			}			
		} else if (RemSigProvTypeService.isSignMe((Number) persistedProvider.getTypeId())) {
			String unitId = getParameter("signunit");
			if(StringUtils.hasText(unitId)) {
				try {
					newProvider.setSignUnitId(Long.valueOf(unitId));
				} catch (NumberFormatException e) {
					throw new ErrorCodeException("Given signunit id specified for TLS auth for signme is not a number: " + e.getMessage() , 400, e);
				}					
			} else {
				newProvider.addMissingField("signunitid");
			}
		}

		// A fresh object receives the stored settings first and the posted ones second, so the
		// connection check runs on the merged provider.
		RemoteSigProv remoteProvider = new RemoteSigProv();
		BusinessLogic.copyBoOptional(persistedProvider, remoteProvider, true);
		BusinessLogic.copyBoOptional(newProvider, remoteProvider, true);

		checkConnection(remoteProvider, ctx, con);

		// Only the posted provider, with its missing-field list, is handed to saveProv, not the
		// merged copy.
		SecPkiSessionRegistry.getInstance().getRemoteSigProvService().saveProv(remSigProvId, getOrgId(), newProvider);

		return remoteSigProvToMap(persistedProvider, ctx);
	}

	/**
	 * Update the active status of a remote provider. 
	 * 
	 * @throws ErrorCodeException
	 * @throws SQLException
	 * @throws StatusException
	 */
	protected void updateStatus(Long remoteSigProvId, boolean active, AppContext ctx, Connection con) throws ErrorCodeException, SQLException, StatusException {
		// Requires the same permission as a full update. setStatus below makes the change without
		// any check, which is how createProvider activates a provider it has just stored.
		if(!AccessChecker.isAllowed("welroren.secsignid.rest.v1.RemoteSignatureProvider.updateRemoteSignatureProvider", (ProviderSupplier) ctx, con)){
			throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to update the status of a remote signature provider.", 403);
		}

		setStatus(remoteSigProvId, active, ctx, con);

	}

	protected void setStatus(Long remoteSigProvId, boolean active, AppContext ctx, Connection con) throws ErrorCodeException, SQLException, StatusException {
		SecPkiSessionRegistry.getInstance().getRemoteSigProvService().setProvFlag(remoteSigProvId, getOrgId(), active);
	}

	protected void checkConnection(RemoteSigProv remoteSigProv, AppContext ctx, Connection con) throws ErrorCodeException, StatusException {
		if(remoteSigProv == null) {
			throw new ErrorCodeException("Cannot check connection to remote signature provider. remoteSigProv is null.", 400);
		} 

		// Type ids group as in getIconName. Types 1 and 2 open a remote session, 5 only logs, 3
		// and 4 are not checked, 7 builds an API client, and any other id gives 501.
		switch (remoteSigProv.getTypeId().intValue()) {
		case 1:
		case 2:
			RemoteSignMeProcess process = RemoteSignMeProcess.fromRemoteProvider(remoteSigProv);
			try {
				process.openSession();
			} catch(SignMeException e) {
				String info = e.getMessage();
				// An error whose message mentions 401 or Unauthorized is passed on as 401 and any
				// other as 400, with the message in the handler's locale language.
				if(info.contains("401")||info.contains("Unauthorized")) {
					throw new ErrorCodeException(e.getMessageFor(this.getLocale().getLanguage()), 401, e);
				} else {
					throw new ErrorCodeException(e.getMessageFor(this.getLocale().getLanguage()), 400, e);
				}

			}
			break;

		case 5:
			String dsaUrlRaw = remoteSigProv.getDsaUrl();

			try {
				String restApiVersion = "restApiVersion";

				Logger.logVerbose("The Docusign signature appliance at " + dsaUrlRaw + " supports the REST API version " + restApiVersion);
			} catch(Exception e) {
				throw new ErrorCodeException("Could not retrieve the REST API version of the DSA at " + dsaUrlRaw + ": " + e.getMessage(), 400, e);
			}
			break;

		case 4:
		case 3:
			break;			

		case 7:
			// The client built here is not kept; only an exception thrown while building it stops
			// the request.
			CscApiClient.fromProvider(remoteSigProv);

			break;



		default:
			throw new ErrorCodeException("Cannot check connection to remote signature provider because an unknown remote signature provider is configured.", 501);
		}
	}

	@Override
	protected Set<Integer> getAllowedMethods() {
		return allowedMethods;
	}

	@Override
	public StringBuilder getTemplateBuilder() {		
		StringBuilder patternBuilder;
		// Detail page: each entry of resultMap becomes a placeholder substitution in the details
		// template.
		if(isRedirectEnabled()) {	
			patternBuilder = loadTemplate("pattern/pattern_remote_signature_provider_details.html");			
			Map<String, String> _subst = toStringMap(resultMap);
			StringUtils.replaceAll(patternBuilder, _subst);	
		}		
		else {
			patternBuilder = loadTemplate("pattern/pattern_remote_signature_provider_list.html");

			StringBuilder contentBuilder = new StringBuilder();			

			if (!resultMap.isEmpty()) {
				List<String> sortedKeys = getSortedKeys(resultMap, null);
				// The tile template is loaded once, and each entry is substituted into a fresh
				// StringBuilder copy, so one provider's values never carry over into the next
				// tile.
				StringBuilder tileBuilder = loadTemplate("pattern/pattern_remote_signature_provider_tile.html");

				for (String key : sortedKeys) {			
					Map<String,Object> map = (Map<String,Object>) resultMap.get(key);
					Map<String,String> _subst = toStringMap(map);
					StringBuilder subBuilder = new StringBuilder(tileBuilder);
					StringUtils.replaceAll(subBuilder, _subst);
					contentBuilder.append(subBuilder);
				}
			}							

			Map<String,String> _subst = new HashMap<String,String>();
			_subst.put("%remote-sig-provider-list%", contentBuilder.toString());					
			// The tiles, concatenated in sorted key order, replace %remote-sig-provider-list%; an
			// empty result puts an empty string there.
			StringUtils.replaceAll(patternBuilder, _subst, false);
		}
		return patternBuilder;
	}

	/**
	 * Returns the icon name used for the given remote signature provider type, or an empty string for unknown types.
	 */
	public static String getIconName(int typeId) {
		// Also used by RemSigProvTypeResource for the remotesigprov-icon attribute, so a type
		// without an icon here, e.g. 6, gets an empty name there as well.
		switch (typeId) {
		case 1:
		case 2:
			return "sign-me";
		case 3:
		case 4:
			return "swisscom";
		case 5:
			return "docusign-dsa";
		case 7:
			return "cloudsigcons";
		default:
			return "";
		}
	}

}

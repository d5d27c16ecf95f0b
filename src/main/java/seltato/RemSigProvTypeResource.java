/*
 * Answers GET requests with the remote signature provider types found through
 * RemSigProvTypeService. After a permission check, an example object is built and used for a query
 * by example; it is narrowed only when the request carries a Creatable parameter. Each type is
 * turned into an attribute map, enriched with default endpoint settings chosen by its type id, and
 * stored in the inherited resultMap under the type's name. POST and PUT are always rejected, and
 * only the read-only method set is advertised.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import welroren.secpki.bo.RemSigProvType;

public class RemSigProvTypeResource extends RestRequestHandler {

	@Override
	protected void executeGet(AppContext ctx, Connection con) throws SQLException, ErrorCodeException {
		if(!AccessChecker.isAllowed("welroren.secsignid.rest.v1.RemoteSignatureProvider.createRemoteSignatureProvider", (ProviderSupplier) ctx, con)){
			throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to get types of remote signature provider.", 403);
		}
		RemSigProvType theType = new RemSigProvType();

		// Only the presence of the parameter matters, not its value.
		boolean creatable = super.hasAnyParam("Creatable");

		if(creatable) {
			try {
				// Puts 6 into the example's remSigProvTypeId attribute, with 11 as the second
				// argument, so findByExample narrows the query; without Creatable this attribute
				// is left unset.
				theType.setAttribute("remSigProvTypeId", 11, Long.valueOf(6));
			} catch (BoException e) {
				throw new ErrorCodeException("Error while fetching all creatable remote signature provider types. Reason: " + e.getLocalizedMessage(), e);
			}
		}

		RemSigProvTypeService remSigProvTypes = new RemSigProvTypeService(ctx, this.getAuthContext());

		Collection<RemSigProvType> types = remSigProvTypes.findByExample(theType, con);

		// Several of the keys put here match parameter names that buildProvider in
		// RemoteSigProvResource reads for the same type; for example, type 3 or 4 gets signurl,
		// pendingurl and verifyevidenceurl.
		for (RemSigProvType inner_type: types) {

			Map<String, Object> attributes = remSigProvTypeToMap(inner_type);
			int typeId = inner_type.getTypeId().intValue(); 
			// Types 1 and 2 get the same keys with different values. Type 4 shares the sign,
			// pending and verify keys with type 3, but adds token and identification keys instead
			// of the well-known URL. Type 7 gets nothing extra, and any other id, e.g. 6, only
			// logs a warning and keeps its base attributes.
			switch (typeId) {
			case 1:
				attributes.put("signmeapiurl", "https://cloud-sp.sign-me.de:443/api/v2");
				attributes.put("signmeweburl", "https://cloud.sign-me.de/signature/start");				
				attributes.put("prefidentvertype", "FT_E_ID");
				break;			
			case 2:
				attributes.put("signmeapiurl", "https://cloud-ref-sp.sign-me.de:443/api/v2");
				attributes.put("signmeweburl", "https://cloud-ref.sign-me.de/signature/start");				
				attributes.put("prefidentvertype", "FT_E_ID");
				break;

			case 3:
				attributes.put("signurl", "https://ais.swisscom.com/AIS-Server/rs/v1.0/sign");
				attributes.put("pendingurl", "https://ais.swisscom.com/AIS-Server/rs/v1.0/pending");
				attributes.put("verifyevidenceurl", "https://ras.scapp.swisscom.com/api/evidences/verify");
				attributes.put("mabwellknownurl", "https://auth.trustservices.swisscom.com/auth/realms/broker/.well-known/openid-configuration");
				break;

			case 4:

				attributes.put("signurl", "https://ais.swisscom.com/AIS-Server/rs/v1.0/sign");
				attributes.put("pendingurl", "https://ais.swisscom.com/AIS-Server/rs/v1.0/pending");
				attributes.put("verifyevidenceurl", "https://ras.scapp.swisscom.com/api/evidences/verify");
				attributes.put("oauthtokenurl", "https://ras-idp-dev.scapp.swisscom.com/oauth/token");				
				attributes.put("getidentprvidrsurl", "https://miss-backend-api-dev.scapp.swisscom.com/api/providers");				
				attributes.put("startidenturl", "https://miss-backend-api-dev.scapp.swisscom.com/api/providers/");				
				attributes.put("identstatusurl", "https://miss-backend-api-dev.scapp.swisscom.com/api/identifications/");
				break;

			case 5:
				attributes.put("dsasignurl", "prime-dsa-trial.docusign.net");
				break;
				
			case 7:
				break;
				
				
			default:
				Logger.logWarning("Attributes of unknown remote signature provider type " + typeId + " queried.");
			}				

			attributes.put("remsigtype", RemSigProvTypeService.isSignMe(inner_type.getTypeId()) );
			attributes.put("remotesigprov-icon", RemoteSigProvResource.getIconName(typeId));

			// Keyed by name, so two types with the same name leave only the last one in the
			// result.
			resultMap.put(inner_type.getName(), attributes);			
		}
	}

	/**
	 * The base fields of the type (id, name, description ...) plus its type id under "typeid".
	 */
	private static Map<String, Object> remSigProvTypeToMap(RemSigProvType type) {
		Map<String, Object> result = toBaseMap(type);
		result.put("typeid", type.getTypeId());
		return result;
	}

	@Override
	protected void executePost(AppContext ctx, Connection con) throws ErrorCodeException {		
		// POST and PUT are refused outright; the read-only set returned below is what gets
		// advertised.
		throw methodNotAllowedError();
	}

	@Override
	protected void executePut(AppContext ctx, Connection con) throws ErrorCodeException {
		throw methodNotAllowedError();
	}

	@Override
	protected Set<Integer> getAllowedMethods() {
		return readOnlyMethods;
	}
}

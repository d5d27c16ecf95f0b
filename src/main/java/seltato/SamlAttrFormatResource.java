/*
 * Lists SAML attribute format types for GET requests on the collection, loading them through
 * SamlAttrFrmtTypeBl and mapping each to its base fields. POST and PUT are always refused, and
 * only read-only methods are advertised.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.SamlAttrFrmtType;

public class SamlAttrFormatResource extends RestRequestHandler  {

	@Override
	protected void executeGet(AppContext ctx, Connection con) throws SQLException, ErrorCodeException {
		// With a path id the request passes through without this method filling resultMap.
		if(!isRedirectEnabled()) {
			resultMap = listAttrTypes(ctx, con);
		}		
	}

	@Override
	protected void executePost(AppContext ctx, Connection con) throws ErrorCodeException {
		throw methodNotAllowedError();		
	}

	@Override
	protected void executePut(AppContext ctx, Connection con) throws ErrorCodeException {
		throw methodNotAllowedError();		
	}
	
	private final Map<String, Object> listAttrTypes(AppContext ctx, Connection con) throws SQLException, ErrorCodeException {
		// Access is tied to the right to create a SAML service provider, not to a separate listing
		// right.
		if(!AccessChecker.isAllowed("welroren.secsignid.rest.v1.SAMLServiceProvider.createSAMLServiceProvider", (ProviderSupplier) ctx, con)){
			throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to get list of saml attribute types.", 403);
		}

		//find all attribute types in database.
		Map<String, Object> attrFrmts = new HashMap<String, Object>(); //key: attributeFormatTypeId
		SamlAttrFrmtTypeBl bl = new SamlAttrFrmtTypeBl(ctx, this.getAuthContext());

		Collection<SamlAttrFrmtType> attrTypes = bl.loadAll(con);

		for (SamlAttrFrmtType samlAttrFrmtType : attrTypes) {
			Map<String, Object> attrFrmtMap = samlAttrFrmtTypeToMap(samlAttrFrmtType);
			// Keyed by the id as a string, so types that share an id overwrite each other: two
			// with id 3 leave a single entry.
			attrFrmts.put(String.valueOf(samlAttrFrmtType.getId()), attrFrmtMap);
		}

		return attrFrmts;
	}

	/**
	 * The base fields of the attribute format type (id, name, description ...).
	 */
	private static Map<String, Object> samlAttrFrmtTypeToMap(SamlAttrFrmtType type) {
		return toBaseMap(type);
	}

	@Override
	protected Set<Integer> getAllowedMethods() {
		return readOnlyMethods;
	}
}

/*
 * A read-only REST resource that lists workflow access types. GET loads every type through the DAO
 * and builds one filtered attribute map per type, adding a localized name, and keys the result by
 * type code. Types 6 and 7 are left out unless the session configuration enables link access. POST
 * and DELETE are refused.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WorkflAccessType;

public class WorkflowAccessTypeResource extends RestResourceBase {

	@Override
	protected Set<Integer> getAllowedIds() {
		return allowedIds;
	}
	
	@Override
    protected void doGet(AppContext dbSession, Connection connection) throws SQLException, ErrorCodeException {
		// With redirect enabled, GET is refused with the wrong-parameter-count error before
		// anything is loaded.
		if( isRedirectEnabled() ) {
			throw wrongParameterCountError();
		}

        resultMap = buildAccessTypeMap(dbSession, connection);
    }
	
	@Override
	protected void doPost(AppContext dbSession, Connection connection) throws ErrorCodeException {
        throw methodNotAllowedError();
	}
	
	@Override
	protected void doDelete(AppContext dbSession, Connection connection)
			throws ErrorCodeException {
		throw methodNotAllowedError();
	}

    private final Map<String, Object> buildAccessTypeMap(AppContext dbSession, Connection connection) throws SQLException {
    	String[] allowedParams = new WorkflAccessType().defAttributes();
    	// The id attribute is appended so the filtered map keeps it along with the default
    	// attributes of the type.
    	allowedParams = ArrayCopier.concat(allowedParams, new String[]{"WorkflAccessTypeId"});
    	
    	final Map<String, Object> accessTypeMap = new HashMap<>();
        final List<WorkflAccessType> accessTypeList = new WorkflowAccessTypeDao(dbSession, getDaoContext()).findAll(connection);
        final String language = getLanguage();
        final Long tenantId = getTenantId();
        
        for (WorkflAccessType accessType : accessTypeList) {
        	// access types 6 and 7 are only listed when the session allows them
        	if(accessType.getTypeCode().intValue() == 6
        			|| accessType.getTypeCode().intValue() == 7) {
        		// The flag is read from the session for every matching type; with it off, the type
        		// is skipped and does not appear in the result at all.
        		if(!dbSession.getSessionConfig().isLinkAccessEnabled()) {
        			continue;
        		}
        	}
        	
        	final Map<String, Object> accessTypeObject = toDataMapFiltered(accessType, allowedParams, false, true);
        	// The name comes from the portal messages for the type code, in the request language
        	// and for the tenant.
        	accessTypeObject.put("workflaccesstypename", WorkflowMessages.getPortalMessage(accessType.getTypeCode(), language, tenantId));
        	
        	// Keyed by the type code as a string; two types with the same code leave only the
        	// later one.
        	accessTypeMap.put(String.valueOf(accessType.getTypeCode()), accessTypeObject);
        }
        
        return accessTypeMap;
    }
}

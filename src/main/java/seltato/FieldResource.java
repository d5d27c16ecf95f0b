/*
 * Serves form fields. A GET with a path ID returns one field's details in the request language,
 * and a GET without one lists the session org's fields, optionally filtered by the showsuggestion
 * flag. A POST without an ID creates a field from the request data, and PUT is always refused.
 * Field logic comes from the FormFieldService held by SecPkiSessionRegistry, while the list query
 * goes through FieldDao2.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import welroren.forms.bo.Field;

public class FieldResource extends RestRequestHandler {

	@Override
	protected void executeGet(AppContext appContext, Connection connection)
			throws SQLException, StatusException, ErrorCodeException {
		
        FormFieldService formFieldService = 
                SecPkiSessionRegistry.getInstance().getFormFieldService();
		
		if (isRedirectEnabled()) {
			resultMap = formFieldService.getFieldDetails(getParamLong(0), getLanguage());
		} else {
			Boolean showSuggestion = null;			
			// Example: showsuggestion=true lists fields whose showSuggestion is true, any other
			// value such as yes lists those where it is false, and no parameter lists all fields.
			if (getParameter("showsuggestion") != null) {		
				showSuggestion = Boolean.valueOf(getParameter("showsuggestion")); 
			}
			
		    resultMap = listFields(showSuggestion, appContext, connection);
		}
	}

	@Override
	protected void executePost(AppContext appContext, Connection connection)
			throws SQLException, StatusException, ErrorCodeException {
		
		// A POST with a path ID is rejected; fields are created only on the collection.
		if (isRedirectEnabled()) {
			throw wrongParameterCountError();
		}
		
		resultMap = createField(getRequestData(), getSessionOrgId(), appContext, connection);
	}

	@Override
	protected void executePut(AppContext appContext, Connection connection) throws ErrorCodeException {
		
		throw methodNotAllowedError();
	}
		
    private Map<String, Object> createField(Map<String, Object> postData, 
    		Long orgId, AppContext appContext, Connection connection) throws ErrorCodeException, StatusException, SQLException {
        if (!accessChecker.isAllowed("welroren.secsignid.rest.v1.Field.createField", (ProviderSupplier) appContext,connection)) {
            throw new ErrorCodeException(
                "User '" + accessChecker.getUserName() + "' is not allowed to "
                    + "create an field.",
                    403);
        }

        FormFieldService formFieldService = 
        		SecPkiSessionRegistry.getInstance().getFormFieldService();

        // The request data is copied into a new FieldTO and passed to updateField, whose result is
        // returned as a map.
        return TransferObject.toMap(formFieldService.updateField(
            TransferObject.fromMap(postData, new FieldTO())));
    }
    
    private Map<String, Object> listFields(Boolean showSuggestion, AppContext appContext,
            Connection connection)
    		throws SQLException, StatusException, ErrorCodeException {
        if (!accessChecker.isAllowed("welroren.secsignid.rest.v1.Field.getFieldList", (ProviderSupplier) appContext,connection)) {
            throw new ErrorCodeException(
                "User '" + accessChecker.getUserName() + "' is not allowed to "
                    + "get a list of fields.",
                    403);
        }
        
        try {
        	FormFieldService formFieldService = 
                    SecPkiSessionRegistry.getInstance().getFormFieldService();
        	
            final Map<String, Object> templateList = new HashMap<>();
            final FieldDao2 fieldDao = new FieldDao2(appContext, getAuthContext());
            // Only the session org and, when given, the showSuggestion value are set on the
            // example passed to findByExample.
            final Field propertyExample = new Field();
            propertyExample.setOrgId(getSessionOrgId());
            if (showSuggestion != null) {
            	 propertyExample.setShowSuggestion(showSuggestion);	
            }           
           
            
            for(Field f : fieldDao.findByExample(propertyExample,connection)) {
            	Map<String, Object> valueMap = formFieldService.fieldToMap(f, getLanguage());
                // Each entry is keyed by the field ID as a string and holds the field mapped in
                // the request language.
                templateList.put(String.valueOf(f.getId()), valueMap);
            }
            return templateList;
        } catch (DataAccessException e) {
            // A DataAccessException from the query becomes an ErrorCodeException with a fixed
            // message.
            throw new ErrorCodeException("Error while getting field list", e);
        }
    }   

	@Override
	protected Set<Integer> getAllowedMethods() {
		return allowedMethods;
	}
	
}

/*
 * A REST resource for person data types that lists, shows, creates and updates them through
 * PersonDataTypeDao. The isRedirectEnabled flag decides between a single-item path and a
 * collection path: GET picks details or list, and POST picks update or create. Each operation
 * first checks a workflow right and answers 403 without one, then converts the affected
 * PersonDataType with toDataMap into resultMap.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.user.bo.PersonDataType;

public class PersonDataTypeResource extends RestRequestHandler
{
	/**
	 * Only GET and POST are allowed here.
	 */
	private static final Set<Integer> PERSON_DATA_METHODS = GET_POST_METHODS;

	@Override
	protected Set<Integer> getAllowedMethods()
	{
		return PERSON_DATA_METHODS;
	}

	/**
	 * With redirect enabled, exactly one path parameter holding the type ID is required. Without
	 * it the list is returned and path parameters are not read.
	 */
	@Override
	protected void executeGet(AppContext appContext, Connection conn) throws SQLException, StatusException, ErrorCodeException
	{
		if (isRedirectEnabled())
		{
			final Long id;
			if (getParamCount() == 1)
			{
				id = getParamLong(0);
			}
			else
				throw wrongParameterCountError();
					
			resultMap = getTypeDetails(id, appContext, conn);
		}
		else
			resultMap = listTypes(appContext, conn);
	}
	
	/**
	 * A POST carrying an ID updates the existing type, and a POST to the collection creates a new
	 * one.
	 */
	@Override
	protected void executePost(AppContext appContext, Connection conn) throws SQLException, StatusException, ErrorCodeException
	{
		if (isRedirectEnabled())
		{
			if (getParamCount() == 1)
			{
				Long id = getParamLong(0);
				
				resultMap = updateType(id, appContext, conn);
			}
			else
				throw wrongParameterCountError();
		}
		else
		{
			resultMap = createType(appContext, conn);
		}
	}
	
	@Override
	protected void executePut(AppContext appContext, Connection conn) throws ErrorCodeException
	{
		throw methodNotAllowedError();
	}

	/**
	 * Names must be unique, and an existing name gives 409 before anything is inserted.
	 */
	private final Map<String, Object> createType(AppContext appContext, Connection conn) throws ErrorCodeException, StatusException, SQLException
	{		
		if (!AccessChecker.hasWorkflowRight("welroren.secsignid.rest.v1.PersonData.createExtPersonDataType", (ProviderSupplier) appContext, conn))
			throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to create a new ext person data type.", 403);
	
        final String name = getRequestParam(new String[] {"name"});
        final String dataTypeStr = getRequestParam(new String[] {"datatype"});
        Integer dataType = null;
        if (!StringUtils.isEmpty(dataTypeStr))
        {
        	try
			{
				// Integer.decode also accepts hex and octal forms, so "0x10" and "020" both become
				// 16. A value that cannot be parsed is only logged here, and dataType stays null,
				// so the type is created as a string type.
				dataType = Integer.decode(dataTypeStr);
			} catch (NumberFormatException ex)
			{
				Logger.logException(ex, "Cannot parse ext person data type id '" + dataTypeStr + "'");
			}
        }
        // An absent or non-"true" unique parameter gives FALSE.
        final Boolean unique = Boolean.valueOf(getRequestParam(new String[] {"unique"}));
        
        PersonDataTypeDao pdtd = new PersonDataTypeDao(appContext, getDaoContext());
        
        PersonDataType personDataType;
        if (pdtd.findIdByName(conn, name) != null)
        {
			throw new ErrorCodeException("A person data type with name '" + name + "' already exists.", 409);
        }
        else
        {
	        personDataType = new PersonDataType();
	        personDataType.setUniqueValue(unique);
	        // either null, 0 or default means string
	        if (dataType != null && dataType.intValue() != 0 && !dataType.equals(DataTypeDao.STRING_TYPE_ID))
	        	personDataType.setDataTypeId(dataType);
	        personDataType.setDescription(name);
	        personDataType.setCreatedBy(getCurrentUser());
		}
        
		try
		{
			pdtd.insert(personDataType, getOrgId(), conn);
		} catch (BoException e)
		{
			throw new ErrorCodeException("Cannot insert new ext person data type into db: " + e.getMessage(), 500, e);
		}
        
		return toPersonDataTypeMap(personDataType);
	}
	
	private final Map<String, Object> updateType(Long id, AppContext appContext, Connection conn) throws ErrorCodeException, StatusException, SQLException
	{
		if (!AccessChecker.hasWorkflowRight("welroren.secsignid.rest.v1.PersonData.updateExtPersonDataType", (ProviderSupplier) appContext, conn))
			throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to update an ext person data type.", 403);
		
		if (id == null)
			throw new ErrorCodeException("Cannot update ext person data type because ID is null.", 400);
		
        // Fixed types keep their name and data type. Only the unique flag and the fixed marker are
        // written for them.
        final boolean isFixedType = PersonDataTypeDao.isFixedTypeId(id);
        
        PersonDataTypeDao pdtd = new PersonDataTypeDao(appContext, getDaoContext());
        
        PersonDataType condition = new PersonDataType();
        condition.setId(id);
        
        // This object carries only the fields to change. The id is placed on the separate
        // condition object, which selects the row.
        PersonDataType personDataType = new PersonDataType();
        
        // check that no other type uses the name if the user wants to change the name
        if (PersonDataTypeDao.isBeyondExtRange(id))
        {
        	final String nameToUpdate = getRequestParam(new String[] {"name"});
        	if (!StringUtils.isEmpty(nameToUpdate))
        	{
            	Long existingId = pdtd.findIdByName(conn, nameToUpdate);
            	
            	if (existingId != null && !existingId.equals(id))
            	{
        			throw new ErrorCodeException("An ext person data type with name '" + nameToUpdate + "' already exists.", 409);
            	}
            	else if (!isFixedType)
            	{
            		personDataType.setDescription(nameToUpdate);
            	}
        	}
        }
        
    	personDataType.setFixedType(isFixedType);
        
        final Boolean unique = Boolean.valueOf(getRequestParam(new String[] {"unique"}));
        personDataType.setUniqueValue(unique);

        Integer dataType = null;
        final String dataTypeStr = getRequestParam(new String[] {"datatype"});
        if (!StringUtils.isEmpty(dataTypeStr))
        {
        	// Sending any datatype for a fixed type gives 409, even if the value matches the
        	// current one.
        	if (isFixedType)
        	{
        		// Fixed person data types cannot be altered because they are
        		// special data types for SecPKI server.
        		throw new ErrorCodeException("The ext person data type '" + PersonDataType.getPersonDataTypeAsString(id.intValue()) +
        				"' is a sepcial datatype for SecPKI server. Its data type cannot be altered.", 409);
        	}
        	try
			{
				// Unlike createType, a value that cannot be parsed here fails with 400 instead of
				// being ignored.
				dataType = Integer.decode(dataTypeStr);
			} catch (NumberFormatException ex)
			{
				Logger.logException(ex, "Cannot parse ext person data type id '" + dataTypeStr + "'");
				throw new ErrorCodeException("Cannot parse ext person data type id '" + dataTypeStr + "'", 400, ex);
			}
        }
        
        // For a non-fixed type, a null, 0 or string data type writes DataTypeId as
        // null.
        if (!isFixedType)
        {
	        // either null, 0 or default means string
	        if (dataType == null || dataType.intValue() == 0 || dataType.equals(DataTypeDao.STRING_TYPE_ID))
	        	personDataType.setUpdateNullAttributes(new String[] {"DataTypeId"});
	        else
	        	personDataType.setDataTypeId(dataType);
        }
        
		try
		{
			long count = pdtd.update(personDataType, condition, conn);
			// More than one updated row gives 500. Zero updated rows, for an ID that does not
			// exist, is not treated as an error.
			if (count > 1)
			{
				throw new ErrorCodeException("Updated " + count + " entries in database. Must be exactly one!",
						500);
			}
		} catch (BoException e)
		{
			throw new ErrorCodeException("Cannot insert new ext person data type into db: " + e.getMessage(), 500, e);
		}
        
		return toPersonDataTypeMap(personDataType);
	}
	
	private final Map<String, Object> listTypes(AppContext appContext, Connection conn) throws ErrorCodeException, SQLException, StatusException
	{
		// Here access goes through checkWorkflowRights with the TENANT_ADMIN role, not through
		// AccessChecker.hasWorkflowRight.
		if(!checkWorkflowRights("welroren.secsignid.rest.v1.PersonData.getExtPersonDataTypeList", Collections.singletonList(TenantRole.TENANT_ADMIN), appContext))
		{
			throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to get list of ext person data types.", 403);
		}
		
		Map<String, Object> typeListMap = new HashMap<>();
		
		PersonDataTypeDao pdtd = new PersonDataTypeDao(appContext, getDaoContext());
		
		List<PersonDataType> personDataTypeList = pdtd.getAll(conn);
		
		// When this flag is "true", entries are keyed by description instead of ID. In a HashMap,
		// two types with the same description keep only the last one, and the key order is not
		// defined.
		final boolean usedesciptionaskey = Boolean.parseBoolean(getRequestParam(new String[] {"usedesciptionaskey"}));
		
		for (PersonDataType currentDataType : personDataTypeList)
		{
			final String key;
			if (usedesciptionaskey)
				key = currentDataType.getDescription();
			else
				key = String.valueOf(currentDataType.getId());
			
			typeListMap.put(key, toPersonDataTypeMap(currentDataType));
		}

		return typeListMap;
	}
	
	private Long getCurrentUser()
	{
		return getSessionUserId();
	}

	private Map<String, Object> toPersonDataTypeMap(PersonDataType personDataType)
	{
		return toDataMap(personDataType);
	}
	
	private final Map<String, Object> getTypeDetails(Long id, AppContext appContext, Connection conn) throws ErrorCodeException, StatusException, SQLException
	{		
		if (!AccessChecker.hasWorkflowRight("welroren.secsignid.rest.v1.PersonData.getExtPersonDataTypeDetails", (ProviderSupplier) appContext, conn))
			throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to get details of an ext person data type.", 403);
		
		// A missing ID gives 400, and an ID with no stored type gives 404.
		if (id == null)
			throw new ErrorCodeException("Cannot get ext person data type because ID is null.", 400);
		
		PersonDataTypeDao pdtd = new PersonDataTypeDao(appContext, getDaoContext());
		
		PersonDataType personDataType = pdtd.getById(id, conn);
		
		if (personDataType == null)
			throw new ErrorCodeException("Ext person data type with ID '" + id + "' not found.", 404);

		return toPersonDataTypeMap(personDataType);
	}
}

/*
 * Manages workflow metadata types. A read with type 0 lists the types of a location from the step
 * data store, and a read with type 1 loads one type of the session's organisation. A save with
 * type 0 creates a type and a save with type 1 updates one, while a delete with type 1 removes a
 * list of ids. Each handler checks access before it touches data and puts its outcome into the
 * inherited result field, which renderHtml draws. Create and update both take their field values
 * from request parameters through buildMetaDataType.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WflMetaDataType;

public class WorkflowMetaDataTypePage extends BaseWorkflowProtocolResource {

	@Override
	protected Set<Integer> getAllowedCodes() {
		return allowedCodes;
	}

	@Override
	protected void fetchResponse(AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException {
		if (getRequestType() == 0) {
			this.result = loadWorkflowMetaDataTypes(appContext, connection);
		} else if (getRequestType() == 1) {
			// The type id is the first positional parameter; the same convention is used by
			// update, and delete reads an array of ids from that position.
			this.result = loadMetaDataTypeDetails(this.getLongParam(0), appContext, connection);
		} else {
			throw this.createUnsupportedException();
		}
	}

	@Override
	protected void saveResource(AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException {
		if (this.getRequestType() == 0) {
			this.result = createMetaDataType(appContext, connection);
		} else if (this.getRequestType() == 1) {
			this.result = updateMetaDataType(this.getLongParam(0), appContext, connection);
		} else {
			throw this.createUnsupportedException();
		}
	}

	@Override
	protected void deleteResource(AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException {
		if (this.getRequestType() == 1) {
			deleteMetaDataTypes(this.getParamLongArray(0), appContext, connection);
		} else {
			throw this.createUnsupportedException();
		}
	}

    private final Map<String,Object> loadWorkflowMetaDataTypes(AppContext appContext, Connection connection) throws ErrorCodeException, SQLException, StatusException {
        // Both parameters are optional. With a portfolio id, access is checked against that
        // portfolio and step; without one, the caller needs the WORKFLOW_STARTER role.
        Long portfolioId = this.getLongParameter("portfolioid");
        Long workflowStepId = this.getLongParameter("workflowstepid");
        
        if (portfolioId != null){
            hasPortfolioAccess(getPortfolio(portfolioId,appContext,connection), workflowStepId, "welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.getSignaturePortalWorkflowMetaDataTypeList", true, true, appContext, connection);
        } else {
            checkAccessRights("welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.getSignaturePortalWorkflowMetaDataTypeList", Collections.singletonList(WorkflowRole.WORKFLOW_STARTER), appContext);
        }

		// The location parameter alone selects the list; portfolio and step only affect the access
		// check above.
		String location = this.getStringParam(new String[]{"location"});
        
		// The list comes from the meta data types of the location, not from the
		// per-organisation DAO.
		return SecPkiSessionRegistry.getInstance().getStepDataStore().loadValues(location);
	}

	private final Map<String,Object> loadMetaDataTypeDetails(Long idForOrg, AppContext appContext, Connection connection) throws ErrorCodeException, SQLException, StatusException {
		requireAccessRights("welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.getSignaturePortalWorkflowMetaDataTypeDetails", Collections.singletonList(WorkflowRole.WORKFLOW_STARTER), appContext);
		
		// The lookup is scoped to the session's organisation id, so an id that belongs to another
		// organisation is not found through this call.
		return WflMetaDataTypeDao.toMap(ServiceLocator.get(WflMetaDataTypeDao.class).findByIdForOrg(idForOrg, this.getSessionOrgId(), connection));
	}

	private final Map<String,Object> updateMetaDataType(Long id, AppContext appContext, Connection connection) throws ErrorCodeException, SQLException, StatusException {
		requireAccessUnlessListed("welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.updateSignaturePortalWorkflowMetaDataType", null, appContext, connection);

		// With true, blank value, name or note fields are recorded as missing on the returned
		// object instead of being rejected here.
		WflMetaDataType newData = buildMetaDataType(true);

		// oldData carries only the id and the session's organisation id and serves as the match
		// key for replaceBo, so only a row of the caller's own organisation can be replaced.
		WflMetaDataType oldData = new WflMetaDataType();
		oldData.setId(id);
		oldData.setOrgId(this.getSessionOrgId());
        try{
		long updates = ServiceLocator.get(WflMetaDataTypeDao.class).replaceBo(newData, oldData, connection);
		// replaceBo returns the number of rows changed. Zero means no matching row, so not-found
		// is raised; more than one is refused as a bad request, so exactly one update reaches the
		// reload below.
		if (updates == 0) {
			throw this.notFoundException(WflMetaDataType.class.getSimpleName(), id);
		} else if (updates > 1) {
			throw this.badRequest("Updated " + updates + " workflow metadata entries with ID " + id + ". Must be exactly 1!");
		}
        }catch(BoException ex){
            // A BoException from the DAO is wrapped into the resource's error type.
            throw wrapError("Cannot insert workflow metadata type",ex);
        }

		// reload from database
		return WflMetaDataTypeDao.toMap(ServiceLocator.get(WflMetaDataTypeDao.class).findByIdForOrg(id, this.getSessionOrgId(), connection));
	}

	private final Map<String,Object> createMetaDataType(AppContext appContext, Connection connection) throws ErrorCodeException, SQLException, StatusException {
		requireAccessUnlessListed("welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.createSignaturePortalWorkflowMetaDataType", null, appContext, connection);

		// With false the object starts from the DAO defaults for the short name and organisation,
		// and its missing-field list is never set.
		WflMetaDataType type = buildMetaDataType(false);

        try{
		ServiceLocator.get(WflMetaDataTypeDao.class).insert(type, connection);
        }catch(BoException ex){
            throw wrapError("Cannot insert workflow metadata type",ex);
        }
		// The returned map is built from the object passed to insert, not reloaded from the
		// database as update does.
		return WflMetaDataTypeDao.toMap(type);
	}

	private final void deleteMetaDataTypes(Long[] typeIds, AppContext appContext, Connection connection) throws ErrorCodeException, SQLException, StatusException {
		requireAccessUnlessListed("welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.deleteSignaturePortalWorkflowMetaDataType", null, appContext, connection);

		// A null or empty id array is only logged, and the request ends without error.
		if (ByteUtils.isNullOrEmpty(typeIds)) {
			Logger.logVerbose("Cannot delete signature portal metadata types. Array of metadata type ids is null or empty.");
			return;
		}
		Logger.logVerbose("Delete signature portal metadata types with ID '" + Arrays.toString(typeIds) + "'");

		Long loggedInOrgId = this.getSessionOrgId();
		WflMetaDataTypeDao dao = ServiceLocator.get(WflMetaDataTypeDao.class);
		// Each id is deleted separately within the session's organisation, and the number of
		// deleted rows is not checked, so an unknown id passes silently.
		for (Long typeId : typeIds) {
			dao.deleteById(typeId, loggedInOrgId, connection);
		}
	}
	
	/**
	 * Builds a WflMetaDataType from request parameters. withValue true is the update mode: it
	 * starts from an empty object and records blank required fields. false is the create mode: it
	 * starts from DAO defaults. In both modes the optional numeric fields are set only when
	 * non-blank.
	 */
	private final WflMetaDataType buildMetaDataType(boolean withValue) throws StatusException{
        String shortName = getStringParam(new String[]{"shortname"});
		WflMetaDataType newData =null;
		if (withValue){
			newData =new WflMetaDataType();
			
			newData.setShortName(shortName);
		}else{	
			newData = WflMetaDataTypeDao.createDefault(shortName,getSessionOrgId()); 
		}
		List<String> missingFields = new ArrayList<>();

		newData.setValue(getStringParam(new String[]{"value"}));
		if (withValue && StringUtils.isBlank(newData.getValue())) {
			missingFields.add("value");
		}
		newData.setName(getStringParam(new String[]{"name"}));
		if (withValue && StringUtils.isBlank(newData.getName()) ) {
			missingFields.add("name");
		}
		newData.setNote(getStringParam(new String[]{"note"}));
		if (withValue && StringUtils.isBlank(newData.getNote()) ) {
			missingFields.add("note");
		}
		String s = getStringParam(new String[]{"datatypeid"});
		if (StringUtils.isNotBlank(s)) {
			// Integer.valueOf throws NumberFormatException on non-numeric text, so a value like
			// "abc" ends the request with that exception.
			newData.setDataTypeId(Integer.valueOf(s));
		}
		s = getStringParam(new String[]{"inputlocationtype"});
		if (StringUtils.isNotBlank(s)) {
			newData.setInputLocationType(Long.valueOf(s));
		}else{
			// InputLocationType is added in both modes, but the list is stored only in update mode
			// below, so on create a missing location type is not reported.
			missingFields.add("InputLocationType");
		}
		// The type is always marked active, on create and on update alike.
		newData.setActive(Boolean.TRUE);
		// Boolean.valueOf is true only for "true" in any case; a missing parameter or text such as
		// "yes" gives false.
		newData.setIsRequired(Boolean.valueOf(getStringParam(new String[]{"isrequired"})));
		newData.setIsRequiredInApi(Boolean.valueOf(getStringParam(new String[]{"isrequiredinapi"})));
		newData.setIsFreeForm(Boolean.valueOf(getStringParam(new String[]{"isfreeform"})));

		s = getStringParam(new String[]{"metadatatypeindex"});
		if (StringUtils.isNotBlank(s)) {
			newData.setMetaDataTypeIndex(Integer.valueOf(s));
		}
		// For example, an update with a blank note and no inputlocationtype stores ["note",
		// "InputLocationType"]; an empty list stores nothing.
		if (withValue && CollectionUtils.isNotEmpty(missingFields)) {
			newData.setMissingFields(missingFields.toArray(new String[0]));
		}
		return newData;
	}

	@Override
	public StringBuilder renderHtml() {
		// The create/update dialog pattern always comes first; type 1 then appends the details
		// pattern, fills its placeholders from result and adds result as JSON.
		StringBuilder buff = new StringBuilder(loadPattern("pattern/pattern_workflow_metadatatype_create_update_dialog.html"));
		if (getRequestType() == 1) {
			buff.append(loadPattern("pattern/pattern_workflow_metadatatype_details.html"));
			StringUtils.replacePlaceholders(buff, toStringMap(result), true);
			StringUtils.appendTo(buff, toJson(result), false);
		} else {
			buff.append(renderMap(result, "workflow_metadatatype", true));
		}

		return buff;
	}
}

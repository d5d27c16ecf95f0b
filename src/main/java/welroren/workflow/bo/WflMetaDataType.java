package welroren.workflow.bo;

import seltato.Entity;

@SuppressWarnings("serial")
public class WflMetaDataType extends Entity {

	private static final long serialVersionUID = 20230110001L;

	private static final String[]  attributeNames =  { "orgId", "shortname", "createdBy", "dateCreated", "active",  "dataTypeId", "metaDataTypeIndex",
		 "isRequired", "isRequiredInAPI", "isFreeForm", "inputLocationType", "workflowContextId", "name", "value", "note" };

	private Long orgId;
	private Boolean active;
	private Integer dataTypeId;
	private  Integer metaDataTypeIndex;
	private Boolean isRequired;
	private Boolean isRequiredInApi;
	private Boolean isFreeForm;
	private Long inputLocationType;
	private Long workflowContextId;
	private String name;
	private String value;
	private String note;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * @return the orgId
	 */
	public Long getOrgId() {
		return orgId;
	}

	/**
	 * @param orgId the orgId to set
	 */
	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}


	/**
	 * @param active the active to set
	 */
	public void setActive(Boolean active) {
		this.active = active;
	}

	public Boolean getActive() {
		return active;
	}

	/**
	 * @return the dataTypeId
	 */
	public Integer getDataTypeId() {
		return dataTypeId;
	}

	/**
	 * @param dataTypeId the dataTypeId to set
	 */
	public void setDataTypeId(Integer dataTypeId) {
		this.dataTypeId = dataTypeId;
	}

	/**
	 * @param metaDataTypeIndex the metaDataTypeIndex to set
	 */
	public void setMetaDataTypeIndex(Integer metaDataTypeIndex) {
		this.metaDataTypeIndex = metaDataTypeIndex;
	}

	public Integer getMetaDataTypeIndex() {
		return metaDataTypeIndex;
	}

	/**
	 * @return the isRequired
	 */
	public Boolean getIsRequired() {
		return isRequired;
	}

	/**
	 * @param isRequired the isRequired to set
	 */
	public void setIsRequired(Boolean isRequired) {
		this.isRequired = isRequired;
	}

	/**
	 * @return the isRequiredInApi
	 */
	public Boolean getIsRequiredInApi() {
		return isRequiredInApi;
	}

	/**
	 * @param isRequiredInAPI the isRequiredInAPI to set
	 */
	public void setIsRequiredInApi(Boolean isRequiredInAPI) {
		// The parameter is spelled isRequiredInAPI like the attribute name, while the field and
		// accessors use isRequiredInApi.
		this.isRequiredInApi = isRequiredInAPI;
	}

	/**
	 * @return true only when a value of this type is required
	 */
	public boolean isRequired() {
		return Boolean.TRUE.equals(isRequired);
	}

	/**
	 * @return true only when a value of this type is required for API callers
	 */
	public boolean isRequiredForApi() {
		return Boolean.TRUE.equals(isRequiredInApi);
	}

	/**
	 * @return the id of this metadata type
	 */
	public Long getTypeId() {
		return getId();
	}

	/**
	 * @param isFreeForm the isFreeForm to set
	 */
	public void setIsFreeForm(Boolean isFreeForm) {
		this.isFreeForm = isFreeForm;
	}

	public Boolean getIsFreeForm() {
		return isFreeForm;
	}

	/**
	 * @return the inputLocationType
	 */
	public Long getInputLocationType() {
		return inputLocationType;
	}

	/**
	 * @param inputLocationType the inputLocationType to set
	 */
	public void setInputLocationType(Long inputLocationType) {
		this.inputLocationType = inputLocationType;
	}

	/**
	 * @param workflowContextId the workflowContextId to set
	 */
	public void setWorkflowContextId(Long workflowContextId) {
		this.workflowContextId = workflowContextId;
	}

	public Long getWorkflowContextId() {
		return workflowContextId;
	}

	/**
	 * These override the Entity name accessors with this class's own name field.
	 */
	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * @param value the value to set
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * @return the note
	 */
	public String getNote() {
		return note;
	}

	/**
	 * @param note the note to set
	 */
	public void setNote(String note) {
		this.note = note;
	}
	

}

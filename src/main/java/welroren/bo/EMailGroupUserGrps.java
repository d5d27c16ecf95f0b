/*
 * Links one e-mail group to one generic user group as an AccessAssociation, with both ids together
 * forming the key.
 */
package welroren.bo;

import seltato.Entity;

import welroren.mobile.bo.GenericUserGroup;

/**
 * association between an email group and a generic user group 
 */
public class EMailGroupUserGrps extends AccessAssociation {
	private static final long serialVersionUID = 20210921001L;

	// idAttr is "eMailGroupId", "genericUserGroupId"
	private static final String[] attributeNames = { "eMailGroupId", "genericUserGroupId" };

	private Long              eMailGroupId;
	private EMailGroup        eMailGroup;
	private Long              genericUserGroupId;
	private GenericUserGroup  genericUserGroup;
	
	@Override 
	public String[] defAttributes() { return attributeNames; }
	/**
	 * A composite key given as one comma-joined string, in the same order as attributeNames.
	 */
	@Override public String getIdAttributeName() { return "eMailGroupId,genericUserGroupId"; }
	
	/**
	 * These hand the two sides of the association to AccessAssociation. No method in this class
	 * assigns eMailGroup or genericUserGroup, so both hold null unless they are set from outside
	 * the class.
	 */
	@Override public Entity getFirstEntity()  { return getEMailGroup(); }
	@Override public Entity getSecondEntity() { return getGenericUserGroup(); }
	
    public void setEMailGroupId(Long eMailGroupId) { this.eMailGroupId = eMailGroupId; }

    public Long getEMailGroupId() {
    	return eMailGroupId;
    }
	public EMailGroup getEMailGroup() { return eMailGroup; }
	public Long getGenericUserGroupId() { return genericUserGroupId; }
	public void setGenericUserGroupId(Long genericUserGroupId) { this.genericUserGroupId = genericUserGroupId; }
	public GenericUserGroup getGenericUserGroup() { return genericUserGroup; }
	
}

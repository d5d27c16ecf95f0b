/*
 * Holds one form component record: its organisation, component type, text and image bytes, and the
 * attribute names it reports to the Entity base. validate runs the inherited checks first, then
 * requires orgId and componentTypeId, then limits the text length.
 */
package welroren.forms.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

public class Component extends Entity {
  private static final long serialVersionUID = 20210813001L;

  /*
   * Returns the names of the attributes of this entity.
   */
  @Override
  public String[] defAttributes() {
    return attributeNames;
  }

  private Long orgId;
  private Long componentTypeId; 
  private String text;
  private byte[] imageData;

  private static final String[] attributeNames = {
      "orgId", "componentTypeId", "text", "headingLevel", "imageData",
      "name", "showsuggestion", "workflowContextId"
  };

  /**
   * Checks stop at the first failure. A missing orgId is reported even when componentTypeId is
   * also null, and the 4000-character text limit is only checked once both ids are set.
   */
  @Override
  public void validate() throws LookupException {
    super.validate();
    
    if (getOrgId() == null) {
      throw new LookupException(this, "orgId", BoErrorType.MANDATORY);
    }

    if (getComponentTypeId() == null) {
      throw new LookupException(this, "componentTypeId", BoErrorType.MANDATORY);
    }
    
    checkMaxLength(getText(), "text", 4000);
    
  }

  
  public Long getOrgId() {
    return orgId;
  }

  public void setOrgId(Long orgId) {
    this.orgId = orgId;
  }

  public Long getComponentTypeId() {
    return componentTypeId;
  }

  public void setComponentTypeId(Long componentTypeId) {
    this.componentTypeId = componentTypeId;
  }

  public String getText() {
    return text;
  }
  
  public byte[] getImageData() {
    return imageData;
  }

  public void setImageData(byte[] imageData) {
    this.imageData = imageData;
  }  

}

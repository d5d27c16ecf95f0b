package welroren.forms.bo;

import seltato.Entity;

public class FormInstance extends Entity {

  private static final long serialVersionUID = 20210729001L;

  /*
   * Returns the names of the attributes of this entity.
   */
  @Override
  public String[] defAttributes() {
    return attributeNames;
  }

  private Long formId;

  private static final String[] attributeNames = {"formId"};

  
  /**
   * Exposes the inherited id. formId is the only declared attribute.
   */
  public Long getId() {
    return id;
  }


  public Long getFormId() {
    return formId;
  }

  public void setFormId(Long formId) {
    this.formId = formId;
  }
}

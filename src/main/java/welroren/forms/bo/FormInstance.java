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

  /** The form of the instance, when it was read with it; no attribute. */
  private transient Form form;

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

  public Form getForm() {
    return form;
  }

  public void setForm(Form form) {
    this.form = form;
  }
}

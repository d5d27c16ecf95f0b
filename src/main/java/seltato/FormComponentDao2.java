package seltato;

import welroren.forms.bo.FormComponent;

/**
 * Data access for FormComponent rows: the components placed on forms.
 */
public class FormComponentDao2 extends BusinessLogic<FormComponent> {

  public FormComponentDao2(AppContext context, SecAppServerThread session) {
    super(context, session);
  }

  @Override
  protected FormComponent newBo() {
    // Returns a fresh, empty FormComponent on every call.
    return new FormComponent();
  }
}

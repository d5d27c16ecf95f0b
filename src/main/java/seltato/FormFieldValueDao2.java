package seltato;

import welroren.forms.bo.FormFieldValue;

/**
 * Data access for FormFieldValue rows: the values filled into form instances.
 */
public class FormFieldValueDao2 extends BusinessLogic<FormFieldValue> {

  public FormFieldValueDao2(AppContext context, SecAppServerThread session) {
    super(context, session);
  }

  @Override
  protected FormFieldValue newBo() {
    // Returns a fresh, empty FormFieldValue on every call.
    return new FormFieldValue();
  }
}

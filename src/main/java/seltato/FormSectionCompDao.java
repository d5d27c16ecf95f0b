/*
 * Gives the generic business-logic base a factory for empty form section components; all else is
 * inherited.
 */
package seltato;

import welroren.forms.bo.FormSectionComp;

public class FormSectionCompDao extends BusinessLogic<FormSectionComp> {

  public FormSectionCompDao(AppContext context, SecAppServerThread session) {
    super(context, session);
  }

  @Override
  protected FormSectionComp newBo() {
    return new FormSectionComp();
  }
}

package seltato;

import welroren.forms.bo.Field;

/**
 * Data access for Field rows: form fields.
 */
public class FieldDao2 extends BusinessLogic<Field> {

  public FieldDao2(AppContext context, SecAppServerThread session) {
    super(context, session);
  }

  /**
   * Each call gives a new Field, so loaded rows never share an instance.
   */
  @Override
  protected Field newBo() {
    return new Field();
  }
}

package seltato;

import welroren.forms.bo.FieldOption;

/**
 * Data access for FieldOption rows: the options of choice fields.
 */
public class FieldOptionDao2 extends BusinessLogic<FieldOption> {

  public FieldOptionDao2(AppContext context, SecAppServerThread session) {
    super(context, session);
  }

  /**
   * Each call gives a new FieldOption, so loaded rows never share an instance.
   */
  @Override
  protected FieldOption newBo() {
    return new FieldOption();
  }
}

package seltato;

import welroren.bo.CnfgImpExpTables;

public class ImpExpTablesBl extends BusinessLogic<CnfgImpExpTables> {
  /**
   * Constructs a business logic object for import/export table objects.
   *
   * @param context app context providing access to resources used by this object
   * @param session session linking back to this object
   */
  public ImpExpTablesBl(AppContext context, SecAppServerThread session) {
    super(context, session);
  }

  @Override
  protected CnfgImpExpTables newBo() {
    // This returns a new CnfgImpExpTables on every call, so no object is shared between calls.
    return new CnfgImpExpTables();
  }
}

package seltato;

import welroren.ca.certmanage.bo.RegASmartCrdProf;

/**
 * Business logic class for registered smart card profile objects.
 */
public class RegSmartCardProfileBl extends BusinessLogic<RegASmartCrdProf>
{
  /**
   * Constructs a business logic object for registered smart card profile objects.
   * @param context app context providing access to resources used by this object
   * @param session session linking back to this object
   */
  public RegSmartCardProfileBl(AppContext context, SecAppServerThread session)
  {
    super(context, session);
  }

  @Override
  protected RegASmartCrdProf newBo()
  {
    // This returns a new RegASmartCrdProf on every call, so no object is shared between calls.
    return new RegASmartCrdProf();
  }  
}

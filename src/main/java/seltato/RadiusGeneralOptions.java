package seltato;

import welroren.common.GeneralOptions;

/**
 * General operating settings.
 */
public class RadiusGeneralOptions extends GeneralOptions
{

  //---------------------------------------------------------------------------------------------------------------------------------------------
  // construction
  //---------------------------------------------------------------------------------------------------------------------------------------------

  /** Protected no-argument constructor. */
  protected RadiusGeneralOptions()
  {
  }

}

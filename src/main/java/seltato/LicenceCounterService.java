/*
 * Business logic for LicenceCounter objects; apart from the constructor it only implements newBo,
 * which returns a new empty LicenceCounter for the generic base class.
 */
package seltato;

import welroren.secpki.bo.LicenceCounter;

/**
 * Business logic for handling licence counters.
 *
 */
public class LicenceCounterService extends BusinessLogic<LicenceCounter> {

  /**
   * Standard constructor
   */
  public LicenceCounterService(AppContext appContext, SecAppServerThread serverThread) {
    super(appContext, serverThread);
  }

  @Override
  protected LicenceCounter newBo() {
    return new LicenceCounter();
  }
}

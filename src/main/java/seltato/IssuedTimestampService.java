/*
 * Business logic for IssuedTimestamp objects; beyond the constructor it only supplies newBo, which
 * gives the generic base a fresh empty instance.
 */
package seltato;

import welroren.secpki.bo.IssuedTimestamp;

public class IssuedTimestampService extends BusinessLogic<IssuedTimestamp> {

  /**
   * Standard constructor
   */
  public IssuedTimestampService(AppContext appContext, SecAppServerThread serverThread) {
    super(appContext, serverThread);
  }

  @Override
  protected IssuedTimestamp newBo() {
    return (new IssuedTimestamp());
  }

}

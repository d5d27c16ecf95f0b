/*
 * Gives access to a Repository, ScreenRegistry, ProcessInfo and ServiceContext, one getter each.
 */
package seltato;

public
interface SecPkiContextProvider
{
  public Repository getProcessProvider();

  public ScreenRegistry getCertificateProvider();

  public ProcessInfo getClientProvider();

  public ServiceContext getSignProvider();

} // end public interface SecPkiContextProvider

/*
 * Two signing permission flags whose default implementations both return false.
 */
package seltato;

public interface IdProfileFlags
{
  default boolean isSelfSigningAllowed()
  {
    return false;
  }

  default boolean isPortfolioSigningAllowed()
  {
    return false;
  }
}

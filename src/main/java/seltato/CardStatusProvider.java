/*
 * Exposes a status entry's type code, count and label, plus a reset.
 */
package seltato;

public interface CardStatusProvider {
  public int getType();

  public int getCount();

  public void reset();

  public String getLabel();
}

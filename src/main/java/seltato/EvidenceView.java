/*
 * Declares a selection refresh and selection by index, and inherits the members of
 * ConfigConstants.
 */
package seltato;

public interface EvidenceView extends ConfigConstants
{
  void refreshSelection();

  void selectEntry(int index);
}

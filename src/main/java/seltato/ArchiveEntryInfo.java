package seltato;

/**
 * Holds a name together with a list of XAIP data locations.
 */
public class ArchiveEntryInfo {

  /**
   * The name.
   */
  private String name;

  /**
   * Defines a list of entries.
   */
  private XaipDataLocation[] entries;
  
  
  
  /**
   * The constructor.
   * @param name The name.
   * @param entries The entries.
   */
  public ArchiveEntryInfo(final String name, final XaipDataLocation[] entries) {
    // Both values are stored as given. The array is not copied, so later changes by the caller
    // show here.
    this.entries = entries;
    this.name = name;
  }
  
}

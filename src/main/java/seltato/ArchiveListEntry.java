package seltato;

import java.util.HashSet;

public class ArchiveListEntry {

  /**
   * The AOID of an archived XAIP.
   */
  private String aoid;
  
  /**
   * The version ids of the XAIPs versions, if any.
   */
  private HashSet<String> versionIds = new HashSet<String>();
  
  /**
   * Gets the AOID of this entry.
   * @return The AOID of this entry.
   */
  public String getAoid() {
    return aoid;
  }
  
  /**
   * Gets the version ids of the XAIPs versions, if any.
   * @return The version ids of the XAIPs versions, if any.
   */
  public String[] getVersionIds() {
    // Returns a new array on each call, in HashSet iteration order rather than insertion order.
    return versionIds.toArray(new String[0]);
  }
  
}

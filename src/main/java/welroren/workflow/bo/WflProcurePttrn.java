/*
 * Holds a named procurement pattern of an organisation: short name, display name, owning
 * organisation id and an index. validate requires a display name and allows a null short name; the
 * first failed check throws a LookupException and skips the rest. getNameAddition reads the same
 * field that validate requires, so a pattern that passed validate yields a non-null addition.
 */
package welroren.workflow.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

/**
 * Entity for procurement patterns.
 */
public class WflProcurePttrn extends Entity {

  private static final long  serialVersionUID      = 20210921001L;

  private String         shortName;

  private String         displayName;

  private Long           orgId;

  private Long           procurePttrnIndex;

  private static final String[] attributeNames     = { "shortName", "displayName", "orgId",
      "procurePttrnIndex" };

  public WflProcurePttrn() {
    super();
  }

  @Override
  public String[] defAttributes() {
    return attributeNames;
  }

  @Override
  public void validate() throws LookupException {
    // NULL not allowed
    final String displayName = getDisplayName();
    // The null check comes before the length check, because calling length() on null would throw a
    // NullPointerException instead of a LookupException.
    if (displayName == null)
      throw new LookupException(this, "ShortName", BoErrorType.MISSING);

    // Length
    if (displayName.length() > 255)
      throw new LookupException(this, "ShortName", BoErrorType.TOO_LONG, 20);

    // Short name
    final String shortName = getShortName();
    // A null short name passes; a short name of 4000 characters passes and one of 4001 fails.
    if (shortName != null && shortName.length() > 4000)
      throw new LookupException(this, "DisplayName", BoErrorType.TOO_LONG, 255);
  }

  public String getShortName() {
    return shortName;
  }

  public void setShortName(String shortName) {
    this.shortName = shortName;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  /** The text added to the signer's name on a signature by procuration: the display name. */
  public String getNameAddition() {
    return displayName;
  }

  public Long getOrgId() {
    return orgId;
  }

  public void setOrgId(Long orgId) {
    this.orgId = orgId;
  }

  public void setProcurePttrnIndex(Long procurePttrnIndex) {
    this.procurePttrnIndex = procurePttrnIndex;
  }

  public Long getProcurePttrnIndex() {
    return procurePttrnIndex;
  }

}

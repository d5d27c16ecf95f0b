/*
 * Holds a seal configuration of an organisation that pairs a signing certificate user id with a
 * remote signature provider id, exposed through the IdPair2 getters. Its name is the inherited
 * short name and its id the inherited entity id, reached through getSealConfigName and
 * setSealConfigId.
 */
package welroren.workflow.bo;

import seltato.Entity;
import seltato.IdPair2;

public class SealConfig extends Entity implements IdPair2 {
  private static final long serialVersionUID = 20230505001L;
  /**
   * dateChanged and modifiedBy are listed as ordinary columns, along with the names and the two
   * ids.
   */
  private static final String[] attributeNames = {
      "orgId", "shortName", "description", "sigCertUserIdId", "remoteSigProvId", "dateChanged", "modifiedBy"
  };

  private Long orgId;
  private Long sigCertUserIdId;
  private Long remoteSigProvId;

  @Override
  public String[] defAttributes() {
    return attributeNames;
  }

  public Long getOrgId() { return orgId; }

  public void setOrgId(final Long orgId) { this.orgId = orgId; }
  @Override
  public Long getSigCertUserIdId() { return sigCertUserIdId; }

  public void setSigCertUserIdId(final Long sigCertUserIdId) { this.sigCertUserIdId = sigCertUserIdId; }
  @Override
  public Long getRemoteSigProvId() { return remoteSigProvId; }

  public void setRemoteSigProvId(final Long remoteSigProvId) { this.remoteSigProvId = remoteSigProvId; }

  /** The short name names the seal configuration. */
  public String getSealConfigName() { return getShortName(); }

  /** The seal configuration is identified by the entity id. */
  public void setSealConfigId(final Long sealConfigId) { setId(sealConfigId); }
}

/*
 * Pairs a signing certificate user id with a remote signature provider id for one organisation,
 * exposed through the IdPair2 getters, with the same column list as the seal configuration.
 * setUserId records the changing user by writing the inherited modifiedBy value.
 */
package welroren.workflow.bo;

import seltato.Entity;
import seltato.IdPair2;

/**
 * Konfiguration einer RemoteSignatur-Konfiguration in Kombination mit einem Sign-Zertifikat
 */
public class SignConfig extends Entity implements IdPair2 {
  private static final long serialVersionUID = 20230505001L;
  /**
   * dateChanged and modifiedBy are listed as columns, and modifiedBy is where the user given to
   * setUserId ends up.
   */
  private static final String[] attributeNames = {
      "orgId", "shortName", "description", "sigCertUserIdId", "remoteSigProvId", "dateChanged", "modifiedBy"
  };
  
  /** Mandant */
  private Long orgId;
  /** zugeordnetes Sign-Zertifikat */
  private Long sigCertUserIdId;
  /** zugeordnete Sign-Konfiguration */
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

  /** The user who changed the configuration last (modifiedBy). */
  public void setUserId(final Long userId) { setModifiedBy(userId); }
}

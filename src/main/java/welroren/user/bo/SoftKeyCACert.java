/*
 * Stores one CA certificate as raw bytes for an organization, with validate requiring both orgId
 * and the certificate bytes.
 */
package welroren.user.bo;

import seltato.LookupException;
import seltato.Entity;

/**
 * A CA certificate that issues the certificates of soft keys of an organization.
 */
public class SoftKeyCACert extends Entity {

    private static final long serialVersionUID = 20250101001L;

    private Long orgId;
    private byte[] certificate;

    private static final String[] attributeNames = {"orgId", "certificate"};

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void validate() throws LookupException {
        checkRequired("orgId", orgId);
        checkRequired("certificate", certificate);
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public byte[] getCertificate() {
        return certificate;
    }

    /**
     * The array reference is kept and returned as is, with no copy, so a caller that changes the
     * passed array changes this object's certificate too.
     */
    public void setCertificate(byte[] certificate) {
        this.certificate = certificate;
    }
}

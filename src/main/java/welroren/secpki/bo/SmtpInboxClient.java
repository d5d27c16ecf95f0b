package welroren.secpki.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

/**
 * 
 * <h2>Database table/BO SMTPINBOXCLIENT:</h2>
 *
 * Contains all client informations the SMTP inbox has to handle.<br /> 
 *
 * <b>Fields:</b>
 * 
 * <ul>
 *   <li><b>smtpInboxConfigId</b></li>
 *   <li><b>clientAllowed</b></li>
 * </ul>
 * 
 */
public class SmtpInboxClient extends Entity {

    private static final long serialVersionUID = 20241105002L;

    private static final String[] attributeNames = {"smtpInboxConfigId", "clientAllowed", "dateCreated", "dateChanged", "createdBy", "modifiedBy"};

    private Long smtpInboxConfigId;
    private String clientAllowed;

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void check() throws LookupException {
        // super.check() runs first, so its failures are reported before the field rules below.
        super.check();
        // A null config id raises MISSING_VALUE under the key "smtpInboxConfigId".
        if (getSmtpInboxConfigId() == null) {
            throw new LookupException(this, "smtpInboxConfigId", BoErrorType.MISSING_VALUE);
        }
        String ca = getClientAllowed();
        if (ca != null && ca.length() > 255) {
            throw new LookupException(this, "clientAllowed", BoErrorType.VALUE_TOO_LONG);
        }
    }

    /**
     * get smtpInboxConfigId
     * 
     * @return
     *   smtpInboxConfigId
     */
    public Long getSmtpInboxConfigId() {
        return smtpInboxConfigId;
    }

    /**
     * set smtpInboxConfigId
     *
     * @param smtpInboxConfigId
     *   smtpInboxConfigId to set
     */
    public void setSmtpInboxConfigId(Long smtpInboxConfigId) {
        this.smtpInboxConfigId = smtpInboxConfigId;
    }

    /**
     * get client allowed
     * 
     * "IP/MaskBytes" or a CIDR network such as "127.0.0.1/255.0.0.0" or "127.0.0.0/8" 
     * 
     * @return
     *   clientAllowed
     */
    public String getClientAllowed() {
        return clientAllowed;
    }

    /**
     * set client allowed
     * 
     * @param clientAllowed
     *   clientAllowed to set
     */
    public void setClientAllowed(String clientAllowed) {
        this.clientAllowed = clientAllowed;
    }
}

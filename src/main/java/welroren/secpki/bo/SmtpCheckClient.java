package welroren.secpki.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * 
 * <h2>Database table/BO SMTPCHECKCLIENT:</h2>
 *
 * Contains all client informations the SMTP check inbox has to handle.<br /> 
 *
 * <b>Fields:</b>
 * 
 * <ul>
 *   <li><b>smtpCheckConfigId</b></li>
 *   <li><b>clientAllowed</b></li>
 * </ul>
 * 
 */
public class SmtpCheckClient extends Entity {

    private static final long serialVersionUID = 20241106002L;

    private static final String[] attributeNames = {"smtpCheckConfigId", "clientAllowed", "dateCreated", "dateChanged", "createdBy", "modifiedBy"};

    private Long smtpCheckConfigId;
    private String clientAllowed;

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    /**
     * super.check() runs first, so its failures are reported before the field rules below.
     */
    @Override
    public void check() throws LookupException {
        super.check();
        // Only the config id is required.
        checkRequired("smtpCheckConfigId", getSmtpCheckConfigId());
        checkMaxLength("clientAllowed", getClientAllowed(), 255);
    }

    /**
     * get smtpCheckConfigId
     * 
     * @return
     *   smtpCheckConfigId
     */
    public Long getSmtpCheckConfigId() {
        return smtpCheckConfigId;
    }

    /**
     * set smtpCheckConfigId
     *
     * @param smtpCheckConfigId
     *   smtpCheckConfigId to set
     */
    public void setSmtpCheckConfigId(Long smtpCheckConfigId) {
        this.smtpCheckConfigId = smtpCheckConfigId;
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

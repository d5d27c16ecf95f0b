package welroren.secpki.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

/**
 * 
 * <h2>Database table/BO SMTPSIGNCLIENTS:</h2>
 *
 * Contains all client informations the SMTP signature/timestamp has to handle.<br /> 
 *
 * <b>Fields:</b>
 * 
 * <ul>
 *   <li><b>smtpSignConfigID</b></li>
 *   <li><b>clientAllowed</b></li>
 * </ul>
 * 
 */
public class SmtpSignClients extends Entity {

    private static final long serialVersionUID = 20241021004L;

    /**
     * The key "smtpSignConfigID" ends in capital "ID", unlike the field smtpSignConfigId. The
     * error key at the null check uses the key spelling.
     */
    private static final String[] attributeNames = {"smtpSignConfigID", "clientAllowed", "dateCreated", "dateChanged", "createdBy", "modifiedBy"};

    private Long smtpSignConfigId;
    private String clientAllowed;

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void check() throws LookupException {
        // super.check() runs first, so its failures are reported before the field rules below.
        super.check();
        if (getSmtpSignConfigId() == null) {
            throw new LookupException(this, "smtpSignConfigID", BoErrorType.MISSING_VALUE);
        }
        String ca = getClientAllowed();
        if (ca != null && ca.length() > 255) {
            throw new LookupException(this, "clientAllowed", BoErrorType.VALUE_TOO_LONG);
        }
    }

    /**
     * get smtpSignConfigId
     * 
     * @return
     *   smtpSignConfigId
     */
    public Long getSmtpSignConfigId() {
        return smtpSignConfigId;
    }

    /**
     * set smtpSignConfigId
     *
     * @param smtpSignConfigId
     *   smtpSignConfigId to set
     */
    public void setSmtpSignConfigId(Long smtpSignConfigId) {
        this.smtpSignConfigId = smtpSignConfigId;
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

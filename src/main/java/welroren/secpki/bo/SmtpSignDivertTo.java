package welroren.secpki.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

/**
 * 
 * <h2>Database table/BO SMTPSIGNDIVERTTO:</h2>
 *
 * Contains all divert informations the SMTP signature/timestamp has to handle.<br /> 
 *
 * <b>Fields:</b>
 * 
 * <ul>
 *   <li><b>smtpSignConfigID</b></li>
 *   <li><b>divertToIn</b></li>
 *   <li><b>divertToOut</b></li>
 * </ul>
 * 
 */
public class SmtpSignDivertTo extends Entity {

    private static final long serialVersionUID = 20241021003L;

    private static final String[] attributeNames = {"smtpSignConfigID", "divertToIn", "divertToOut", "dateCreated", "dateChanged", "createdBy", "modifiedBy"};

    private Long smtpSignConfigId;
    private String divertToIn;
    private String divertToOut;

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    /**
     * super.check() is not called here, so only the three rules below apply.
     */
    @Override
    public void check() throws LookupException {
        // A null config id raises MISSING_VALUE under the attribute spelling "smtpSignConfigID".
        if (getSmtpSignConfigId() == null) {
            throw new LookupException(this, "smtpSignConfigID", BoErrorType.MISSING_VALUE);
        }
        // div is reused for both addresses. Each may be null, and a value over 255 fails under its
        // own key.
        String div = getDivertToIn();
        if (div != null && div.length() > 255) {
            throw new LookupException(this, "divertToIn", BoErrorType.VALUE_TOO_LONG);
        }
        // divertToOut is checked independently of divertToIn, so either one may be set without the
        // other.
        div = getDivertToOut();
        if (div != null && div.length() > 255) {
            throw new LookupException(this, "divertToOut", BoErrorType.VALUE_TOO_LONG);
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
     * get divert to in
     * 
     * @return
     *   divert to in mail address 
     */
    public String getDivertToIn() {
        return divertToIn;
    }

    /**
     * set divert to in
     * 
     * @param divertToIn
     *   divert to in mail address to set
     */
    public void setDivertToIn(String divertToIn) {
        this.divertToIn = divertToIn;
    }

    /**
     * get divert to out
     * 
     * @return
     *   divert to out mail address 
     */
    public String getDivertToOut() {
        return divertToOut;
    }

    /**
     * set divert to out
     * 
     * @param divertToOut
     *   divert to out mail address to set
     */
    public void setDivertToOut(String divertToOut) {
        this.divertToOut = divertToOut;
    }
}

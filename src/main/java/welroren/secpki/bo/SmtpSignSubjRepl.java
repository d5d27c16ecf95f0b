package welroren.secpki.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

/**
 * 
 * <h2>Database table/BO SMTPSIGNSUBJREPL:</h2>
 *
 * Contains all subject informations the SMTP signature/timestamp has to handle.<br /> 
 *
 * <b>Fields:</b>
 * 
 * <ul>
 *   <li><b>smtpSignConfigID</b></li>
 *   <li><b>subjectReplaceIn</b></li>
 *   <li><b>subjectReplaceOut</b></li>
 * </ul>
 * 
 */
public class SmtpSignSubjRepl extends Entity {

    private static final long serialVersionUID = 20241021002L;

    /**
     * Here smtpSignConfigID comes third, after the two replace strings. The other SMTP sign tables
     * list it first.
     */
    private static final String[] attributeNames = {"subjectReplaceIn", "subjectReplaceOut", "smtpSignConfigID", "dateCreated", "dateChanged", "createdBy", "modifiedBy"};

    private Long smtpSignConfigId;
    private String subjectReplaceIn;
    private String subjectReplaceOut;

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
        // A null config id raises MISSING_VALUE under the attribute spelling "smtpSignConfigID".
        if (getSmtpSignConfigId() == null) {
            throw new LookupException(this, "smtpSignConfigID", BoErrorType.MISSING_VALUE);
        }
        String subj = getSubjectReplaceIn();
        // Only the length of the pattern text is limited. It is not compiled here, so a malformed
        // regex passes check().
        if (subj != null && subj.length() > 255) {
            throw new LookupException(this, "subjectReplaceIn", BoErrorType.VALUE_TOO_LONG);
        }
        subj = getSubjectReplaceOut();
        // null and "" both pass. Only a length over 255 fails, so 255 passes and 256 fails.
        if (subj != null && subj.length() > 255) {
            throw new LookupException(this, "subjectReplaceOut", BoErrorType.VALUE_TOO_LONG);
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
     * get subject replace in
     * 
     * @return
     *   subject replace in reg.ex. 
     */
    public String getSubjectReplaceIn() {
        return subjectReplaceIn;
    }

    /**
     * set subject replace in
     * 
     * @param regex
     *   subject replace in reg.ex. to set
     */
    public void setSubjectReplaceIn(String regex) {
        // Stored as given. Validity of the pattern is not checked when it is set.
        this.subjectReplaceIn = regex;
    }

    /**
     * get subject replace out
     * 
     * @return
     *   subject replace out string 
     */
    public String getSubjectReplaceOut() {
        return subjectReplaceOut;
    }

    /**
     * set subject replace out
     * 
     * @param subjectReplaceOut
     *   subject replace out string to set
     */
    public void setSubjectReplaceOut(String subjectReplaceOut) {
        this.subjectReplaceOut = subjectReplaceOut;
    }
}

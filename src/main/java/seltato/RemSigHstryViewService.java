/*
 * Builds RemSigHstryView objects, including one prefilled with placeholder values so that none of
 * the fields set here is null.
 */
package seltato;

import java.util.Date;

import welroren.secpki.bo.RemSigHstryView;

public class RemSigHstryViewService extends BusinessLogic<RemSigHstryView> {

    public RemSigHstryViewService(AppContext appContext, SecAppServerThread sst) {
        super(appContext, sst);
    }

    @Override
    protected RemSigHstryView newBo() {
        return new RemSigHstryView();
    }


    /**
     * Creates a view entry with every field filled by a placeholder value instead of null.
     */
    public RemSigHstryView createDefaultView() {
        // The placeholders follow one pattern: each id and the SMS count are 1, each text field is
        // the empty string, and the creation date is the time of the call. Each call returns a new
        // object, so callers may change it without affecting others.
        var default_values = this.newBo();
        default_values.setUserIdId(1L);
        default_values.setDocumentName("");
        default_values.setOrgId(1L);
        default_values.setUserName("");
        default_values.setDateCreated(new Date());
        default_values.setBrowserIpAddr("");
        default_values.setBrowserUserAgent("");
        default_values.setIdentificationType("");
        default_values.setRemSigProvTypeId(1L);
        default_values.setRemSigActionTypeId(1L);
        default_values.setActionTypeDesc("");
        default_values.setEmailAddress("");
        default_values.setLastName("");
        default_values.setShortName("");
        default_values.setFirstName("");
        default_values.setDepartment("");
        default_values.setPortfolioId(1L);
        default_values.setWflActionTypeId(1L);
        default_values.setWorkflowStepId(1L);
        default_values.setActionTypeId(1L);
        default_values.setSignatureType("");
        default_values.setSmsCount(1);
        return default_values;
    }


}

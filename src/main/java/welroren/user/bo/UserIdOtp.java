/*
 * Carries a one-time password with the user id, e-mail address, organization and use case it was
 * issued for. validate requires only the user id and the password.
 */
package welroren.user.bo;

import seltato.LookupException;
import seltato.Entity;

/**
 * A one-time password sent to the e-mail address of a user id for a use case.
 */
public class UserIdOtp extends Entity {

    private static final long serialVersionUID = 20250101001L;

    private String otp;
    /**
     * The use case is a numeric code; this class does not define its values.
     */
    private Long usecase;
    private Long orgId;
    private Long userIdId;
    private String email;

    /**
     * "dateCreated" is listed although this class declares no such field, so that value lives in
     * the inherited Entity state.
     */
    private static final String[] attributeNames = {"otp", "usecase", "orgId", "userIdId", "email", "dateCreated"};

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void validate() throws LookupException {
        // usecase, orgId and email are not checked and may stay null.
        checkRequired("userIdId", userIdId);
        checkRequired("otp", otp);
    }

    public String getOtp() {
        return otp;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }

    public Long getUsecase() {
        return usecase;
    }

    public void setUsecase(Long usecase) {
        this.usecase = usecase;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getUserIdId() {
        return userIdId;
    }

    public void setUserIdId(Long userIdId) {
        this.userIdId = userIdId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}

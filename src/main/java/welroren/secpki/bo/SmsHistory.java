/*
 * Holds one record with a user's identity and contact details, including the mobile number, linked
 * to an organization, a portfolio, a workflow step and a workflow action type, plus a status text.
 * It is a plain holder: every field is set and read only through its own accessor pair, with no
 * logic between them. check is not overridden here, so this class adds no required fields or
 * length limits.
 */
package welroren.secpki.bo;

import seltato.Entity;

public class SmsHistory extends Entity {

    private static final long serialVersionUID = 20230417001L;

    /**
     * Thirteen names for twelve fields; dateCreated has no field here, and mobilePhoneNr appears
     * before the workflow ids, not in declaration order.
     */
    private static final String[] attributeNames = {"orgID", "userIdId", "userName", "dateCreated",
            "firstName", "lastName", "emailAddress", "department", "portfolioId", "mobilePhoneNr",
            "workflowStepId", "wflActionTypeId", "status"};

    /**
     * All fields use wrapper or String types, so any of them may be null.
     */
    private Long orgId;

    private Long userIdId;

    private String userName;

    private String firstName;

    private String lastName;

    private String emailAddress;

    private String department;

    private Long portfolioId;

    private Long workflowStepId;

    private Integer wflActionTypeId;

    private String mobilePhoneNr;

    private String status;

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setUserIdId(Long userIdId) {
        this.userIdId = userIdId;
    }

    public Long getUserIdId() {
        return userIdId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getDepartment() {
        return department;
    }

    public void setPortfolioId(Long portfolioId) {
        this.portfolioId = portfolioId;
    }

    public Long getPortfolioId() {
        return portfolioId;
    }

    /**
     * The number is kept as free text with no format or length check in this class.
     */
    public String getMobilePhoneNr() {
        return mobilePhoneNr;
    }

    public void setMobilePhoneNr(String mobilePhoneNr) {
        this.mobilePhoneNr = mobilePhoneNr;
    }

    public void setWorkflowStepId(Long workflowStepId) {
        this.workflowStepId = workflowStepId;
    }

    public Long getWorkflowStepId() {
        return workflowStepId;
    }

    public void setWflActionTypeId(Integer wflActionTypeId) {
        this.wflActionTypeId = wflActionTypeId;
    }

    public Integer getWflActionTypeId() {
        return wflActionTypeId;
    }

    /**
     * status is free text; this class checks no set of allowed values.
     */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}

/*
 * Holds the state of one eID identification between the TC token call and the SAML response. That
 * state is the AuthRequestParams used to build the AuthnRequest, the state the request handler
 * moves through, and either the returned attributes or a failure reason. It also keeps the base
 * URL from which the redirect back to the caller is built.
 */
package seltato;

import java.net.InetAddress;
import java.sql.Connection;

import org.jetbrains.annotations.Nullable;

public class EidServerSession extends AbstractServerSession {

    private AuthRequestParams samlRequest;

    private EidAttributes identityAttributes;

    private EidSessionState state;

    private String baseUrl;

    private String failureReason;

    private boolean completed;

    private Long orgId;

    private String requestId;

    private String userName;

    public EidServerSession(String oidcSessionId, String identifer, InetAddress inetAddress, String redirectUrl, Long id) {
        super(oidcSessionId, identifer, inetAddress, redirectUrl, id);
        sessionTimeout = 1800L;
        // handleSamlRequest refuses only SUCCESSFUL or FAILED sessions, so a fresh session in this
        // state is accepted.
        state = EidSessionState.NOT_YET_STARTED;
    }

    @Override
    public int getType() {
        return 21;
    }

    @Override
    protected void releaseConnection(Connection connection) {
    }

    @Override
    protected String getSessionName() {
        return null;
    }

    public AuthRequestParams getSamlRequest() {
        return samlRequest;
    }

    public void setSamlRequest(AuthRequestParams samlRequest) {
        this.samlRequest = samlRequest;
    }

    public EidAttributes getIdentityAttributes() {
        return identityAttributes;
    }

    public void setIdentityAttributes(EidAttributes identityAttributes) {
        this.identityAttributes = identityAttributes;
    }


    public EidSessionState getState() {
        return state;
    }

    public void setState(EidSessionState state) {
        this.state = state;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Both failure and success redirects in the request handler go here. The eidSessionId query
     * parameter lets the caller find this session again.
     */
    public String getRedirectUrl() {
        return CrlUrl.appendQueryParam(getBaseUrl(), "eidSessionId=" + getSessionId());
    }

    public String getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

    public String getRedirectPath() {
        // A fixed relative path that doesn't use baseUrl.
        return "/rest/v2/Eid/?eidSessionId=" + getSessionId();
    }

    public void markCompleted() {
        completed = true;
    }

    public boolean isCompleted() {
        return completed;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    /**
     * Returns the value given to setUserName, which stays null until that is called.
     */
    @Nullable
    public String getRedirectUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}

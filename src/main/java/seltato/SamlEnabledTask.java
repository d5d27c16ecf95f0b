/*
 * Handles every dispatched request by calling the inherited handleRequest with true;
 * SamlDisabledTask is the same except that it passes false.
 */
package seltato;

public class SamlEnabledTask extends SecPkiApiHandler {

    protected SamlEnabledTask(ServerConnection securityContext, HttpRequest3 requestContext,
            RequestPath requestPath, Long orgId, AbstractServerSession sessionInfo) {
        super(securityContext, requestContext, requestPath, orgId, sessionInfo);
    }

    @Override
    protected void dispatchRequest() {
        handleRequest(true);
    }
}

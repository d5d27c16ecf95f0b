/*
 * Handles every dispatched request by calling the inherited handleRequest with false;
 * SamlEnabledTask is the same except that it passes true.
 */
package seltato;

public class SamlDisabledTask extends SecPkiApiHandler {

    protected SamlDisabledTask(ServerConnection securityContext, HttpRequest3 requestContext,
            RequestPath requestPath, Long orgId, AbstractServerSession sessionInfo) {
        super(securityContext, requestContext, requestPath, orgId, sessionInfo);
    }

    @Override
    protected void dispatchRequest() {
        handleRequest(false);
    }
}

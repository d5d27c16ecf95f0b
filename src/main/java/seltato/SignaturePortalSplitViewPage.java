/*
 * Builds the split view by rendering the signature portal split view HTML through the request's
 * base page. It then inserts the request's javascript, left and right template builders at their
 * marker placeholders.
 */
package seltato;

public class SignaturePortalSplitViewPage
    extends ConnectedResourcePage {

    public SignaturePortalSplitViewPage(SecSignIdWebServer request, java.sql.Connection connection) {
        super(request, connection);
    }

    @Override
    protected StringBuilder buildContent() {
        // If the request is not a SignaturePortalBasePage, the error is logged and null is
        // returned in place of content, so callers get no page body.
        if (!(getRestRequest() instanceof SignaturePortalBasePage)) {
            Logger.logException(new StatusException(
                    "Error while rendering signature portal split view, rest request was not a subclass of UIRequest!"));
            return null;
        }
        RestRequestHandler rest = getRestRequest();
        String[] path = {"signatureportal/signatureportal_splitview.html"};
        StringBuilder resultBuilder = ((SignaturePortalBasePage) rest).buildHtml(path);

        StringBuilder javascriptBuilder = rest.getTemplateBuilderFor("javascript");
        StringBuilder leftBuilder = rest.getTemplateBuilderFor("left");
        StringBuilder rightBuilder = rest.getTemplateBuilderFor("right");

        insertAtMarker(javascriptBuilder, resultBuilder, "%splitview_javascript_template%");
        insertAtMarker(leftBuilder, resultBuilder, "%splitview_left_template%");
        insertAtMarker(rightBuilder, resultBuilder, "%splitview_right_template%");

        return resultBuilder;
    }

}

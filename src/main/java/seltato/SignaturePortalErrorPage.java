/*
 * Renders the signature portal error page by filling the error content template with the shared
 * portal components and page placeholders.
 */
package seltato;

public class SignaturePortalErrorPage extends SignaturePortalBasePage {
    // Template methods
    @Override
    public StringBuilder getTemplateHtml() {
        return buildHtml("signatureportal/signatureportal_error.html");
    }


}

package seltato;

/**
 * This class creates the page for testing UI components.
 */
public class SignaturePortalUiTestPage extends SignaturePortalBasePage {

    // Template methods

    /**
     * {@inheritDoc}
     */
    @Override
    public StringBuilder getTemplateHtml() {
        // Renders only the UI test content on top of the common components.
        return buildHtml("signatureportal/signatureportal_uitest.html");
    }
}

package seltato;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

/**
 * This class represents the content of the login reload html page.
 */
public class LoginReloadPage extends AdminPage {

    /**
     * Constructor of the login reload page object.
     *
     * @param request The http request structure.
     * @param connection the current open database connection.
     */
    public LoginReloadPage(SecSignIdWebServer request, Connection connection) {
        super(request, "login.html", connection);
        // Unless the service is both a portal and a signature portal, the error template replaces
        // the login template.
        if (!this.serviceLocator.getLicence().isPortalEnabled() || !this.serviceLocator.getLicence().isSignaturePortalEnabled()) {
            this.setHtmlPattern("login/ErrorPage.html");
        }
    }

    /**
     * Fills the placeholders in the templates with the concrete values for serving a error HTML page.
     * @param builder A StringBuilder instance that contains the HTML template.
     *                The content is changed by replacing the content of the placeholder.
     */
    @Override
    protected void fillPlaceholders(StringBuilder builder) {
        // Same test as in the constructor, so these replacements only run against the error
        // template chosen there. They run before the superclass placeholders.
        if (!this.serviceLocator.getLicence().isPortalEnabled() || !this.serviceLocator.getLicence().isSignaturePortalEnabled()) {
            String language = this.getLanguage();
            Map<String, String> replacements = new HashMap<>();
            replacements.put("%errormsg%", this.serverInfo.getTranslatedText("50012217", language));
            replacements.put("%errorcodemsg%", this.serverInfo.getTranslatedText("50012218", language));
            replacements.put("%automaticreload%", "true");
            StringUtils.replacePlaceholders(builder, replacements, true);
        }

        super.fillPlaceholders(builder);
    }
}

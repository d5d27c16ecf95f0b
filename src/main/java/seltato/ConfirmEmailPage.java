package seltato;

/**
 * This class represents the content of a confirm email html page.
 */
public class ConfirmEmailPage extends AdminPage {

    /**
     * Constructor of the page object.
     * @param request The http request structure.
     */
    public ConfirmEmailPage(SecSignIdWebServer request) {
        // Uses the confirm-email login template and passes no database connection.
        super(request, "login/ConfirmEmail.html", null);
    }
}

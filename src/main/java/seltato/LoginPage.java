package seltato;

import java.sql.Connection;

/**
 * This class represents the login html page.
 */
public class LoginPage extends AdminPage {

    /**
     * Constructor of the login page object.
     * @param request The http session request.
     * @param connection the current open database connection.
     */
    public LoginPage(SecSignIdWebServer request, Connection connection) {
        // Uses the login template together with the caller's open connection.
        super(request, "login.html", connection);
    }
}

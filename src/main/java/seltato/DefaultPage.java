package seltato;

import java.sql.Connection;

/**
 * This class represents the default html page.
 */
public class DefaultPage extends ExternalDashboardPage {

    /**
     * Constructor of the object. Creates the object.
     * @param request The http session request.
     * @param connection the current open database connection.
     */
    public DefaultPage(SecSignIdWebServer request, Connection connection) {
        // Adds nothing to the external dashboard page; it is served as the default page.
        super(request, connection);
    }
}

package seltato;

import java.sql.Connection;

/**
 * Same behavior as the permalink page handler; only the type differs.
 */
public class ConnectedResourcePage extends PermalinkPageHandler {

    /**
     * Constructor of the page object.
     * @param request The http session request.
     * @param connection the current open database connection.
     */
    public ConnectedResourcePage(SecSignIdWebServer request, Connection connection) {
        super(request, connection);
    }
}

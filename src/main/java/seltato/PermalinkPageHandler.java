package seltato;

import java.sql.Connection;

/**
 * The dashboard page that shows the signature portal resources (portfolios, permalinks) of a
 * logged in user; it draws them with the dashboard of the user's session.
 */
public class PermalinkPageHandler extends AdminDashboardPage {

    /**
     * @param request the request whose result is shown
     * @param connection the open database connection
     */
    public PermalinkPageHandler(SecSignIdWebServer request, Connection connection) {
        // Adds no behaviour of its own; the page is drawn wholly by the dashboard page it extends.
        super(request, connection);
    }
}

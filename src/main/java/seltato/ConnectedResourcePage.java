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

    /** The request whose result the page shows. */
    protected RestRequestHandler getRestRequest() {
        return getAdminRequest();
    }

    /** The content of the page, put at its dashboard marker: the view the request builds. */
    protected StringBuilder buildContent() {
        return super.loadTemplateBuilder();
    }

    @Override
    protected StringBuilder loadTemplateBuilder() {
        return buildContent();
    }
}

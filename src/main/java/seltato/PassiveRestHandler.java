/*
 * Accepts GET requests and does nothing in them, leaving the result untouched, while POST and PUT
 * are rejected as not allowed; the class is marked as a protected page handler.
 */
package seltato;

import java.sql.Connection;
import java.util.Set;

public class PassiveRestHandler extends RestRequestHandler implements ProtectedPageHandler
{
    @Override
    protected Set<Integer> getAllowedMethods()
    {
        return getOnlyMethods;
    }

    @Override
    protected void executeGet(AppContext ac, Connection con)
    {
        // Passive operation, do not do something.
    }

    @Override
    protected void executePost(AppContext ac, Connection con) throws ErrorCodeException
    {
        throw createMethodNotAllowedException();
    }

    @Override
    protected void executePut(AppContext ac, Connection con) throws ErrorCodeException
    {
        throw createMethodNotAllowedException();
    }
}

/*
 * A base for portal handlers. It supplies the portal service from the session registry, the portal
 * page template, a "Home" path test and case-insensitive request parameters. Before each request
 * runs, a session that is not of type 25 and has no root folder ID gets the session user's root
 * folder ID stored on it.
 */
package seltato;

import java.sql.Connection;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import welroren.mobile.portal.bo.PortalFolder;

public abstract class PortalRequestHandler extends RestRequestHandler {

    /** The request parameters with case-insensitive keys, copied on first use. */
    private Map<String, Object> cachedParameters;

    @Override
    protected void beforeExecute(final AppContext appContext, final Connection sqlConnection) throws ErrorCodeException {
        // Non-external sessions get the session user's root folder assigned once
        if ( serverSession.getType() != 25
                && serverSession.getRootFolderId() == null ) {
            final PortalFolder rootFolder;
            try {
                 rootFolder = getPortalService().getRootFolder(getSessionUserId());
            } catch (final StatusException ex) {
                throw new ErrorCodeException("Could not check syswtem folder: " + ex.getMessage(), ex);
            }

            // Once the ID is set, the check above skips the lookup on later requests of the same
            // session.
            serverSession.setRootFolderId(rootFolder.getId());
        }
    }

    protected PortalService getPortalService() throws ErrorCodeException {
        // A missing portal service surfaces as a NullPointerException with this message, not as an
        // ErrorCodeException.
        return Objects.requireNonNull(SecPkiSessionRegistry.getInstance().getPortalService(),
                                      "Cannot process request. Portal Service is null.");
    }

    @Override
    public StringBuilder getTemplateBuilder() {
        return loadTemplate("portal/portal.html");
    }

    protected boolean isHomeFolder() {
        return params.equalsAt(0, "Home");
    }

    @Override
    public boolean hasParameter(final String name) {
        return getParameters().containsKey(name);
    }

    @Override
    public Map<String, Object> getParameters() {
        if ( cachedParameters != null ) {
            return cachedParameters;
        }

        final Map<String, Object> parameters = super.getParameters();
        // With CASE_INSENSITIVE_ORDER, keys that differ only by case become one entry, and the
        // later one in the source map's iteration order wins. The copy is kept for this handler
        // instance, so later changes to the underlying parameters are not seen.
        this.cachedParameters = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        this.cachedParameters.putAll(parameters);

        return cachedParameters;
    }
}

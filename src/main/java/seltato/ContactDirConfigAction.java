/*
 * Serves the contact directory configuration of the session's organisation over REST. GET returns
 * it as a map, POST replaces it, and PUT is refused. GET and POST both reject the request when
 * isRedirectEnabled() is true. They then check a named permission through AccessChecker before
 * calling the contact directory service from SecPkiSessionRegistry.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

import welroren.mobile.bo.ContactDirConfig;

public class ContactDirConfigAction extends RestRequestHandler {

    @Override
    protected Set<Integer> getAllowedMethods() {
        // Returns the shared methods set unchanged, so this class adds no filtering of its own.
        return methods;
    }

    @Override
    protected void executeGet(final AppContext aContext,
                              final Connection aConn)
            throws SQLException, StatusException, ErrorCodeException {
        // GET is only served when redirect is not enabled; otherwise the request is rejected as
        // having the wrong parameter count.
        if (isRedirectEnabled()) {
            throw wrongParameterCountError();
        } else {
            // The permission key names the read operation; a refusal becomes a 403 error naming
            // the current user.
            if (!AccessChecker.isAllowed("welroren.secsignid.rest.v1.ContactDirConfig.getConfig",
                    (ProviderSupplier) aContext, aConn)) {
                throw new ErrorCodeException("User '" + AccessChecker.getUserName()
                        + "' is not allowed to get contact directory details.", 403);
            }

            // The configuration is looked up by the session's organisation id, so a caller reads
            // only its own organisation's configuration, and it is converted to the map that
            // becomes the response.
            this.resultMap = TransferObject.toMap(
                    SecPkiSessionRegistry
                            .getInstance()
                            .getContactDirConfigService()
                            .getContactDirConfig(getSessionOrgId())
            );
        }
    }

    @Override
    protected void executePost(final AppContext aContext,
                               final Connection aConn)
            throws SQLException, StatusException, ErrorCodeException {
        if (isRedirectEnabled()) {
            throw wrongParameterCountError();
        } else {
            if (!AccessChecker.isAllowed("welroren.secsignid.rest.v1.ContactDirConfig.updateConfig",
                    (ProviderSupplier) aContext, aConn)) {
                throw new ErrorCodeException("User '" + AccessChecker.getUserName()
                        + "' is not allowed to update contact directory details.", 403);
            }

            // The request body is mapped into a ContactFlagTO, then its org id is overwritten with
            // the session's, so a body cannot target another organisation.
            final ContactFlagTO to =
                    TransferObject.fromMap(getRequestBody(), new ContactFlagTO());
            to.setOrgId(getSessionOrgId());

            // The transfer object is copied onto a fresh ContactDirConfig business object before
            // the service stores it.
            SecPkiSessionRegistry.getInstance()
                    .getContactDirConfigService()
                    .updateConfig(
                        TransferObject.mapToBo(to, new ContactDirConfig())
                    );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void executePut(AppContext aContext,
                              Connection aConn)
            throws SQLException, StatusException, ErrorCodeException {
        // PUT is never supported by this action.
        throw methodNotAllowedError();
    }
}

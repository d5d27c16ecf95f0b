/*
 * Looks up an organization's remote signature providers and counts those that offer a given
 * signature type. findActiveProviders opens, commits and closes its own connection rather than
 * taking one from the caller.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.RemoteSigProv;

@ServiceVariant(impl = RemoteSigProvService2.class)
public class RemoteSigProvService extends BusinessLogic<RemoteSigProv> {

    @ServiceVariant(impl = RemoteSigProvService2.class)
    public RemoteSigProvService(AppContext appContext, SecAppServerThread sst) {
        super(appContext, sst);
    }

    @Override
    protected RemoteSigProv newBo() {
        return new RemoteSigProv();
    }

    /**
     * The providers of the organization that are not deleted; with activeOnly only those switched active.
     */
    public List<RemoteSigProv> findActiveProviders(boolean activeOnly, @NotNull Long orgId) throws SQLException, StatusException {
        RemoteSigProv filter = new RemoteSigProv();
        filter.setOrgId(orgId);
        if (activeOnly) {
            filter.setActive(Boolean.TRUE);
        }
        Connection connection = context.openConnection();
        try {
            List<RemoteSigProv> providers = findByExample(filter, connection);
            // Deleted providers are dropped in memory after the query, and a null deleted flag
            // counts as not deleted. With activeOnly false, inactive providers are kept.
            providers.removeIf(prov -> Boolean.TRUE.equals(prov.getDeleted()));
            context.commit(connection);
            return providers;
        } finally {
            // The connection is closed on every path, including when the query throws.
            context.closeConnection(connection);
        }
    }

    /**
     * The number of active providers of the organization that offer the signature type (codes of WorkflActionTypeBL).
     */
    public long countProvidersForType(int sigType, @NotNull Long orgId) throws SQLException, StatusException {
        // Each call opens its own connection through findActiveProviders. A provider counts once,
        // however many times its types list the code.
        return findActiveProviders(true, orgId).stream()
                .filter(prov -> RemoteSigProvService2.getSigTypes(prov).contains(sigType))
                .count();
    }

}

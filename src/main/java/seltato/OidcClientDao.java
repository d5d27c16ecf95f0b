package seltato;

import java.sql.Connection;
import java.util.List;

import welroren.mobile.bo.OidcClient;

@ManagedBy(OidcIdpConfigManager.class)
public class OidcClientDao extends BusinessLogic<OidcClient> {

    /**
     * Constructor.
     *
     * @param aContext Context.
     * @param aSession Session.
     */
    public OidcClientDao(final AppContext aContext, final SecAppServerThread aSession) {
        super(aContext, aSession);
    }

    /**
     * Each call returns a fresh OidcClient. This class declares no queries of its own.
     */
    @Override
    protected OidcClient newBo() {
        return new OidcClient();
    }
    /** A unit of work on its own connection, committed on success. */
    private interface Work<R> {
        R run(Connection con) throws Exception;
    }

    private <R> R inTransaction(String what, Work<R> work) throws ErrorCodeException {
        AppContext ctx = context != null ? context : AppContext.getInstance();
        Connection con = null;
        try {
            con = ctx.getConnection();
            R result = work.run(con);
            ctx.commit(con);
            return result;
        } catch (ErrorCodeException e) {
            ctx.rollback(con, e);
            throw e;
        } catch (Exception e) {
            ctx.rollback(con, e);
            throw new ErrorCodeException("Could not " + what + ": " + e.getMessage(), 500, e);
        } finally {
            ctx.release(con);
        }
    }

    /**
     * The client of the organisation with the given OAuth client ID.
     *
     * @throws ErrorCodeException (404) when the organisation has no such client
     */
    public OidcClient findByClientId(String clientId, Long orgId) throws ErrorCodeException {
        OidcClient client = inTransaction("read the OpenID Connect client " + clientId, con -> {
            OidcClient example = new OidcClient();
            example.setClientId(clientId);
            example.setOrgId(orgId);
            List<OidcClient> found = findByExample(example, con);
            return found.isEmpty() ? null : found.get(0);
        });
        if (client == null) {
            throw new ErrorCodeException("There is no OpenID Connect client " + clientId + ".", 404);
        }
        return client;
    }

    /**
     * The client of the organisation with the given database id, or null.
     */
    public OidcClient findById(Long id, Long orgId) throws ErrorCodeException {
        return inTransaction("read the OpenID Connect client " + id, con -> {
            OidcClient client = findById(id, con);
            return client != null && (orgId == null || orgId.equals(client.getOrgId())) ? client : null;
        });
    }

    /**
     * All clients of the organisation.
     */
    public List<OidcClient> findAll(Long orgId) throws ErrorCodeException {
        return inTransaction("list the OpenID Connect clients", con -> {
            OidcClient example = new OidcClient();
            example.setOrgId(orgId);
            return findByExample(example, con);
        });
    }

    /**
     * Stores a new client of the organisation.
     */
    public void save(OidcClient client, Long orgId) throws ErrorCodeException {
        inTransaction("store the OpenID Connect client " + client.getClientId(), con -> {
            client.setOrgId(orgId);
            insert(client, con);
            return null;
        });
    }

    /**
     * Stores the changed client with the given id of the organisation.
     */
    public void save(OidcClient client, Long id, Long orgId) throws ErrorCodeException {
        inTransaction("update the OpenID Connect client " + id, con -> {
            OidcClient where = new OidcClient();
            where.setId(id);
            where.setOrgId(orgId);
            client.setId(id);
            client.setOrgId(orgId);
            update(client, where, con);
            return null;
        });
    }

    /**
     * Deletes the client with the given id of the organisation.
     */
    public void deleteById(Long id, Long orgId) throws ErrorCodeException {
        inTransaction("delete the OpenID Connect client " + id, con -> {
            OidcClient where = new OidcClient();
            where.setId(id);
            where.setOrgId(orgId);
            return Long.valueOf(delete(where, con));
        });
    }
}

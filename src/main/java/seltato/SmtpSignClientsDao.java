/*
 * Manages the SMTP clients allowed for an SMTP sign configuration: it reads them from the database
 * by configuration id, builds them from numbered server options, and swaps the stored set for a
 * new one. Clients built from the options carry no configuration id; replaceClients gives such
 * entries the target id before it deletes the old rows and inserts the new ones.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.SmtpSignClients;

public class SmtpSignClientsDao extends BusinessLogic<SmtpSignClients> {
    public SmtpSignClientsDao(final AppContext context, final SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected SmtpSignClients newBo() {
        return new SmtpSignClients();
    }


    /**
     * Database errors are logged and turned into an empty list, so callers cannot tell a failed
     * read from a configuration with no clients; that empty list is immutable.
     */
    public List<SmtpSignClients> findByConfigId(@NotNull Long smtpSignConfigId, Connection c) {
        Logger.logFine("Get SmtpSignClients from database");
        // @NotNull is not enforced at runtime, so this check is what rejects a null id, with a
        // NullPointerException carrying the message.
        Objects.requireNonNull(smtpSignConfigId, "Can not get SmtpSignClient: smtpSignConfigId is null");

        final SmtpSignClients example = new SmtpSignClients();
        example.setSmtpSignConfigId(smtpSignConfigId);
        try {
            return findByExample(example, c);
        } catch (SQLException e) {
            Logger.logException(e);
            return Collections.emptyList();
        }
    }

    /**
     * Read the allowed clients from the server options and put them into a list.
     * Iteration stops at the first unset entry.
     *
     * @return List of allowed clients, starting with index 0
     */
    public List<SmtpSignClients> readClientsFromProperties() {
        Logger.logVerbose("Read SmtpSignClients from properties file");
        final List<SmtpSignClients> cl = new ArrayList<>();
        final ServerOptions serverOptions = context.getServerOptions();
        boolean exists = true;
        // The index starts at 0 and rises by one per read. Reading stops at the first index with
        // no value, so with entries 0, 1 and 3 set, two clients are returned and entry 3 is never
        // read.
        int i = 0;
        while (exists) {
            final String allowedClient = serverOptions.getSmtpClientAllowed(i++);
            if (allowedClient != null) {
                final SmtpSignClients client = new SmtpSignClients();
                client.setClientAllowed(allowedClient);
                cl.add(client);
            } else {
                exists = false;
            }
        }
        // add localhost as default allowed client when there is no client set
        if (cl.isEmpty ()) {
            final SmtpSignClients client = new SmtpSignClients();
            client.setClientAllowed("localhost");
            cl.add(client);
            final SmtpSignClients client2 = new SmtpSignClients();
            client2.setClientAllowed("0:0:0:0:0:0:0:1");
            cl.add(client2);
        }
        return cl;
    }

    /**
     * Every element of clients that already has a configuration id must match smtpSignConfigId.
     */
    public void replaceClients(List<SmtpSignClients> clients, @NotNull Long smtpSignConfigId, Connection c)
            throws StatusException, SQLException, BoException {
        Logger.logFine("Update SmtpSignClients");
        Objects.requireNonNull(smtpSignConfigId, "Can not remove and add SmtpSignClients: smtpSignConfigId is null");
        // All clients are checked before anything is deleted, so a mismatching id throws while the
        // stored rows are still intact. Clients without an id are changed in place and keep the
        // given id even when a later element makes the method throw.
        for (SmtpSignClients client : clients) {
            if (null == client.getSmtpSignConfigId()) {
                client.setSmtpSignConfigId(smtpSignConfigId);
            } else if (!smtpSignConfigId.equals(client.getSmtpSignConfigId())) {
                throw new StatusException("Could not add SmtpSignClient, expected smtpSignConfigId: " + smtpSignConfigId +
                        ", but objects smtpSignConfigId is: " + client.getSmtpSignConfigId());
            }
        }

        // The old rows are matched by configuration id alone and removed before the insert, so the
        // stored set ends up equal to the given list instead of merged with it.
        SmtpSignClients clientsWhere = new SmtpSignClients();
        clientsWhere.setSmtpSignConfigId(smtpSignConfigId);
        deleteBoCount(clientsWhere, c);

        insertBoList(clients, c);
    }
}

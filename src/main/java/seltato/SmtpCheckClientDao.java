package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.SmtpCheckClient;

public class SmtpCheckClientDao extends BusinessLogic<SmtpCheckClient> {

    public SmtpCheckClientDao(AppContext appContext, SecAppServerThread session) {
        super(appContext, session);
    }

    @Override
    protected SmtpCheckClient newBo() {
        return new SmtpCheckClient();
    }

    /**
     * Returns the clients of one config. An SQLException is logged and yields an empty list, so
     * callers cannot tell a failure from having no clients.
     */
    public List<SmtpCheckClient> findByConfigId(@NotNull Long configId, Connection conn) {
        Objects.requireNonNull(configId, "Can not get SmtpCheckClients, smtpCheckConfigId was null");
        Logger.logFine("Get SmtpCheckClients for smtpCheckConfigId: " + configId);
        SmtpCheckClient example = new SmtpCheckClient();
        example.setSmtpCheckConfigId(configId);
        try {
            return this.findByExample(example, conn);
        } catch (SQLException ex) {
            Logger.logException(ex);
            Logger.logVerbose("Found no SmtpCheckClients for smtpCheckConfigId: " + configId);
            return new ArrayList<>();
        }
    }

    /**
     * Reads allowed clients from indexes 0, 1, 2 and so on, stopping at the first null. A gap
     * therefore ends the list: entries 0, 1 and 3 yield only two clients.
     */
    public List<SmtpCheckClient> loadFromProperties() {
        Logger.logVerbose("Get SmtpCheckClients from properties file");
        ServerOptions opts = context.getServerOptions();
        List<SmtpCheckClient> result = new ArrayList<>();

        // get SMTP client allowed list
        boolean found = true;
        int clientCnt = 0;
        while (found) {
            String value = opts.getSmtpSigcheckClientAllowed(clientCnt); // will return null at end of list
            if (value != null) {
                SmtpCheckClient client = new SmtpCheckClient();
                client.setClientAllowed(value);
                result.add(client);
            } else {
                found = false;
            }
            clientCnt++;
        }
        // With nothing configured, localhost and one IPv6 address are allowed, so the result is
        // never empty.
        if (result.isEmpty()) {
            SmtpCheckClient client = new SmtpCheckClient();
            // fallback if no clients are configured: allow localhost
            client.setClientAllowed("localhost");
            result.add(client);
            // and an IPv6 address
            SmtpCheckClient client2 = new SmtpCheckClient();
            client2.setClientAllowed("0:0:0:0:0:0:0:1");
            result.add(client2);
        }
        return result;
    }

    /**
     * update smtpCheckClient entries in database.
     * <p>
     * Attention: the updated list must be complete and provided, even if it was changed only marginally.
     * There is no support for only partial updates, this method deletes all and reinserts the provided item list.
     *
     * @throws StatusException if entry can't be updated
     */
    public void replaceByConfigId(List<SmtpCheckClient> items, @NotNull Long configId, Connection conn) throws StatusException, SQLException, BoException {
        Logger.logFine("Update SmtpCheckClient");
        Objects.requireNonNull(configId, "Can not update SmtpCheckClient. Given smtpCheckConfigId is null");

        // Every item must carry exactly configId. One mismatched or null ID rejects the whole list
        // before anything is deleted.
        boolean integrityOk = items.stream().allMatch(it -> configId.equals(it.getSmtpCheckConfigId()));
        if (!integrityOk) {
            throw new StatusException("Can not update SmtpCheckClients, found at least one object without valid smtpCheckConfigId");
        }

        SmtpCheckClient example = new SmtpCheckClient();
        example.setSmtpCheckConfigId(configId);

        Logger.logVerbose("Delete SmtpCheckClients for smtpCheckConfigId: " + configId);
        // Delete and insert run on the same connection with no commit here, so the caller's
        // transaction decides whether both take effect.
        this.deleteBoCount(example, conn);
        Logger.logVerbose("Insert SmtpCheckClients for smtpCheckConfigId: " + configId);
        this.insertBoList(items, conn);
    }

}

/*
 * Loads and stores the SMTP inbox configuration of one organisation together with its list of
 * allowed clients. Both paths first look up the single stored configuration by org id through
 * findConfig. The client rows hang off that configuration's id; loadFolders reads them and
 * saveFolders replaces them wholesale. The connection and the DAO are injected, and SQL and status
 * failures of the client service surface as DaoException.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.SmtpInboxClient;
import welroren.secpki.bo.SmtpInboxConfig;

/**
 * Reads and writes the configuration of the workflow inbox of an organisation: the SMTP port the
 * inbox listens on, its address and domain, and the clients (folders) allowed to deliver to it.
 */
@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class InboxService {

    @Injectable
    private Connection connection;

    @Injectable
    private SmtpInboxConfigDao2 configDao;

    /**
     * The configuration of the organisation; the defaults when none is stored.
     */
    public InboxSettings loadInboxConfig(@NotNull Long orgId) throws DaoException {
        // With no stored row the defaults are returned, and the client list is read only when a
        // configuration exists, since it is keyed by that configuration's id.
        SmtpInboxConfig config = findConfig(orgId);
        if (config == null) {
            return new InboxSettings();
        }
        return InboxSettings.fromConfig(config, loadFolders(config.getId()));
    }

    /**
     * Stores the configuration of the organisation and replaces its allowed clients.
     */
    public void saveInboxConfig(InboxSettings settings, @NotNull Long orgId) throws DaoException, AnnotationFieldException {
        SmtpInboxConfig config = settings.toConfig();
        config.setOrgId(orgId);
        SmtpInboxConfig stored = findConfig(orgId);
        if (stored == null) {
            // After a first save the row is read back to learn its id, which the client rows need.
            configDao.save(config);
            stored = findConfig(orgId);
        } else {
            // An existing row is handled through countBetween, with an example holding only the
            // org id and the new values.
            SmtpInboxConfig where = new SmtpInboxConfig();
            where.setOrgId(orgId);
            configDao.countBetween(where, config);
        }
        // If the row still cannot be found, the client list is left untouched.
        if (stored != null) {
            saveFolders(stored.getId(), settings.getFolders());
        }
    }

    private SmtpInboxConfig findConfig(Long orgId) throws DaoException {
        SmtpInboxConfig example = new SmtpInboxConfig();
        example.setOrgId(orgId);
        List<SmtpInboxConfig> found = configDao.findMatching(example);
        // A second configuration for the same organisation is treated as an error rather than
        // picking one of them.
        if (found.size() > 1) {
            throw new DaoException("Expected at most one inbox configuration for org " + orgId + ", found " + found.size());
        }
        return found.isEmpty() ? null : found.get(0);
    }

    private List<String> loadFolders(Long configId) throws DaoException {
        SmtpInboxClient example = new SmtpInboxClient();
        example.setSmtpInboxConfigId(configId);
        try {
            List<String> folders = new ArrayList<>();
            for (SmtpInboxClient client : BusinessLogicRegistry.getInstance(SmtpInboxClientService.class).findByExample(example, connection)) {
                folders.add(client.getClientAllowed());
            }
            return folders;
        } catch (SQLException | StatusException e) {
            throw new DaoException("Could not read the clients of the inbox configuration " + configId, e);
        }
    }

    private void saveFolders(Long configId, List<String> folders) throws DaoException {
        SmtpInboxClientService clients = BusinessLogicRegistry.getInstance(SmtpInboxClientService.class);
        SmtpInboxClient example = new SmtpInboxClient();
        example.setSmtpInboxConfigId(configId);
        try {
            // All client rows of the configuration are deleted first, so the stored list ends up
            // equal to folders; a null list leaves none.
            clients.deleteBoCount(example, connection);
            if (folders != null) {
                for (String folder : folders) {
                    SmtpInboxClient client = new SmtpInboxClient();
                    client.setSmtpInboxConfigId(configId);
                    client.setClientAllowed(folder);
                    clients.insert(client, connection);
                }
            }
        } catch (SQLException | StatusException | BoException e) {
            throw new DaoException("Could not store the clients of the inbox configuration " + configId, e);
        }
    }
}

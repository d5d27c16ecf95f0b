/*
 * Inbox listener settings converted to and from a stored SmtpInboxConfig. fromConfig copies port,
 * listen backlog, bind address and inbox domain into port, timeout, host and user. toConfig writes
 * those four back through the getters, so host and user pass through StringUtils.normalize. The
 * folders list also serves as the list of allowed SMTP clients.
 */
package seltato;

import java.util.Collections;
import java.util.List;

import welroren.secpki.bo.SmtpInboxConfig;

public class InboxSettings extends TransferObject {

    private static final long serialVersionUID = -5729698923875006270L;

    private Long id;

    private Integer port = ServerOptions.INBOX_PORT_UNSET;

    private String host;

    private Integer timeout = ServerOptions.INBOX_LISTEN_BACKLOG_DEFAULT;

    private String user = "";

    /**
     * Collections.emptyList is immutable, so callers replace the list through setFolders rather
     * than adding to it.
     */
    private List<String> folders = Collections.emptyList();

    /**
     * The settings of a stored configuration and the folders (allowed clients) of its inbox; the
     * reverse of {@link #toConfig()}.
     */
    public static InboxSettings fromConfig(final SmtpInboxConfig config, final List<String> folders) {
        final InboxSettings settings = new InboxSettings();
        settings.id = config.getId();
        settings.port = config.getPort();
        settings.timeout = config.getListenBacklog();
        settings.host = config.getBindAddress();
        settings.user = config.getInboxDomain();
        // A null list becomes an empty list here; setFolders, by contrast, stores null as given.
        settings.folders = folders == null ? Collections.emptyList() : folders;
        return settings;
    }

    /**
     * Neither the id nor the folders go into the config, so callers must store the allowed clients
     * separately.
     */
    public SmtpInboxConfig toConfig() {
        final SmtpInboxConfig config = new SmtpInboxConfig();
        config.setPort(this.getPort());
        config.setListenBacklog(this.getTimeout());
        config.setBindAddress(this.getHost());
        config.setInboxDomain(this.getUser());
        return config;
    }

    public Long getId() {
        return this.id;
    }

    public Integer getPort() {
        return this.port;
    }

    public String getHost() {
        return StringUtils.normalize(this.host);
    }

    public Integer getTimeout() {
        return this.timeout;
    }

    public String getUser() {
        return StringUtils.normalize(this.user);
    }

    public List<String> getFolders() {
        return this.folders;
    }

    public void setFolders(final List<String> folders) {
        this.folders = folders;
    }

    /**
     * The SMTP clients allowed to deliver to the inbox: its folders.
     */
    public List<String> getAllowedSmtpClients() {
        return getFolders();
    }

}

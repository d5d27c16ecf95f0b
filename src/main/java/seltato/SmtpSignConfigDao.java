/*
 * Reads, creates and updates the SMTP sign configuration of organizations, where each organization
 * may have at most one stored configuration. findByOrgId and findAll enforce that rule on read and
 * throw StatusException when it is broken. A configuration can be built from default values and
 * stored with createForOrg, or built from the server options with configFromProperties, which
 * stores nothing. updateConfig finds the stored row by orgId, normalises the new config with
 * fillDefaults depending on whether the SMTP server is enabled for the organization, and replaces
 * the row under the stored id.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.secpki.bo.SmtpSignConfig;

public class SmtpSignConfigDao extends BusinessLogic<SmtpSignConfig> {
    public SmtpSignConfigDao(final AppContext context, final SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected SmtpSignConfig newBo() {
        return new SmtpSignConfig();
    }

    /**
     * Always returns 0 or 1 configuration
     *
     * @param c the Connection to use
     * @return exactly one config or null
     */
    @Nullable
    public SmtpSignConfig findByOrgId(@NotNull Long orgId, Connection c) throws SQLException, StatusException {
        // The log line runs before the null check, so a null orgId is logged as "null" before the
        // NullPointerException is thrown.
        Logger.logFine("Get SmtpSignConfig for orgId " + orgId);
        Objects.requireNonNull(orgId, "Can not get SmtpSignConfig: orgId is null");

        final SmtpSignConfig example = new SmtpSignConfig();
        example.setOrgId(orgId);
        final List<SmtpSignConfig> config = findByExample(example, c);
        // Zero rows return null and one row returns that row; two or more throw, although the
        // message speaks of exactly one.
        if (!(config.size() <= 1)) {
            throw new StatusException("Expected exactly one SmtpSignConfig for orgId " + orgId + ", but found " + config.size());
        }
        return config.isEmpty() ? null : config.get(0);
    }

    /**
     * Get the entire list of smtpSignConfigs.
     * Ensures that there is exactly one config per org.
     *
     * @throws StatusException if more then one config for an org is present
     */
    public List<SmtpSignConfig> findAll(Connection c) throws SQLException, StatusException {
        Logger.logFine("Get SmtpSignConfigs for all orgs");

        final List<SmtpSignConfig> list = loadAll(c);
        // An empty table yields an immutable empty list rather than the list loadAll returned.
        if (list.isEmpty()) {
            Logger.logVerbose("Found no SmtpSignConfigs in the database");
            return Collections.emptyList();
        }

        // HashSet.add returns false for a value already present, so the first repeated orgId
        // throws: orgIds 1, 2, 1 fail on the third config. A null orgId counts as a key like any
        // other, so two configs without one also throw.
        final Set<Long> orgIds = new HashSet<>();
        for (SmtpSignConfig config : list) {
            if (!orgIds.add(config.getOrgId())) {
                throw new StatusException("Expected exactly one SmtpSignConfig for orgId " + config.getOrgId());
            }
        }
        return list;
    }

    /**
     * Uses the default values, does not read from the config files.
     *
     * @return The newly created, managed instance
     */
    @NotNull
    public SmtpSignConfig createForOrg(@NotNull Long orgId, Connection c) throws BoException, SQLException, StatusException {
        // The values come from a fresh SmtpSignConfigTO, not from the server options; only orgId
        // is set on top before upsertBo writes it.
        final SmtpSignConfigTO newTo = new SmtpSignConfigTO();
        final SmtpSignConfig config = newTo.toSignConfig();
        config.setOrgId(orgId);
        upsertBo(config, c);

        return config;
    }

    /**
     * Builds an unsaved config for the given organization from the server options, one setter per
     * option; no id is set and the database is not touched.
     */
    public SmtpSignConfig configFromProperties(final Long orgId) {
        Logger.logVerbose("Read SmtpSignConfig from properties file");
        final ServerOptions serverOptions = context.getServerOptions();
        final SmtpSignConfig config = new SmtpSignConfig();
        config.setOrgId(orgId);
        config.setPort(serverOptions.getSmtpPort());
        config.setBindAddress(serverOptions.getSmtpBindAddress());
        config.setListenBacklog(serverOptions.getSmtpListenBacklog());
        config.setSmtpDomain(serverOptions.getSmtpDomain());
        config.setSendToPort(serverOptions.getSmtpSendToPort());
        config.setSendToAddress(serverOptions.getSmtpSendToAddress());
        config.setSendToAuthUsername(serverOptions.getSmtpSendToUsername());
        config.setSendToAuthPassword(serverOptions.getSmtpSendToPassword());
        config.setSendToTls(serverOptions.isSmtpSendToTls());
        config.setSendToStartTls(serverOptions.getSmtpSendToStartTls());
        config.setSendToPlaintext(serverOptions.getSmtpSendToPlainTextOnly());
        config.setCopyAllToDebugDir(serverOptions.isCopyAllMailsToDebugDir());
        config.setCopyUsigToDebugDir(serverOptions.isCopyUnsignedMailsToDebugDir());
        config.setCopyErrToDebugDir(serverOptions.isCopyErrorMailsToDebugDir());
        config.setErrormsgSender(serverOptions.getSmtpErrorMsgSender());
        config.setSign(serverOptions.isSmtpSign());
        config.setSendReport(serverOptions.isSmtpSendReportWithSignedMails());
        config.setArchiveSignedMails(serverOptions.isSmtpArchiveSignedMails());
        config.setKeepFileRecordDir(serverOptions.getSmtpKeepFileRecordDirectory());
        config.setFileRecordDailyDir(serverOptions.isSmtpKeepFileRecordInDailySubdir());
        config.setFilenameHeaderName(serverOptions.getSmtpFileNameHeaderName());
        config.setMaxRetry(serverOptions.getSmtpMaxRetry());
        config.setRetryMaxWaitTime(serverOptions.getSmtpRetryMaxWaitTime());
        config.setWarnmailThreshold(serverOptions.getSmtpRetryWarnMailThreshold());
        config.setAdminmailThreshold(serverOptions.getSmtpRetryAdminWarnMailThreshold());
        config.setLogPartDetails(serverOptions.isSmtpLogPartDetails());
        // The one field not read from the options: it is set to DEFAULT_DISABLED on every call.
        config.setUseOversigTsServer(SmtpSignConfig.DEFAULT_DISABLED);
        return config;
    }

    /**
     * Update the SmtpSignConfig for an org.
     * The config of the org must already be stored in the database.
     *
     * @param config The new config
     * @return The id of the updated config
     */
    public Long updateConfig(@NotNull SmtpSignConfig config, Connection c) throws StatusException, SQLException {
        Logger.logFine("Update SmtpSignConfig");
        Objects.requireNonNull(config, "Cannot update SmtpSignConfig: config is null");
        Objects.requireNonNull(config.getOrgId(), "Cannot update smtp sign config for an orgId, because orgId is null.");
        // The stored config is looked up by orgId, and this lookup also throws when the
        // organization has more than one.
        final SmtpSignConfig storedConfig = findByOrgId(config.getOrgId(), c);
        if (null == storedConfig) {
            throw new StatusException("Can not update SmtpSignConfig: config for orgId " + config.getOrgId() + " not in database");
        }

        // The row to replace is picked by the stored id, not by any id set on the given config.
        final Long toUpdateId = storedConfig.getId();
        Objects.requireNonNull(toUpdateId, "Cannot update SmtpSignConfig: toUpdateId is null");

        // Changes the caller's config object before it is written, so the caller sees the filled
        // defaults or cleared fields afterwards.
        fillDefaults(config, c);

        final SmtpSignConfig keyBo = new SmtpSignConfig();
        keyBo.setId(toUpdateId);
        final long count;
        try {
            Logger.logVerbose("Update SmtpSignConfig in the database for orgId " + config.getOrgId());
            // This call and replaceBo share the try, so a BoException from either becomes a
            // StatusException.
            initMissingAttributes(config, Arrays.asList("dateCreated", "createdBy"));
            count = replaceBo(config, keyBo, c);
        } catch (BoException bex) {
            throw new StatusException("Cannot update smtp sign config: " + bex.getMessage(), bex);
        }
        // The replace has already run by the time this count check fails.
        if (count != 1) {
            throw new StatusException("Updated " + count + " SmtpSignConfigs. Must be exactly 1!");
        }

        return toUpdateId;
    }

    /**
     * Depending on the global feature config, some attributes of the mail sign config
     * must be empty/ignored.
     * Fill them with default values to keep the data consistent.
     *
     * @param config Set unused or overridden attributes to default values
     * @param c      the connection to use
     */
    private final void fillDefaults(@NotNull SmtpSignConfig config, Connection c) {
        // When the SMTP server is enabled for the organization, only null ports are filled: the
        // listening port with SMTP_PORT_UNSET and the send-to port with SMTP_SENDTO_PORT_DEFAULT,
        // while ports already set are kept. Otherwise the four listening fields are cleared and
        // the send-to settings are left as they are.
        if (context.isSmtpServerEnabled(config.getOrgId(), c)) {
            if (config.getPort() == null) {
                config.setPort(ServerOptions.SMTP_PORT_UNSET);
            }
            if (config.getSendToPort() == null) {
                config.setSendToPort(ServerOptions.SMTP_SENDTO_PORT_DEFAULT);
            }
        } else {
            // The casts give the null literal a fixed type for each setter call.
            config.setPort((Integer) null);
            config.setListenBacklog((Integer) null);
            config.setSmtpDomain((String) null);
            config.setBindAddress((String) null);
        }
    }
}

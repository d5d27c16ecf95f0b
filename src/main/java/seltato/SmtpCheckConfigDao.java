/*
 * Manages SMTP signature check configurations, with at most one per organisation. Lookups by orgId
 * and findAll reject duplicates with a StatusException. newConfigForOrgId stores a new
 * configuration built from CheckSettings. loadFromProperties builds an unsaved configuration from
 * server options. updateConfig finds the organisation's existing row, fills or clears port
 * settings with resolveDefaults, and replaces that row by ID, requiring exactly one row to change.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.secpki.bo.SmtpCheckConfig;

public class SmtpCheckConfigDao extends BusinessLogic<SmtpCheckConfig> {

    public SmtpCheckConfigDao(AppContext appContext, SecAppServerThread session) {
        super(appContext, session);
    }

    @Override
    protected SmtpCheckConfig newBo() {
        return new SmtpCheckConfig();
    }

    @Nullable
    public SmtpCheckConfig findByOrgId(@NotNull Long orgId, Connection conn) throws SQLException, StatusException {
        Objects.requireNonNull(orgId, "Can not get SmtpCheckConfig, orgId was null");
        Logger.logFine("Get SmtpCheckConfig for orgId: " + orgId);
        SmtpCheckConfig config = new SmtpCheckConfig();
        config.setOrgId(orgId);
        List<SmtpCheckConfig> items = this.findByExample(config, conn);
        // Two or more rows for the organisation throw. None returns null, and exactly one is
        // returned.
        if (items.size() > 1) {
            throw new StatusException("Expected exactly one SmtpCheckConfig for orgId: " + orgId + ", but found: " + items.size());
        }
        return items.isEmpty() ? null : items.get(0);
    }

    public List<SmtpCheckConfig> findAll(Connection conn) throws SQLException, StatusException {
        Logger.logFine("Get SmtpCheckConfigs for all Orgs");
        List<SmtpCheckConfig> items = this.loadAll(conn);
        // An empty result gives a new empty list rather than null.
        if (items.isEmpty()) {
            Logger.logVerbose("Found no SmtpCheckConfigs in the database");
            return new ArrayList<>();
        }
        Set<Long> orgIds = new HashSet<>();
        for (SmtpCheckConfig item : items) {
            // HashSet.add returns false for an orgId already seen, so the second row of any
            // organisation throws. Two rows with a null orgId also count as a duplicate.
            if (!orgIds.add(item.getOrgId())) {
                throw new StatusException("Expected exactly one SmtpCheckConfig for orgId " + item.getOrgId());
            }
        }
        return items;
    }

    @NotNull
    public SmtpCheckConfig newConfigForOrgId(@NotNull Long orgId, Connection conn) throws BoException, SQLException, StatusException {
        CheckSettings checkSettings = new CheckSettings();
        // Starts from the values CheckSettings produces, sets only the organisation, and saves at
        // once. The same object is returned to the caller.
        SmtpCheckConfig config = checkSettings.toConfig();
        config.setOrgId(orgId);
        upsertBo(config, conn);
        return config;
    }

    public SmtpCheckConfig loadFromProperties(AppContext appContext, Connection conn) {
        Logger.logVerbose("Read SmtpCheckConfig properties from file");
        // The options come from this DAO's own context, while the organisation lookup below uses
        // the appContext passed in.
        ServerOptions opts = context.getServerOptions();
        SmtpCheckConfig result = new SmtpCheckConfig();

        // Without a configured short name, orgId stays unset on the returned configuration.
        if (opts.getSigcheckOrgShortName() != null) {
            result.setOrgId(appContext.getOrgIdByShortName(opts.getSigcheckOrgShortName(), conn));
        }

        // SMTP signature check
        result.setPort(opts.getSmtpSigcheckPort());
        result.setSuffix(opts.getSmtpSigcheckSuffix());
        result.setBindAddress(opts.getSmtpSigcheckBindAddress());
        result.setListenBacklog(opts.getSmtpSigcheckListenBacklog());

        result.setSmtpDomain(opts.getSmtpSigcheckDomain());
        result.setSendtoPort(opts.getSmtpSigcheckSendToPort());
        result.setSendtoAddress(opts.getSmtpSigcheckSendToAddress());
        result.setSendtoAuthUsername(opts.getSmtpSigcheckSendToUsername());
        result.setSendtoAuthPassword(opts.getSmtpSigcheckSendToPassword());
        result.setSendtoTls(opts.isSmtpSigcheckSendToTls());
        result.setSendtoStartTls(opts.getSmtpSigcheckSendToStartTls());
        result.setSendtoPlaintext(opts.getSmtpSigcheckSendToPlainTextOnly());

        // signature OK responses
        result.setOkSubject(opts.getSigcheckOkSubject());
        result.setOkRecipient(opts.getSigcheckOkRecipient());

        // invalid signature responses
        result.setInvalidReject(opts.isSigcheckInvalidReject());
        result.setInvalidSubject(opts.getSigcheckInvalidSubject());
        result.setInvalidRecipient(opts.getSigcheckInvalidRecipient());

        // no signature responses
        result.setNosigReject(opts.isSigcheckNoSigReject());
        result.setNosigSubject(opts.getSigcheckNoSigSubject());
        result.setNosigRecipient(opts.getSigcheckNoSigRecipient());

        // further config items with default values
        result.setCheckSignedMail(SmtpCheckConfig.DEFAULT_ENABLED);
        result.setHarvestPubKey(SmtpCheckConfig.DEFAULT_ACTIVE);

        // The result is not saved here, and the conn parameter is used only for the organisation
        // lookup.
        return result;
    }

    /**
     * update smtpCheckConfig entry in database by orgId
     * <p>
     * If no port-related attributes of the given config are set, set default values,
     * except when the organization has not enabled SMTP signature check.
     *
     * @return Id of the update SmtpCheckConfig
     * @throws StatusException if entry can't be updated
     */
    public Long updateConfig(SmtpCheckConfig config, Connection conn) throws StatusException, SQLException {
        Logger.logFine("Update SmtpCheckConfig");
        var orgIdMsg = "Cannot update SmtpCheckConfig for an orgId, because orgId is null";
        // A missing orgId ends the update with a NullPointerException before any query.
        Objects.requireNonNull(config.getOrgId(), orgIdMsg);
        // findByOrgId also throws if the organisation has several rows, so the replace below
        // targets one known ID.
        SmtpCheckConfig toUpdateConfig = findByOrgId(config.getOrgId(), conn);
        if (toUpdateConfig == null) {
            throw new StatusException("Can not update SmtpCheckConfig: config for orgId " + config.getOrgId() + " not in database");
        }
        Long toUpdateId = toUpdateConfig.getId();
        Objects.requireNonNull(toUpdateId, "Can not update SmtpCheckConfig, because toUpdateId is null");

        // Changes the passed config in place before it is written.
        resolveDefaults(config, conn);

        SmtpCheckConfig whereConfigExample = new SmtpCheckConfig();
        // The WHERE pattern uses the existing row's ID, not the orgId.
        whereConfigExample.setId(toUpdateId);

        long count;
        try {
            Logger.logVerbose("Update SmtpCheckConfig in database for orgId: " + config.getOrgId());

            // dateCreated and createdBy are passed as exclusions to initMissingAttributes before
            // the replace.
            List<String> exclude = Arrays.asList(new String[]{"dateCreated", "createdBy"});
            initMissingAttributes(config, exclude);

            count = this.replaceBo(config, whereConfigExample, conn);
        } catch (BoException e) {
            throw new StatusException("Cannot update SmtpCheckConfig: " + e.getMessage(), e);
        }
        // Any count other than 1, including 0, is reported as a failure.
        if (count != 1) {
            throw new StatusException("Updated + " + count + " SmtpCheckConfigs. Must be exactly 1!");
        }
        return toUpdateId;
    }

    /**
     * Resolves port settings, by using default values for the port settings that are missing.
     */
    private final void resolveDefaults(@NotNull SmtpCheckConfig config, Connection conn) {
        // For an enabled organisation, only missing ports are filled: port gets the unset marker
        // and sendtoPort gets the default. Values already set are kept.
        if (context.isSigcheckEnabledForOrg(config.getOrgId(), conn)) {
            if (config.getPort() == null) {
                config.setPort(ServerOptions.SIGCHECK_PORT_UNSET);
            }
            if (config.getSendtoPort() == null) {
                config.setSendtoPort(ServerOptions.SMTP_SENDTO_PORT_DEFAULT);
            }
        } else {
            // signature check not enabled for the organization: clear the listening settings
            config.setPort((Integer) null);
            config.setListenBacklog((Integer) null);

            config.setSmtpDomain((String) null);
            config.setBindAddress((String) null);
        }
    }

}

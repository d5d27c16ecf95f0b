/*
 * Maps an organisation's mail settings between stored business objects and transfer objects for
 * three areas. The areas are reached through their own load and save methods, or through the
 * ConfigAccessor primary, secondary and tertiary methods that delegate to them. Each area looks up
 * its DAO from BusinessLogicRegistry and runs it on the injected request-scoped connection. The
 * two gateways get a stored config on save as well as on load. The general mail settings are
 * inserted only on save, and loading them without a stored row returns empty settings.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.EmailEncrCon;
import welroren.secpki.bo.EmailSignCon;
import welroren.secpki.bo.MailAdminConfig;
import welroren.secpki.bo.SmtpCheckClient;
import welroren.secpki.bo.SmtpCheckConfig;
import welroren.secpki.bo.SmtpSignClients;
import welroren.secpki.bo.SmtpSignConfig;

/**
 * Reads and writes the mail configurations of an organisation: the SMTP signing gateway with its
 * signing and encryption rules, the SMTP signature check gateway, and the general mail settings
 * (the SMTP server the server's own mails go out through). A configuration not stored yet is
 * created with its defaults when it is first read.
 */
@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class SmtpConfigService implements ConfigAccessor {

    /**
     * Every DAO call in this class uses this one connection; the two condition services are called
     * without a connection argument.
     */
    @Injectable
    private Connection connection;

    @Injectable
    private EmailSignConService signConditionService;

    @Injectable
    private EmailEncrConService encrConditionService;

    // ---- SMTP signing gateway ----

    /**
     * The signing gateway's configuration with its rules, in their order.
     */
    public SmtpSignConfigTO loadSignConfig(@NotNull Long orgId)
            throws ErrorCodeException, StatusException, SQLException, DaoException, BoException {
        SmtpSignConfigDao dao = BusinessLogicRegistry.getInstance(SmtpSignConfigDao.class);
        SmtpSignConfig config = dao.findByOrgId(orgId, connection);
        // With no row yet, createForOrg supplies the config, so that its id can key the
        // allowed-client lookup below.
        if (config == null) {
            config = dao.createForOrg(orgId, connection);
        }
        SmtpSignConfigTO to = SmtpSignConfigTO.fromSignConfig(config);
        // Only the clientAllowed value of each client row reaches the transfer object, kept in the
        // order the DAO returns them.
        to.setAllowedSmtpClients(BusinessLogicRegistry.getInstance(SmtpSignClientsDao.class).findByConfigId(config.getId(), connection)
                .stream().map(SmtpSignClients::getClientAllowed).collect(Collectors.toList()));
        // The condition services report failure as DataAccessException, which is wrapped into the
        // checked DaoException carrying the org id.
        try {
            to.setRules(signConditionService.findConditionsSorted(orgId).stream()
                    .map(SmtpConfigService::toSignRule).collect(Collectors.toList()));
            // Encryption conditions become the mappings list; each keeps only its description, as
            // the e-mail address, and its encryption mode.
            to.setMappings(encrConditionService.findConditionsSorted(orgId).stream()
                    .map(SmtpConfigService::toEncrRule).collect(Collectors.toList()));
        } catch (DataAccessException e) {
            throw new DaoException("Could not read the signing and encryption rules of org " + orgId, e);
        }
        return to;
    }

    /**
     * Replaces the signing gateway's rules. The transfer object carries no other settings (it has
     * setters for its lists only), so the stored ones (see SmtpSignConfigDao#configFromProperties)
     * stay as they are.
     *
     * @param userId the user who saves it (recorded with the rules)
     */
    public void saveSignConfig(SmtpSignConfigTO config, @NotNull Long orgId, @NotNull Long userId)
            throws BoException, StatusException, SQLException, DaoException {
        SmtpSignConfigDao dao = BusinessLogicRegistry.getInstance(SmtpSignConfigDao.class);
        // The config row is ensured before the rules are replaced; the returned config itself is
        // not used.
        if (dao.findByOrgId(orgId, connection) == null) {
            dao.createForOrg(orgId, connection);
        }
        try {
            // Sign rules are replaced before encryption mappings, so if the second call throws,
            // the first has already run; both failures surface as DaoException.
            signConditionService.replaceConditions(config.getRules(), orgId, userId);
            encrConditionService.replaceConditions(config.getMappings(), orgId, userId);
        } catch (DataAccessException | DatabaseException2 e) {
            throw new DaoException("Could not store the signing and encryption rules of org " + orgId, e);
        }
    }

    /**
     * The condition's description field carries the rule's e-mail address.
     */
    private static EmailSignTO toSignRule(EmailSignCon con) {
        EmailSignTO rule = new EmailSignTO();
        rule.setEmailAddress(con.getDescription());
        rule.setSignatureMode(con.getSignatureMode());
        return rule;
    }

    private static EmailEncrTO toEncrRule(EmailEncrCon con) {
        EmailEncrTO rule = new EmailEncrTO();
        rule.setEmailAddress(con.getDescription());
        rule.setEncryptionMode(con.getEncryptionMode());
        return rule;
    }

    // ---- SMTP signature check gateway ----

    public CheckSettings loadSigcheckConfig(@NotNull Long orgId) throws StatusException, SQLException, BoException {
        SmtpCheckConfigDao dao = BusinessLogicRegistry.getInstance(SmtpCheckConfigDao.class);
        SmtpCheckConfig config = dao.findByOrgId(orgId, connection);
        if (config == null) {
            // The check gateway creates its missing config through newConfigForOrgId, where the
            // signing gateway uses createForOrg.
            config = dao.newConfigForOrgId(orgId, connection);
        }
        CheckSettings settings = CheckSettings.fromConfig(config);
        settings.setAllowedSmtpClients(BusinessLogicRegistry.getInstance(SmtpCheckClientDao.class).findByConfigId(config.getId(), connection)
                .stream().map(SmtpCheckClient::getClientAllowed).collect(Collectors.toList()));
        return settings;
    }

    /**
     * Stores the values of the signature check gateway's settings that {@link CheckSettings#toConfig()}
     * passes on and that are set; the others stay as stored.
     */
    public void saveSigcheckConfig(CheckSettings settings, @NotNull Long orgId) throws BoException, StatusException, SQLException {
        SmtpCheckConfigDao dao = BusinessLogicRegistry.getInstance(SmtpCheckConfigDao.class);
        SmtpCheckConfig config = dao.findByOrgId(orgId, connection);
        if (config == null) {
            config = dao.newConfigForOrgId(orgId, connection);
        }
        // The settings become a map of field values, and only non-null values go on to mapToBo;
        // for example, settings with only the port set change only the stored port.
        Map<String, Object> values = BusinessLogic.boToMap(settings.toConfig(), true, true);
        // Removing through values() deletes whole map entries, so mapToBo never sees those keys
        // and leaves the stored fields as they are.
        values.values().removeIf(Objects::isNull);
        dao.updateConfig(BusinessLogic.mapToBo(values, config), connection);
    }

    // ---- general mail settings ----

    public GeneralSettings loadMailConfig(@NotNull Long orgId) throws StatusException, SQLException {
        MailAdminConfigService dao = BusinessLogicRegistry.getInstance(MailAdminConfigService.class);
        MailAdminConfig config = dao.findByOrgId(orgId, connection);
        GeneralSettings settings = new GeneralSettings();
        // Without a stored row, empty settings are returned and nothing is written; only
        // saveMailConfig creates the row.
        if (config == null) {
            return settings;
        }
        settings.setHost(config.getProvider());
        settings.setPort(config.getPrvPort());
        settings.setAuthUser(config.getPrvAuthUser());
        settings.setAuthPassword(config.getPrvAuthPwd());
        // Authentication counts as on exactly when a user name is stored, which matches
        // saveMailConfig clearing the user when authentication is switched off.
        settings.setUseAuthentication(config.getPrvAuthUser() != null);
        settings.setUseTls(config.getPrvTls());
        settings.setStartTls(config.getPrvStartTls());
        settings.setPlainTextOnly(config.getPrvPlaintext());
        settings.setFromAddress(config.getFromAddress());
        settings.setToAddress(config.getToAddress());
        settings.setReplyToAddress(config.getReplyToAddress());
        settings.setErrorMailEnabled(config.getSendErrorMail());
        return settings;
    }

    public void saveMailConfig(GeneralSettings settings, @NotNull Long orgId) throws StatusException, SQLException, BoException {
        MailAdminConfigService dao = BusinessLogicRegistry.getInstance(MailAdminConfigService.class);
        MailAdminConfig config = dao.findByOrgId(orgId, connection);
        if (config == null) {
            // A new row starts from buildFromProperties, gets the org id and is inserted. The
            // fields below then overwrite it, and updateConfig stores them.
            config = dao.buildFromProperties(orgId);
            config.setOrgId(orgId);
            dao.insert(config, connection);
        }
        config.setProvider(settings.getHost());
        config.setPrvPort(settings.getPort());
        // Only an explicit FALSE clears user and password. A null useAuthentication keeps the
        // given user and password, so they are stored as sent.
        config.setPrvAuthUser(Boolean.FALSE.equals(settings.getUseAuthentication()) ? null : settings.getAuthUser());
        config.setPrvAuthPwd(Boolean.FALSE.equals(settings.getUseAuthentication()) ? null : settings.getAuthPassword());
        config.setPrvTls(settings.isUseTls());
        config.setPrvStartTls(settings.getStartTls());
        config.setPrvPlaintext(settings.getPlainTextOnly());
        config.setFromAddress(settings.getFromAddress());
        config.setToAddress(settings.getToAddress());
        config.setReplyToAddress(settings.getReplyToAddress());
        config.setSendErrorMail(settings.isErrorMailEnabled());
        dao.updateConfig(config, connection);
    }

    // ---- ConfigAccessor ----

    @Override
    public SmtpSignConfigTO loadPrimary(@NotNull Long orgId)
            throws ErrorCodeException, StatusException, SQLException, DaoException, BoException {
        // The accessor slots map as follows: primary is the signing gateway, secondary the
        // signature check gateway and tertiary the general mail settings.
        return loadSignConfig(orgId);
    }

    @Override
    public void savePrimary(SmtpSignConfigTO config, @NotNull Long orgId, @NotNull Long confirmSignUpId)
            throws BoException, StatusException, SQLException, DaoException {
        // The accessor's confirmSignUpId is passed on as the userId recorded with the rules.
        saveSignConfig(config, orgId, confirmSignUpId);
    }

    @Override
    public CheckSettings loadSecondary(@NotNull Long orgId) throws StatusException, SQLException, BoException {
        return loadSigcheckConfig(orgId);
    }

    @Override
    public void saveSecondary(CheckSettings config, @NotNull Long orgId) throws BoException, StatusException, SQLException {
        saveSigcheckConfig(config, orgId);
    }

    @Override
    public GeneralSettings loadTertiary(@NotNull Long orgId) throws StatusException, SQLException {
        return loadMailConfig(orgId);
    }

    @Override
    public void saveTertiary(GeneralSettings config, @NotNull Long orgId) throws StatusException, SQLException, BoException {
        saveMailConfig(config, orgId);
    }
}

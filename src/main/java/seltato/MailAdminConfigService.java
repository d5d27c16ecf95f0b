package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

import welroren.mail.SmtpHostPort;
import welroren.secpki.bo.MailAdminConfig;

/**
 * See {@link MailAdminConfig}.
 */
public class MailAdminConfigService extends BusinessLogic<MailAdminConfig> {

  /**
   * Default constructor.
   */
  public MailAdminConfigService(AppContext appContext, SecAppServerThread serverThread) {
    super(appContext, serverThread);
  }

  @Override
  protected MailAdminConfig newBo() {
    return new MailAdminConfig();
  }

  /**
   * Reads the MailAdminConfig for an orgId from the database.
   * <p>
   * May return null for orgIds having no MailAdminConfig.
   *
   * @param orgId
   * @param connection
   * @return MailAdminConfig for the orgId from the database or null, if none for this orgId.
   * @throws SQLException if database access failed.
   * @throws StatusException if more than one MailAdminConfig for the orgId exists in the database.
   */
  public MailAdminConfig findByOrgId(@NotNull Long orgId, Connection connection) throws SQLException, StatusException {
    // A null orgId is rejected here rather than turning into a query without an org filter.
    Objects.requireNonNull(orgId, "Cannot get MailAdminConfig. OrgId is null");
    MailAdminConfig probe = new MailAdminConfig();
    probe.setOrgId(orgId);
    List<MailAdminConfig> found = findByExample(probe, connection);
    // More than one row for an org is treated as an error instead of picking one. No row gives
    // null.
    if (found.size() > 1) {
      throw new StatusException("Expected none or one MailAdminConfig for org with orgId " + orgId);
    }
    return CollectionUtils.isNotEmpty(found) ? found.get(0) : null;
  }

  /**
   * Reads all MailAdminConfig objects from the database for all orgs.
   *
   * @param connection
   * @return List of all MailAdminConfig configured in the database. May be empty list but not null.
   * @throws SQLException if database access failed.
   * @throws StatusException if more than one MailAdminConfig for an orgId exists in the database.
   */
  public List<MailAdminConfig> findAll(Connection connection) throws SQLException, StatusException {
    List<MailAdminConfig> result = loadAll(connection);
    // The empty result is the shared immutable empty list, so callers must not add to it.
    if (result.isEmpty()) {
      return Collections.emptyList();
    }

    Set<Long> orgIds = new HashSet<>();

    for (MailAdminConfig config : result) {
      // Set.add returns false on a repeated orgId. The first duplicate throws, so no partial list
      // is returned. One null orgId passes, but a second null throws.
      if (!orgIds.add(config.getOrgId())) {
        throw new StatusException("Expected exactly one MailAdminConfig for org with orgId " + config.getOrgId());
      }
    }
    return result;
  }

  /**
   * Creates a configuration for an organization by reading values from the properties file.
   * <p>
   * Does not insert the new configuration in the database!
   *
   * @param orgId
   * @return MailAdminConfig containing the data from the property file.
   */
  public MailAdminConfig buildFromProperties(Long orgId) {
    // Fills only the *Prop fields. The live fields stay unset until syncFields or
    // updateFromProperties copies them.
    ServerOptions sp = context.getServerOptions();
    MailAdminConfig result = new MailAdminConfig();
    result.setOrgId(orgId);

    result.setToAddressProp(sp.getMailAdminTo());
    result.setFromAddressProp(sp.getMailAdminFrom());
    result.setReplyToAddressProp(sp.getMailAdminReplyTo());

    SmtpHostPort smtp = sp.getMailAdminProvider();

    // Without an SMTP provider every provider field is null. prvTls is the exception and becomes
    // false.
    result.setProviderProp(smtp != null ? smtp.getHostName() : null);
    result.setPrvAuthUserProp(smtp != null ? smtp.getAuthUserName() : null);
    result.setPrvPortProp(smtp != null ? smtp.getPort() : null);
    result.setPrvAuthPwdProp(smtp != null ? smtp.getAuthPassword() : null);
    result.setPrvTlsProp(smtp != null && smtp.isTls());
    result.setPrvStartTlsProp(smtp != null ? smtp.isStartTlsToBeUsed() : null);
    result.setPrvPlaintextProp(smtp != null ? smtp.isSendPlainTextOnly() : null);

    result.setStartSendMailProp(sp.isStartupSendAdminEmail());
    result.setSendErrorMailProp(sp.isMailAdminSenderErrorEmail());

    result.setMinIntervalProp(sp.getMailAdminMinInterval());
    result.setOcspErrIntvProp(sp.getOcspErrorMinInterval());
    result.setSendToTimeoutProp(sp.getSmtpSendToTimeout());

    return result;
  }

  /**
   * Updates the MailAdminConfig of one orgId in the database with the property values of the property file.
   * <p>
   * Updates only fields that have previously and still been set from the property file (i.e. are unchanged).
   *
   * @param currentConfig Mail admin config configured for one organization. May be null, then
   *          {@code propConfig} is inserted.
   * @param propConfig Mail admin config (see {@link #buildFromProperties(Long)}) for the of orgId of
   *          {@code currentConfig}.
   * @param connection
   * @throws StatusException if the database operation failed.
   * @throws SQLException if database access failed.
   * @throws BoException if the key MailAdminConfig to find the row to update has illegal values.
   */
  public void updateFromProperties(MailAdminConfig currentConfig, @NotNull MailAdminConfig propConfig, Connection connection)
      throws StatusException, SQLException, BoException {
    Objects.requireNonNull(propConfig, "Cannot update with values from properties. MailAdminConfig propConfig is null");

    // No existing row: the property values become both the live values and their *Prop markers,
    // then the row is upserted.
    if (currentConfig == null) {
      Objects.requireNonNull(propConfig.getOrgId(), "Cannot insert MailAdminConfig. OrgId is null");
      syncFields(propConfig);
      this.upsertBo(propConfig, connection);
      return;
    }

    // Starts empty. Only the fields that applyPropertyChange accepts are set on it.
    MailAdminConfig mailAdminToUpdate = new MailAdminConfig();

    applyPropertyChange("toAddress", currentConfig.getToAddress(), currentConfig.getToAddressProp(), propConfig.getToAddressProp(),
        v -> { mailAdminToUpdate.setToAddress((String) v); mailAdminToUpdate.setToAddressProp((String) v); });

    applyPropertyChange("fromAddress", currentConfig.getFromAddress(), currentConfig.getFromAddressProp(), propConfig.getFromAddressProp(),
        v -> { mailAdminToUpdate.setFromAddress((String) v); mailAdminToUpdate.setFromAddressProp((String) v); });

    applyPropertyChange("replyToAddress", currentConfig.getReplyToAddress(), currentConfig.getReplyToAddressProp(), propConfig.getReplyToAddressProp(),
        v -> { mailAdminToUpdate.setReplyToAddress((String) v); mailAdminToUpdate.setReplyToAddressProp((String) v); });

    applyPropertyChange("provider", currentConfig.getProvider(), currentConfig.getProviderProp(), propConfig.getProviderProp(),
        v -> { mailAdminToUpdate.setProvider((String) v); mailAdminToUpdate.setProviderProp((String) v); });

    applyPropertyChange("prvPort", currentConfig.getPrvPort(), currentConfig.getPrvPortProp(), propConfig.getPrvPortProp(),
        v -> { mailAdminToUpdate.setPrvPort((Integer) v); mailAdminToUpdate.setPrvPortProp((Integer) v); });

    applyPropertyChange("prvAuthUser", currentConfig.getPrvAuthUser(), currentConfig.getPrvAuthUserProp(), propConfig.getPrvAuthUserProp(),
        v -> { mailAdminToUpdate.setPrvAuthUser((String) v); mailAdminToUpdate.setPrvAuthUserProp((String) v); });

    applyPropertyChange("prvAuthPwd", currentConfig.getPrvAuthPwd(), currentConfig.getPrvAuthPwdProp(), propConfig.getPrvAuthPwdProp(),
        v -> { mailAdminToUpdate.setPrvAuthPwd((String) v); mailAdminToUpdate.setPrvAuthPwdProp((String) v); });

    applyPropertyChange("prvTls", currentConfig.getPrvTls(), currentConfig.getPrvTlsProp(), propConfig.getPrvTlsProp(),
        v -> { mailAdminToUpdate.setPrvTls((Boolean) v); mailAdminToUpdate.setPrvTlsProp((Boolean) v); });

    applyPropertyChange("prvStartTls", currentConfig.getPrvStartTls(), currentConfig.getPrvStartTlsProp(), propConfig.getPrvStartTlsProp(),
        v -> { mailAdminToUpdate.setPrvStartTls((Boolean) v); mailAdminToUpdate.setPrvStartTlsProp((Boolean) v);
               // Only these two fields name their columns as explicit NULLs when the new property
               // value is null.
               if (v == null) {  mailAdminToUpdate.setNullColumns("prvstarttls", "prvstarttlsprop"); } });

    applyPropertyChange("prvPlaintext", currentConfig.getPrvPlaintext(), currentConfig.getPrvPlaintextProp(), propConfig.getPrvPlaintextProp(),
        v -> { mailAdminToUpdate.setPrvPlaintext((Boolean)v); mailAdminToUpdate.setPrvPlaintextProp((Boolean)v);
               if (v == null) { mailAdminToUpdate.setNullColumns("prvplaintext", "prvplaintextprop"); } });

    applyPropertyChange("startSendMail", currentConfig.getStartSendMail(), currentConfig.getStartSendMailProp(), propConfig.getStartSendMailProp(),
        v -> { v = v == null ? false : (Boolean)v; mailAdminToUpdate.setStartSendMail((Boolean)v); mailAdminToUpdate.setStartSendMailProp((Boolean)v); });

    applyPropertyChange("sendErrorMail", currentConfig.getSendErrorMail(), currentConfig.getSendErrorMailProp(), propConfig.getSendErrorMailProp(),
        v -> { v = v == null ? false : (Boolean)v; mailAdminToUpdate.setSendErrorMail((Boolean)v); mailAdminToUpdate.setSendErrorMailProp((Boolean)v); });

    applyPropertyChange("minInterval", currentConfig.getMinInterval(), currentConfig.getMinIntervalProp(), propConfig.getMinIntervalProp(),
        v -> { mailAdminToUpdate.setMinInterval((Integer)v); mailAdminToUpdate.setMinIntervalProp((Integer)v); });

    applyPropertyChange("ocspErrIntv", currentConfig.getOcspErrIntv(), currentConfig.getOcspErrIntvProp(), propConfig.getOcspErrIntvProp(),
        v -> { mailAdminToUpdate.setOcspErrIntv((Integer)v); mailAdminToUpdate.setOcspErrIntvProp((Integer)v); });

    applyPropertyChange("sendToTimeout", currentConfig.getSendToTimeout(), currentConfig.getSendToTimeoutProp(), propConfig.getSendToTimeoutProp(),
        v -> { mailAdminToUpdate.setSendToTimeout((Integer)v); mailAdminToUpdate.setSendToTimeoutProp((Integer)v); });

    // The row is located by orgId alone.
    MailAdminConfig key = new MailAdminConfig();
    key.setOrgId(currentConfig.getOrgId());
    long numUpdated = this.replaceBo(mailAdminToUpdate, key, connection);
    // A count other than 1 is only logged, and the method still returns normally.
    if (numUpdated != 1) {
      Logger.logError("Updating MailAdminConfig with property values updated " + numUpdated
                     + " configs in the database. Must be exactly 1!");
    }
  }

  /**
   * Updates an existing {@code MailAdminConfig}.
   * <p>
   * Updates the columns in this row, except the ignored ones.
   *
   * @param currentConfig
   * @param connection
   * @throws StatusException if the database operation failed.
   * @throws SQLException
   * @throws BoException if the key MailAdminConfig to find the row to update has illegal values.
   */
  public void updateConfig(MailAdminConfig currentConfig, Connection connection) throws StatusException, SQLException, BoException {
    // Fills a missing port with DEFAULT_SMTP_PORT and sets the ignored columns on the caller's own
    // object, not on a copy.
    Objects.requireNonNull(currentConfig.getOrgId(), "Cannot update MailAdminConfig without a set orgId.");
    MailAdminConfig key = new MailAdminConfig();
    key.setOrgId(currentConfig.getOrgId());
    if (currentConfig.getPrvPort() == null) {
      currentConfig.setPrvPort(ServerOptions.DEFAULT_SMTP_PORT);
    }

    // These columns are left out of the update.
    final String[] ignoredFields = new String[]{"prvstarttls", "prvplaintext", "prvauthuser", "prvauthpwd", "authOidcIdProvId"};
    currentConfig.setIgnoredColumns(ignoredFields);
    long numUpdated = this.replaceBo(currentConfig, key, connection);
    if (numUpdated != 1L) {
      Logger.logError("Updating MailAdminConfig updated " + numUpdated + " configs in the database for orgId "
                     + currentConfig.getOrgId() + ". Must be exactly 1!");
    }
  }

  /**
   * Copies each *Prop into its live field, so a new row has value equal to Prop everywhere.
   * applyPropertyChange later reads that as "not changed since the file".
   */
  private final void syncFields(MailAdminConfig pc) {
    // inbound fields
    pc.setToAddress(pc.getToAddressProp());
    pc.setFromAddress(pc.getFromAddressProp());
    pc.setReplyToAddress(pc.getReplyToAddressProp());

    pc.setProvider(pc.getProviderProp());
    pc.setPrvPort(pc.getPrvPortProp());
    pc.setPrvAuthUser(pc.getPrvAuthUserProp());
    pc.setPrvAuthPwd(pc.getPrvAuthPwdProp());
    pc.setPrvTls(pc.getPrvTlsProp());
    pc.setPrvStartTls(pc.getPrvStartTlsProp());
    pc.setPrvPlaintext(pc.getPrvPlaintextProp());

    pc.setStartSendMail(pc.getStartSendMailProp());
    pc.setSendErrorMail(pc.getSendErrorMailProp());

    pc.setMinInterval(pc.getMinIntervalProp());
    pc.setOcspErrIntv(pc.getOcspErrIntvProp());
    pc.setSendToTimeout(pc.getSendToTimeoutProp());
  }

  /**
   * currentDbVal is the live column, paramOldVal its stored *Prop, paramNewVal the file value. The
   * file wins only while the live value still equals the old Prop, or both are null. Example: db
   * 25, old 25, new 587 gives 587. db 465, old 25, new 587 keeps 465 and logs a warning.
   */
  private static void applyPropertyChange(String name, Object currentDbVal, Object paramOldVal, Object paramNewVal, Consumer<Object> c) {
    if (currentDbVal == null && paramNewVal == null) {
      return;
    }
    if (currentDbVal == null && paramOldVal == null) {
      Logger.logInfo("MailAdminConfigBL: Property file changed property " + name + ':' + paramNewVal
                      + ". Updating value in database.");
      c.accept(paramNewVal);
      return;
    }
    if (currentDbVal == null) {
      // The database value was already changed via the dashboard. Don't change it.
      Logger.logWarning("MailAdminConfigBL: Property file tried to update property " + name + ". Not allowed, "
                     + "because property was already changed via dashboard.");
      return;
    }

    // The stored *Prop is left as it is here, even if it differs from the file value.
    if (currentDbVal.equals(paramNewVal)) {
      return; // No changed value from property file.
    }

    if (!currentDbVal.equals(paramOldVal)) {
      // The MailAdminConfig object in the database differs from the property file config. Someone must have
      // changed the value via the dashboard or a former property change.
      Logger.logWarning("MailAdminConfigBL: Property file tried to update property " + name + ". Not allowed, "
                     + "because property was already changed via dashboard.");
      return;
    }
    Logger.logInfo("MailAdminConfigBL: Property file changed property " + name + ':' + paramNewVal + ". "
                   + "Updating value in database.");
    c.accept(paramNewVal);
  }
}

package seltato;

import java.sql.SQLException;

import welroren.user.bo.SmsProvConfig;

/**
 * The class and its constructor both carry the binding to SmsProvConfigService.
 */
@ServiceBinding(value = SmsProvConfigService.class)
public class SmsProvConfigFactory extends BusinessLogic<SmsProvConfig> {

	@ServiceBinding(value = SmsProvConfigService.class)
    public SmsProvConfigFactory(AppContext appContext, SecAppServerThread thread) {
        super(appContext, thread);
    }

    @Override
    protected SmsProvConfig newBo() {
        return new SmsProvConfig();
    }

    /** The SMS provider configuration of the organization, read through {@link SmsProvConfigService}. */
    public SmsProvConfig getConfig(Long orgId) throws SQLException, StatusException {
        return SecPkiSessionRegistry.getInstance().getSmsProvConfigService().getConfig(orgId);
    }

    /** Stores the SMS provider configuration of the organization through {@link SmsProvConfigService}. */
    public void saveConfig(SmsProvConfig config, Long orgId) throws SQLException, StatusException {
        SecPkiSessionRegistry.getInstance().getSmsProvConfigService().saveConfig(config, orgId);
    }
}

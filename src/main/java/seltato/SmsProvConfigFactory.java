package seltato;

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
}

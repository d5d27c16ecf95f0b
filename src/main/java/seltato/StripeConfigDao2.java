/*
 * Data-access class for StripeConfig on BusinessLogic, where newBo gives the base class a fresh
 * StripeConfig; both the class and its constructor declare a DependsOn on StripeConfigService.
 */
package seltato;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.StripeConfig;

@DependsOn(value = {StripeConfigService.class})
public class StripeConfigDao2 extends BusinessLogic<StripeConfig> {

    @DependsOn(value = {StripeConfigService.class})
    public StripeConfigDao2(final AppContext context, final SecAppServerThread session) {
        super(context, session);
    }

    @Override
    @NotNull
    protected StripeConfig newBo() {
        return new StripeConfig();
    }
}

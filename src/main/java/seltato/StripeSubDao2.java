/*
 * Data-access class for StripeSub on the generic BusinessLogic base, with newBo supplying a fresh,
 * empty StripeSub instance.
 */
package seltato;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.StripeSub;

public class StripeSubDao2 extends BusinessLogic<StripeSub> {

    public StripeSubDao2(final AppContext context, final SecAppServerThread session) {
        super(context, session);
    }

    @Override
    @NotNull
    protected StripeSub newBo() {
        return new StripeSub();
    }
}

/*
 * Data-access class for StripeTA on the generic BusinessLogic base; its only override, newBo,
 * returns a fresh, empty StripeTA instance.
 */
package seltato;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.StripeTA;

public class StripeTABl extends BusinessLogic<StripeTA> {

    public StripeTABl(final AppContext context, final SecAppServerThread session) {
        super(context, session);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NotNull
    protected StripeTA newBo() {
        return new StripeTA();
    }
}

/*
 * Data-access class for StripeSubUsrType on the generic BusinessLogic base, with newBo supplying a
 * fresh, empty StripeSubUsrType instance.
 */
package seltato;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.StripeSubUsrType;

public class StripeSubUsrTypeDao2 extends BusinessLogic<StripeSubUsrType> {

    public StripeSubUsrTypeDao2(final AppContext context, final SecAppServerThread session) {
        super(context, session);
    }

    @Override
    @NotNull
    protected StripeSubUsrType newBo() {
        return new StripeSubUsrType();
    }
}

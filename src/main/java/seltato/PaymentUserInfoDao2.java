/*
 * Ties the generic BusinessLogic base to PaymentUserInfo records; it supplies fresh instances
 * through newBo and adds no queries of its own.
 */
package seltato;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.PaymentUserInfo;

public class PaymentUserInfoDao2 extends BusinessLogic<PaymentUserInfo> {

    public PaymentUserInfoDao2(AppContext aContext, SecAppServerThread aSession) {
        super(aContext, aSession);
    }

    @Override
    @NotNull
    protected PaymentUserInfo newBo() {
        return new PaymentUserInfo();
    }

}

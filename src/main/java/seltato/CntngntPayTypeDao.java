/*
 * Provides BusinessLogic access to CntngntPayType records and a static mapping from the three
 * payment-type IDs to display names.
 */
package seltato;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.CntngntPayType;

public class CntngntPayTypeDao extends BusinessLogic<CntngntPayType>
{
    /**
     * Each value here is a case handled by paymentTypeName below, so renumbering one requires
     * changing both.
     */
    public static final Long INVOICE_SUBSCRIPTION = 1L;
    public static final Long STRIPE_SUBSCRIPTION = 2L;
    public static final Long ONE_TIME_PAYMENT = 3L;

    public CntngntPayTypeDao(AppContext context, SecAppServerThread session)
    {
        super(context, session);
    }

    @Override
    protected CntngntPayType newBo()
    {
        return new CntngntPayType();
    }

    @NotNull
    public static String paymentTypeName(@NotNull Long paymentType)
    {
        // A null argument throws NullPointerException with this message. Any non-null value other
        // than 1, 2 or 3, such as 4, returns Unknown.
        Objects.requireNonNull(paymentType, "Can't get payment type string because it's null");
        return switch (paymentType.intValue())
        {
            case 1 -> "Invoice Subscription";
            case 2 -> "Stripe Subscription";
            case 3 -> "One Time Payment";
            default -> "Unknown";
        };
    }
}

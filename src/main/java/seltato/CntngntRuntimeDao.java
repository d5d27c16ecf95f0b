/*
 * Provides BusinessLogic access to CntngntRuntime records and a static mapping from the three
 * runtime IDs to display names.
 */
package seltato;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.CntngntRuntime;

public class CntngntRuntimeDao extends BusinessLogic<CntngntRuntime>
{
    /**
     * Values 1 to 3 correspond to the switch cases in runtimeTypeName, which must change together
     * with them.
     */
    public static final Long UNLIMITED_RUNTIME = 1L;
    public static final Long MONTHLY_RUNTIME = 2L;
    public static final Long YEARLY_RUNTIME = 3L;

    public CntngntRuntimeDao(AppContext context, SecAppServerThread session)
    {
        super(context, session);
    }

    @Override
    protected CntngntRuntime newBo()
    {
        return new CntngntRuntime();
    }

    @NotNull
    public static String runtimeTypeName(@NotNull Long paymentType)
    {
        // Null throws NullPointerException with this message; a non-null ID other than 1, 2 or 3
        // maps to Unknown.
        Objects.requireNonNull(paymentType, "Can't get runtime type string because it's null");
        return switch (paymentType.intValue())
        {
            case 1 -> "Unlimited Runtime";
            case 2 -> "Monthly Runtime";
            case 3 -> "Yearly Runtime";
            default -> "Unknown";
        };    }
}

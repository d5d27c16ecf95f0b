package seltato;

/**
 * Legacy base class for business logic exceptions.
 */
@Deprecated
public abstract class LegacyException extends BoException
{
    private static final long serialVersionUID = 100007L;

    public LegacyException(String message, Entity entity)
    {
        // BoException takes the entity first, so the arguments are passed in reverse order.
        super(entity, message);
    }

}

package seltato;

/**
 * A step of a process on a sign unit (creating or updating a soft key, its certificate or its
 * PIN) failed.
 */
public class ProcessException extends StatusException
{
    /**
     * Whether the sign unit can no longer be used in a meaningful way after this error.
     */
    private final boolean fatal;

    public ProcessException(int status, boolean fatal, String message, Throwable cause)
    {
        super(status, message, cause);
        // fatal is final and set by every constructor, so it cannot change after the exception is
        // built.
        this.fatal = fatal;
    }

    public ProcessException(int status, boolean fatal, String message)
    {
        super(status, message);
        this.fatal = fatal;
    }

    /**
     * These two constructors give no status and leave it to the StatusException constructors
     * without one.
     */
    public ProcessException(boolean fatal, String message, Throwable cause)
    {
        super(message, cause);
        this.fatal = fatal;
    }

    public ProcessException(boolean fatal, String message)
    {
        super(message);
        this.fatal = fatal;
    }

    public boolean isFatal()
    {
        return fatal;
    }
}

package seltato;

/**
 * Thrown if signing is not possible.
 */
public class SignException extends StatusException
{
    /**
     * Whether the SecSignerApi instance can possibly work in a meaningful way
     * after this error. If {@link #isFatal()} is true, it should at least be closed.
     */
    private boolean fatal;
    
    /**
     * Creates a new instance of SignException.
     * @param status like {@link StatusException#getStatus()}
     * @param fatal whether this is a fatal error
     * @param message explaining message text
     * @param cause the cause of the error
     */
    public SignException(int status, boolean fatal, String message, Throwable cause)
    {
        // The fatal flag is stored beside the status. Constructors without a status leave the
        // status to StatusException.
        super(status, message, cause);
        this.fatal = fatal;
    }
    
    /**
     * Creates a new instance of SignException.
     * @param status like {@link StatusException#getStatus()}
     * @param fatal whether this is a fatal error
     * @param message explaining message text
     */
    public SignException(int status, boolean fatal, String message)
    {
        super(status, message);
        this.fatal = fatal;
    }

    /**
     * Creates a new instance of SignException.
     * @param fatal whether this is a fatal error
     * @param message explaining message text
     * @param cause the cause of the error
     */
    public SignException(boolean fatal, String message, Throwable cause)
    {
        super(message, cause);
        this.fatal = fatal;
    }
    
    /**
     * Creates a new instance of SignException.
     * @param fatal whether this is a fatal error
     * @param message explaining message text
     */
    public SignException(boolean fatal, String message)
    {
        super(message);
        this.fatal = fatal;
    }
    
    /**
     * Returns true, if this is a fatal error, that prevents this instance 
     * of the SecSignerApi from working in a meaningful way.
     */
    public boolean isFatal()
    {
       // True only when passed as true. SignUnitManager.close() throws fatal exceptions; its other
       // SignExceptions are non-fatal.
       return this.fatal;
    }


}

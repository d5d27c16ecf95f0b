/*
 * Checked exception carrying a message and, optionally, the underlying cause that getCause
 * returns.
 */
package seltato;

public class SignMeWrappedException extends Exception {
    
    private static final long serialVersionUID = -8160382719809911272L;

    public SignMeWrappedException(final String msg) {
        super(msg);
    }
    
    public SignMeWrappedException(final String input, final Throwable t) {
        super(input, t);
    }
    
}

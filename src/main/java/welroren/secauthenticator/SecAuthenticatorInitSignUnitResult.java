package welroren.secauthenticator;

/**
 * Result of the sign unit initialization of a SecAuthenticator:
 * tells whether the user cancelled it.
 */
public class SecAuthenticatorInitSignUnitResult {

    /**
     * Fixed at construction. True only when the user cancelled the initialization.
     */
    private final boolean cancelled;

    public SecAuthenticatorInitSignUnitResult(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}

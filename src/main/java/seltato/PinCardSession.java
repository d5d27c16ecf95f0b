/*
 * Declares PIN session operations: authentication and PIN change that take old and new values,
 * initialize and terminate steps, an authentication flag, and PIN and PUK length limits.
 */
package seltato;

public interface PinCardSession {

    void authenticate(byte[] oldPin, byte[] newPin)
            throws CardStatusException, StatusException;

    void initialize() throws CardStatusException, StatusException;

    void changePin(byte[] oldPin, byte[] newPin)
            throws CardStatusException, StatusException;

    void terminate() throws CardStatusException, StatusException;

    boolean isAuthenticated();

    int getMinPinLength();

    int getMaxPinLength();

    int getMinPukLength();

    int getMaxPukLength();
}

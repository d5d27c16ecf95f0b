/*
 * Adds no parameters or tags; parsing and encoding come from BaseAuthSession.
 */
package seltato;

public class ReservedMessage extends BaseAuthSession {


    public ReservedMessage(int messageType, int version) {
        super(messageType, version);
    }
}

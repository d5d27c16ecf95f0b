package seltato;

/**
 * A protocol message of the SecSign ID app, read and written as AsnSessionMessage does: its first
 * positional parameter is the protocol version of the app (major version in the high 16 bits:
 * 65536 is version 1.0), and the app may tell its language, OS type, OS version and build number,
 * so that the server can ask users of outdated apps or systems to update.
 */
public abstract class VersionedMessage extends AsnSessionMessage {

    /**
     * With the layout described above, version 2.0 is 2 × 65536 = 131072.
     */
    protected VersionedMessage(int messageCode, int version) {
        super(messageCode, version);
    }
}

package seltato;

/**
 * A password for PACE (BSI TR-03110): its reference (1 MRZ, 2 CAN, 3 PIN, 4 PUK), its name and
 * its value. A credential without value is entered on the reader's PIN pad.
 */
public interface PaceCredential {

    /**
     * Only the four references listed above are defined for this interface.
     */
    int getPasswordRef();

    String getName();

    /** The password as ASCII bytes; null when it is entered on the reader. */
    byte[] getValue();
}

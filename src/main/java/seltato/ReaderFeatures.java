package seltato;

import java.sql.Connection;

/**
 * What the program knows about the readers of its sign units beyond the card: the trust anchors
 * the certificates of a reader slot are checked with, and its PIN entry capabilities.
 */
public interface ReaderFeatures extends PinCapabilities {

    /**
     * Gives the validator for the certificates of the given reader slot.
     */
    CertChainValidator2 getChainValidator(Long slotId, Connection con);
}

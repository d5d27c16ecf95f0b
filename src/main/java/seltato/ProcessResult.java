package seltato;

/**
 * The state of a signature process at a remote signature service.
 */
public enum ProcessResult {
    /** Asked for; the signer has not answered yet. */
    REQUESTED,
    /** Signed; the signature was not verified. */
    OK_UNVERIFIED,
    /** Signed and verified. */
    OK_VERIFIED,
    /** Cancelled by the signer. */
    CANCELLED,
    /** The signer did not answer in time. */
    NOK_TIMEOUT,
    /** The signature failed. */
    NOK_ERROR
}

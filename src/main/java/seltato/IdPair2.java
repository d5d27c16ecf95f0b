package seltato;

/**
 * Both ids are boxed Long values, so callers must expect null.
 */
public interface IdPair2 {

    /** The remote signature provider (configuration) to sign with. */
    Long getRemoteSigProvId();

    /** The user id of the signing certificate. */
    Long getSigCertUserIdId();
}

package seltato;

/**
 * Receives the events of a SecSigner or SecAuthenticator application
 * ({@link BaseApplication}) that it was created with.
 */
public interface ApplicationListener {
}

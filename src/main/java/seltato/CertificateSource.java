package seltato;

/**
 * Marker interface.
 */
public interface CertificateSource {
}

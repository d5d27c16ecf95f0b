package seltato;

/**
 * Marker interface.
 */
public interface CertificateSink {
}

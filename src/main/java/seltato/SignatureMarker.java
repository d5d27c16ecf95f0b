package seltato;

/**
 * Marker interface.
 */
public interface SignatureMarker {}

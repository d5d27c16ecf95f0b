package seltato;

/**
 * Marker interface without members.
 *
 */
public interface SeltaToMarker {

}

package seltato;

/**
 * Marker interface.
 *
 */
public interface TypeMarker {
}

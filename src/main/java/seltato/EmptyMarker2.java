package seltato;

/**
 * Marker interface without members.
 */
public interface EmptyMarker2 {
	// empty
}

package seltato;

/**
 * Marker interface.
 */
public interface FormMarker {

}

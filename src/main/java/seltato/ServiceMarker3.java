package seltato;

/**
 * Marker interface for services in this portal.
 *
 */
public interface ServiceMarker3
{

}

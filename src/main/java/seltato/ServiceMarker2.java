/*
 * Declares an empty interface that ServiceMarkerImpl implements without members.
 */
package seltato;

public interface ServiceMarker2
{

}

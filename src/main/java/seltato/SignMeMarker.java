/*
 * Declares an empty public interface, so implementing it adds no methods.
 */
package seltato;

public interface SignMeMarker
{

}

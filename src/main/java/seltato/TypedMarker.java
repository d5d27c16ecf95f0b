/*
 * Empty interface with one type parameter and no methods.
 */
package seltato;

public interface TypedMarker<C> {

}

/*
 * Empty interface with two type parameters and no methods.
 */
package seltato;

public interface PairMarker<T, P> {

}

/*
 * Declares an empty interface with no methods or constants.
 */
package seltato;

public interface PageMarker {
}

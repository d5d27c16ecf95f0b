/*
 * Declares an empty interface with no methods.
 */
package seltato;

public abstract interface AsnEncodable {
}

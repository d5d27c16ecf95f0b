/*
 * Declares an empty class with no fields or methods.
 */
package seltato;

public class Marker {
}

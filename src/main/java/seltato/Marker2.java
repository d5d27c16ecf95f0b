/*
 * Declares an empty class with no fields or methods of its own.
 */
package seltato;

public class Marker2
{
}

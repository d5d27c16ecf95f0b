/*
 * Declares a class with no fields, methods or constructors.
 */
package seltato;

public class EmptyMarker
{
}

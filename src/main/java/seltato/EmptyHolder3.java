/*
 * Declares a final class with no fields or methods of its own.
 */
package seltato;

public final class EmptyHolder3
{
}

/*
 * Declares an empty public class that has no fields or methods.
 */
package seltato;

public class EmptyPlaceholder {
}

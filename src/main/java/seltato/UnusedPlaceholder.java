/*
 * Declares an empty public class with no fields or methods.
 */
package seltato;

public class UnusedPlaceholder {
}

/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package seltato;

public class UnusedPlaceholder84 {
}

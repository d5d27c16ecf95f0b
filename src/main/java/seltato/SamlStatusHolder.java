/*
 * Declares an empty public class with no fields or behavior.
 */
package seltato;

public class SamlStatusHolder  {
}

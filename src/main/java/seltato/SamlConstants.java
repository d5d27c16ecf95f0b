/*
 * A final class with no members that defines no constants.
 */
package seltato;

public final class SamlConstants {
}

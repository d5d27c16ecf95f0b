/*
 * Empty class with no fields or methods; it carries no behaviour.
 */
package seltato;

public class ReservedMarker {
}

/*
 * Declares a public class with no fields and no methods.
 */
package seltato;

public class ReservedSlot {

}

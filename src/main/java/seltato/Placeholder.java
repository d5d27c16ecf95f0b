/*
 * Transfer type with no fields of its own; PlaceholderList iterates over its instances.
 */
package seltato;

public class Placeholder extends TransferObject {

}

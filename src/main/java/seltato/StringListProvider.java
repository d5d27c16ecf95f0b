/*
 * Lets an implementer supply an array of names through getNames.
 */
package seltato;

public interface StringListProvider {

    public String[] getNames();

}

/*
 * Node subtype that only passes its text to Node and adds no behavior.
 */
package seltato;

public class BreakNode extends Node {
    public BreakNode(String s) {
        super(s);
    }
}

/*
 * Node subtype that only passes its text to Node and adds no behavior.
 */
package seltato;

public class CodeNode extends Node {
    public CodeNode(String text) {
        super(text);
    }
}

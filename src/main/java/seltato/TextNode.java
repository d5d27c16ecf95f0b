/*
 * Node subtype that only passes its text to Node and adds no behavior.
 */
package seltato;

public class TextNode extends Node {
    public TextNode(String s) {
        super(s);
    }
}

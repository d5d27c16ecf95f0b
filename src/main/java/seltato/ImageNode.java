/*
 * Node subtype that only passes its text to Node and adds no behavior.
 */
package seltato;

public class ImageNode extends Node {
    public ImageNode(String text) {
        super(text);
    }
}

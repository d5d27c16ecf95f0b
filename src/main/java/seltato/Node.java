package seltato;

/**
 * Base class holding a node's text. Its constructor is package-private, so only classes in seltato
 * can extend it.
 */
public abstract class Node {

    protected String text;

    Node(String text) {
        this.text = text;
    }

    public String getText() {
        return this.text;
    }
}

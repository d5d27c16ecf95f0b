/*
 * Holds a paragraph as an ordered list of nodes, and decodes each piece of added text, whether
 * bytes or a string, into one TextNode appended at the end.
 */
package seltato;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Paragraph implements Iterable<Node> {

    private List<Node> nodes;

    public Paragraph() {
        this.nodes = new ArrayList<>();
    }

    @Override
    public Iterator<Node> iterator() {
        return this.nodes.iterator();
    }

    public void addUtf8Text(byte[] data) {
        addText(data, StandardCharsets.UTF_8);
    }

    public void addText(byte[] data, Charset charset) {
        // Bytes are decoded with the given charset before being stored, so each call adds exactly
        // one node.
        addString(new String(data, charset));
    }

    public void addString(String text) {
        this.nodes.add(new TextNode(text));
    }
}

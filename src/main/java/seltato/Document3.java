/*
 * Holds an ordered, synchronized list of paragraphs that can be pre-sized with null slots, so
 * builders can fill sections by index from several threads.
 */
package seltato;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class Document3 implements Iterable<Paragraph> {

    List<Paragraph> items;

    public Document3() {
        this(0, 16);
    }

    public Document3(int count, int capacity) {

        List<Paragraph> values;
        values = new ArrayList<>(capacity);
        // The null slots make set(index) valid for every index below count; with count 0 the list
        // starts empty.
        values.addAll(Collections.nCopies(count, null));

        // Wrapping serializes set and add calls from parallel page streams.
        this.items = Collections.synchronizedList(values);
    }

    @Override
    public Iterator<Paragraph> iterator() {
        return this.items.iterator();
    }
}

/*
 * Iterable wrapper around a Placeholder list that is created empty on the first iterator call.
 * Iterating a fresh instance therefore yields nothing instead of failing.
 */
package seltato;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PlaceholderList extends TransferObject implements Iterable<Placeholder> {

    private List<Placeholder> placeholders;

    @Override
    public Iterator<Placeholder> iterator() {
        if (null == this.placeholders) {
            this.placeholders = new ArrayList<>();
        }
        return this.placeholders.iterator();
    }

}

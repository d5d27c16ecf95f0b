package seltato;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

public class Section extends TransferObject implements Iterable<Item> {

    private Long sectionId;

    /**
     * Created lazily; iterating creates an empty list, so iteration works before any item is
     * added.
     */
    private List<Item> items;

    /**
     * @return the sectionId
     */
    public Long getSectionId() {
        return this.sectionId;
    }

    /**
     * @param sectionId the sectionId to set
     */
    public void setSectionId(final Long sectionId) {
        this.sectionId = sectionId;
    }

    public void addItem(final Item item) {
        if (null == this.items) {
            this.items = new ArrayList<>();
        }
        this.items.add(item);
    }

    @Override
    public Iterator<Item> iterator() {
        if (null == this.items) {
            this.items = new ArrayList<>();
        }
        return this.items.iterator();
    }

    /**
     * @param entryId the entryId to find
     * @return the found entry as optional, never {@code null}
     */
    public Optional<Item> findItem(final Long entryId) {
        if (null == this.items) {
            return Optional.empty();
        }
        // entryId must not be null. With duplicate ids, any one match may be returned.
        return this.items.stream().filter((i) -> entryId.equals(i.getItemId())).findAny();
    }

}

/*
 * Ordered container of Section objects. Its list is created only on the first addSection or
 * iterator call, and findSection looks up a section by its id.
 */
package seltato;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

public class Group2 extends TransferObject implements Iterable<Section> {

    private List<Section> sections;

    public void addSection(final Section section) {
        if (null == this.sections) {
            this.sections = new ArrayList<>();
        }
        this.sections.add(section);
    }

    @Override
    public Iterator<Section> iterator() {
        if (null == this.sections) {
            this.sections = new ArrayList<>();
        }
        return this.sections.iterator();
    }

    /**
     * @param entryId the entryId to find
     * @return the found entry as optional, never {@code null}
     */
    public Optional<Section> findSection(final Long entryId) {
        if (null == this.sections) {
            return Optional.empty();
        }
        // If several sections share an id, any one of them may be returned. A null entryId throws
        // NullPointerException as soon as at least one section exists.
        return this.sections.stream().filter((section) -> entryId.equals(section.getSectionId())).findAny();
    }

}

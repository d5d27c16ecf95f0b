/*
 * Extends StepHolder with a list of names, stored as passed to the constructor.
 */
package seltato;

import java.util.List;

public class StringListHolder extends StepHolder {
    private List<String> names;

    public StringListHolder(List<String> names) {
        this.names = names;
    }

    public List<String> getNames() {
        return names;
    }
}

/*
 * Extends StepHolder with a string list set through the constructor.
 */
package seltato;

import java.util.List;

public class StringListWrapper extends StepHolder {

    private List<String> values;

    public StringListWrapper(List<String> values) {
        this.values = values;
    }

}

/*
 * Holds one String that is null until setValue is called; the fixed serialVersionUID keeps
 * serialized forms compatible.
 */
package seltato;

import java.io.Serializable;

/**
 * A serializable text value.
 */
public class NamedText implements Serializable {

    private static final long serialVersionUID = 100010L;

    private String value;

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}

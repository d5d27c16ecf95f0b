/*
 * Serializable holder of a Long that only offers a getter, so the value stays null unless set
 * elsewhere.
 */
package seltato;

import java.io.Serializable;

public class ValueHolder implements Serializable {

    private static final long serialVersionUID = 100010L;

    private Long value;

    public Long getValue() {

        return value;
    }
}

package seltato;

import java.io.Serializable;

/**
 * Serializable holder of one String with no setter; value stays null unless deserialization fills
 * it.
 */
public class ReadOnlyTextValue implements Serializable {

    private static final long serialVersionUID = 100007L;

    private String value;


    public String getValue() {
        return value;
    }
}

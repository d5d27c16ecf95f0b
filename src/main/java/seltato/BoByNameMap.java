package seltato;

import java.util.HashMap;

/**
 * Business objects by their dotted name (e.g. data processes and their access entries), as kept in a
 * session cache.
 */
public class BoByNameMap extends HashMap<String, AbstractTransferObject> {

    /**
     * The fixed id keeps serialized maps readable as long as the class does not change in shape.
     */
    private static final long serialVersionUID = 20250101001L;
}

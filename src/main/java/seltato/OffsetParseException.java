/*
 * A ParseException whose error offset can also be read through getOffset.
 */
package seltato;

import java.text.ParseException;

public class OffsetParseException extends ParseException {

    public OffsetParseException(String msg, int errorOffset) {
        super(msg, errorOffset);
    }

    public int getOffset() {
        return getErrorOffset();
    }
}

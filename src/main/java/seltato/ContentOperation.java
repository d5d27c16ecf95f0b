package seltato;

import java.nio.charset.StandardCharsets;

/**
 * One operation of a PDF content stream: its operands as written and its operator. The operator
 * is packed into an int, one byte a character, so "Tj" is ('T' &lt;&lt; 8) | 'j' = 21610.
 */
public class ContentOperation {

    /** The operator, packed. */
    public final int opcode;

    /** The operands as written before the operator, without surrounding white space. */
    public final byte[] operands;

    public ContentOperation(int opcode, byte[] operands) {
        this.opcode = opcode;
        // A null becomes an empty array, so toString and callers need no null check.
        this.operands = operands == null ? new byte[0] : operands;
    }

    /**
     * The packed form of an operator name such as "Tj" or "BDC".
     */
    public static int pack(String operator) {
        int code = 0;
        for (int i = 0; i < operator.length(); i++) {
            // Each char keeps only its low 8 bits, and an int holds four, so a fifth char shifts
            // the first one out. "BDC" gives 0x424443 = 4342851.
            code = (code << 8) | (operator.charAt(i) & 0xFF);
        }
        return code;
    }

    /**
     * The operator name of a packed code.
     */
    public static String unpack(int code) {
        final StringBuilder sb = new StringBuilder();
        int value = code;
        while (value != 0) {
            sb.insert(0, (char) (value & 0xFF));
            // The unsigned shift lets a code with its top bit set reach zero; a signed shift would
            // keep it negative and the loop would never end.
            value >>>= 8;
        }
        return sb.toString();
    }

    public String getOperator() {
        return unpack(opcode);
    }

    /**
     * The operation as it is written in a content stream: operands, a space and the operator.
     */
    @Override
    public String toString() {
        // ISO-8859-1 maps each byte to exactly one char, so the operand bytes come out unchanged.
        final String text = new String(operands, StandardCharsets.ISO_8859_1);
        return text.isEmpty() ? getOperator() : text + " " + getOperator();
    }
}

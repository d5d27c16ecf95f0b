package seltato;

import java.util.List;

/**
 * One operation of a PDF content stream as it is drawn: its operator and its operands one by one,
 * each as written (strings, arrays and dictionaries whole; inline image data is one operand).
 */
public class PdfCommand {

    /** The operator, packed one byte a character: "Tj" is ('T' &lt;&lt; 8) | 'j', see {@link ContentOperation}. */
    public final int operator;

    /** The operands in the order they were written. */
    public final List<byte[]> operands;

    /**
     * Keeps the given list, not a copy, so later changes to it show in the command.
     */
    public PdfCommand(int operator, List<byte[]> operands) {
        this.operator = operator;
        this.operands = operands;
    }

    public int getOperandCount() {
        return operands.size();
    }

    /** The operator as written, e.g. "Tj". */
    public String getOperatorName() {
        return ContentOperation.unpack(operator);
    }
}

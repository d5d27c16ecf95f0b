/*
 * Wraps a decoded SEQUENCE of two or three INTEGERs as an ASN.1 object: seconds, microseconds and
 * an optional sign. The constructor extracts the numbers once. The encoding and length methods
 * delegate to the wrapped sequence, and toIndentedString prints the extracted numbers in decimal.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * Timestamp backed by a sequence of seconds, microseconds and an optional sign.
 */
public class Timestamp2 extends AsnObject implements AsnEncodable {


    /** Contains the underlying Asn1Sequence representing this Timestamp. */
    private Asn1Sequence values;

    private BigInteger seconds;
    private BigInteger microseconds;
    /**
     * Null when the sequence has only two elements.
     */
    private BigInteger sign;

    public Timestamp2(Asn1Sequence asn1seq) {
        values = asn1seq;

        seconds = ((AsnInteger) this.values.getElement(0)).getBigInteger();
        microseconds = ((AsnInteger) this.values.getElement(1)).getBigInteger();
        // Any elements after the third are ignored.
        if (this.values.size() >2) {
            sign = ((AsnInteger) this.values.getElement(2)).getBigInteger();
        }

    }

    @Override
    public void encodeTo(OutputStream os) throws IOException {
        // Writes the original sequence, so the output matches what was parsed and the extracted
        // fields play no part.
        values.encodeTo(os);
    }

    @Override
    public long getEncodedLength() {
        return values.getEncodedLength();
    }

    @Override
    public long getContentLength() {
        return values.getContentLength();
    }

    @Override
    public String toIndentedString(String indent, boolean showIndentation) {
        String baseIndent = indent + "    ";
        StringBuilder sb = new StringBuilder();

        if (showIndentation) {
            sb.append(indent);
        }

        sb.append("{\n");

        // For example, the sequence (5, 250) prints "seconds = 5" and "microseconds = 250" one
        // level deeper than the braces, with no sign line.
        sb.append(baseIndent+"seconds = "+seconds.toString(10) + '\n');
        sb.append(baseIndent+"microseconds = "+microseconds.toString(10) + '\n');
        if (null != sign) {
            sb.append(baseIndent+"sign = "+sign.toString(10) + '\n');
        }
        
        sb.append(indent + "}");

        return sb.toString();
    } // end toIndentedString()

} // end class Timestamp2

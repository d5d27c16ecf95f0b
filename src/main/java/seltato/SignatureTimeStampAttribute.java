/*
 * Wraps a timestamp token as a signature timestamp attribute, and prints it as indented text. The
 * attribute is either built from a token or parsed from an attribute value set. The building
 * constructor stores the token both in a field and as the sole attribute value, so the encoding
 * and getTimeStampToken refer to the same token. The parsing constructor requires exactly one
 * value and turns it into a token.
 */
package seltato;

import java.io.IOException;
import java.text.ParseException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Signature timestamp attribute.
 */
public class SignatureTimeStampAttribute extends Attribute   {
    
    private TimeStampToken timeStampToken;

    /**
     * Create a signature timestamp attribute
     * 
     * @param timeStampToken the timestamp token.
     */
    public SignatureTimeStampAttribute(@NotNull TimeStampToken timeStampToken) {
        super(Asn1ObjectId.of(Asn1ObjectId.ID_AA_SIGNATURE_TIME_STAMP));
        // Checked before the token is stored or added, so no null element enters the value set.
        Objects.requireNonNull(timeStampToken, "timeStampToken is null in SignatureTimeStamp");
        this.timeStampToken = timeStampToken;
        // This makes the token the one attribute value, matching the one-value rule the parsing
        // constructor enforces.
        getAttrValues().addElement(timeStampToken);
    }

    /**
     * Parses an existing signature timestamp attribute.
     * 
     * @param attrValues the attribute values.
     * @throws ParseException on a parsing error.
     */
    public SignatureTimeStampAttribute(Asn1Sequence attrValues) throws ParseException    {
        super(Asn1ObjectId.of(Asn1ObjectId.ID_AA_SIGNATURE_TIME_STAMP), attrValues);
        if (1 != attrValues.size())  {
            Logger.logError("signatureTimeStampSet = " + attrValues);
            throw new ParseException ("SignatureTimeStamp attribute shall have only one value.", 0);
        }
        try {
            // The value must be a sequence; an IOException while building the token is logged and
            // rethrown as a ParseException with error offset 0.
            timeStampToken = new TimeStampToken((Asn1Sequence) attrValues.getElement(0));
        } catch (IOException e) {
            Logger.logException(e);
            throw new ParseException("IOException in SignatureTimeStamp attribute: " + e.getMessage(), 0);
        }
    }

    /**
     * Getter method for the timestamp token.
     * 
     * @return the timestamp token.
     */
    public TimeStampToken getTimeStampToken() {
        return timeStampToken;
    }

    @Override
    public String toIndentedString(String indent, boolean first) throws ParseException {
        String nextInd = indent + "    ";
        StringBuilder sb = new StringBuilder();
        if (first)  {
            sb.append(indent);
        }
        sb.append("{\n");
        sb.append(getAttrType().toIndentedString(nextInd, true) + '\n');
        // No null check is needed, since both constructors set the token or throw.
        sb.append(timeStampToken.toIndentedString(nextInd, true) + "\n");
        sb.append(indent + "}");
        return sb.toString();
    }
    

}

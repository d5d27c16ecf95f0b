package seltato;

import java.text.ParseException;

/**
 * An attribute that holds one time (UTCTime or GeneralizedTime), in either of its two forms.
 */
public class EncodedTimeAttribute extends Attribute {

    /**
     * @param second whether it is the second of the two attribute types
     * @throws ParseException when the attribute does not hold exactly one time
     */
    public EncodedTimeAttribute(Asn1Sequence attrValues, boolean second) throws ParseException {
        // The attribute type is fixed first, because the super call must come before the check.
        // The check then refuses anything but one time value.
        super(Asn1ObjectId.fromIdentifier(second ? Asn1ObjectId.ATTR_ENCODED_TIME_B : Asn1ObjectId.ATTR_ENCODED_TIME_A), attrValues);
        // UTCTime and GeneralizedTime both pass, as long as the single element is an Asn1Time.
        if (attrValues.size() != 1 || !(attrValues.getElement(0) instanceof Asn1Time)) {
            throw new ParseException("The time attribute shall have exactly one time value.", 0);
        }
    }
}

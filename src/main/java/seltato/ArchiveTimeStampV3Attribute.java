package seltato;

import java.io.IOException;
import java.text.ParseException;

/**
 * An archive time stamp v3 attribute (id-aa-ets-archiveTimestampV3): a time stamp token over the
 * signed data, with an ATSHashIndexV3 in its own unsigned attributes.
 */
public class ArchiveTimeStampV3Attribute extends Attribute {

    private TimeStampToken timeStampToken;

    /** The position of this attribute among the unsigned attributes of its signer info. */
    private final int attributeIndex;

    /**
     * Parses an existing archive time stamp v3 attribute.
     *
     * @param attrValues the attribute values.
     * @param attributeIndex the position of the attribute among the unsigned attributes.
     * @throws ParseException on a parsing error.
     */
    public ArchiveTimeStampV3Attribute(Asn1Sequence attrValues, int attributeIndex) throws ParseException {
        super(Asn1ObjectId.of(Asn1ObjectId.ATTR_ARCHIVE_V3), attrValues);
        this.attributeIndex = attributeIndex;
        // Exactly one value is allowed; zero values or several fail the parse.
        if (1 != attrValues.size()) {
            throw new ParseException("ArchiveTimeStampV3 attribute shall have only one value.", 0);
        }
        try {
            // The single value is taken as the token's SEQUENCE; an element of another type ends
            // in ClassCastException, not ParseException.
            timeStampToken = new TimeStampToken((Asn1Sequence) attrValues.getElement(0));
        } catch (IOException e) {
            Logger.logException(e);
            // Offset 0: the parse error carries no position in the input.
            throw new ParseException("IOException in ArchiveTimeStampV3 attribute: " + e.getMessage(), 0);
        }
    }

    public TimeStampToken getTimeStampToken() {
        return timeStampToken;
    }

    public int getAttributeIndex() {
        return attributeIndex;
    }
}

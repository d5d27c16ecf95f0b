package seltato;

import java.text.ParseException;

/**
 * The contentHints attribute (RFC 2634): a description and the type of the innermost signed
 * content.
 *
 * <pre>
 * ContentHints ::= SEQUENCE { contentDescription UTF8String OPTIONAL, contentType ContentType }
 * </pre>
 */
public class ContentHintAttribute extends Attribute {

    /**
     * @throws ParseException when the attribute does not hold exactly one ContentHints
     */
    public ContentHintAttribute(Asn1Sequence attrValues) throws ParseException {
        // The attribute type is fixed here; the super call has to come before the checks.
        super(Asn1ObjectId.fromIdentifier(Asn1ObjectId.ATTR_CONTENT_HINT), attrValues);
        // The one value must itself be a SEQUENCE.
        if (attrValues.size() != 1 || !(attrValues.getElement(0) instanceof Asn1Sequence)) {
            throw new ParseException("The contentHints attribute shall have exactly one value.", 0);
        }
        Asn1Sequence hints = (Asn1Sequence) attrValues.getElement(0);
        // contentDescription is optional and comes first, so contentType is always the last
        // element; checking from the end works with or without a description.
        if (hints.size() < 1 || !(hints.getElement(hints.size() - 1) instanceof Asn1ObjectId)) {
            throw new ParseException("The contentHints attribute names no content type.", 0);
        }
    }
}

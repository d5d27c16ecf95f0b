package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * An ASN.1 object of the context specific, application or private class. It either wraps an inner
 * object, tagged explicitly (the inner encoding is the content) or implicitly (the inner content
 * is the content), or, when parsed, keeps the content octets until the caller says how to read
 * them: getObject() reads them as one explicitly tagged element, getObject(int) as the content of
 * the given universal type.
 */
public class Asn1TaggedObject extends AsnObject implements AsnEncodable, java.io.Serializable {

    /** The class bits of the identifier octet. */
    private int tagClass;

    /** The tag number. */
    private int tagNumber;

    /** The constructed bit as parsed or as given; null to take it from the tagging. */
    private Boolean constructed;

    /** Whether the inner object is tagged implicitly. */
    private boolean implicit;

    /** The inner object, null while a parsed content has not been read. */
    private AsnObject object;

    /**
     * Constructs a context specific tagged object.
     *
     * @param object the inner object
     * @param tag the tag number; a negative value is a complete identifier octet as a signed byte
     * @param implicit whether the tag replaces the tag of the inner object
     */
    public Asn1TaggedObject(AsnObject object, int tag, boolean implicit) {
        this.object = object;
        this.implicit = implicit;
        // Only the low five bits become the tag number, so a whole identifier octet cannot hold
        // the high tag number form. For example (byte) 0xA1 gives class 0x80, number 1,
        // constructed. Without the constructed bit, the constructed field stays null and the
        // tagging decides it.
        if (tag < 0) {
            int identifier = tag & 0xff;
            this.tagClass = identifier & 0xc0;
            this.tagNumber = identifier & 0x1f;
            if ((identifier & Asn1Parser.CONSTRUCTED) != 0) {
                this.constructed = Boolean.TRUE;
            }
        } else {
            this.tagClass = Asn1Parser.CLASS_CONTEXT;
            this.tagNumber = tag;
        }
    }

    /**
     * Constructs a tagged object of the application or context specific class (the private class
     * if both are set, the universal class if none is); an implicit tag is constructed as the inner
     * object is, an explicit one always.
     *
     * @param object the inner object
     * @param tag the tag number
     * @param application whether the tag is of the application class
     * @param contextSpecific whether the tag is of the context specific class
     * @param implicit whether the tag replaces the tag of the inner object
     */
    public Asn1TaggedObject(AsnObject object, int tag, boolean application, boolean contextSpecific,
            boolean implicit) {
        this.object = object;
        this.implicit = implicit;
        this.tagNumber = tag;
        // Setting both flags gives 0xC0, the private class; setting neither gives 0, the universal
        // class.
        this.tagClass = (application ? Asn1Parser.CLASS_APPLICATION : 0)
                | (contextSpecific ? Asn1Parser.CLASS_CONTEXT : 0);
    }

    /**
     * Constructs a tagged object of the application or context specific class (the private class
     * if both are set, the universal class if none is) from its content octets.
     *
     * @param tag the tag number
     * @param application whether the tag is of the application class
     * @param contextSpecific whether the tag is of the context specific class
     * @param constructed whether the constructed bit is set
     * @param content the content octets
     */
    public Asn1TaggedObject(int tag, boolean application, boolean contextSpecific,
            boolean constructed, byte[] content) {
        this((application ? Asn1Parser.CLASS_APPLICATION : 0)
                | (contextSpecific ? Asn1Parser.CLASS_CONTEXT : 0), tag, constructed, content);
    }

    /**
     * Constructs a tagged object from parsed content octets.
     */
    protected Asn1TaggedObject(int tagClass, int tagNumber, boolean constructed, byte[] content) {
        this.tagClass = tagClass;
        this.tagNumber = tagNumber;
        this.constructed = Boolean.valueOf(constructed);
        // Only the content is kept; the inner object stays null until one of the getObject methods
        // reads it.
        this.setContent(content);
    }

    /**
     * Get the tag number
     */
    public int getTagNumber() {
        return this.tagNumber;
    }

    /**
     * Same as getTagNumber().
     */
    public int getTagNo() {
        return this.tagNumber;
    }

    /**
     * Same as getTagNumber().
     */
    public int getTag() {
        return this.tagNumber;
    }

    /**
     * Same as getTagNumber().
     */
    public int getTagId() {
        return this.tagNumber;
    }

    /**
     * Get the class bits of the identifier octet
     */
    public int getTagClass() {
        return this.tagClass;
    }

    /**
     * Get the explicitly tagged inner object: the content read as one DER element.
     *
     * @throws ParseException if the content is not exactly one DER element
     */
    public AsnObject getObject() throws ParseException {
        // The cached object is returned if it was built or set (there is no parsed content), or if
        // it was last read explicitly. Otherwise the kept content is parsed again, and this
        // switches the object to explicit tagging.
        if (null != this.object && (null == this.content || !this.implicit)) {
            return this.object;
        }
        this.object = Asn1Parser.parse(this.content);
        this.implicit = false;
        return this.object;
    }

    /**
     * Get the implicitly tagged inner object: the content read as the content of the given
     * universal type (16 for SEQUENCE, 4 for OCTET STRING and so on).
     *
     * @param universalTag the universal tag number of the inner type
     * @throws ParseException if the content is no valid encoding of that type
     */
    public AsnObject getObject(int universalTag) throws ParseException {
        // This mirrors getObject(). The content is kept after reading, so the same parsed object
        // can be read both ways, and the last read decides the tagging.
        if (null != this.object && (null == this.content || this.implicit)) {
            return this.object;
        }
        // The parsed constructed bit is passed on so that, for example, a constructed OCTET STRING
        // is read as one.
        this.object = Asn1Parser.create(universalTag, isConstructed(), this.content);
        this.implicit = true;
        return this.object;
    }

    /** Same as getObject(int). */
    public AsnObject getImplicitObject(int universalTag) throws ParseException {
        return getObject(universalTag);
    }

    /** Same as getObject(int). */
    public AsnObject getImplicit(int universalTag) throws ParseException {
        return getObject(universalTag);
    }

    /** Same as getObject(int). */
    public AsnObject getObjectAs(int universalTag) throws ParseException {
        return getObject(universalTag);
    }

    /** Same as getObject(int). */
    public AsnObject getObjectByTag(int universalTag) throws ParseException {
        return getObject(universalTag);
    }

    /** Same as getObject(int). */
    public AsnObject getObjectWithTag(int universalTag) throws ParseException {
        return getObject(universalTag);
    }

    /** Same as getObject(int). */
    public AsnObject getContentAsImplicit(int universalTag) throws ParseException {
        return getObject(universalTag);
    }

    /** Same as getObject(). */
    public AsnObject getBaseObject() throws ParseException {
        return getObject();
    }

    /** Same as getObject(). */
    public AsnObject getTaggedObject() throws ParseException {
        return getObject();
    }

    /**
     * Replaces the inner object. It keeps the tagging it was last read with (implicit for a
     * parsed object read by getObject(int)).
     */
    public void setObject(AsnObject object) {
        this.object = object;
        // Dropping the content makes the encoding come from the new object. A parsed constructed
        // bit is kept as it was.
        this.content = null;
    }

    /**
     * Whether the constructed bit is set: as parsed or given, else always for explicit tagging and
     * as for the inner object for implicit tagging.
     */
    public boolean isConstructed() {
        if (null != this.constructed) {
            return this.constructed.booleanValue();
        }
        if (!this.implicit) {
            return true;
        }
        // For implicit tagging the bit is taken from the first identifier octet of the inner
        // encoding, so an inner object is needed here.
        byte[] inner = this.object.getEncoded();
        return (inner[0] & Asn1Parser.CONSTRUCTED) != 0;
    }

    @Override
    public byte[] getContent() {
        // Parsed content wins over the inner object, so an object read from content encodes back
        // to the same content.
        if (null != this.content) {
            return this.content;
        }
        if (!this.implicit) {
            return this.object.getEncoded();
        }
        try {
            // With implicit tagging the content is the inner encoding without its own identifier
            // and length octets.
            return Asn1Parser.contentOf(this.object.getEncoded());
        } catch (ParseException e) {
            throw new IllegalStateException("Inner object of tagged object has no valid encoding: "
                    + e.getMessage(), e);
        }
    }

    @Override
    public long getContentLength() {
        if (null != this.content) {
            return this.content.length;
        }
        if (!this.implicit) {
            return this.object.getEncodedLength();
        }
        return getContent().length;
    }

    @Override
    public long getEncodedLength() {
        try {
            long cL = this.getContentLength();
            // The header is written to a throwaway buffer only to count its bytes.
            return cL + this.writeHeader(new ByteArrayOutputStream(), cL);
        } catch (IOException e) {
            throw new Error("IOException baosT: " + e.getMessage(), e);
        }
    }

    @Override
    public void encodeTo(OutputStream out) throws IOException {
        // An explicit built object is streamed straight out without first building its content
        // array.
        if (null == this.content && !this.implicit) {
            this.writeHeader(out, this.object.getEncodedLength());
            this.object.encodeTo(out);
            return;
        }
        byte[] c = this.getContent();
        this.writeHeader(out, c.length);
        out.write(c);
    }

    private int writeHeader(OutputStream out, long contentLength) throws IOException {
        return Asn1Parser.writeIdentifier(out, this.tagClass, this.isConstructed(), this.tagNumber)
                + Asn1Parser.writeLength(out, contentLength);
    }

    @Override
    public String toIndentedString(String indent, boolean omitIndent) throws ParseException {
        StringBuilder sb = new StringBuilder();
        if (omitIndent) {
            sb.append(indent);
        }
        switch (this.tagClass) {
        case Asn1Parser.CLASS_APPLICATION:
            sb.append("[APPLICATION ");
            break;
        case Asn1Parser.CLASS_PRIVATE:
            sb.append("[PRIVATE ");
            break;
        case Asn1Parser.CLASS_UNIVERSAL:
            sb.append("[UNIVERSAL ");
            break;
        // The context specific class prints just the bracket and number, such as [0].
        default:
            sb.append('[');
        }
        sb.append(this.tagNumber).append("] ");
        if (null != this.object) {
            sb.append(this.object.toIndentedString(indent, false));
        } else if (this.isConstructed()) {
            // Parsed content of a constructed tag: shown as the elements it holds.
            try {
                // Constructed content is shown as the elements it holds; if it does not parse as
                // elements, it falls back to hex.
                sb.append(new Asn1Sequence(this.content, true).toIndentedString(indent, false));
            } catch (ParseException e) {
                appendHex(this.content, sb, indent, false);
            }
        } else {
            appendHex(this.content, sb, indent, false);
        }
        return sb.toString();
    }
}

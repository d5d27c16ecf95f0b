/*
 * Relies on LdapResult to read elements 0 to 2, then scans each further element by its context tag
 * number. Tag 3 only logs a warning, tag 10 gives the response name as UTF-8 text and tag 11 keeps
 * the value as raw bytes. Any other tag aborts the whole parse. Encoding writes the result code
 * with empty matched DN and diagnostic strings, then the name and value when present, under tag
 * 24.
 */
package seltato;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

/**
 * Read the message body of an extended response message.
 * After the result fields, the optional tagged components (referral, response name,
 * response value) are read; the referral is ignored.
 */
public class ExtendedResponse2 extends LdapResult
{
    private String responseName;
    private byte[] responseValue;

    public ExtendedResponse2(int messageId, Asn1Sequence sequence) throws LdapException {
        super(messageId,sequence);
        Asn1TaggedObject to;
        try {
            // Starts at 3 because the superclass constructor has already consumed the three result
            // fields.
            for( int i=3; i<sequence.size(); i++) {
                // Every element past the third must be a tagged object.
                to = (Asn1TaggedObject) sequence.getElement(i);
                switch(to.getTagNo()) {
                    case 3:
                        Logger.logWarning("Ignoring the referral in an LDAP ExtendedResponse");
                        break;
                    case 10:
                        // 4 is the ASN.1 OCTET STRING tag.
                        responseName = new String(((AsnOctetString) to.getObject(4)).getOctets(),StandardCharsets.UTF_8);
                        break;
                    case 11:
                        responseValue = ((AsnOctetString) to.getObject(4)).getOctets();
                        break;
                    default:
                        throw new LdapException("Found tag " + to.getTagNo() + " in an LDAP ExtendedResponse.");
                }
            }
        } catch( IOException e ) {
            throw new LdapException("Could not read a component of an LDAP ExtendedResponse: " + e);
        } catch( ParseException e ) {
            throw new LdapException("Could not parse a component of an LDAP ExtendedResponse: " + e);
        }
    }

    public String getResponseName() {
        return responseName;
    }

    /**
     * Encodes the object in ASN-1 notation.
    */
    @Override
    protected Asn1TaggedObject encodeProtocolOp() {
        // The parsed matched DN and diagnostic message are not reused here.
        Asn1Sequence seq = new Asn1Sequence(true);
        AsnEnumerated resultCodeElement = new AsnEnumerated(getResultCode());
        AsnOctetString matchedDnElement = new AsnOctetString(new byte[0]);
        AsnOctetString diagnosticElement = new AsnOctetString(new byte[0]);
        seq.addElement(resultCodeElement);
        seq.addElement(matchedDnElement);
        seq.addElement(diagnosticElement);
        if( responseName != null ) seq.addElement(new AsnOctetString(responseName.getBytes()));
        if( responseValue != null ) seq.addElement(new AsnOctetString(responseValue));
        return new Asn1TaggedObject(seq,24,true,false,true);
    }
}

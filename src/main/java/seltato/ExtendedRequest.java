/*
 * Parses a received extended request into its OID and optional value, both decoded as UTF-8 text.
 * It re-encodes them as octet strings under LDAP's extended request tag 23.
 */
package seltato;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class ExtendedRequest  extends LdapMessage
{
    private String oid;
    private String value;
    
    public ExtendedRequest(int messageId, Asn1Sequence sequence) throws LdapException {
        super(messageId);
        parseFields(sequence);
    }
    
    /**
     * The value is read only when the sequence has exactly two elements; otherwise it stays null
     * and is left out when encoding.
     */
    public void parseFields(Asn1Sequence sequence) throws LdapException {
        try {
            oid = new String(sequence.getElement(0).getContent(), StandardCharsets.UTF_8);
            if (sequence.size() == 2) {
                value = new String(sequence.getElement(1).getContent(),StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new LdapException( "Fehler beim Empfangen der Anforderung: " + e);
        }
    }

    @Override
    protected Asn1TaggedObject encodeProtocolOp() {
        Asn1Sequence seq = new Asn1Sequence(true);
        // oid is assigned only by parseFields, which every constructor calls.
        seq.addElement(new AsnOctetString(oid.getBytes(StandardCharsets.UTF_8)));
        if( value != null) seq.addElement(new AsnOctetString(value.getBytes(StandardCharsets.UTF_8)));
        return new Asn1TaggedObject(seq,23,true,false,true);
    }

}

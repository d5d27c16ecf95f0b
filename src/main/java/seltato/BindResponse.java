/*
 * Reads the result code, matched DN and diagnostic message from the first three elements of a
 * received bind response. It can re-encode a response under LDAP's bind response tag 1. The
 * encoded form carries the result code but empty matched DN and diagnostic strings, whatever was
 * parsed. IOException while reading the contents becomes an LdapException.
 */
package seltato;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class BindResponse extends LdapMessage {
    private int resultCode = -1;
    private String matchedDn;
    private String diagnosticMessage;
    private String serverSaslCreds;

    public BindResponse(int messageId, Asn1Sequence sequence) throws LdapException {
        super(messageId);
        try {
            resultCode = ((AsnInteger) sequence.getElement(0)).getBigInteger().intValue();
            matchedDn = new String(sequence.getElement(1).getContent(), StandardCharsets.UTF_8);
            diagnosticMessage = new String(sequence.getElement(2).getContent(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new LdapException("Could not parse LDAP bind response: " + e);
        }
    }

    public int getResultCode() {
        return resultCode;
    }
    
    @Override
    protected Asn1TaggedObject encodeProtocolOp() {
        Asn1Sequence seq = new Asn1Sequence(true);
        AsnEnumerated resultCodeElement = new AsnEnumerated(getResultCode());
        AsnOctetString matchedDnElement = new AsnOctetString(new byte[0]);
        AsnOctetString diagnosticElement = new AsnOctetString(new byte[0]);
        seq.addElement(resultCodeElement);
        seq.addElement(matchedDnElement);
        seq.addElement(diagnosticElement);

        if (serverSaslCreds != null) {
            AsnOctetString saslCredsElement = new AsnOctetString(serverSaslCreds.getBytes(StandardCharsets.UTF_8));
            Asn1TaggedObject taggedCreds = new Asn1TaggedObject(saslCredsElement, 7, true, false, true);
            seq.addElement(saslCredsElement);
            seq.addElement(taggedCreds);
        }
        return new Asn1TaggedObject(seq, 1, true, false, true);
    }

    @Override
    public String toString() {
        return "LDAP bind response " + LdapResultCodes.describeResultCode(resultCode) + 
                " for matched DN= '" + matchedDn + "': " + 
                diagnosticMessage;
    }
}

/*
 * Base for responses that start with the LDAP result fields. The constructor reads the result
 * code, matched DN and diagnostic message from elements 0 to 2. Subclasses read any further
 * elements and supply the encoding.
 */
package seltato;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public abstract class LdapResult extends LdapMessage {
    private int resultCode;
    private String matchedDn;
    private String diagnosticMessage;

    protected LdapResult(int messageId, Asn1Sequence sequence) throws LdapException {
        super(messageId);
        try {
            // BigInteger.intValue keeps only the low 32 bits of the number.
            resultCode = ((AsnInteger) sequence.getElement(0)).getBigInteger().intValue();
            matchedDn = new String(sequence.getElement(1).getContent(), StandardCharsets.UTF_8);
            diagnosticMessage = new String(sequence.getElement(2).getContent(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new LdapException("Could not parse LDAP result: " + e);
        }
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getDiagnosticMessage() {
        return diagnosticMessage;
    }

    @Override
    public String toString() {
        return "LDAP result " + resultCode + " for DN= " + matchedDn + ": " + diagnosticMessage;
    }
}

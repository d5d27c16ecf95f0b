/*
 * Wraps a certificate extension whose value is an octet string holding an authorization hash. It
 * can be built from a parsed extension or from raw hash bytes, and it prints the hash as hex.
 */
package seltato;

import java.io.IOException;
import java.text.ParseException;

/**
 * Certificate extension carrying an ACME identifier authorization value.
 */
public class AcmeIdentifierExtension extends CertificateExtension 
{

    private byte[] authorizationHash;


    /**
     * A value that is not an AsnOctetString fails the cast with a ClassCastException rather than a
     * ParseException.
     */
    public AcmeIdentifierExtension(Asn1ObjectId extensionId, boolean critical, AsnObject extensionValue) 
            throws ParseException 
    {
        this.extensionId = extensionId;
        this.critical = critical;
        this.extensionValue = extensionValue;
        try {
            this.authorizationHash = ((AsnOctetString)extensionValue).getOctets();
        } catch (IOException ex) {
            // An IOException from reading the octets becomes a ParseException at offset 0.
            throw new ParseException("Could not get the AcmeIdentifier authorization value: " + ex.getMessage(), 0);
        }
    }


    /**
     * Fixes the extension ID and marks the extension critical, so callers only supply the hash.
     */
    public AcmeIdentifierExtension(byte[] keyAuthorizationSHA256) {
        this.extensionId = Asn1ObjectId.of(Asn1ObjectId.ACME_IDENTIFIER);
        this.critical = true;
        this.authorizationHash = keyAuthorizationSHA256;
        this.extensionValue = new AsnOctetString(keyAuthorizationSHA256);
    }


    @Override
    public String toIndentedString(String indent, boolean omitFirstIndent) {
        StringBuilder sb = new StringBuilder();
        if(omitFirstIndent) {
            sb.append(indent);
        }
        // The output has no line breaks; only the hash hex follows the optional indent.
        sb.append(HexUtil.toHex(authorizationHash));
        return sb.toString();
    }
}

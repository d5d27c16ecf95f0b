/*
 * Parses the certificate policies extension, a SEQUENCE of PolicyInformation entries that each
 * start with a policy object id. The constructor scans every entry and sets anyPolicy if any id
 * matches the anyPolicy id. getPolicyIdentifier reads only the first entry, and the text form
 * prints the whole stored sequence.
 */
package seltato;

import java.text.ParseException;

/**
 * Holds the Certificate Policies X.509 extension and records whether the
 * anyPolicy identifier is present.
 **/

public class CertificatePolicies extends CertificateExtension {
    private Asn1Sequence policyInformation;
    private boolean anyPolicy;
    
    public CertificatePolicies(Asn1ObjectId extensionId, boolean critical, AsnObject extensionValue){
        this.extensionId = extensionId;
        this.critical = critical;
        this.extensionValue = extensionValue;
        this.policyInformation = (Asn1Sequence)extensionValue;

        for (int i = 0; i < policyInformation.size(); i++) {
            Asn1Sequence policyInfo = (Asn1Sequence) policyInformation.getElement(i);
            Asn1ObjectId policyIdentifier = (Asn1ObjectId) policyInfo.getElement(0);
            // The OR keeps the flag true once it is set, so the anyPolicy id counts wherever it
            // stands, for example second of three entries.
            this.anyPolicy |= policyIdentifier.matches(Asn1ObjectId.ANY_POLICY);
            
            // Qualifiers are optional. When present they are the second element, a SEQUENCE of
            // qualifier SEQUENCEs.
            if (policyInfo.size() > 1) {
                Asn1Sequence policyQualifiers = (Asn1Sequence) policyInfo.getElement(1);
                for (int j = 0; j < policyQualifiers.size(); j++) {
                    Asn1Sequence policyQualifier = (Asn1Sequence) policyQualifiers.getElement(j);
                    policyQualifier.getElement(0);
                }                    
            }
        }
    }
    
    public boolean isAnyPolicy() {
        return this.anyPolicy;
    }

    /**
     * The identifier of the first policy.
     */
    public Asn1ObjectId getPolicyIdentifier() {
        return (Asn1ObjectId) ((Asn1Sequence) policyInformation.getElement(0)).getElement(0);
    }

    @Override
    public String toIndentedString(String indent, boolean showIndentation) throws ParseException {
        return this.policyInformation.toIndentedString(indent, showIndentation);
    }
}

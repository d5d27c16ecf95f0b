/*
 * Holds one certificate issuer's name and key hashes as plain strings for the entity layer; it
 * computes and decodes nothing itself. Instances are filled through the setters, checked by
 * validate, and described to the entity base class by defAttributes, whose six names match the six
 * fields one for one.
 */
package welroren.dave.bo;

import seltato.LookupException;
import seltato.Entity;

/**
 * The issuer of certificates as an OCSP CertID names it: the hashes of its name and of its key
 * (Base64), with SHA-1 and with SHA-256.
 */
public class OcspCertIDIssuer extends Entity {

    private static final long serialVersionUID = 20250101001L;

    /**
     * The unprefixed pair is separate from the sha1 and sha256 pairs; nothing in this class copies
     * one pair into another or compares them.
     */
    private String issuerNameHash;
    private String issuerKeyHash;
    private String sha256IssuerNameHash;
    private String sha256IssuerKeyHash;
    private String sha1IssuerNameHash;
    private String sha1IssuerKeyHash;

    /**
     * Shared by every instance and returned as is by defAttributes; each entry matches a getter
     * and setter pair below, so a new hash field needs an entry here too.
     */
    private static final String[] attributeNames = {"issuerNameHash", "issuerKeyHash", "sha256IssuerNameHash", "sha256IssuerKeyHash", "sha1IssuerNameHash", "sha1IssuerKeyHash"};

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    /**
     * Only the two unprefixed hashes are passed to checkRequired, so an issuer with only those set
     * passes and the SHA-1 and SHA-256 pairs may stay null.
     */
    @Override
    public void validate() throws LookupException {
        checkRequired("issuerNameHash", issuerNameHash);
        checkRequired("issuerKeyHash", issuerKeyHash);
    }

    public String getIssuerNameHash() {
        return issuerNameHash;
    }

    public void setIssuerNameHash(String issuerNameHash) {
        this.issuerNameHash = issuerNameHash;
    }

    public String getIssuerKeyHash() {
        return issuerKeyHash;
    }

    public void setIssuerKeyHash(String issuerKeyHash) {
        this.issuerKeyHash = issuerKeyHash;
    }

    public String getSha256IssuerNameHash() {
        return sha256IssuerNameHash;
    }

    public void setSha256IssuerNameHash(String sha256IssuerNameHash) {
        this.sha256IssuerNameHash = sha256IssuerNameHash;
    }

    public String getSha256IssuerKeyHash() {
        return sha256IssuerKeyHash;
    }

    public void setSha256IssuerKeyHash(String sha256IssuerKeyHash) {
        this.sha256IssuerKeyHash = sha256IssuerKeyHash;
    }

    public String getSha1IssuerNameHash() {
        return sha1IssuerNameHash;
    }

    public void setSha1IssuerNameHash(String sha1IssuerNameHash) {
        this.sha1IssuerNameHash = sha1IssuerNameHash;
    }

    public String getSha1IssuerKeyHash() {
        return sha1IssuerKeyHash;
    }

    public void setSha1IssuerKeyHash(String sha1IssuerKeyHash) {
        this.sha1IssuerKeyHash = sha1IssuerKeyHash;
    }
}

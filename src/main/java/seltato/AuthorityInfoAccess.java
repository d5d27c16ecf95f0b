/*
 * Builds and reads the Authority Information Access certificate extension: a sequence of access
 * descriptions, each pairing an access-method object id with a location. The array constructor
 * encodes one OCSP description per URL as a URI general name. The parsing constructor walks an
 * already decoded sequence, hands each description to decodeUrl and files the text it returns
 * under its access method. The getters and the indented text form then read those fields, and the
 * text form prints only the fields that were set.
 */
package seltato;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

/**
 * Holds an AuthorityInfoAccess extension.
 */
public class AuthorityInfoAccess extends CertificateExtension {

    /**
     * Both constructors overwrite this for each OCSP entry, so when there are several OCSP URLs
     * only the last one stays here.
     */
    private String ocspUrl;
    /**
     * Null until the parser meets the first CA issuers entry. It is never an empty list, so null
     * means there are none, and toIndentedString relies on that.
     */
    private List<String> caIssuerUrls;
    /**
     * These four are filled only by parsing and keep only the last entry of their access method,
     * because each match overwrites the previous value.
     */
    private String transactionCoordinatorUrl;
    private String timestampServerUrl;
    private String dvcsUrl;
    private String repositoryUrl;

    /**
     * For outbound.
     *
     * @param ocspUrls
     */
    public AuthorityInfoAccess(String[] ocspUrls) {
        this.extensionId = Asn1ObjectId.of(Asn1ObjectId.AUTHORITY_INFO_ACCESS);
        this.critical = false;
        // The outer SEQUENCE is set as the extension value before it is filled. The elements added
        // in the loop still appear there because both references point to the same object.
        Asn1Sequence encoding = new Asn1Sequence(true);
        this.extensionValue = encoding;

        // An empty array gives an empty outer sequence and leaves ocspUrl null.
        for (String url : ocspUrls) {
            this.ocspUrl = url;

            // Each URL gets its own AccessDescription, a SEQUENCE of method id then location. It
            // is appended to the outer sequence before it is filled.
            Asn1Sequence sub = new Asn1Sequence(true);
            encoding.addElement(sub);

            Asn1ObjectId accessMethod = Asn1ObjectId.of(Asn1ObjectId.AD_OCSP);
            sub.addElement(accessMethod);

            GeneralName generalName;
            // Universal tag 22 is IA5String. The URL bytes are taken as UTF-8, so any non-ASCII
            // character is stored as several bytes inside it.
            try {
                // tag 6 is the uniformResourceIdentifier choice
                Asn1TaggedObject uriElement = new Asn1TaggedObject(
                        new AsnCharacterString(url.getBytes(StandardCharsets.UTF_8), (byte) 22), 6,
                        true);
                generalName = new GeneralName(uriElement);
            } catch (Exception e) {
                // Any encoding failure becomes an unchecked exception that names the URL, so this
                // constructor declares no checked exceptions.
                throw new IllegalStateException("Could not encode the OCSP URI: " + url + ": " + e.getMessage(), e);
            }
            sub.addElement(generalName);
        }
    }

    /**
     * For parsing.
     *
     * @param extensionId
     * @param critical
     * @param extensionValue
     * @throws ParseException
     */
    public AuthorityInfoAccess(Asn1ObjectId extensionId, boolean critical, AsnObject extensionValue)
            throws ParseException {
        this.extensionId = extensionId;
        this.critical = critical;
        this.extensionValue = extensionValue;

        // The value must already be a decoded SEQUENCE; any other type fails here with a
        // ClassCastException rather than a ParseException.
        Asn1Sequence encoding = (Asn1Sequence) extensionValue;
        for (int i = 0; i < encoding.size(); i++) {
            Asn1Sequence sub = (Asn1Sequence) encoding.getElement(i);
            // Element 0 of each AccessDescription is the method id. Element 1, the location, is
            // read only by decodeUrl.
            Asn1ObjectId accessMethod = (Asn1ObjectId) sub.getElement(0);
            if (accessMethod.matches(Asn1ObjectId.AD_OCSP)) {
                this.ocspUrl = decodeUrl(sub);
            } else if (accessMethod.matches(Asn1ObjectId.AD_CA_ISSUERS)) {
                // The list is created on the first CA issuers entry, so all such entries are kept,
                // in encoded order.
                if (null == this.caIssuerUrls) {
                    this.caIssuerUrls = new LinkedList<>();
                }
                this.caIssuerUrls.add(decodeUrl(sub));
            } else if (accessMethod.matches(Asn1ObjectId.AD_TRANSACTION_COORDINATOR)) {
                this.transactionCoordinatorUrl = decodeUrl(sub);
            } else if (accessMethod.matches(Asn1ObjectId.AD_TIMESTAMPING)) {
                this.timestampServerUrl = decodeUrl(sub);
            } else if (accessMethod.matches(Asn1ObjectId.AD_DVCS)) {
                this.dvcsUrl = decodeUrl(sub);
            } else if (accessMethod.matches(Asn1ObjectId.AD_CA_REPOSITORY)) {
                this.repositoryUrl = decodeUrl(sub);
            } else if (!accessMethod.matches(Asn1ObjectId.AUTHORITY_INFO_ACCESS)) {
                Logger.logVerbose("unknown auth access method: " + sub);
            }
        }
    }

    /**
     * Decodes the access location of an AccessDescription.
     *
     * @param accessDescription  an AccessDescription object
     * @return the actual URL
     * @throws ParseException
     */
    private static String decodeUrl(Asn1Sequence accessDescription) throws ParseException {
        // The location is a tagged GeneralName choice. Tag 4 (directoryName) gives the
        // distinguished name's text form and tag 6 (URI) gives the IA5String text. Any other
        // choice, such as a DNS name, raises a ParseException at offset 0.
        Asn1TaggedObject tag = (Asn1TaggedObject) accessDescription.getElement(1);
        int tagNo = tag.getTagNo();
        switch (tagNo) {
            case 4:
                return new DistinguishedName((Asn1Sequence) tag.getBaseObject()).toString();
            case 6:
                return ((AsnCharacterString) tag.getObject(22)).toString();
            default:
                throw new ParseException("unknown tag " + tagNo, 0);
        }
    }

    /**
     * Null when no OCSP entry was encoded or parsed.
     */
    public String getOcspUrl() {
        return this.ocspUrl;
    }

    /**
     * @return the CA issuer URLs, or null if there are none.
     */
    public List<String> getCaIssuerUrls() {
        // Returns the internal list itself, so changes made by the caller show up in this object.
        return this.caIssuerUrls;
    }

    /*
     * (non-Javadoc)
     * 
     * @see seltato.CertificateExtension#toIndentedString(java.lang.String,
     * boolean)
     */
    @Override
    public String toIndentedString(String indent, boolean showIndentation) {

        StringBuilder sb = new StringBuilder();
        // Field lines sit four spaces deeper than the braces. For an indent of two spaces, a line
        // reads "      OCSP URL = ..." and the block ends with "  }".
        String indentString = indent + "    ";

        // The opening brace is indented only on request, so the block can follow a label on the
        // same line; the closing brace is always indented.
        if (showIndentation) {
            sb.append(indent);
        }
        sb.append("{\n");

        if (null != this.ocspUrl) {
            sb.append(indentString);
            sb.append("OCSP URL = ");
            sb.append(this.ocspUrl);
            sb.append('\n');
        }
        if (null != this.caIssuerUrls) {
            sb.append(indentString);
            sb.append("CA issuer URLs = ");
            // All CA issuer URLs print on one line, separated by a comma and a space.
            sb.append(CollectionUtils.join(this.caIssuerUrls, ", "));
            sb.append('\n');
        }
        if (null != this.transactionCoordinatorUrl) {
            sb.append(indentString);
            sb.append("Transaction Coordinator URL = ");
            sb.append(this.transactionCoordinatorUrl);
            sb.append('\n');
        }
        if (null != this.timestampServerUrl) {
            sb.append(indentString);
            sb.append("Timestamp server URL = ");
            sb.append(this.timestampServerUrl);
            sb.append('\n');
        }
        if (null != this.dvcsUrl) {
            sb.append(indentString);
            sb.append("DVCS URL = ");
            sb.append(this.dvcsUrl);
            sb.append('\n');
        }
        if (null != this.repositoryUrl) {
            sb.append(indentString);
            sb.append("Repository URL = ");
            sb.append(this.repositoryUrl);
            sb.append('\n');
        }

        // Ends with an indent plus '}'
        sb.append(indent + "}");

        return sb.toString();
    }

}

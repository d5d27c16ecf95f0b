/*
 * Builds and reads the CRL Distribution Points extension. The array constructor emits a single
 * DistributionPoint whose full name lists every given URL as a URI general name. The parsing
 * constructor passes every tagged field of every DistributionPoint to parseDistributionPoint. That
 * method merges the names, reason flags and CRL issuers of all points into the one set of fields
 * on this object. getDistributionPointUris and toIndentedString read those merged fields, so which
 * point a name came from is not kept.
 */
package seltato;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Represents the CRLDistributionPoints X509v3 certificate extension.
 */
public class CRLDistributionPoints extends CertificateExtension {

    // GeneralName or Asn1Sequence of name attributes
    private List<AsnObject> distributionPoints = new ArrayList<AsnObject>();
    
    /**
     * Each flag maps to one bit, 0 to 6, of the reasons BIT STRING. They start false and change
     * only when a reasons field is parsed; a later point's reasons replace an earlier point's.
     */
    private boolean unused;
    private boolean keyCompromise;
    private boolean caCompromise;
    private boolean affiliationChanged;
    private boolean superseded;
    private boolean cessationOfOperation;
    private boolean certificateHold;

    /**
     * CRL issuer names from every point's cRLIssuer field, appended in the order they are met.
     */
    private List<GeneralName> crlIssuers = new ArrayList<GeneralName>();

    
    /**
     * Outbound constructor. The value nests as SEQUENCE, then one DistributionPoint SEQUENCE, then
     * tag 0, then tag 0 again, then a SEQUENCE holding one GeneralName per URL.
     */
    public CRLDistributionPoints(String[] specifiedDistributionPointUris) {
        this.extensionId = Asn1ObjectId.of(Asn1ObjectId.CRL_DISTRIBUTION_POINTS);
        this.critical = false;
        Asn1Sequence encoding = new Asn1Sequence(true);
        this.extensionValue = encoding;
        // distSequence is the single DistributionPoint. It joins the outer sequence now and
        // receives its tagged name after the loop.
        Asn1Sequence distSequence = new Asn1Sequence(true);
        encoding.addElement(distSequence);
        // Collects the GeneralNames of the fullName choice, in array order.
        Asn1Sequence distElement = new Asn1Sequence(true);
        
        // An empty array still produces one point, with an empty fullName sequence and no URIs.
        for (String url : specifiedDistributionPointUris) {
            GeneralName generalName;
            // The URL is stored as UTF-8 bytes in an IA5String; an encoding failure becomes an
            // unchecked exception that names the URL.
            try {
                // tag 6 is the uniformResourceIdentifier choice
                Asn1TaggedObject uriElement = new Asn1TaggedObject(
                        new AsnCharacterString(url.getBytes(StandardCharsets.UTF_8), (byte) 22), 
                        6, true);
                generalName = new GeneralName(uriElement);
            } catch (Exception e) {
                throw new IllegalStateException("Could not encode the CRL distribution point URI: " + url + ": "
                        + e.getMessage(), e);
            }
            distElement.addElement(generalName);
            // The same objects are kept in distributionPoints, so getDistributionPointUris works
            // on a built extension without parsing it again.
            this.distributionPoints.add(generalName);
        }
        // The inner tag 0 selects the fullName choice of DistributionPointName. The outer tag 0 is
        // the distributionPoint field of DistributionPoint, so the two must nest in this order.
        Asn1TaggedObject fullNameHack = new Asn1TaggedObject(distElement, 0, true);
        Asn1TaggedObject taggedElement = new Asn1TaggedObject(fullNameHack, 0, false);
        distSequence.addElement(taggedElement);
    }
    
    public CRLDistributionPoints(Asn1ObjectId extensionId, boolean critical, AsnObject extensionValue)
            throws ParseException {
        this.extensionId = extensionId;
        this.critical = critical;
        this.extensionValue = extensionValue;
        
        // The value must be a decoded SEQUENCE of DistributionPoint SEQUENCEs whose elements are
        // all tagged; an untagged element fails the cast.
        Asn1Sequence extensionSequence = (Asn1Sequence) extensionValue;
        for (int i = 0; i < extensionSequence.size(); i++) {
            Asn1Sequence distributionPoint = (Asn1Sequence) extensionSequence.getElement(i);
            for (int tag = 0; tag < distributionPoint.size(); tag++) {
                Asn1TaggedObject distributionField = (Asn1TaggedObject) distributionPoint.getElement(tag);
                // Fields are handled in order of appearance and all of them write to the shared
                // fields. For example, two points that both carry reasons leave only the second
                // point's flags.
                parseDistributionPoint(distributionField);
            }
        }
    }
    
    /**
     * Dispatches on the field tag: 0 is the point's name, 1 its reasons and 2 its CRL issuers. Any
     * other tag throws a ParseException at offset 0.
     */
    private final void parseDistributionPoint(Asn1TaggedObject distPoint) throws ParseException {
        Asn1Sequence name;
        switch (distPoint.getTagNo()) {
        case 0: 
            // distributionPoint tag 0
            Asn1TaggedObject distPointName = (Asn1TaggedObject) distPoint.getBaseObject();
            // The name is itself a tagged choice: inner tag 0 is fullName and inner tag 1 is
            // nameRelativeToCRLIssuer.
            switch (distPointName.getTagNo()) {
            case 0:
                // full name sequence of GeneralName;
                Asn1Sequence fullName = (Asn1Sequence) distPointName.getObject(16);
                for (int j = 0; j < fullName.size(); j++) {
                    // Each full name is a tagged GeneralName and is stored as one, which lets
                    // getDistributionPointUris pick out the URIs.
                    GeneralName d = new GeneralName((Asn1TaggedObject) fullName.getElement(j));
                    this.distributionPoints.add(d);
                }
                break;
            case 1: // sequence of name attributes, stored unparsed
                // Kept as the raw SEQUENCE, which toIndentedString prints but which never yields a
                // URI.
                name = (Asn1Sequence) distPointName.getObject(16);
                this.distributionPoints.add(name);
                break;
            default:
                throw new ParseException(
                        "CRLDistPoints unknown distPoint tag: " + distPointName.getTagNo(),
                        0);
            }
            break;
            
        case 1: // reasons BIT STRING
            // Universal tag 3 is BIT STRING. For example, a reasons value with only bit 1 set
            // marks key compromise alone.
            AsnBitString reasons = (AsnBitString) distPoint.getObject(3);
            this.unused = reasons.getBit(0);
            this.keyCompromise = reasons.getBit(1);
            this.caCompromise = reasons.getBit(2);
            this.affiliationChanged = reasons.getBit(3);
            this.superseded = reasons.getBit(4);
            this.cessationOfOperation = reasons.getBit(5);
            this.certificateHold = reasons.getBit(6);
            break;
        case 2:
            // cRLIssuer sequence of GeneralName
            Asn1Sequence issuerNames = (Asn1Sequence) distPoint.getObject(16);
            // Universal tag 16 is SEQUENCE. Each issuer becomes a GeneralName and is appended to
            // the issuers of all earlier points.
            for (int j = 0; j < issuerNames.size(); j++) {
                GeneralName d = new GeneralName((Asn1TaggedObject) issuerNames.getElement(j));
                this.crlIssuers.add(d);
            }
            break;
        default:
            throw new ParseException(
                    "CRLDistPoints unknown tag: " + distPoint.getTagNo(), 0);
        }
    }
    
    /**
     * Collects the URI forms of the stored GeneralNames in storage order. Raw name-attribute
     * sequences and names without a URI are skipped, so the array can be empty but never holds
     * null.
     */
    public String[] getDistributionPointUris() {
        LinkedList<String> results = new LinkedList<>();
        for (Object distPoint: this.distributionPoints) {
            if (distPoint instanceof GeneralName) {
                String thisUri = ((GeneralName)distPoint).getUniformResourceId();
                if (null != thisUri) {
                    results.add(thisUri);
                }
            } 
        }
        return results.toArray(new String[]{});
    }
    
    @Override
    public Asn1ObjectId getExtensionId() {
        // Returns the fixed CRL distribution points id, not the id passed to the parsing
        // constructor.
        return Asn1ObjectId.of(Asn1ObjectId.CRL_DISTRIBUTION_POINTS);
    }
    
    /**
     * Returns the formatted certificateExtension information.
     *
     * @return String.
     */
    @Override
    public String toIndentedString(String indent, boolean showIndentation) throws ParseException {
        // Indentation to use in output
        String indentString = indent + "    ";

        // Entries print eight spaces deeper than the outer brace, which is four deeper than the
        // section labels.
        String moreIndent = indent + "        ";
        StringBuilder sb = new StringBuilder();

        if (showIndentation) {
            sb.append(indent);
        }

        sb.append("{\n");

        // DistPoints
        if (!this.distributionPoints.isEmpty()) {
            // Each section appears only when it has content. A built extension with two URLs
            // prints just this block, with one line per URL.
            sb.append(indentString + "distribution points = \n");

            sb.append(indentString + "{\n");
            for (AsnObject distPoint : this.distributionPoints) {
                sb.append(distPoint.toIndentedString(moreIndent, true) + '\n');
            }
            sb.append(indentString + "}\n");
        }

        // Reasons
        if (this.unused || this.keyCompromise || this.caCompromise || this.affiliationChanged || this.superseded
                || this.cessationOfOperation || this.certificateHold) {
            sb.append(indentString + "reasons = \n");
            sb.append(indentString + "{\n");

            // Each reason's text is followed by moreIndent, which becomes the start of the next
            // line. So the first reason line has no indent, and every later line, including the
            // closing brace, starts with moreIndent.
            if (this.unused) {
                sb.append("Unused\n");
                sb.append(moreIndent);
            }

            if (this.keyCompromise) {
                sb.append("Key compromise\n");
                sb.append(moreIndent);
            }

            if (this.caCompromise) {
                sb.append("CA compromise\n");
                sb.append(moreIndent);
            }

            if (this.affiliationChanged) {
                sb.append("Affiliation changed\n");
                sb.append(moreIndent);
            }

            if (this.superseded) {
                sb.append("Superseded\n");
                sb.append(moreIndent);
            }

            if (this.cessationOfOperation) {
                sb.append("Cessation of operation\n");
                sb.append(moreIndent);
            }

            if (this.certificateHold) {
                sb.append("Certificate hold\n");
                sb.append(moreIndent);
            }
            sb.append(indentString + "}\n");
        }

        // CRLIssuers
        if (!this.crlIssuers.isEmpty()) {
            sb.append(indentString + "CRL issuers = \n");
            sb.append(indentString + "{\n");
            // Each issuer prints on its own line through GeneralName's own formatter, at the
            // deeper indent.
            for (GeneralName crlIssuer : this.crlIssuers) {
                sb.append(crlIssuer.toIndentedString(moreIndent, true) + '\n');
            }
            sb.append(indentString + "}\n");
        }

        // Ends with an indent plus '}'
        sb.append(indent + "}");

        return sb.toString();
    }
}

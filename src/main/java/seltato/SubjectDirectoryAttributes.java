/*
 * Parses the subject directory attributes extension, a SEQUENCE of Attribute SEQUENCEs, into
 * display strings when the object is built. toIndentedString prints those strings one per line
 * between braces.
 */
package seltato;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation for Subject Directory Attribute X.509 Certificate Extension.
 * 
 *SubjectDirectoryAttributes ::= SEQUENCE SIZE (1..MAX) OF Attribute 
 */
public class SubjectDirectoryAttributes extends CertificateExtension {

    /**
     * One "id = value" string per attribute, in encoded order. The value is the attribute's second
     * element as rendered by its own toString.
     */
    List<String> attributes = new ArrayList<String>();

    public SubjectDirectoryAttributes(Asn1ObjectId extensionId, boolean critical, AsnObject extensionValue) {
        this.extensionId = extensionId;
        this.critical = critical;
        this.extensionValue = extensionValue;

        Asn1Sequence sequence = (Asn1Sequence) extensionValue;
        for (int attribute = 0; attribute < sequence.size(); attribute++) {
            Asn1Sequence asn1Sequence = (Asn1Sequence) sequence.getElement(attribute);

            Asn1ObjectId id = (Asn1ObjectId) asn1Sequence.getElement(0);
            AsnObject value = asn1Sequence.getElement(1);

            // Only the text is kept, so the attribute values cannot be read back as objects.
            this.attributes.add(id.toString() + " = " + value.toString());
        }
    }

    @Override
    public String toIndentedString(String indent, boolean showIndentation) {
        // Indentation to use in output
        String indentString = indent + "    ";

        StringBuilder sb = new StringBuilder();

        if (showIndentation) {
            sb.append(indent);
        }

        sb.append("{\n");

        // With no attributes, the output is just the opening and closing brace lines.
        for (String attribute : this.attributes) {
            sb.append(indentString);
            sb.append(attribute + '\n');
        }

        // Ends with an indent plus '}'
        sb.append(indent + "}");

        return (sb.toString());
    }
}

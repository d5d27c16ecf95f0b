/*
 * Parses a policy-constraints sequence of tagged elements into two optional integers, tag 0 as
 * requireExplicit and tag 1 as inhibitMapping, and renders each present one as a German sentence
 * on its own line.
 */
package seltato;

import java.text.ParseException;

/** <i>Richtlinien-Einschränkungen</i>.
 */
public class PolicyConstraintsExtension extends CertificateExtension {

    /** Anzahl folgender Zertifikate, ab der eine festgelegte Richtlinie enthalten sein muss. */
    private AsnInteger requireExplicit;

    /** Anzahl folgender Zertifikate, ab der äquivalente Richtlinien nicht ersetzt werden dürfen. */
    private AsnInteger inhibitMapping;

    /** @param extensionId Erweiterungs-OID
     *  @param critical kritisch oder nicht
     *  @param extensionValue Werte    */
    public PolicyConstraintsExtension(Asn1ObjectId extensionId, boolean critical, AsnObject extensionValue) throws ParseException {
        this.extensionId = extensionId;
        this.critical = critical;
        this.extensionValue = extensionValue;

        Asn1Sequence s = (Asn1Sequence) extensionValue;
        for (int i =0; i < s.size(); ++i) {

            // Every element must be a tagged object; a repeated tag overwrites the earlier value,
            // and any tag other than 0 or 1 aborts with a ParseException whose offset is the tag
            // number.
            Asn1TaggedObject tag = (Asn1TaggedObject) s.getElement(i);
            int tagnum = tag.getTagNumber();

            switch (tagnum) {
                case 0:
                    // 2 = INTEGER
                    requireExplicit = (AsnInteger) tag.getObject(2);
                    break;
                case 1:
                    inhibitMapping = (AsnInteger) tag.getObject(2);
                    break;
                default:
                    throw new ParseException("unknown tag in polCnstr: " + tagnum, tagnum);
            }
        }
    }

    
    /** @see seltato.CertificateExtension#toIndentedString(java.lang.String, boolean) */    
    @Override
    public String toIndentedString(String indent, boolean tab) {

        StringBuilder b = new StringBuilder();
        // Continuation lines are indented four spaces deeper than the first line.
        String nextIndent = indent + "    ";

        if (tab) {
            b.append(indent);
        }

        if (null != requireExplicit) {
            b.append("Eine von ");
            // intValue keeps only the low 32 bits of the number; 0 means this CA, while e.g. 2
            // yields "der 2. folgenden".
            int field = requireExplicit.getBigInteger().intValue();
            if (0 == field) {
                b.append("dieser");
            }
            else {
                b.append("der " + field + ". folgenden");
            }

            b.append(" CA festgelegte Richtlinie muss in allen nachfolgenden Zertifikaten der Kette enthalten sein.");
            b.append('\n');
            b.append(nextIndent);
        }

        if (null != inhibitMapping) {
            b.append("Das Ersetzen von Richtlinien durch gleichwertige ist in allen nachfolgenden Zertifikaten der Kette nicht erlaubt");
            int field = inhibitMapping.getBigInteger().intValue();
            // A skip count of zero adds no parenthetical.
            if (0 != field) {
                b.append(" (beginnend mit dem " + field + ". folgenden Zertifikat)");
            }
            b.append('\n');
            b.append(nextIndent);
        }
        
        // das letzte b.append(nextIndent) samt Zeilenumbruch ist zuviel und muss wegfallen
        String s = b.toString();
        
        // Each present part ends with a newline plus nextIndent, so this cuts
        // nextIndent.length()+1 characters, e.g. 5 for indent ""; with neither field set the end
        // index goes negative and substring throws.
        return s.substring(0, s.length() - nextIndent.length() - 1);
    }
}

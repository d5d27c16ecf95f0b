/*
 * Parses the value of a procuration certificate extension into a distinguished name and an
 * optional type, and renders both as an indented text block. The constructor does all the parsing.
 * It reads the last element of the ASN.1 sequence and unwraps one optional inner sequence. It then
 * unwraps an explicit tag 3 and a tag 4 around the name. The element before the last, when tagged
 * 2, becomes the type. The getters and toIndentedString only read the two fields the constructor
 * filled, and either field may stay null.
 */
package seltato;

import java.text.ParseException;

/**
 * Interpretiert eine Procuration
 * Zertifikats-Extension.
 */
public class ProcurationExtension extends CertificateExtension {
    /**
     * Set only when the last element carries tag 3 around tag 4; any other inner tag leaves it
     * null without an error.
     */
    private DistinguishedName procurationName;
    /**
     * Raw object of the element tagged 2 just before the last element; null for a one-element
     * sequence or when that element has another tag.
     */
    private AsnObject procurationType;
    /**
     * Erstellt eine <code>ProcurationExtension</code>.
     * 
     * @param extensionId  OID der Extension
     * @param isCritical   Kritisch-Flag der Extension
     * @param value        Sequence, Inhalt:
     *                          n-1 Tagged[3], Inhalt: Implicit-Tagged[4], Inhalt: (DN)
     *                              ODER
     *                              Sequence mit genau diesem Aufbau als einzigem Element
     * 
     *                          n-2 Implicit-Tagged[2], Inhalt: Typ (optional)
     * 
     * @throws ParseException
     */
    public ProcurationExtension(Asn1ObjectId extensionId, boolean isCritical, AsnObject value) throws ParseException {
        this.extensionId = extensionId;
        this.critical = isCritical;
        this.extensionValue = value;
        
        // Die eigentliche Info ist in einer Sequence:
        Asn1Sequence procuration = (Asn1Sequence) value;
        // The name is always read from the last element, so an optional type must come before it;
        // e.g. a two-element sequence [type, name] gives the type at index 0 and the name at index
        // 1.
        AsnObject procurationNameOrCertRef = procuration.getElement(procuration.size() -1);
        // Entweder direkt ein tagged Name ...
        if (procurationNameOrCertRef instanceof Asn1Sequence) {
            // ... oder eine innere Sequence, deren erstes Element ein Tagged-Objekt ist
            boolean innerSequence = procuration.size() == 1 && ((Asn1Sequence) procurationNameOrCertRef).size() > 0 && ((Asn1Sequence) procurationNameOrCertRef).getElement(0) instanceof Asn1TaggedObject;
            // A sequence in last position is accepted only as the sole element whose own first
            // element is tagged; any other sequence is treated as a certificate reference and
            // rejected.
            if (!innerSequence) {
                throw new ParseException("Certificate extension: ISIS procuration: certRef not implemented", 0);
            }
            // Parsing restarts on the inner sequence, so its size and elements also decide the
            // type lookup at the end.
            procuration = (Asn1Sequence) procurationNameOrCertRef;
            procurationNameOrCertRef = procuration.getElement(procuration.size() - 1);
        }
        
        // Jetzt muss das Objekt ein Tagged-Objekt sein mit Explicit-Tag 3
        if (((Asn1TaggedObject) procurationNameOrCertRef).getTag() != 3) {
            throw new ParseException("Certificate extension: ISIS procuration: wrong tag", 0);
        }
        
        // After unwrapping tag 3, a sequence means the certificate reference form, which is
        // rejected; anything else is taken as the tagged name.
        procurationNameOrCertRef = ((Asn1TaggedObject) procurationNameOrCertRef).getObject();
        if (procurationNameOrCertRef instanceof Asn1Sequence) {
            throw new ParseException("Certificate extension: ISIS procuration: certRef not implemented", 0);
        } else {
            Asn1TaggedObject name = (Asn1TaggedObject) procurationNameOrCertRef;
            if (name.getTag() == 4) {
                try {
                    // Explicit tagging is tried first, where the tagged object's content is itself
                    // the name sequence.
                    procurationName = new DistinguishedName((Asn1Sequence) name.getObject());                    
                } catch (ClassCastException e) {
                    Logger.logInfo("Procuration: Trying implicit encoding for Name");
                    // When that content is not a sequence, it is reread as implicitly tagged with
                    // universal tag 16, the ASN.1 SEQUENCE tag, which yields the name sequence.
                    procurationName = new DistinguishedName((Asn1Sequence) name.getContentAsImplicit( /* tag = */  16)); 
                }
            }
        }
        
        // Only sequences with two or more elements are checked for a type; a one-element sequence
        // leaves procurationType null.
        if (procuration.size() > 1) {
            Asn1TaggedObject type = ((Asn1TaggedObject) procuration.getElement(procuration.size() -2));
            if (type.getTag() == 2) {
                procurationType = type.getObject();
            }
        }
    }
    
    public DistinguishedName getProcurationName() {
        return procurationName;
    }
    
    public String getProcurationType() {
        // Gives the ASN.1 object's string form, or null when no type was found.
        return procurationType != null ? procurationType.toString() : null;
    }

    /* (non-Javadoc)
     * @see seltato.CertificateExtension#toIndentedString(java.lang.String, boolean)
     */
    @Override
    public String toIndentedString(String firstLineIndent, boolean indentFirstLine) throws ParseException {
        // Nested lines sit four spaces deeper than the braces.
        String subIndent = firstLineIndent + "    ";
        StringBuilder sb = new StringBuilder();
        // When false, the caller has already positioned the first line, so only the brace is
        // written there.
        if (indentFirstLine) {
            sb.append(firstLineIndent);
        }
        
        sb.append("{\n");
        // Each part is printed only when it was parsed; with neither part the result is "{", a
        // newline, firstLineIndent and "}".
        if (procurationType != null) {
            sb.append(subIndent + "type = " + procurationType.toIndentedString(subIndent, false));
            sb.append('\n');
        }
        
        if (procurationName != null) {
            // The name prints its own first line indented to subIndent and is followed by a
            // newline.
            sb.append(procurationName.toIndentedString(subIndent, true) + '\n');
        }
        // The closing brace aligns with firstLineIndent and gets no trailing newline, so callers
        // decide what follows.
        sb.append(firstLineIndent);
        sb.append('}');
        
        return sb.toString();
    }

}

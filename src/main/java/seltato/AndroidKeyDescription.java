/*
 * Parses an ASN.1-encoded key description certificate extension into its versions, security
 * levels, challenge, unique id and the two authorization lists. All parsing happens in the
 * constructor, so an object exists only after every field has passed its type check. Parse errors
 * come out as IllegalArgumentException. Afterwards callers read the challenge, or ask whether
 * either authorization list holds tag 720.
 */
package seltato;

import java.io.IOException;
import java.text.ParseException;

public class AndroidKeyDescription {
    private int attestationVersion;
    private int attestationSecurityLevel;
    private int keymasterVersion;
    private int keymasterSecurityLevel;
    /**
     * Octets of the challenge element, handed out unchanged by getAttestationChallenge.
     */
    private byte[] attestationChallenge;
    private byte[] uniqueId;
    /**
     * Kept as raw sequences rather than decoded; hasDeviceUniqueAttestation reads them and expects
     * every entry to be a tagged object.
     */
    private Asn1Sequence softwareEnforcedList;
    private Asn1Sequence teeEnforcedList;

    public static int TRUSTED_ENVIRONMENT = 1;
    public static int STRONGBOX = 2;

    public AndroidKeyDescription(byte[] rawExtensionData) {

        try {
            // KeyDescription ::= SEQUENCE {
            //   attestationVersion         INTEGER,
            //   attestationSecurityLevel   SecurityLevel,
            //   keymasterVersion           INTEGER,
            //   keymasterSecurityLevel     SecurityLevel,
            //   attestationChallenge       OCTET_STRING,
            //   uniqueId                   OCTET_STRING,
            //   softwareEnforced           AuthorizationList,
            //   teeEnforced                AuthorizationList,
            // }
            Asn1Sequence rawExtensionByteArray = new Asn1Sequence(rawExtensionData, true);
            // The outer sequence's second element is an octet string whose contents are themselves
            // an encoded sequence; the first element of that inner sequence is the KeyDescription.
            Asn1Sequence rawKeyDescription = new Asn1Sequence(((AsnOctetString) rawExtensionByteArray.getElement(1)).getOctets(), true);
            Asn1Sequence keyDescription = (Asn1Sequence) rawKeyDescription.getElement(0);

            // Elements are read by fixed position 0 to 7, in the order of the schema above. Each
            // one is type-checked before use, so a mismatch becomes a ParseException that names
            // the field.
            AsnObject attestationVersionElem = keyDescription.getElement(0);
            if (!(attestationVersionElem instanceof AsnInteger))
                throw new ParseException("Parameter 'attestationVersion' is not of type ASNInteger", 0);
            // intValue keeps only the low 32 bits of the BigInteger.
            attestationVersion = ((AsnInteger) attestationVersionElem).getBigInteger().intValue();

            AsnObject attestationSecurityLevelElem = keyDescription.getElement(1);
            if (!(attestationSecurityLevelElem instanceof AsnEnumerated))
                throw new ParseException("Parameter 'attestationSecurityLevel' is not of type ASNEnumerated", 0);
            attestationSecurityLevel = ((AsnInteger) attestationSecurityLevelElem).getBigInteger().intValue();

            AsnObject keymasterVersionElem = keyDescription.getElement(2);
            if (!(keymasterVersionElem instanceof AsnInteger))
                throw new ParseException("Parameter 'keymasterVersion' is not of type ASNInteger", 0);
            keymasterVersion = ((AsnInteger) keymasterVersionElem).getBigInteger().intValue();

            AsnObject keymasterSecurityLevelElem = keyDescription.getElement(3);
            if (!(keymasterSecurityLevelElem instanceof AsnEnumerated))
                throw new ParseException("Parameter 'keymasterSecurityLevel' is not of type ASNEnumerated", 0);
            keymasterSecurityLevel = ((AsnInteger) keymasterSecurityLevelElem).getBigInteger().intValue();

            AsnObject attestationChallengeElem = keyDescription.getElement(4);
            if (!(attestationChallengeElem instanceof AsnOctetString))
                throw new ParseException("Parameter 'attestationChallenge' is not of type ASNOctetString", 0);
            attestationChallenge = ((AsnOctetString)attestationChallengeElem).getOctets();

            AsnObject uniqueIdElem = keyDescription.getElement(5);
            if (!(uniqueIdElem instanceof AsnOctetString))
                throw new ParseException("Parameter 'uniqueId' is not of type ASNOctetString", 0);
            uniqueId = ((AsnOctetString)uniqueIdElem).getOctets();

            AsnObject softwareEnforcedElem = keyDescription.getElement(6);
            if (!(softwareEnforcedElem instanceof Asn1Sequence))
                throw new ParseException("Parameter 'softwareEnforced' is not of type ASNSequenceOrSet", 0);
            softwareEnforcedList = (Asn1Sequence) softwareEnforcedElem;

            AsnObject teeEnforcedElem = keyDescription.getElement(7);
            if (!(teeEnforcedElem instanceof Asn1Sequence))
                throw new ParseException("Parameter 'teeEnforced' is not of type ASNSequenceOrSet", 0);
            teeEnforcedList = (Asn1Sequence) teeEnforcedElem;
        } catch (ParseException | IOException e) {
            // Parse and IO errors from the ASN.1 readers are both wrapped here with the original
            // exception as the cause.
            throw new IllegalArgumentException("Can't verify attStmt because the cert extension 1.3.6.1.4.1.11129.2.1.17 (Android KeyStore Extension: KeyDescription) is invalid: "+e.getMessage(), e);
        }

    }

    public byte[] getAttestationChallenge() {
        // Returns the stored array itself, not a copy, so any change made by the caller alters
        // this object's challenge.
        return attestationChallenge;
    }

    /**
     * Scans the software list first and then the TEE list, returning true at the first element
     * whose tag number is 720. For example, a TEE list with tags 1, 2 and 720 returns true on its
     * third element; two lists without 720 give false.
     */
    public boolean hasDeviceUniqueAttestation() {
        // check software and tee enforced lists for the tag 720
        if (softwareEnforcedList != null) {
            for (int i = 0; i < softwareEnforcedList.size(); i++) {
                // Every entry is expected to be a tagged object; any other entry makes this cast
                // throw ClassCastException.
                Asn1TaggedObject elem = (Asn1TaggedObject) softwareEnforcedList.getElement(i);
                if (elem.getTagNo() == 720)
                    return true;
            }
        }
        if (teeEnforcedList != null) {
            for (int i = 0; i < teeEnforcedList.size(); i++) {
                Asn1TaggedObject elem = (Asn1TaggedObject) teeEnforcedList.getElement(i);
                if (elem.getTagNo() == 720)
                    return true;
            }
        }
        return false;
    }

}

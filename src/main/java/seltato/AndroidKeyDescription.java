package seltato;

import java.io.IOException;
import java.text.ParseException;

public class AndroidKeyDescription {
    private int attestationVersion;
    private int attestationSecurityLevel;
    private int keymasterVersion;
    private int keymasterSecurityLevel;
    private byte[] attestationChallenge;
    private byte[] uniqueId;
    private ASNSequenceOrSet softwareEnforcedList;
    private ASNSequenceOrSet teeEnforcedList;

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
            ASNSequenceOrSet rawExtensionByteArray = new ASNSequenceOrSet(rawExtensionData, true);
            ASNSequenceOrSet rawKeyDescription = new ASNSequenceOrSet(((ASNOctetString) rawExtensionByteArray.getElement(1)).getOctets(), true);
            ASNSequenceOrSet keyDescription = (ASNSequenceOrSet) rawKeyDescription.getElement(0);

            ASNObject attestationVersionElem = keyDescription.getElement(0);
            if (!(attestationVersionElem instanceof ASNInteger))
                throw new ParseException("Parameter 'attestationVersion' is not of type ASNInteger", 0);
            attestationVersion = ((ASNInteger) attestationVersionElem).getBigInteger().intValue();

            ASNObject attestationSecurityLevelElem = keyDescription.getElement(1);
            if (!(attestationSecurityLevelElem instanceof ASNEnumerated))
                throw new ParseException("Parameter 'attestationSecurityLevel' is not of type ASNEnumerated", 0);
            attestationSecurityLevel = ((ASNInteger) attestationSecurityLevelElem).getBigInteger().intValue();

            ASNObject keymasterVersionElem = keyDescription.getElement(2);
            if (!(keymasterVersionElem instanceof ASNInteger))
                throw new ParseException("Parameter 'keymasterVersion' is not of type ASNInteger", 0);
            keymasterVersion = ((ASNInteger) keymasterVersionElem).getBigInteger().intValue();

            ASNObject keymasterSecurityLevelElem = keyDescription.getElement(3);
            if (!(keymasterSecurityLevelElem instanceof ASNEnumerated))
                throw new ParseException("Parameter 'keymasterSecurityLevel' is not of type ASNEnumerated", 0);
            keymasterSecurityLevel = ((ASNInteger) keymasterSecurityLevelElem).getBigInteger().intValue();

            ASNObject attestationChallengeElem = keyDescription.getElement(4);
            if (!(attestationChallengeElem instanceof ASNOctetString))
                throw new ParseException("Parameter 'attestationChallenge' is not of type ASNOctetString", 0);
            attestationChallenge = ((ASNOctetString)attestationChallengeElem).getOctets();

            ASNObject uniqueIdElem = keyDescription.getElement(5);
            if (!(uniqueIdElem instanceof ASNOctetString))
                throw new ParseException("Parameter 'uniqueId' is not of type ASNOctetString", 0);
            uniqueId = ((ASNOctetString)uniqueIdElem).getOctets();

            ASNObject softwareEnforcedElem = keyDescription.getElement(6);
            if (!(softwareEnforcedElem instanceof ASNSequenceOrSet))
                throw new ParseException("Parameter 'softwareEnforced' is not of type ASNSequenceOrSet", 0);
            softwareEnforcedList = (ASNSequenceOrSet) softwareEnforcedElem;

            ASNObject teeEnforcedElem = keyDescription.getElement(7);
            if (!(teeEnforcedElem instanceof ASNSequenceOrSet))
                throw new ParseException("Parameter 'teeEnforced' is not of type ASNSequenceOrSet", 0);
            teeEnforcedList = (ASNSequenceOrSet) teeEnforcedElem;
        } catch (ParseException | IOException e) {
            throw new IllegalArgumentException("Can't verify attStmt because the cert extension 1.3.6.1.4.1.11129.2.1.17 (Android KeyStore Extension: KeyDescription) is invalid: "+e.getMessage(), e);
        }

    }

    public byte[] getAttestationChallenge() {
        return attestationChallenge;
    }

    public boolean hasDeviceUniqueAttestation() {
        // check software and tee enforced lists for the tag 600
        if (softwareEnforcedList != null) {
            for (int i = 0; i < softwareEnforcedList.size(); i++) {
                ASNTaggedObject elem = (ASNTaggedObject) softwareEnforcedList.getElement(i);
                if (elem.getTagNo() == 600)
                    return true;
            }
        }
        if (teeEnforcedList != null) {
            for (int i = 0; i < teeEnforcedList.size(); i++) {
                ASNTaggedObject elem = (ASNTaggedObject) teeEnforcedList.getElement(i);
                if (elem.getTagNo() == 600)
                    return true;
            }
        }
        return false;
    }

}

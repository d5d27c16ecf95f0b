package seltato;

import java.text.ParseException;

/**
 * EF.CardAccess of an ID card (BSI TR-03110): the SecurityInfos that name the PACE protocol and
 * its domain parameters. Only PACE with ECDH and generic mapping on a standardized curve is
 * supported. The mapping and the agreement each get their own copy of the parameters, because
 * the mapping changes the generator of the agreement parameters.
 */
public class CardAccessFile {

    /** id-PACE-ECDH-GM (0.4.0.127.0.7.2.2.4.2), the protocols below it differ in the cipher. */
    private static final String PACE_ECDH_GM = "0.4.0.127.0.7.2.2.4.2.";

    private final EcKeyParams mappingParameters;
    private final EcKeyParams agreementParameters;

    public CardAccessFile(byte[] content) throws ParseException {
        AsnObject parsed = Asn1Parser.parse(content);
        if (!(parsed instanceof Asn1Sequence)) {
            throw new ParseException("EF.CardAccess holds no set of SecurityInfos", 0);
        }
        Asn1Sequence infos = (Asn1Sequence) parsed;
        String found = null;
        // Used only once found is set, so the -1 never reaches standardParameters.
        int parameterId = -1;
        for (int i = 0; i < infos.size(); i++) {
            if (!(infos.getElement(i) instanceof Asn1Sequence)) {
                continue;
            }
            Asn1Sequence info = (Asn1Sequence) infos.getElement(i);
            if (info.size() < 2 || !(info.getElement(0) instanceof Asn1ObjectId)) {
                continue;
            }
            String oid = ((Asn1ObjectId) info.getElement(0)).toDottedString();
            // The trailing dot in the prefix matches only protocols below id-PACE-ECDH-GM, not the
            // arc itself. The domain parameter id is the optional third element, so infos without
            // it are skipped. The first match wins.
            if (oid.startsWith(PACE_ECDH_GM) && info.size() >= 3 && info.getElement(2) instanceof AsnInteger) {
                found = oid;
                parameterId = ((AsnInteger) info.getElement(2)).getBigInteger().intValue();
                break;
            }
        }
        if (null == found) {
            throw new ParseException("EF.CardAccess offers no PACE with ECDH and generic mapping", 0);
        }
        // Called twice rather than sharing one result, because the mapping changes the generator
        // that the agreement parameters use.
        this.mappingParameters = standardParameters(parameterId);
        this.agreementParameters = standardParameters(parameterId);
    }

    /** The standardized domain parameters of TR-03110 by their identifier. */
    private static EcKeyParams standardParameters(int parameterId) throws ParseException {
        String oid;
        switch (parameterId) {
            case 12: oid = "1.2.840.10045.3.1.7"; break;   // NIST P-256
            case 13: oid = "1.3.36.3.3.2.8.1.1.7"; break;  // brainpoolP256r1
            case 15: oid = "1.3.132.0.34"; break;          // NIST P-384
            case 18: oid = "1.3.132.0.35"; break;          // NIST P-521
            default:
                // Ids other than 12, 13, 15 and 18 end parsing here, even when the PACE info
                // itself was found.
                throw new ParseException("Unsupported PACE domain parameters " + parameterId, 0);
        }
        return EcKeyParams.create(new Asn1ObjectId(oid));
    }

    public EcKeyParams getMappingParameters() {
        return mappingParameters;
    }

    public EcKeyParams getAgreementParameters() {
        return agreementParameters;
    }
}

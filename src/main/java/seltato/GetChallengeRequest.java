/*
 * Encodes an authentication certificate and an optional client label as the body under tag 11. The
 * certificate is always element 0. The label, if set, follows it wrapped in tag 3, and the decoder
 * walks every later element and accepts only that tag.
 */
package seltato;

import java.io.IOException;
import java.text.ParseException;

public class GetChallengeRequest extends SecRouterMessage {

    private byte[] certificate;

    private String label;

    public GetChallengeRequest(String clientLabel, byte[] authCertificate) {
        this.label = clientLabel;
        this.certificate = authCertificate;
    }

    /**
     * The certificate is read from position 0, and any octet read error becomes a ParseException
     * at offset 0.
     */
    public GetChallengeRequest(Asn1Sequence seq) throws ParseException {
        try {
            this.certificate = ((AsnOctetString) seq.getElement(0)).getOctets();
        }
        catch (IOException ix) {
            throw new ParseException("Parsing of the authentication certificate in SRGetChallengeRequest failed: "
                                     + ix.getMessage(), 0);
        }

        // Each element after the first must be a tagged object, otherwise the cast fails. Any tag
        // other than 3 raises a ParseException, and if tag 3 appears twice the later label wins.
        for (int i = 1; i < seq.size(); i++) {
            Asn1TaggedObject tagObject = (Asn1TaggedObject)seq.getElement(i);
            AsnObject optionalSeq = tagObject.getObject();
            int tagInOuterSeq = tagObject.getTagNo();
            switch (tagInOuterSeq) {
                case 3:
                    this.label = optionalSeq.toString();
                    break;
                default:
                    throw new ParseException("Optional parameter SRGetChallengeRequest has the illegal tag "
                                             + tagInOuterSeq + ".", 0);
            }
        }
    }

    @Override
    protected Asn1TaggedObject encodeBody() {
        Asn1Sequence body = new Asn1Sequence(true);
        body.addElement(new AsnOctetString(certificate));
        // A null label writes nothing, so decoding the result leaves label null again.
        if (null != label) {
            body.addElement(new Asn1TaggedObject(new AsnUtf8String(label), 3, false));
        }
        // SecRouterMessage.parse maps tag 11 back to this class.
        return new Asn1TaggedObject(body, 11, false);
    }

    public byte[] getCertificate() {
        return certificate;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String getTypeName() {
        return "SRGetChallengeRequest";
    }
}

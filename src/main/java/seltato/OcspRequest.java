/*
 * Turns OCSP requests to and from their DER ASN.1 form. The stream constructor checks a received
 * request element by element. It collects one CertId per single request, plus the nonce, response
 * types and retrieveIfAllowed extensions. The other constructors hold one target certificate with
 * its issuer, and encodeTo builds the tbsRequest and, when signing was requested, adds the
 * signature block. encodedRequest is the shared state: parsing fills it, each encodeTo call
 * replaces it, and the content, length and print methods read it. A signed request needs
 * setSignature before it is encoded, or encodeTo throws.
 */
package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class OcspRequest extends AsnObject implements AsnEncodable {
    /**
     * Issuer certificates, matched by index to certEntries; a null element makes buildTbsRequest
     * write an empty issuerKeyHash for that entry.
     */
    private X509CertImpl[] issuerCerts;

    /**
     * Certificates to ask about; each supplies the issuer name and serial number of one single
     * request.
     */
    private AbstractCertificate[] certEntries;

    /**
     * Top-level request sequence, either as parsed by the stream constructor or as last built by
     * encodeTo; null for a built request until it is first encoded.
     */
    private Asn1Sequence encodedRequest;

    /**
     * When non-null, its subject is written as requestorName, and a signed request also carries it
     * in the certificate list.
     */
    private X509CertImpl signerCert;

    /**
     * Raw signature bytes written into the optional signature block; required before encoding
     * whenever signed is true.
     */
    private byte[] signature;

    /**
     * Filled only by the stream constructor, with one CertId per single request in the order they
     * appear; stays empty for built requests.
     */
    private List<CertId> requests = new ArrayList<CertId>();

    /**
     * Value of a request extension that CertificateExtension.parse returned as AnyValue; when
     * non-null, buildTbsRequest writes it back as an AnyValue extension.
     */
    private AsnObject nonce;

    /**
     * Response types taken from a parsed request; parsing only succeeds if this list contains
     * OCSP_BASIC.
     */
    private Asn1ObjectId[] responseTypes;

    /**
     * When non-null, buildTbsRequest attaches it, wrapped, as the [0] extension list of every
     * single request.
     */
    private DistinguishedName serviceLocator;

    /**
     * Stores the parsed extension flag; when true, buildTbsRequest writes a
     * RetrieveIfAllowed(true) extension.
     */
    private boolean retrieveIfAllowed;

    /**
     * Chosen at construction; makes encodeTo demand a signature and append the signature block.
     */
    private boolean signed;

    /**
     * Validates a DER request strictly: any unexpected type, tag or size ends in a ParseException
     * with error offset 0, and no partly parsed request is returned.
     */
    public OcspRequest(final InputStream in) throws ParseException {
        final AsnObject requestObj;

        // Any failure of the parser, of whatever type, is reported as a ParseException whose
        // message includes the cause.
        try {
            requestObj = Asn1Parser.parse(in);
        } catch (final Exception e) {
            throw new ParseException(
                "DER encoding of this OSCP request cannot be parsed: " + e, 0);
        }

        if (!(requestObj instanceof Asn1Sequence)) {
            throw new ParseException("OCSP request must be sequence. " + requestObj, 0);
        }

        encodedRequest = (Asn1Sequence) requestObj;

        // An empty outer sequence has no tbsRequest and is rejected.
        if (encodedRequest.size() < 1) {
            throw new ParseException("No tbsRequest in OCSP request. " +
                    requestObj, 0);
        }

        // A signature element after the tbsRequest is only logged; it is neither parsed nor
        // verified.
        if (encodedRequest.size() > 1) {
            Logger.logTrace(
                    "Found possible signature field in OCSP request. Not needed -> ignored.");
        }

        // process tbsrequest
        final AsnObject tbsObj = encodedRequest.getElement(0);

        if (!(tbsObj instanceof Asn1Sequence)) {
            throw new ParseException("OCSP TBS request must be sequence. " +
                    requestObj, 0);
        }

        final Asn1Sequence tbsRequest = (Asn1Sequence) tbsObj;

        // The tagged elements are version [0], requestorName [1] and requestExtensions [2]; an
        // untagged sequence is the request list. Order and repetition are not checked, so a second
        // request list adds more CertIds and a second extension list overwrites the stored values.
        for (int i = 0; i < tbsRequest.size(); i++) {
            final AsnObject reqComp = tbsRequest.getElement(i);

            if (reqComp instanceof Asn1TaggedObject) {
                final int tagNum = ((Asn1TaggedObject) reqComp).getTagNo();
                final AsnObject compContent = ((Asn1TaggedObject) reqComp)
                        .getObject();

                switch (tagNum) {
                case 0: // version
                    if (!(compContent instanceof AsnInteger)) {
                        throw new ParseException(
                                "Version in tbsRequest must be integer in " +
                                    requestObj, 0);
                    }

                    // Only version v1, encoded as 0, is accepted; a request without the [0]
                    // element also passes.
                    if (((AsnInteger) compContent).getBigInteger().intValue() != 0) {
                        throw new ParseException(
                                "Version in tbsRequest must be v1(0) in " +
                                    requestObj, 0);
                    }

                    break;

                case 1: // requestor name
                    Logger.logTrace(
                            "Found requestorName in OCSP request. Not needed -> ignored.");
                    break;

                case 2: { // requestExtensions

                    if (!(compContent instanceof Asn1Sequence)) {
                        throw new ParseException(
                                "requestExtensions in tbsRequest must be sequence in " +
                                    requestObj, 0);
                    }

                    final Asn1Sequence oReqExtSeq = (Asn1Sequence) compContent;

                    // Each extension is decoded by CertificateExtension.parse, and the runtime
                    // type of the result decides which field is set.
                    for (int j = 0; j < oReqExtSeq.size(); j++) {
                        final AsnObject oReqExt = oReqExtSeq.getElement(j);

                        if (!(oReqExt instanceof Asn1Sequence)) {
                            throw new ParseException(
                                    "OCSP request extension must be sequence, not " +
                                        oReqExt + " in " +
                                        requestObj, 0);
                        }

                        final CertificateExtension oReqExtGeneric;

                        try {
                            oReqExtGeneric = CertificateExtension.parse((Asn1Sequence) oReqExt);
                        } catch (final Exception e) {
                            throw new ParseException(
                                    "Cannot parse OCSP request extension " + oReqExt + " in " +
                                        requestObj + e, 0);
                        }

                        if (oReqExtGeneric instanceof AnyValue) {
                            // A repeated AnyValue extension overwrites the nonce, so the last one
                            // wins.
                            nonce = ((AnyValue) oReqExtGeneric).getValue();
                        } else if (oReqExtGeneric instanceof OcspResponseTypes) {
                            boolean foundOcspBasic = false;

                            responseTypes = ((OcspResponseTypes) oReqExtGeneric).getResponseTypes();

                            // At least one listed type must match OCSP_BASIC; for example, the
                            // list [basic, other] passes with one log line, while [other] alone is
                            // rejected.
                            for (Asn1ObjectId responseType : responseTypes) {
                                if (responseType.matches(Asn1ObjectId.OCSP_BASIC)) {
                                    foundOcspBasic = true;
                                } else {
                                    Logger.logInfo("Ignored unknown id-pkix-ocsp-response type " +
                                        responseType);
                                }
                            }

                            if (!foundOcspBasic) {
                                throw new ParseException(
                                        "No id-pkix-ocsp-basic found in id-pkix-ocsp-response in " +
                                            requestObj, 0);
                            }
                        } else if (oReqExtGeneric instanceof RetrieveIfAllowed) {
                            // A false value is kept as false and only logged; it never causes a
                            // rejection.
                            retrieveIfAllowed = ((RetrieveIfAllowed) oReqExtGeneric)
                                    .isRetrieveIfAllowed();

                            if (!retrieveIfAllowed) {
                                Logger.logTrace(
                                        "Found strange OCSP client behaviour: id-isismtt-at-retrieveIfAllowed with value false in " +
                                            requestObj);
                            }
                        } else {
                            // Any extension type other than the three handled above rejects the
                            // whole request.
                            throw new ParseException(
                                    "Found inappropriate extension " +
                                        oReqExtGeneric + ", type= " +
                                        oReqExtGeneric.getClass().getName() + " in OCSP request " +
                                        requestObj, 0);
                        }
                    }
                }

                break;

                default:
                    throw new ParseException(
                            "Wrong tag in tbsRequestComp: " + tagNum +
                                " in " + requestObj, 0);
                }
            } else if (reqComp instanceof Asn1Sequence) {
                // single requests

                final Asn1Sequence sReqSeq = (Asn1Sequence) reqComp;

                // Each element of the request list is a single request: a CertID sequence followed
                // by optional tagged extensions.
                for (int j = 0; j < sReqSeq.size(); j++) {
                    final AsnObject sReq = sReqSeq.getElement(j);

                    if (!(sReq instanceof Asn1Sequence)) {
                        throw new ParseException(
                                "OCSP single request must be sequence, not " +
                                    sReq + " in " +
                                    requestObj, 0);
                    }

                    final Asn1Sequence sReqSeqItem = (Asn1Sequence) sReq;

                    if (sReqSeqItem.size() < 1) {
                        throw new ParseException(
                                "Missing reqCert in OCSP single request " +
                                    sReq + " in " + requestObj,
                                0);
                    }

                    final AsnObject certObj = sReqSeqItem.getElement(0);

                    if (!(certObj instanceof Asn1Sequence)) {
                        throw new ParseException("OCSP reqCert must be sequence, not " +
                                certObj + " in " +
                                requestObj, 0);
                    }

                    final Asn1Sequence reqCertSeq = (Asn1Sequence) certObj;

                    // The CertID must have exactly four parts, in this order: hash algorithm,
                    // issuerNameHash, issuerKeyHash and serial number.
                    if (reqCertSeq.size() != 4) {
                        throw new ParseException("OCSP reqCert length must be 4 " +
                                certObj + " in " +
                                requestObj, 0);
                    }

                    final AsnObject algIdObj = reqCertSeq.getElement(0);

                    if (!(algIdObj instanceof Asn1Sequence)) {
                        throw new ParseException("OCSP hashAlgorithm must be sequence, not " +
                                algIdObj + " in " +
                                requestObj, 0);
                    }

                    // The hash algorithm is taken as sent and is not checked against SHA-1 here.
                    final AlgorithmIdentifier hashAlg = new AlgorithmIdentifier((Asn1Sequence) algIdObj);
                    final AsnObject issuerNameHashValueObj = reqCertSeq.getElement(1);

                    if (!(issuerNameHashValueObj instanceof AsnOctetString)) {
                        throw new ParseException("OCSP issuerNameHash must be octet string, not " +
                                issuerNameHashValueObj + " in " +
                                requestObj, 0);
                    }

                    byte[] issuerNameHash;

                    try {
                        issuerNameHash = issuerNameHashValueObj.getContent();
                    } catch (final Exception e) {
                        throw new ParseException("OCSP issuerNameHash value not readable " +
                                issuerNameHashValueObj + " in " +
                                requestObj, 0);
                    }

                    final AsnObject issuerKeyHashValueObj = reqCertSeq.getElement(2);

                    if (!(issuerKeyHashValueObj instanceof AsnOctetString)) {
                        throw new ParseException("OCSP issuerKeyHash must be octet string, not " +
                                issuerKeyHashValueObj + " in " +
                                requestObj, 0);
                    }

                    byte[] issuerKeyHash;

                    try {
                        issuerKeyHash = issuerKeyHashValueObj.getContent();
                    } catch (final Exception e) {
                        throw new ParseException("OCSP issuerKeyHash value not readable " +
                                issuerKeyHashValueObj + " in " +
                                requestObj, 0);
                    }

                    final AsnObject serial = reqCertSeq.getElement(3);

                    if (!(serial instanceof AsnInteger)) {
                        throw new ParseException(
                                "OCSP sernum must be integer, not " + serial +
                                    " in " + requestObj, 0);
                    }

                    final BigInteger reqSerial = ((AsnInteger) serial).getBigInteger();

                    // The CertId is stored before the extensions are checked, but a failing
                    // extension check throws out of the constructor, so no caller ever sees it.
                    requests.add(new CertId(hashAlg, issuerNameHash, issuerKeyHash, reqSerial));

                    // Only the element after the CertID is inspected; it must be a [0] tagged
                    // sequence of extensions.
                    if (sReqSeqItem.size() > 1) {
                        // single request extensions are not accepted
                        final AsnObject reqComp0 = sReqSeqItem.getElement(1);

                        if (!(reqComp0 instanceof Asn1TaggedObject)) {
                            throw new ParseException(
                                    "OCSP singleRequestExtensions must be tagged object not " +
                                        reqComp0 + " in " + requestObj,
                                    0);
                        }

                        final Asn1TaggedObject extTagged = (Asn1TaggedObject) reqComp0;
                        final int tagNum = extTagged.getTagNo();

                        if (0 != tagNum) {
                            throw new ParseException(
                                    "OCSP singleRequestExtensions must have tag [0], not " +
                                        tagNum + " in " + requestObj,
                                    0);
                        }

                        final AsnObject extTaggedObj = extTagged.getObject();

                        if (!(extTaggedObj instanceof Asn1Sequence)) {
                            throw new ParseException(
                                    "OCSP singleRequestExtensions must contain sequence, not " +
                                        extTaggedObj + " in " +
                                        requestObj, 0);
                        }

                        final Asn1Sequence extParseSeq = (Asn1Sequence) extTaggedObj;

                        // An empty extension list passes. Every entry, whether it parses or not,
                        // ends in a ParseException, so single-request extensions are never
                        // accepted.
                        for (int k = 0; k < extParseSeq.size(); k++) {
                            final AsnObject extObj = extParseSeq.getElement(k);

                            if (!(extObj instanceof Asn1Sequence)) {
                                throw new ParseException(
                                        "OCSP singleRequestExtension must be sequence, not " +
                                            extObj + " in " +
                                            requestObj, 0);
                            }

                            try {
                                CertificateExtension.parse((Asn1Sequence) extObj);
                            } catch (final IOException e) {
                                throw new ParseException(
                                        "Cannot parse single OCSP request extension " +
                                            extObj + " in " + requestObj + e, 0);
                            }

                            throw new ParseException("Found inappropriate single extension " +
                                    extObj + " in OCSP request " +
                                    requestObj, 0);
                        }
                    }
                }
            } else {
                // A tbsRequest element that is neither tagged nor a sequence is rejected.
                throw new ParseException("Wrong type of tbsRequestComp: " +
                        reqComp.getClass().getName() + " in " +
                        requestObj, 0);
            }
        }
    }

    /**
     * Builds an unsigned request with no requestorName, because signerCert is null.
     */
    public OcspRequest(
        final X509CertImpl issuerCert,
        final AbstractCertificate certEntry)
    {
        this(issuerCert, certEntry, null, false);
    }

    /**
     * Wraps the single issuer and target into one-element arrays for buildTbsRequest. A signer
     * given with signRequest false still adds requestorName but no signature block.
     */
    public OcspRequest(
        final X509CertImpl issuerCert,
        final AbstractCertificate certEntry,
        final X509CertImpl signerCert,
        final boolean signRequest)
    {
        issuerCerts = new X509CertImpl[1];
        certEntries = new AbstractCertificate[1];

        issuerCerts[0] = issuerCert;
        certEntries[0] = certEntry;
        this.signerCert = signerCert;

        // A null encodedRequest makes getContent and toIndentedString encode the request on first
        // use.
        encodedRequest = null;
        signed = signRequest;
    }

    /**
     * Reads a CertId collected by the stream constructor; an index outside 0 to
     * getRequestCount()-1 makes the list throw.
     */
    public CertId getRequest(final int i) {
        return requests.get(i);
    }

    public int getRequestCount() {
        return requests.size();
    }

    public AsnObject getNonce() {
        return nonce;
    }

    /**
     * Must be set before encoding to take effect, because buildTbsRequest reads the nonce at build
     * time.
     */
    public void setNonce(final AsnObject oNonce) {
        nonce = oNonce;
    }

    /**
     * Sets the signature over the encoded buildTbsRequest, which a signed request needs before
     * it is encoded.
     */
    public void setSignature(final byte[] signature) {
        this.signature = signature;
    }

    public boolean isRetrieveIfAllowed() {
        return retrieveIfAllowed;
    }

    @Override
    public byte[] getContent() {
        // A built request is encoded on first use; after that, and for parsed requests, the stored
        // sequence is used.
        if (null == encodedRequest) {
            getEncoded();
        }

        return encodedRequest.getContent();
    }

    /**
     * Each call rebuilds encodedRequest from the current fields, replacing a parsed or earlier
     * encoded sequence. The signature check runs first, so a failed call leaves the previous
     * encodedRequest untouched.
     */
    @Override
    public void encodeTo(final OutputStream out) throws IOException {
        if ((null == signature) && signed) {
            throw new IOException(
                "The signature has to be set before calling getEncoded.");
        }

        encodedRequest = new Asn1Sequence(true);
        final Asn1Sequence tbsRequest = buildTbsRequest();

        encodedRequest.addElement(tbsRequest);

        // The signature block is a [0] tagged sequence holding the algorithm identifier
        // (SIGNATURE_OID with NULL parameters), the signature as a bit string, and a [0] tagged
        // list containing signerCert.
        if (signed) {
            final Asn1Sequence signedWrapper = new Asn1Sequence(true);

            encodedRequest.addElement(new Asn1TaggedObject(signedWrapper, 0, false));

            final Asn1Sequence oAlgId = new Asn1Sequence(true);

            signedWrapper.addElement(oAlgId);
            oAlgId.addElement(Asn1ObjectId
                    .of(Asn1ObjectId.SIGNATURE_OID));
            oAlgId.addElement(AsnNull.NULL);

            signedWrapper.addElement(new AsnBitString((byte) 0, signature));

            final Asn1Sequence certsWrapper = new Asn1Sequence(true);

            signedWrapper.addElement(new Asn1TaggedObject(certsWrapper, 0,
                    false));

            certsWrapper.addElement(signerCert);
        }

        encodedRequest.encodeTo(out);
    }

    /**
     * Requires encodedRequest to be set already, by parsing or by an earlier encode.
     */
    @Override
    public long getContentLength() {
        return encodedRequest.getContentLength();
    }

    /**
     * Same precondition as getContentLength: the request must have been parsed or encoded first.
     */
    @Override
    public long getEncodedLength() {
        return encodedRequest.getEncodedLength();
    }

    /**
     * Builds the to-be-signed part of the OCSP request.
     */
    public Asn1Sequence buildTbsRequest() {
        final Asn1Sequence tbsRequest = new Asn1Sequence(true);

        // requestorName is a [1] tag around a [4] directory-name choice holding the signer's
        // subject.
        if (null != signerCert) {
            final Asn1TaggedObject signerWrapper = new Asn1TaggedObject(
                    signerCert.getSubject(), 4, false);

            tbsRequest.addElement(new Asn1TaggedObject(signerWrapper, 1,
                    false));
        }

        final Asn1Sequence requestList = new Asn1Sequence(true);

        tbsRequest.addElement(requestList);

        // Writes one single request per certEntries element; the building constructors always
        // supply exactly one.
        for (int i = 0; i < certEntries.length; i++) {
            final Asn1Sequence single = new Asn1Sequence(true);

            requestList.addElement(single);

            final Asn1Sequence reqCert = new Asn1Sequence(true);

            single.addElement(reqCert);

            final Digest sha1 = new Sha1Digest();

            final Asn1Sequence algId = new Asn1Sequence(true);

            reqCert.addElement(algId);
            algId.addElement(sha1.getAlgorithmId());
            algId.addElement(AsnNull.NULL);

            // issuerNameHash is the SHA-1 digest of the target certificate's encoded issuer name.
            sha1.update(certEntries[i].getIssuer().getEncoded());

            final byte[] digestValue = sha1.digest();

            reqCert.addElement(new AsnOctetString(digestValue));

            byte[] keyDigest = null;

            if (null != issuerCerts[i]) {
                // The digest is reset so that the key hash starts from a fresh state and holds
                // only the issuer's encoded public key.
                sha1.reset();
                sha1.update(issuerCerts[i].getPublicKeyEncoded());
                keyDigest = sha1.digest();
            }

            if (null == keyDigest) { // no issuer info available
                keyDigest = new byte[0];
            }

            reqCert.addElement(new AsnOctetString(keyDigest));
            reqCert.addElement(new AsnInteger(certEntries[i]
                    .getSerialNumber()));

            if (null != serviceLocator) {
                final Asn1Sequence reqExtensions = new Asn1Sequence(true);

                single.addElement(new Asn1TaggedObject(reqExtensions, 0,
                        false));
                reqExtensions.addElement(new WrappedItem(
                        serviceLocator));
            }
        }

        // The [2] requestExtensions element is written only when at least one of the three values
        // is present. Its entries appear in a fixed order: response types, then nonce, then
        // retrieveIfAllowed.
        if ((null != responseTypes) || (null != nonce) ||
                retrieveIfAllowed) {
            final Asn1Sequence requestExt = new Asn1Sequence(true);

            tbsRequest.addElement(new Asn1TaggedObject(requestExt, 2, false));

            if (null != responseTypes) {
                requestExt.addElement(new OcspResponseTypes(responseTypes));
            }

            if (null != nonce) {
                requestExt.addElement(new AnyValue(nonce));
            }

            if (retrieveIfAllowed) {
                requestExt.addElement(new RetrieveIfAllowed(true));
            }
        }

        return tbsRequest;
    }

    @Override
    public String toIndentedString(final String oIndentStr,
        final boolean bExtended) throws ParseException {
        // If encoding fails, only the indent string is returned instead of an exception being
        // thrown.
        if (null == encodedRequest) {
            try {
                getEncoded();
            } catch (final Exception ex) {
                return oIndentStr;
            }
        }

        return encodedRequest.toIndentedString(oIndentStr, bExtended);
    }
}

/*
 * Parses a DER certificate into separate fields and can also rebuild and re-encode it, so the same
 * object is used both to read certificates and to assemble new ones for signing. Parsing walks the
 * TBSCertificate in order, keeps the key either as RSA modulus and exponent or as an EC key,
 * collects the extensions, and chooses a digest from the outer signature algorithm. Building runs
 * the other way: setters fill the fields, buildTbsCertificate encodes them, getTbsBytes hashes
 * that encoding with the chosen digest, and once setSignature has been called, encodeTo writes the
 * full certificate. Most lookups go through getExtensions, which returns null rather than an empty
 * array when nothing matches.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * <p>Represents an X509 certificate.</p>
 */
public class X509CertImpl extends AbstractCertificate 
       implements CertificateNames 
{
    /** 
     * The encoded public key as found in the subject public key info. 
     */
    private byte[] publicKeyEncoded;

    /** The RSA modulus. Null for EC public keys. */
    private byte[] rsaModulus;
    
    /** The RSA public exponent. Null for EC public keys. */
    private byte[] publicExponent;
    
    /** The EC public key element. Null for RSA public keys. */
    private EcContentSigner ecPublicKey;

    /**
     * The algorithm stored inside the TBSCertificate, which can differ from the outer
     * signatureAlgorithm. It is set by parsing or by its setter; otherwise buildTbsCertificate
     * derives it from the digest.
     */
    private Asn1ObjectId tbsSignatureAlgorithm;

    /**
     * Starts as true, so a certificate assembled from scratch writes a NULL parameter unless
     * RSA-PSS parameters are set.
     */
    private boolean tbsSignatureParamsPresent = true;

    /**
     * RSA-PSS parameters of the TBS signature algorithm. When set, they take precedence over the
     * NULL parameter during building.
     */
    private RsaPssParams tbsRsaPssParams;

    /**
     * The public key algorithm OID. It is null until parsing, setRsaPublicKey or setEcPublicKey
     * sets it.
     */
    private Asn1ObjectId publicKeyAlgorithm;

    /**
     * Stays 0 until parsing derives it; no setter changes it.
     */
    private int publicKeyBitLength;

    /**
     * Defaults to the NULL object. A null value means the parameters are left out of the encoded
     * algorithm identifier.
     */
    private AsnObject publicKeyParams = AsnNull.NULL;

    private DistinguishedName subject;

    /**
     * The tagged objects with tags 1 and 2 are kept as parsed and written back unchanged by
     * buildTbsCertificate.
     */
    private Asn1TaggedObject issuerUniqueId;
    
    private Asn1TaggedObject subjectUniqueId;
    
    private Long timestamp;
    
    /**
     * Takes the withTailBytes flag of the stream constructor. Every other constructor leaves it
     * false.
     */
    private boolean parsedFromStream;

        
    /**
     * <p>Creates a new X509 certificate from bytes.</p>
     * <p>Starts directly parsing the sequence of the certificate itself,
     * skipping above certificate IDs.</p>
     */
    public X509CertImpl(byte[] data) 
            throws ParseException, IOException 
    {
        // Delegates with withTailBytes false, so isParsedFromStream reports false for this
        // certificate.
        this(new ByteArrayInputStream(data), false);
    }

    public X509CertImpl(byte[] data, boolean withTailBytes) 
            throws ParseException, IOException 
    {
        this(new ByteArrayInputStream(data), withTailBytes);
    }

    /**
     * <p>Creates a new X509 certificate based on an ASN1 structure data stream.</p>
     * <p>Starts directly parsing the sequence of the certificate itself,
     * skipping above certificate IDs.</p>
     */
    public X509CertImpl(InputStream data) 
            throws ParseException, IOException 
    {
        this(data, false);
    }

    /**
     * Parses the first ASN.1 object from the stream. It must be a sequence; any other result,
     * including null, is rejected at offset 0. parsedFromStream is assigned only after parsing
     * succeeds.
     */
    private X509CertImpl(InputStream data, boolean withTailBytes) 
            throws ParseException, IOException
    {
        if(null == data) {
            throw new IOException("Cannot parse certificate data: No data provided.");
        }

        AsnObject seq = Asn1Parser.parse(data);
        if (seq instanceof Asn1Sequence) {
            parseCertificate((Asn1Sequence)seq);    
        } else { 
            throw new ParseException("Invalid X509Cert class: " + 
                   (seq == null ? "<null obj>" : seq.getClass().getName()) , 0);
        }
        parsedFromStream = withTailBytes;
    }
    

    /**
     * Parses an already decoded sequence; parsedFromStream keeps its default of false.
     */
    public X509CertImpl(Asn1Sequence cert) 
            throws ParseException 
    {
        parseCertificate(cert);
    }


    /**
     * Prepares a new certificate for signing: version 3 and the given hash algorithm.
     */
    public X509CertImpl(Digest hashUsed) {
        // The extension list must exist because addExtension and buildTbsCertificate use it
        // without a null check.
        this.extensions = new LinkedList<>();
        // A stored version of 2 means v3, since X.509 stores the version minus one;
        // toIndentedString prints it as 3.
        byte[] ver = {2};
        this.version = new BigInteger(ver);
        // pubKeyParams holds the digest. getTbsBytes hashes with it, and while no signature
        // algorithm is set, the build derives one from it.
        this.pubKeyParams = hashUsed;
    }


    /**
     * Parses the certificate structure. The digest algorithm for this certificate is detected by inspecting
     * the signature algorithm set in the certificate.
     */
    protected synchronized void parseCertificate(Asn1Sequence cert) 
            throws ParseException, CertificateException2 
    {
        if(null == cert) {
            throw new ParseException("cert is null", 0);
        }
        // Some encodings put an object identifier in front of the certificate sequence.
        // We unwrap it here before starting the actual parsing.
        AsnObject firstElement = cert.getElement(0);
        // If the first element is one of the three wrapper OIDs, the real certificate sequence is
        // the second element. Otherwise cert is used as it is.
        if (firstElement instanceof Asn1ObjectId && (((Asn1ObjectId)firstElement).matches(Asn1ObjectId.LEGACY_OID_A) || 
                ((Asn1ObjectId)firstElement).matches(Asn1ObjectId.LEGACY_OID_B) ||
                ((Asn1ObjectId)firstElement).matches(Asn1ObjectId.LEGACY_OID_C)))
        {
            cert = (Asn1Sequence)cert.getElement(1);
        }
        // Element 0 is the TBSCertificate; elements 1 and 2 are read at the end as the outer
        // signature algorithm and the signature value.
        Asn1Sequence tbs = (Asn1Sequence)cert.getElement(0);

        int idx = 0;
        // 1. Version: If this is a v3 cert (as opposed to v1 or v2 certs),
        // then there's a tagged value which is x when your version is 1 less than that (v3 has x=2).
        // Otherwise, if we encounter an integer directly, then we're dealing with a V1 certificate.
        AsnObject ver2 = tbs.getElement(idx);
        // A tagged first element carries the version and moves every later index up by one.
        // Without it the version is 0 (v1) and the serial number is element 0.
        if (ver2 instanceof Asn1TaggedObject) {
            this.version = ((AsnInteger) ((Asn1TaggedObject) ver2).getTaggedObject()).getBigInteger();
            idx++;
        } else {
            byte[] zeroValue = {0};
            this.version = new BigInteger(zeroValue);
        }
        
        // 2. Serial number. Note that the serial number is encoded as an AsnInteger in the X509 certificates,
        // which is ultimately a BigInteger.
        this.serialNumber = ((AsnInteger)tbs.getElement(idx++)).getBigInteger();
        
        // 3. Signature AlgorithmIdentifier. First sequence in the sequence is the actual signature algorithm,
        // the second tagged object is [optjonal] parameters.
        AlgorithmIdentifier signatureAlgoIds = new AlgorithmIdentifier((Asn1Sequence) tbs.getElement(idx++));
        this.tbsSignatureAlgorithm = signatureAlgoIds.getAlgorithm();
        // Records whether parameters were present, so buildTbsCertificate writes a NULL parameter
        // only when the parsed certificate had one.
        this.tbsSignatureParamsPresent = signatureAlgoIds.size() > 1;

        if (this.tbsSignatureAlgorithm.matches(Asn1ObjectId.RSA_PSS)) {
            // The TBS RSA-PSS parameters are parsed with no default hash (null). Later they supply
            // the default hash for the outer parameters.
            this.tbsRsaPssParams = new RsaPssParams((Asn1Sequence) signatureAlgoIds.getParameters(), null);
        }

        // 4. issuer.
        Asn1Sequence issuerContent = (Asn1Sequence)tbs.getElement(idx++);
        this.issuer = new DistinguishedName(issuerContent);

        // 5. validity. We expect not before and not after to be time objects.
            Asn1Sequence validity = (Asn1Sequence)tbs.getElement(idx++);
            // Both validity entries must be Asn1Time objects, or the casts throw
            // ClassCastException.
            this.notBeforeTime = (Asn1Time)validity.getElement(0);
            this.notAfterTime = (Asn1Time)validity.getElement(1);
            
        // 6. subject.
        Asn1Sequence subjectContent = (Asn1Sequence)tbs.getElement(idx++);
        this.subject = new DistinguishedName(subjectContent);
        
        //7. subjectPublicKeyInfo:
        Asn1Sequence spki = (Asn1Sequence) tbs.getElement(idx);
        Asn1Sequence algoId = (Asn1Sequence) spki.getElement(0);
        this.publicKeyAlgorithm = (Asn1ObjectId) algoId.getElement(0);
        // An algorithm identifier holding only the OID sets publicKeyParams to null, so a later
        // build leaves the parameters out instead of writing NULL.
        if(algoId.size() == 1) {
            this.publicKeyParams = null;
        } else {
            this.publicKeyParams = algoId.getElement(1);
        }
        this.publicKeyEncoded = ((AsnBitString) spki.getElement(1)).getPayload();
        
        // For EC keys the bit length is that of the curve order, for example 256 for a curve with
        // a 256-bit order. Any failure while building the key becomes a ParseException.
        if (this.publicKeyAlgorithm.matches(Asn1ObjectId.EC_PUBLIC_KEY)) {
            EcKeyParams ecParameters = EcKeyParams.fromAsn(publicKeyParams);
            try {
                this.ecPublicKey = new EcContentSigner(ecParameters, this.publicKeyEncoded);
                this.publicKeyBitLength = this.ecPublicKey.getDomainParameters().getOrder().bitLength();
            } catch (Exception pkiv) {
                throw new ParseException("Invalid EC pub key: " + pkiv, 0);
            }
        } else {
            // Any algorithm other than EC is treated as RSA: the bit string payload is itself a
            // DER sequence of modulus and public exponent.
            ByteArrayInputStream b = new ByteArrayInputStream(this.publicKeyEncoded);
            try {
                AsnObject pk = Asn1Parser.parse(b);
                if (pk instanceof Asn1Sequence) {
                    Asn1Sequence pkSeq = (Asn1Sequence)pk;
                    b.close();
                    this.rsaModulus = ((AsnInteger)pkSeq.getElement(0)).getContent();
                    // getKeyByteLength reads the rsaModulus set on the line above, so the order
                    // matters. For example, a 257-byte modulus with a leading zero gives 256
                    // bytes, and a shift left by 3 gives 2048 bits.
                    this.publicKeyBitLength = getKeyByteLength() << 3;
                    AsnInteger publicExponentInt = (AsnInteger)pkSeq.getElement(1);
                    this.publicExponent = publicExponentInt.getContent();
                    // An exponent of 1 is rejected with error offset 1. By then rsaModulus and
                    // publicExponent are already stored.
                    if (publicExponentInt.getBigInteger().equals(BigInteger.valueOf(1L))) {
                        throw new ParseException("Public exponent is 1. Cerificate is unsafe.", 1);
                    }
                } else {
                    throw new ParseException("Invalid pubKey in cert class: " + 
                            pk.getClass().getName(), 0);
                }
            } catch (IOException ex) {
                throw new ParseException("pub key in cert: " + ex.getMessage(), 0);
            }
        }
        
        // Extensions (optional)
        // [3]  EXPLICIT Extensions OPTIONAL -- If present, version MUST be v3
        this.extensions = new LinkedList<>();
        // Index 7 is the first element after subjectPublicKeyInfo when a version tag is present.
        // Each remaining element must be a tagged object with tag 1, 2 or 3; any other tag raises
        // a ParseException whose offset is the element index.
        for(int i = 7; i < tbs.size(); i++) {
            Asn1TaggedObject obj = (Asn1TaggedObject) tbs.getElement(i);
            switch (obj.getTagNo()) {
                case 1: this.issuerUniqueId = obj; break;
                case 2: this.subjectUniqueId = obj; break;
                case 3:
                    // Tag 3 wraps a sequence of extensions. Each is parsed by
                    // CertificateExtension.parse and appended in order, and an IOException from
                    // any one of them aborts the whole parse.
                    Asn1Sequence exts = (Asn1Sequence) obj.getTaggedObject();
                    for (int j = 0; j < exts.size(); j++) {
                        Asn1Sequence ex = (Asn1Sequence) exts.getElement(j);
                        try {
                            CertificateExtension cert3 = CertificateExtension.parse(ex);
                            this.extensions.add(cert3);
                        } catch (IOException ie) {
                            throw new ParseException("Cannot parse certificate extension:  " + ie.getMessage(), i);
                        }
                    }
                    break;
                default: throw new ParseException("Found tagged object with tag " + obj.getTagNo() + " in TBSCertificate.", i);
            }
        }
        
        // 2. Signature algorithm Identifiers (again second entry to each of these sequences)
        // May not be equal to tbsSignatureAlgorithm!
        AlgorithmIdentifier signatureAlgoIds2 = new AlgorithmIdentifier((Asn1Sequence) cert.getElement(1));
        this.signatureAlgorithm = signatureAlgoIds2.getAlgorithm();
        this.enabled = signatureAlgoIds2.size() > 1;

        // The algorithm sequence. We have to extract the digest algorithm used here.

        if (this.signatureAlgorithm.matches(Asn1ObjectId.RSA_PSS)) {
            // An outer RSA-PSS algorithm requires TBS RSA-PSS parameters, because their hash
            // algorithm is passed in as the default for the outer parameters. The digest then
            // follows the hash named by the outer parameters.
            if (null == this.tbsRsaPssParams) {
                throw new ParseException("Found RSA-PSS parameters in the signature algorithm of the certificate but not in TBSCertificate.", 0);
            }

            Asn1ObjectId h = this.tbsRsaPssParams.getHashAlgorithm();
            this.checkParams = new RsaPssParams((Asn1Sequence) signatureAlgoIds2.getParameters(), h);
            this.pubKeyParams = DigestFactory.create(checkParams.getHashAlgorithm());
        } else if (this.signatureAlgorithm.matches(Asn1ObjectId.SHA1_OID_A)) {
            this.pubKeyParams = new Sha1Digest();
        } else if (this.signatureAlgorithm.matches(Asn1ObjectId.SHA256_OID_A)) {
            this.pubKeyParams = new Sha256Digest();
        } else if (this.signatureAlgorithm.matches(Asn1ObjectId.SHA256_OID_C)) {
            this.pubKeyParams = new Sha384Digest();
        } else if (this.signatureAlgorithm.matches(Asn1ObjectId.SHA384_OID_A)) {
            this.pubKeyParams = new Sha512Digest();
        } else if (this.signatureAlgorithm.matches(Asn1ObjectId.SHA224_OID_A)) {
            this.pubKeyParams = new Sha224Algorithm();
        } else if (this.signatureAlgorithm.matches(Asn1ObjectId.SHA3256_OID_A)) {
            this.pubKeyParams = new Sha3256Digest();
        } else if (this.signatureAlgorithm.matches(Asn1ObjectId.SHA3256_OID_C)) {
            this.pubKeyParams = new Sha3384Digest();
        } else if (this.signatureAlgorithm.matches(Asn1ObjectId.SHA1_OID_C)) {
            this.pubKeyParams = new Sha3512Digest();
        } else if (this.signatureAlgorithm.matches(Asn1ObjectId.SHA3224_OID_A)) {
            this.pubKeyParams = new Sha3224Digest();
        } else if (this.signatureAlgorithm.matches(Asn1ObjectId.MD5_OID)) {
            this.pubKeyParams = new Md5Digest();
        } else if (this.signatureAlgorithm.matches(Asn1ObjectId.DIGEST2_OID)) {
            this.pubKeyParams = new Digest2();
        } else if (this.signatureAlgorithm.matches(Asn1ObjectId.GOST_OID)) {
            this.pubKeyParams = new Md2Digest();
        } else if (this.signatureAlgorithm.matches(Asn1ObjectId.RIPEMD_OID)) {
            this.pubKeyParams = new RipeMdDigest();
        } else if (this.signatureAlgorithm.matches(Asn1ObjectId.SHA1_OID_B)) {
            this.pubKeyParams = new Sha1Digest();
        } else if (this.signatureAlgorithm.matches(Asn1ObjectId.SHA224_OID_B)) {
            this.pubKeyParams = new Sha224Algorithm();
        } else if (this.signatureAlgorithm.matches(Asn1ObjectId.SHA256_OID_B)) {
            this.pubKeyParams = new Sha256Digest();
        } else if (this.signatureAlgorithm.matches(Asn1ObjectId.SHA256_OID_D)) {
            this.pubKeyParams = new Sha384Digest();
        } else if (this.signatureAlgorithm.matches(Asn1ObjectId.SHA384_OID_B)) {
            this.pubKeyParams = new Sha512Digest();
        } else if (this.signatureAlgorithm.matches(Asn1ObjectId.SHA3224_OID_B)) {
            this.pubKeyParams = new Sha3224Digest();
        } else if (this.signatureAlgorithm.matches(Asn1ObjectId.SHA3256_OID_B)) {
            this.pubKeyParams = new Sha3256Digest();
        } else if (this.signatureAlgorithm.matches(Asn1ObjectId.SHA3256_OID_D)) {
            this.pubKeyParams = new Sha3384Digest();
        } else if (this.signatureAlgorithm.matches(Asn1ObjectId.SHA1_OID_D)) {
            this.pubKeyParams = new Sha3512Digest();
        } else {
            throw new ParseException("Unknown hash algorithm used by this certificate: " + signatureAlgoIds2, 0);
        }

        // 3. Signature as AsnBitString.
        this.signature = ((AsnBitString)cert.getElement(2)).getPayload();
    }
    
    
    /**
     * The synchronized setters share the lock with parseCertificate and buildTbsCertificate.
     * setNotBefore, the getters and the other plain setters do not take it.
     */
    public synchronized void setIssuer(DistinguishedName issuer) {
        this.issuer = issuer;
    }

    public DistinguishedName getSubject() {
        return this.subject;
    }

    public synchronized void setSubject(DistinguishedName subject) {
        this.subject = subject;
    }
    
    public synchronized void setSerialNumber(BigInteger serialNumber) {
        this.serialNumber = serialNumber;
    }

    public synchronized void setNotAfter(Date notAfter) {
        this.notAfterTime = new Asn1Time(notAfter, false);
    }    
    
    public void setNotBefore(Date notBefore) {
        this.notBeforeTime = new Asn1Time(notBefore, false);
    }


    public byte[] getPublicKeyEncoded() {
        return this.publicKeyEncoded;
    }    
    
    public byte[] getRsaModulus() {
        return this.rsaModulus;
    }    

    /**
     * @return The length of the modulus in bytes, excluding a possible leading 0-octet.
     */
    public int getKeyByteLength() {
        // A null or empty modulus gives 0. Otherwise one leading zero byte, which DER adds to keep
        // the integer positive, is not counted: 257 bytes starting with 0 give 256, and 256 bytes
        // starting with a nonzero byte give 256.
        if (null == this.rsaModulus || this.rsaModulus.length < 1) {
            return 0;
        }
        return this.rsaModulus[0] == (byte)0 ? this.rsaModulus.length - 1 : this.rsaModulus.length;
    }

    /**
     * Switches the key algorithm to RSA encryption with NULL parameters. buildTbsCertificate still
     * encodes the EC key whenever ecPublicKey is non-null, and publicKeyBitLength is left as it
     * was.
     */
    public synchronized void setRsaPublicKey(byte[] pubkey, byte[] exponent) {
        this.rsaModulus = pubkey;
        this.publicExponent = exponent;
        this.publicKeyAlgorithm = Asn1ObjectId.of(Asn1ObjectId.RSA_ENCRYPTION);
        this.publicKeyParams = AsnNull.NULL;
    }
    
    public byte[] getPublicExponent() {
        return this.publicExponent;
    }    
    
    
    public EcContentSigner getEcPublicKey() {
        return this.ecPublicKey;
    }

    /**
     * The key information of an elliptic curve key, null for another key.
     */
    public EcContentSigner getKeyInfo() {
        return getEcPublicKey();
    }

    /**
     * ecPublicKey and publicKeyAlgorithm are assigned before the curve check. If the curve has no
     * OID, the exception leaves both set while publicKeyParams keeps its old value.
     */
    public void setEcPublicKey(EcContentSigner puk) throws ParseException {
        this.ecPublicKey = puk;
        this.publicKeyAlgorithm = Asn1ObjectId.of(Asn1ObjectId.EC_PUBLIC_KEY); 
        // We only accept EC keys if it's also possible to create a curve ID here. 

        byte[] pid = puk.getDomainParameters().getCurveOid();
        if (null == pid) {
            throw new ParseException("Only named elliptic curves are supported to create a certificate.", 0);
        } else {
            this.publicKeyParams = Asn1ObjectId.of(pid);
        }
    }
    
    public Asn1ObjectId getPublicKeyAlgorithm() {
        // Throws NullPointerException with this message when no key was parsed or set, for example
        // right after the Digest constructor.
        Objects.requireNonNull(this.publicKeyAlgorithm, "Public key algorithm ID is not set.");
        
        return this.publicKeyAlgorithm;
    }
    
    public int getPublicKeyBitLength() {
        // A value of 0 means no bit length was derived. Only parsing sets it, so certificates
        // assembled through setters reach this exception.
        if (1 > this.publicKeyBitLength) {
            throw new NullPointerException("Public key bit length is not set.");
        }
        return this.publicKeyBitLength;
    }
    
    /**
     * The length of the public key in bytes, 0 while no bit length was parsed.
     */
    public int getPublicKeyLength() {
        // Rounds bits up to whole bytes: 2048 gives 256 and 521 gives 66. Values below 1 give 0
        // instead of throwing.
        return 1 > this.publicKeyBitLength ? 0 : (this.publicKeyBitLength + 7) / 8;
    }

    @Override
    public CertificateExtension[] getExtensions(Asn1ObjectId extensionId) {
        // Compares extension IDs with equals and keeps the list order. No match yields null, not
        // an empty array, so every caller must check for null.
        List<CertificateExtension> selectedExtensions = this.extensions.stream().filter((f) -> f.getExtensionId().equals(extensionId)).collect(Collectors.toList());
        return selectedExtensions.isEmpty() ? null : selectedExtensions.toArray(new CertificateExtension[0]);
    }
    
    
    public synchronized void addExtension(CertificateExtension extension) {
        // Appends without checking for an existing extension with the same ID. The lookups that
        // expect exactly one of a kind (basic constraints, key usage, subject key identifier) then
        // throw.
        this.extensions.add(extension);
    }

    @Override
    public CertificateExtension[] getExtensionsByOid(Asn1ObjectId extensionId) {
        return getExtensions(extensionId);
    }
    
    /**
     * <p>Checks whether the certificate carries a personal number. This can either be given as
     * the pseudonym of the subject or be contained in the subject common name.</p>
     * @return True if a personal number was found.
     */
    public boolean hasPersonalNumber() {
        // A pseudonym is enough on its own. Otherwise the common name must contain ":PN"; a
        // subject with neither returns false.
        if (this.subject.getPseudonym() != null) {
            return true;
        } else {
            String cn = getSubject().getCommonName();
            if(null != cn) {
                return cn.contains(":PN");
            }
        }      
        return false;
    }


    /**
     * Checks for a seal ID certificate: a seal certificate that also carries a personal number
     * (see {@link #hasPersonalNumber()}).
     * @return True if this is a seal ID certificate.
     */
    public boolean isSealId() {
        // Both conditions must hold, and isSeal is evaluated first.
        return isSeal() && hasPersonalNumber();
    }
    
    @Override
    protected Asn1Sequence getDerSequence() throws IOException {
        // The certificate is a sequence of three elements: the TBSCertificate, the outer algorithm
        // identifier and the signature bit string.
        Asn1Sequence der = new Asn1Sequence(true);
        Asn1Sequence elementOfSeq2 = new Asn1Sequence(true);
        Asn1Sequence tbsCert = buildTbsCertificate(); 
        der.addElement(tbsCert);
        der.addElement(elementOfSeq2);
        // When no outer algorithm was parsed or set, it is derived from the digest, choosing the
        // EC or RSA variant by whether an EC key is present. The result is stored, so later calls
        // reuse it.
        if (null == this.signatureAlgorithm) {
            this.signatureAlgorithm = this.getEcPublicKey() != null ? 
                    this.pubKeyParams.getEcSignatureAlgorithm() : this.pubKeyParams.getRsaSignatureAlgorithm();
        }
        elementOfSeq2.addElement(this.signatureAlgorithm);
        // RSA-PSS check parameters take precedence. Otherwise a NULL parameter is written only
        // when enabled is true.
        if (null != this.checkParams) {
            elementOfSeq2.addElement(this.checkParams);
        } else if (this.enabled) {
            elementOfSeq2.addElement(AsnNull.NULL);
        }
        
        // signature must be non-null; encodeTo checks this before calling here. The bytes are
        // copied one position to the right, so the content starts with a zero byte, which is the
        // unused-bits count a DER bit string begins with.
        byte[] signatureOs = new byte[this.signature.length + 1];
        System.arraycopy(this.signature, 0, signatureOs, 1, this.signature.length);
        der.addElement(new AsnBitString(signatureOs));
        return der;
    }
    
    @Override
    public void encodeTo(OutputStream encodedCert) throws IOException 
    {
        // Without a signature the full certificate cannot be encoded. Building only the TBS part
        // does not need one.
        if(null == this.signature) {
            throw new IOException("The signature has to be set before calling getEncoded.");
        }
        getDerSequence().encodeTo(encodedCert);
    }
    
    private final synchronized Asn1Sequence buildTbsCertificate() throws IOException {
        // Every core field must be set, and the key must be complete as either RSA (modulus and
        // exponent) or EC. Otherwise the build fails with an IOException.
        if (null == this.serialNumber || null == this.issuer || null == this.subject ||
                null == this.notBeforeTime || null == this.notAfterTime || 
                ((null == this.publicExponent || null == this.rsaModulus) && null == this.ecPublicKey)) {
            throw new IOException("getTbsCert params");
        }
        
        Asn1Sequence tbsSeq = new Asn1Sequence(true);
        
        // A version of 0 (v1) writes no version field, which matches the parse branch that falls
        // back to 0 when the first element is untagged. version must be non-null here.
        if (this.version.intValue() != 0) {
            Asn1TaggedObject t = new Asn1TaggedObject(new AsnInteger(this.version), 0, false);
            tbsSeq.addElement(t);
        }
        
        tbsSeq.addElement(new AsnInteger(this.serialNumber));
        Asn1Sequence signatureAlgorithmSeq = new Asn1Sequence(true);
        tbsSeq.addElement(signatureAlgorithmSeq);

        // Like the outer algorithm, this is derived from the digest only when missing, and it is
        // stored for later builds.
        if (null == this.tbsSignatureAlgorithm) {
            this.tbsSignatureAlgorithm = this.getEcPublicKey() != null ? 
                    this.pubKeyParams.getEcSignatureAlgorithm() : this.pubKeyParams.getRsaSignatureAlgorithm();
        }

        signatureAlgorithmSeq.addElement(this.tbsSignatureAlgorithm);

        // RSA-PSS parameters are written when present. Otherwise NULL is written only when
        // tbsSignatureParamsPresent is true, which is the default for certificates assembled from
        // scratch.
        if (null != this.tbsRsaPssParams) {
            signatureAlgorithmSeq.addElement(this.tbsRsaPssParams);
        } else if (this.tbsSignatureParamsPresent) {
            // For other signature algs, tbs signature params must be NULL.
            signatureAlgorithmSeq.addElement(AsnNull.NULL);
        }

        tbsSeq.addElement(this.issuer);
        Asn1Sequence validitySeq = new Asn1Sequence(true);
        tbsSeq.addElement(validitySeq);
        validitySeq.addElement(this.notBeforeTime);
        validitySeq.addElement(this.notAfterTime);
        tbsSeq.addElement(this.subject);  // subject

        Asn1Sequence publicKeyInfoSeq = new Asn1Sequence(true);
        tbsSeq.addElement(publicKeyInfoSeq);
        
        Asn1Sequence publicKeyAlgorithmSeq = new Asn1Sequence(true);
        publicKeyInfoSeq.addElement(publicKeyAlgorithmSeq);
        publicKeyAlgorithmSeq.addElement(this.publicKeyAlgorithm);

        if (this.publicKeyParams != null) {
            publicKeyAlgorithmSeq.addElement(this.publicKeyParams);
        }
        // The encoded key is rebuilt on every call and stored in publicKeyEncoded, so
        // getPublicKeyEncoded reflects the last build. The EC key wins over the RSA fields when
        // both are set.
        if (null != this.ecPublicKey) {
            this.publicKeyEncoded = this.ecPublicKey.getEncodedPoint();
        } else {
            Asn1Sequence rsa = new Asn1Sequence(true);
            rsa.addElement(new AsnInteger(this.rsaModulus));
            rsa.addElement(new AsnInteger(this.publicExponent));
            this.publicKeyEncoded = rsa.getEncoded();
        }
        // Uses the same leading zero byte as the signature bit string in getDerSequence.
        byte[] publicKeyOs = new byte[this.publicKeyEncoded.length + 1];
        System.arraycopy(this.publicKeyEncoded, 0, publicKeyOs, 1, this.publicKeyEncoded.length);
        publicKeyInfoSeq.addElement(new AsnBitString(publicKeyOs));
        
        // The unique IDs go after subjectPublicKeyInfo and before the extensions, in the same
        // order parsing accepts them.
        if (null != issuerUniqueId) {
            tbsSeq.addElement(issuerUniqueId);
        }
        
        if (null != subjectUniqueId) {
            tbsSeq.addElement(subjectUniqueId);
        }
        
        // An empty extension list writes nothing, so no empty tag-3 wrapper appears.
        if (!this.extensions.isEmpty()) {
            Asn1Sequence exts = new Asn1Sequence(true);
            // Extensions are wrapped in a tagged object with tag 3.
            Asn1TaggedObject e = new Asn1TaggedObject(exts, 3, false);
            tbsSeq.addElement(e); 
            for (CertificateExtension oneExtension : extensions) {
                exts.addElement(oneExtension);
            }
        }
       
        return tbsSeq;
    }
    
    @Override
    public byte[] getTbsBytes() throws IOException {
        // Returns the digest of the encoded TBS rather than the encoding itself; encodeToBeSigned
        // returns the unhashed bytes. Hashing runs on the object returned by
        // pubKeyParams.newInstance(), so pubKeyParams must be set.
        byte[] tbs = buildTbsCertificate().getEncoded();
        Digest pubKeyDigest = this.pubKeyParams.newInstance();
        pubKeyDigest.update(tbs);
        return pubKeyDigest.finish();
    }
    
    
    public void setSignature(byte[] signature) {
        this.signature = signature;
    }
    
    public byte[] getSignature() {
        return this.signature;
    }
    

    public boolean isUnrestrictedCa() {
        // Returns false when basic constraints are absent or not marked as CA, and throws when
        // there is more than one such extension.
        CertificateExtension[] extensions2 = getExtensionsByOid(Asn1ObjectId.of(Asn1ObjectId.BASIC_CONSTRAINTS));
        if(null == extensions2) {
            return false;
        } else {
            if(1 != extensions2.length) {
                throw new IllegalStateException("dtagLia>1");
            }
            BasicConstraints basicContraints = (BasicConstraints)extensions2[0];
            if (!basicContraints.getCa()) {
                return false;
            }
            // extensions2 is reused for policy mappings. Any policy mappings, policy constraints
            // or inhibit-any-policy extension, or any QC statement with a PKI disclosure, makes
            // the CA count as restricted.
            extensions2 = getExtensionsByOid(Asn1ObjectId.of(Asn1ObjectId.POLICY_MAPPINGS));
            CertificateExtension[] extensions3 = getExtensionsByOid(Asn1ObjectId.of(Asn1ObjectId.POLICY_CONSTRAINTS));
            CertificateExtension[] extensions4 = getExtensions(Asn1ObjectId.of(Asn1ObjectId.QC_STATEMENTS));
            if (null != extensions4) {
                for(CertificateExtension oneExtension : extensions4) {
                    QcStatements qs = (QcStatements)oneExtension;
                    if(null != qs.getPkiDisclosure()) {
                        return false;
                    }
                }
            }
            CertificateExtension[] extensions5 = getExtensionsByOid(Asn1ObjectId.of(Asn1ObjectId.INHIBIT_ANY_POLICY));
            if(null != extensions2 ||
                    null != extensions3 ||
                    null != extensions5) 
            {
                return false;
            }
            else {
                return true;
            }
        }
    }
    
    @Override
    public String toIndentedString(String indent, boolean omitFirstIndent) throws ParseException {
        // Each nesting level adds four spaces to the caller's indent.
        final String singleIndent = indent + "    ";
        final String doubleIndent = singleIndent + "    ";
        final String tripleIndent = doubleIndent + "    ";
        final String quadIndent = tripleIndent + "    ";
        final String quintIndent = quadIndent + "    ";
        StringBuilder output = new StringBuilder();
        
        if(omitFirstIndent) {
            output.append(indent);
        }
        output.append("{\n");
        
        // tbsCertificate
        output.append(singleIndent + "tbsCertificate = \n");
        output.append(singleIndent + "{\n");
        // version
        output.append(doubleIndent + "version = " + (this.version.intValue() + 1) + '\n');
        // serialNumber
        output.append(doubleIndent + "serialNumber = " + this.serialNumber.toString(10) + '\n');
        // Signature algorithm
        output.append(doubleIndent + "signatureAlgorithm = " + this.tbsSignatureAlgorithm.toString() + '\n');
        // Issuer
        output.append(doubleIndent + "issuer = \n");
        output.append(this.issuer.toIndentedString(doubleIndent, true) + "\n");
        // properties
        output.append(doubleIndent + "valid not before = " + this.notBeforeTime.toString() + '\n');
        output.append(doubleIndent + "valid not after = " + this.notAfterTime.toString() + '\n');
        // subject
        output.append(doubleIndent + "subject = \n");
        output.append(this.subject.toIndentedString(doubleIndent, true) + "\n");
        // subject public key info
        output.append(doubleIndent + "subjectPublicKeyInfo = \n");
        output.append(doubleIndent + "{\n");
        // algorithm
        output.append(tripleIndent + "algorithm = " + this.publicKeyAlgorithm.toString() + '\n');
        // subject public key
        output.append(tripleIndent + "subject public key =\n");
        output.append(tripleIndent + "{\n");
        // EC keys print the curve and the point; RSA keys print modulus and exponent as hex.
        if (ecPublicKey != null) {
            output.append(quadIndent + " curve = " + this.ecPublicKey.getDomainParameters() + '\n');
            output.append(quadIndent + " point = " + this.ecPublicKey);
        } else {
            // modulus
            output.append(quadIndent + "modulus=");
            // The continuation indent for hex lines is the caller's indent plus 24 spaces, not a
            // value derived from quadIndent.
            appendHex(this.rsaModulus, output, indent + "                        ", false);
            // exponent
            output.append('\n' + quadIndent + "public exponent =");
            appendHex(this.publicExponent, output, indent + "                        ", false);
        }
        // subject public key close
        output.append('\n' + tripleIndent + "}\n");
        // subject public key info close
        output.append(doubleIndent + "}\n");
        // extensions
        output.append(doubleIndent + "extensions = \n");
        output.append(doubleIndent + "{\n");
        // extensions_list
        for(CertificateExtension oneExtension : this.extensions) {
            // Each extension prints its OID, then " = ", then its own text, which starts without
            // an indent because omitFirstIndent is false.
            output.append(oneExtension.getExtensionId().toIndentedString(tripleIndent, true));
            output.append(" = ");
            output.append(oneExtension.toIndentedString(tripleIndent, false) + '\n');
        }
        // extensions_list close
        output.append(doubleIndent + "}\n");
        // tbsCertificate close
        output.append(singleIndent + "}\n");
        // signatureAlgorithm
        output.append(singleIndent + "signatureAlgorithm = " + this.signatureAlgorithm.toString() + '\n');
        // signatureValue
        output.append(singleIndent + "signatureValue =");
        appendHex(this.signature, output, quintIndent, false);
        // certificate close
        output.append("\n" + indent + "}");
        return output.toString();
    }


    /**
     * @return All stored DNS names in lower case; empty if none found.
     */
    public String[] getDnsNames() {

        // A HashSet removes duplicates, such as a common name repeated as an alternative name, and
        // leaves the order of the result undefined.
        HashSet<String> dnsNames = new HashSet<>();
        String cn = this.subject == null ? null : this.subject.getCommonName();
        if (cn != null) {
            // All names are lower-cased before insertion, so names differing only in case collapse
            // into one.
            dnsNames.add(cn.toLowerCase());
        }

        CertificateExtension[] certificatePoliciesExtensions = getExtensions(Asn1ObjectId.of(Asn1ObjectId.SUBJECT_ALT_NAME));
        if (null != certificatePoliciesExtensions) {
            for (CertificateExtension oneExtension : certificatePoliciesExtensions) {
                // Every subject alternative name extension is cast to StatementSet, and its
                // getPolicyIds values are taken as the names.
                StatementSet p = (StatementSet) oneExtension;
                String[] policyIds = p.getPolicyIds();
                for (String id : policyIds) {
                    dnsNames.add(id.toLowerCase());
                }
            }
        }
        // Never null: no common name and no extension give an empty array.
        return dnsNames.toArray(new String[0]);
    }


    /**
     * @return The DNS names of the subject alternative names; null if the certificate has none.
     */
    public String[] getSubjectAltNames() {
        // Unlike getDnsNames, keeps case, order and duplicates, leaves out the common name, and
        // returns null when there is no alternative name extension.
        CertificateExtension[] altNameExtensions = getExtensions(Asn1ObjectId.of(Asn1ObjectId.SUBJECT_ALT_NAME));
        if (null == altNameExtensions) {
            return null;
        }
        List<String> dnsNames = new LinkedList<>();
        for (CertificateExtension oneExtension : altNameExtensions) {
            dnsNames.addAll(Arrays.asList(((StatementSet) oneExtension).getPolicyIds()));
        }
        return dnsNames.toArray(new String[0]);
    }


    /**
     * @return DNS names separated by ", ". 
     */
    public String getDnsNamesAsString() {
        
        // Joins the names with ", ", so {a, b} gives "a, b". An empty array gives the empty
        // string.
        String[] names = getDnsNames();
        if (null == names) {
            return null;
        }
                
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(names[i]);
        }
        return sb.toString();
    }


    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }


    public Long getTimestamp() {
        return timestamp;
    }


    /**
     * @return the names, separated by ", ", or, if none found, null.
     */
    public String getPolicyQualifierIds() {
        // Walks admissions, their entries, the profession infos and their items, skipping any
        // level that is null, and collects every item.
        CertificateExtension[] admExtensions = getExtensionsByOid(Asn1ObjectId.of(Asn1ObjectId.ADMISSIONS));
        StringBuilder admissionPolicyQualifierIds = new StringBuilder();
        if (null != admExtensions) {
            for (int i = 0; i < admExtensions.length; i++) {
                Admissions admissionsInfo = (Admissions)admExtensions[i];
                Admissions2[] admissionsArr = admissionsInfo.getAdmissions();
                if (null != admissionsArr) {
                    for (Admissions2 oneAdmissionsArr : admissionsArr) {
                        ProfessionInfo[] providerInfos = oneAdmissionsArr.getProfessionInfos();
                        if (null != providerInfos) {
                            for (ProfessionInfo oneProviderInfos : providerInfos) {
                                String[] qualifierIds = oneProviderInfos.getProfessionItems();
                                if (null != qualifierIds) {
                                    for (int k = 0; k < qualifierIds.length; k++) {
                                        // The builder's length decides whether a separator is
                                        // needed, so the first item overall gets none.
                                        if (admissionPolicyQualifierIds.length() > 0) {
                                            admissionPolicyQualifierIds.append(", ");
                                        }
                                        admissionPolicyQualifierIds.append(qualifierIds[k]);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        
        // Nothing collected gives null rather than the empty string.
        return admissionPolicyQualifierIds.length() < 1 ? null : admissionPolicyQualifierIds.toString();
    }


    public String getAdmissionDetails() {
        CertificateExtension[] procurationExtensions = getExtensionsByOid(Asn1ObjectId.of(Asn1ObjectId.PROCURATION));
        // Each procuration becomes type, organization, street, user ID and locality, for example
        // "T, O, S, U L". Without a name only "T, " is written. Entries are separated by ", "
        // except after the last one.
        StringBuilder tmp = new StringBuilder();
        if(null != procurationExtensions) {
            for (int i = 0; i < procurationExtensions.length; i++) {
                ProcurationExtension procurationExt = (ProcurationExtension)procurationExtensions[i];
                tmp.append(procurationExt.getProcurationType());
                tmp.append(", ");
                DistinguishedName procurationName = procurationExt.getProcurationName();
                if (procurationName != null) {
                    tmp.append(procurationName.getOrganization());
                    tmp.append(", ");
                    tmp.append(procurationName.getStreet());
                    tmp.append(", ");
                    tmp.append(procurationName.getUserId());
                    tmp.append(" ");
                    tmp.append(procurationName.getLocality());
                }
                if (i < procurationExtensions.length - 1) {
                    tmp.append(", ");
                }
            }
        }
        
        return tmp.length() < 1 ? null : tmp.toString();
    }


    /**
     * <p>Tries to get the subject's personal attributes.</p>
     * @return The personal attributes of the subject of this certificate or null if no such
     * attributes could be found.
     */
    public PersonalAttributes getSubjectDirectoryAttributes() {
        CertificateExtension[] subjectDirectoryAttributes = getExtensions(
                Asn1ObjectId.of(Asn1ObjectId.SUBJECT_DIRECTORY_ATTRIBUTES));

        if(null == subjectDirectoryAttributes) {
            return null;
        }
        // Extra subject directory attributes extensions are only logged; the first one is used.
        if(subjectDirectoryAttributes.length > 1) {         
            Logger.logWarning("The certificate of " + this.subject.toDisplayString() + " contains " + 
                    subjectDirectoryAttributes.length + " subject directory attributes extensions. " + "Ignoring all but the first one.");
        } 
        // The extension must be a PersonalAttributes instance, or the cast throws
        // ClassCastException.
        return (PersonalAttributes)subjectDirectoryAttributes[0];
    }


    @Override
    public String getSubjectCommonName() {
        // The subject uses toShortString, while the issuer methods below read single attributes.
        return null == getSubject() ? null : getSubject().toShortString();
    }


    @Override
    public String getIssuerCommonName() {
        return null == getIssuer() ? null : getIssuer().getCommonName();
    }


    @Override
    public String getIssuerOrganization() {
        return null == getIssuer() ? null : getIssuer().getOrganization();
    }


    /**
     * <p>Checks if <code>this</code> X509 certificate looks like a test certificate: the subject common name
     * starts with "Test" and the subject organization is "Test".</p>
     * @return <code>True</code> if this certificate looks like a test certificate.
     */
    public boolean isTestCertificate() {
        // The subject must be non-null. Both checks are case-sensitive.
        String cn = getSubject().getCommonName();
        String orgnaization = getSubject().getOrganization();
        return null != cn && cn.startsWith("Test") && null != orgnaization && orgnaization.equals("Test");
    }

    
    public boolean isParsedFromStream() {
        // True only when the certificate came from the byte-array constructor with withTailBytes
        // set to true.
        return parsedFromStream;
    }

    /**
     * @return The result of tbsCert/X509v3 Basic Constrains/Path Length Constraint, Integer.MAX_VALUE if
     * there is no constraint, or -1 if this is no CA certificate.
     */
    public int getMaxPathLength() 
            throws InvalidClassException 
    {
        boolean isCaForSure = false;
        boolean hasKeyCertSigning = false;
        Integer pathLenConstraint = null;
        
        // More than one basic constraints or key usage extension makes the result ambiguous, so
        // both cases throw InvalidClassException.
        CertificateExtension[] basicConstraintsExtensions = this.getExtensions(Asn1ObjectId.of(Asn1ObjectId.BASIC_CONSTRAINTS_EXT));
        if (null != basicConstraintsExtensions) {
            if (basicConstraintsExtensions.length != 1) {
                throw new InvalidClassException("Cert contains several basic contraints.");
            }
            BasicConstraints bc = (BasicConstraints)basicConstraintsExtensions[0];
            isCaForSure = bc.getCa();
            if (isCaForSure) {
                // The path length is read only for a CA. A null value means no limit.
                pathLenConstraint = bc.getPathLenConstraint();
            }
        }
        
        CertificateExtension[] keyUsageExtensions = this.getExtensions(Asn1ObjectId.of(Asn1ObjectId.KEY_USAGE));
        if (keyUsageExtensions != null) {
            if (keyUsageExtensions.length != 1) {
                throw new InvalidClassException("Cert contains several basic keyUsage extensions.");
            }
            hasKeyCertSigning = ((KeyUsageExtension)keyUsageExtensions[0]).getKeyCertSign();
        }

        // Certificates valid from before 2005 need only one of the two markers; later ones need both.
        boolean ok = false;
        // GregorianCalendar months count from 0, so month 0 is the first month. A notBefore before
        // the cutoff needs key cert sign or the CA flag; a later one needs both. For example, a CA
        // flag without any key usage extension passes only for the older certificates.
        if (this.getNotBefore().before(new GregorianCalendar(2005, 0, 1).getTime())) {
            ok = (hasKeyCertSigning || isCaForSure);
        } else {
            ok = (hasKeyCertSigning && isCaForSure);
        }

        // The certificate matched by isSchleswigHolsteinChamberCa is accepted even when the
        // markers fail. It is checked only after the regular rule, so other certificates never pay
        // for this lookup.
        if (!ok && isSchleswigHolsteinChamberCa()) {
            ok = true;
            Logger.logFine("CA certificate of Aerztekammer Schleswig-Holstein accepted for certificate signature even though it lacks the key usage extension.");
        }
        
        if (ok) {
            // A certificate accepted without a CA basic constraint gets Integer.MAX_VALUE, because
            // pathLenConstraint stays null.
            return pathLenConstraint != null ? pathLenConstraint : Integer.MAX_VALUE;
        } else {
            return -1;
        }
    }


    /**
     * Checks for the known CA certificate issued by the Aerztekammer Schleswig-Holstein root CA
     * that lacks the key usage extension.
     * @return True if this is that certificate.
     */
    public boolean isSchleswigHolsteinChamberCa() {
        // Requires the issuer common name to equal the fixed string, exactly one authority key
        // identifier equal to the fixed 20-byte value, and a notBefore before the cutoff, where
        // month index 2 is the third month.
        if ("Aerztekammer Schleswig-Holstein Root CA".equals(this.getIssuerCommonName())) {
            CertificateExtension[] akExtensions = this.getExtensions(Asn1ObjectId.of(Asn1ObjectId.AUTHORITY_KEY_IDENTIFIER));
            if (akExtensions != null && akExtensions.length == 1) {
                try {
                    if (Arrays.equals(new byte[] {(byte)0xAB, (byte)0xC9, (byte)0x69, (byte)0xC2, (byte)0xC7, (byte)0x3B, (byte)0x7A, (byte)0xB1, (byte)0x61, (byte)0xE3, (byte)0xDA, (byte)0x79, (byte)0x12, (byte)0x47, (byte)0x73, (byte)0xDC, (byte)0xA2, (byte)0x2C, (byte)0x4E, (byte)0xF8}, ((AuthorityKeyIdentifier)akExtensions[0]).getKeyIdentifier())) {
                        return this.getNotBefore().before(new GregorianCalendar(2015, 2, 1).getTime());
                    }
                } catch (Exception ex) {
                    // Errors while reading the key identifier are only logged, and the method then
                    // returns false.
                    Logger.logWarning("Could not get authority key ID from possible Aerztekammer SH CA certificate: " + ex.getMessage());
                }
            }
        }
        return false;
    }


        /**
     * The subject key identifier, or null when the certificate has none or it cannot be read.
     */
    public byte[] getKeyId() {
        // Turns any ParseException, such as several identifiers or an unreadable value, into null
        // after a verbose log. null therefore covers both an absent and an unreadable identifier.
        try {
            return getSubjectKeyIdentifier();
        } catch (ParseException e) {
            Logger.logVerbose("Subject key identifier of " + getSubjectText() + " not readable: " + e);
            return null;
        }
    }

    /**
     * The end of the validity period.
     */
    public Date getValidUntil() {
        return getNotAfter();
    }

/**
     * Try to get the certificate's subject key identifier. 
     * @return The subject key identifier, or null if the certificate has none.
     * @throws ParseException Various errors.
     */
    public byte[] getSubjectKeyIdentifier() throws ParseException {
        byte[] ids = null;
        
        CertificateExtension[] skiCertificateExtensions = this.getExtensions(Asn1ObjectId.of(Asn1ObjectId.SUBJECT_KEY_IDENTIFIER));
        
        if (skiCertificateExtensions != null) {
            // Exactly one subject key identifier extension is allowed; more than one throws.
            if (skiCertificateExtensions.length != 1) {
                throw new ParseException("Certificate contains several subject identifiers.", 0);
            }
            try {
                // Any exception, including a failed cast to AuthorityKeyIdentifier2, is rethrown
                // as a ParseException at offset 0.
                ids = ((AuthorityKeyIdentifier2)skiCertificateExtensions[0]).getKeyIdentifier();
            } catch (Exception ioe) {
                throw new ParseException("Could not parse subject identifier: " + ioe.getMessage(), 0);
            }
        }
        return ids;
    }


    /**
     * Must be set before buildTbsCertificate runs, where it replaces the NULL parameter of the TBS
     * signature algorithm.
     */
    public void setRsaPssParams(RsaPssParams tbsRsaPssParams) {
        this.tbsRsaPssParams = tbsRsaPssParams;
    }


    /**
     * Setting this stops buildTbsCertificate from deriving the algorithm from the digest.
     */
    public void setTbsSignatureAlgorithm(Asn1ObjectId tbsSignatureAlgorithm) {
        this.tbsSignatureAlgorithm = tbsSignatureAlgorithm;
    }


    /** Id of the trusted CA entry this certificate was loaded from, null if none. */
    private Long trustedCaId;

    public Long getTrustedCaId() {
        return this.trustedCaId;
    }

    public void setTrustedCaId(Long trustedCaId) {
        this.trustedCaId = trustedCaId;
    }

    /** The date this certificate was revoked, as its holder's record states; null if not revoked. */
    private Date revocationDate;

    public Date getRevocationDate() {
        return this.revocationDate;
    }

    public void setRevocationDate(Date revocationDate) {
        this.revocationDate = revocationDate;
    }

    /**
     * The accessors from here on delegate to the methods above and add no logic of their own.
     */
    public byte[] getModulusBytes() {
        return getRsaModulus();
    }

    public byte[] getModulus() {
        return getRsaModulus();
    }

    public byte[] getExponentBytes() {
        return getPublicExponent();
    }

    public byte[] getRsaPublicExponent() {
        return getPublicExponent();
    }

    /** RSA modulus length in bytes. */
    public int getModulusLength() {
        return getKeyByteLength();
    }

    public EcContentSigner getEcKey() {
        return getEcPublicKey();
    }

    public EcContentSigner getEcSigner() {
        return getEcPublicKey();
    }

    public byte[] getPublicKeyBytes() {
        return getPublicKeyEncoded();
    }

    public DistinguishedName getSubjectName() {
        return getSubject();
    }

    public DistinguishedName getIssuerDN() {
        return getIssuer();
    }

    /** The subject common name. */
    public String getName() {
        return getSubjectCommonName();
    }

    public String getSubjectText() {
        return null == getSubject() ? null : getSubject().toDisplayString();
    }

    /** The DNS names of the subject alternative names. */
    public String[] getSubjectNames() {
        return getDnsNames();
    }

    public PersonalAttributes getPersonalAttributes() {
        return getSubjectDirectoryAttributes();
    }

    public String getCps() {
        return getPolicyQualifierIds();
    }

    public String getAdmission() {
        return getAdmissionDetails();
    }

    public String getAdmissions() {
        return getAdmissionDetails();
    }

    public byte[] getSignatureValue() {
        return getSignature();
    }

    public Asn1ObjectId getSignatureAlgOid() {
        return getSignatureAlgorithm();
    }

    /** The hash algorithm of the signature of this certificate. */
    public Digest getHashAlgorithm() {
        return getKeyParams();
    }

    /** The hash of the signature of this certificate. */
    public Digest getSignatureDigest() {
        return getKeyParams();
    }

    /** Bit length of the issuer key, known once the signature was verified; -1 before. */
    public int getIssuerKeyBitLength() {
        return getSigBitLength();
    }

    /** The DER encoding of the TBSCertificate, the part the issuer signs. */
    public byte[] encodeToBeSigned() throws IOException {
        // Returns the DER bytes without hashing, unlike getTbsBytes. As a side effect of the
        // build, publicKeyEncoded is refreshed.
        return buildTbsCertificate().getEncoded();
    }

    /** RSA-PSS parameters of the outer signature algorithm. */
    public void setSignatureParameters(RsaPssParams params) {
        // getDerSequence writes these check parameters as the outer algorithm parameters, in place
        // of NULL.
        setCheckParams(params);
    }

    /** Subject and issuer name are the same. */
    public boolean isSelfIssued() {
        // Names count as equal when compareTo returns 0; a missing subject or issuer gives false.
        return null != getSubject() && null != getIssuer() && 0 == getSubject().compareTo(getIssuer());
    }

    /** Self-issued, and the signature verifies with the own key. */
    public boolean isSelfSigned() {
        return isSelfIssued() && isSignedBy(this);
    }

    /**
     * The issuer name is the subject of issuerCert and the signature verifies with its key; any
     * failure to verify (unsupported or unsuitable algorithm, bad encoding) counts as not signed.
     */
    public boolean isSignedBy(X509CertImpl issuerCert) {
        // issuerCert must be non-null. A name mismatch returns false before verify is tried.
        if (null == getIssuer() || null == issuerCert.getSubject() || 0 != getIssuer().compareTo(issuerCert.getSubject())) {
            return false;
        }
        try {
            return verify(issuerCert);
        } catch (IOException | CertException | ParseException | RuntimeException e) {
            Logger.logVerbose("Signature of " + getSubjectText() + " not verified: " + e);
            return false;
        }
    }

    public byte[] getEncodedPublicKeyInfo() {
        // Rebuilds the subjectPublicKeyInfo from the stored algorithm, parameters and encoded key.
        // publicKeyEncoded is filled only by parsing or by buildTbsCertificate, and
        // getPublicKeyAlgorithm throws while no algorithm is set.
        Asn1Sequence obj = new Asn1Sequence(true);
        obj.addElement(new AlgorithmIdentifier(this.getPublicKeyAlgorithm(), this.publicKeyParams));
        obj.addElement(new AsnBitString((byte) 0, this.getPublicKeyEncoded()));
        return obj.getEncoded();
    }
}

package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * CMS signed data container.
 */
public class ArchiveSignedData extends ContentInfo implements Profile {

    /**
     * parseSignedData sets this in every constructor. Almost every Profile method delegates to it.
     */
    protected SignedData signedData;
    
    /**
     * Create a signed data structure out of some content.
     * 
     * @param content the content data. May be <code>null</code>.
     * @param contentType content type. If <code>null</code>, the <code>id-data</code> is
     *      used.
     * @throws ParseException on a parsing error.
     */
    public ArchiveSignedData(byte[] content, Asn1ObjectId contentType) throws ParseException    {
        // The content is left null here. The tagged [0] SignedData is appended below, and
        // parseSignedData then derives signedData from contentSeq instead of using sd directly.
        super(Asn1ObjectId.of(Asn1ObjectId.ID_SIGNED_DATA), null);
        if (null == contentType)	{
        	contentType = Asn1ObjectId.of(Asn1ObjectId.ID_DATA);
        }
        // A null content leaves the encapsulated content absent, so the content is detached.
        ContentInfo contentInfo = new ContentInfo(contentType, (null != content) ? new AsnOctetString(content) : null);
        // The set starts empty. buildSignerInfo adds each digest algorithm as it is used.
        DigestAlgorithmSet daSet = new DigestAlgorithmSet();
        SignedData sd = new SignedData(daSet, contentInfo);
        contentSeq.addElement(new Asn1TaggedObject(sd, 0, false));
        parseSignedData();
    }
	
    /**
     * Parses the ASN1 encoded signed data from an input stream.
     * 
     * @param in the input stream.
     * @throws IOException on IO errors.
     * @throws ParseException on parsing errors.
     */
    public ArchiveSignedData(InputStream in) throws IOException, ParseException	{
        super(in);
        parseSignedData();
    }
	
	/**
	 * Parse an ArchiveSignedData out of a byte block.
	 * 
	 * @param data the byte block.
	 * @throws IOException IO problem.
	 * @throws ParseException parsing error.
	 */
	public ArchiveSignedData(byte[] data) throws IOException, ParseException	{
		this(new ByteArrayInputStream(data));
	}

	/* (non-Javadoc)
	 * @see seltato.Profile#addCertificate(seltato.AbstractCertificate, int)
	 */
	@Override
	public void addCertificate(AbstractCertificate c, int index) throws ParseException {
		// A null certificate is ignored without an error.
		if (null != c)	{
		    signedData.addCertificate(c);
		}
	}

	/* (non-Javadoc)
	 * @see seltato.Profile#addSignerCertificate(seltato.X509CertImpl)
	 */
	@Override
	public void addSignerCertificate(X509CertImpl signerCert) {
		signedData.addSignerCertificate(signerCert);
	}

	/* (non-Javadoc)
     * @see seltato.Profile#addOcsp(seltato.OcspResponse, int)
     */
    @Override
    public void addOcsp(OcspResponse ocspResponse, int index) {
        signedData.addOcspResponse(ocspResponse);
    }
    
    /* (non-Javadoc)
     * @see seltato.Profile#addCrl(seltato.CertificateRevocationList, int)
     */
    @Override
    public void addCrl(CertificateRevocationList crl, int index)    {
        signedData.addCrl(crl);
    }

    /* (non-Javadoc)
     * @see seltato.Profile#hashData(byte[], int)
     */
    @Override
    public byte[] hashData(byte[] serial, int index) {
        return signedData.getOcspResponseFor(serial);
    }

    /* (non-Javadoc)
     * @see seltato.Profile#getCrlDigests(int)
     */
    @Override
    public byte[][] getCrlDigests(int index) {
        return signedData.getOcspResponses();
    }

    /* (non-Javadoc)
     * @see seltato.Profile#getOcspResponses(int)
     */
    @Override
    public CertificateRevocationList[] getOcspResponses(int index) {
        return signedData.getCrls();
    }

    /**
     * Add a timestamp to a signed data.
     * 
     * @param timeStamp the timestamp token.
     * @param index the index of the signer info.
     * @throws ParseException parsing problem.
     */
    @Override
    public void addTimeStamp(TimeStampToken timeStamp, int index)  throws ParseException   {
        signedData.addSignerAttribute(timeStamp, index);
        contentSeq.replaceElement(new Asn1TaggedObject(signedData, 0, false), 1);
    }

    /**
     * Hand an unsigned timestamp token over to the signed data.
     * 
     * @param timeStamp the timestamp token.
     * @param index the index of the signer info.
     * @throws ParseException parsing problem.
     */
    @Override
    public void addUnsignedTimeStamp(TimeStampToken timeStamp, int index)  throws ParseException   {
        addTimeStamp(timeStamp, index);
    }

    /* (non-Javadoc)
     * @see seltato.Profile#getCertificateAt(int)
     */
    @Override
    public X509CertImpl getCertificateAt(int index) throws ParseException {
        return signedData.getSignerCertificate(index);
    }

    /* (non-Javadoc)
     * @see seltato.Profile#getSignatureBytes(int)
     */
    @Override
    public byte[] getSignatureBytes(int index) throws ParseException {
        return getArchiveTimestamp(index).getSignatureBytes();
    }

    /**
     * Get the message digest of a signer info.
     * 
     * @param index the index in signed data.
     * @return the message digest.
     * @throws ParseException on a parsing problem.
     */
    @Override
    public Digest getMessageDigest(int index) throws ParseException    {
        return getArchiveTimestamp(index).getDigest();
    }

    /* (non-Javadoc)
     * @see seltato.Profile#getSignerInfo(int)
     */
    @Override
    public ExpirationDates getSignerInfo(int index) throws ParseException {
        return signedData.getSignatureExpirationDates(index);
    }

    /**
     * Get an embedded ASN1 data object as a signer info.
     * 
     * @param index the index of the signer info to get.
     * @return the signer info.
     */
    public SignerInfo getArchiveTimestamp(int index)   {
        return signedData.getSignerInfo(index);
    }

    /* (non-Javadoc)
	 * @see seltato.Profile#getSignerCount()
	 */
	@Override
	public int getSignerCount() {
		return signedData.getSignerCount();
	}

	/**
     * Returns the signing time of a signer info.
     * 
     * @param index index of the signer info.
     * @return the date/time of the signature
     * @throws ParseException on a parsing error.
     */
    @Override
    public Date getTimestampDate(int index) throws ParseException   {
        return signedData.getSignerInfo(index).getSigningTime();
    }
    
    /* (non-Javadoc)
	 * @see seltato.Profile#getSignerName(int)
	 */
	@Override
	public String getSignerName(int index) throws ParseException {
	    return signedData.getSignerInfo(index).getSignerName();
	}

	/**
     * Get the digest algorithm used by this signature.
     * 
     * @param index index of the signer info.
     * @return the digest algorithm.
     * @throws ParseException on a parsing error.
     */
    @Override
    public String getDigestAlgorithm(int index) throws ParseException   {
        return signedData.getSignerInfo(index).getDigestAlgorithmName();
    }

    /**
     * Get the signature algorithm used by the signed block.
     * 
     * @param index index of the signer info.
     * @return the signature algorithm name.
     * @throws ParseException on a parsing error.
     */
    @Override
    public String getSignatureAlgorithmName(int index) throws ParseException   {
    	return signedData.getSignerInfo(index).getSignatureAlgorithmName();
    }
    
    /**
     * Get the signature bytes of a signer info.
     * 
     * @param index index of the signer info.
     * @return the signature bytes.
     * @throws ParseException on a parsing error.
     */
    public byte[] getHashBytes(int index) throws ParseException   {
        return signedData.getSignerInfo(index).getSignatureBytes();
    }

    /**
     * Return the content type name of a signer info.
     * 
     * @param index index of the signer info.
     * @return the content type string.
     * @throws ParseException on a parsing error.
     */
    @Override
    public String getContentType(int index) throws ParseException {
        return signedData.getSignerInfo(index).getContentTypeName();
    }

    /* (non-Javadoc)
     * @see seltato.Profile#getAttributeStrings(int)
     */
    @Override
    public String[] getAttributeStrings(int index) {
        // Any exception, including a bad index, is logged and turned into a null result.
        try {
        	X509CertImpl signerCert = getCertificateAt(index);
            return mergeAttributes(signerCert, getRevocationsFor(signerCert, index));
        } catch (Exception e) {
            Logger.logException(e);
            return null;
        }
    }
    
    /**
     * Merge the attribute and AC information of a certificate.
     * 
     * @param signerCert the signer certificate.
     * @param acs the attribute certificates. May be null.
     * @return the attributes as string array.
     */
    public static String[] mergeAttributes(X509CertImpl signerCert, List<AttributeCertificate> acs) {
        // The result is null only if the certificate and every attribute certificate give null.
        // For example, 2 strings from the certificate plus an AC with 1 and an AC with null give 3
        // strings.
        String[] strings = extractAttributes(signerCert);
        if (null != acs) {
        	for (AttributeCertificate ac : acs) {
                String[] acAtrs = extractAttributes(ac);
                if (null != acAtrs) {
                    if (null == strings) {
                        strings = acAtrs;
                    } else	{
                        strings = ByteUtils.concat(strings, acAtrs);
                    }
                }
            }
        }
        return strings;
    }


    /**
     * Extract the attribute and QC information of a certificate.
     * 
     * @param cert the certificate.
     * @return the attributes as string array, or <code>null</code> if there are none and the
     *      certificate is no CA.
     */
    public static String[] extractAttributes(AbstractCertificate cert) {
        // Each extension group is read in turn. An exception stops the remaining groups, but the
        // strings collected so far are still returned.
        boolean ca = false;
        List<String> attributes = new ArrayList<> ();

        try {
            CertificateExtension[] extensions = cert.getExtensionsByOid(Asn1ObjectId.of(Asn1ObjectId.BASIC_CONSTRAINTS));
            if (null != extensions) {
                for (CertificateExtension extension : extensions) {
                    // ca is ORed over all basic constraints extensions, so one CA flag is enough.
                    ca |= ((BasicConstraints) extension).getCa();
                }
            }
            extensions = cert.getExtensionsByOid(Asn1ObjectId.of(Asn1ObjectId.SUBJECT_DIRECTORY_ATTRIBUTES));
            if (null != extensions) {
                for (CertificateExtension extension : extensions) {
                    attributes.add(extension.toString());
                }
            }
            extensions = cert.getExtensionsByOid(Asn1ObjectId.of(Asn1ObjectId.ADMISSIONS));
            if (null != extensions) {
                for (CertificateExtension extension : extensions) {
                    attributes.add(extension.toString());
                }
            }
            extensions = cert.getExtensions(Asn1ObjectId.of(Asn1ObjectId.QC_STATEMENTS));
            if (null != extensions) {
                for (CertificateExtension extension : extensions) {
                    // Only the PKI disclosure statement of the QC statements is reported.
                    // Statements without one add nothing.
                    MonetaryValue pkiDisclosure = ((QcStatements) extension).getPkiDisclosure();
                    if (null != pkiDisclosure) {
                        attributes.add(pkiDisclosure.toString());
                    }
                }
            }
            extensions = cert.getExtensionsByOid(Asn1ObjectId.of(Asn1ObjectId.RESTRICTION));
            if (null != extensions) {
                for (CertificateExtension extension : extensions) {
                    attributes.add(extension.toString());
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        // A CA with no attributes gets an empty array, not null. For example, a CA with none gives
        // length 0, and a non-CA with none gives null.
        return (!attributes.isEmpty() || ca ? attributes.toArray(new String[0]) : null);
    }

    /* (non-Javadoc)
     * @see seltato.Profile#getAlgorithmName(int)
     */
    @Override
    public String getAlgorithmName(int index) throws ParseException {
        return signedData.getSignerInfo(index).getAlgorithmName();
    }

    /* (non-Javadoc)
	 * @see seltato.Profile#getEncodedData()
	 */
	@Override
	public byte[] getEncodedData() throws IOException {
		return signedData.getContentInfo().getContentBytes();
	}
	
    /** Same as {@link #buildSignedData()}. */
    public byte[] encode() {
        return getEncoded();
    }

    /** The DER encoding of the whole structure with its certificates, as in a p7b file. */
    public byte[] buildSignedData() {
        return getEncoded();
    }

    /** The signed content embedded in the signature, or null if it is detached. */
    public byte[] getSignedContent() throws IOException {
        return getEncodedData();
    }

    /* (non-Javadoc)
     * @see seltato.Profile#getContentDigestAt(int)
     */
    @Override
    public byte[] getContentDigestAt(int index) throws IOException {
        // getEncodedContent, getContentDigestAt and getEncodedData all return the encapsulated
        // content bytes. The index is ignored.
        return getEncodedData();
    }

    /* (non-Javadoc)
     * @see seltato.Profile#getAttributeBytes(int)
     */
    @Override
    public byte[] getAttributeBytes(int index) throws IOException, ParseException   {
        return signedData.getSignerInfo(index).getEncodedSignedAttributes();
    }

    /* (non-Javadoc)
     * @see seltato.Profile#getEncodedContent(int)
     */
    @Override
    public byte[] getEncodedContent(int index) throws IOException   {
        return getContentDigestAt(index);
    }

    /* (non-Javadoc)
     * @see seltato.Profile#hasCertificates()
     */
    @Override
    public boolean hasCertificates() {
        try {
            return null != signedData.getContentInfo().getContentBytes();
        } catch (IOException e) {
            throw new IllegalStateException("The content of the signed data cannot be read: " + e.getMessage(), e);
        }
    }

    /* (non-Javadoc)
     * @see seltato.Profile#isTimestamped(int)
     */
    @Override
    public boolean isTimestamped(int index) {
        return signedData.getSignerInfo(index).isTimestamped();
    }
    
    /* (non-Javadoc)
	 * @see seltato.Profile#getRevocationTime(int)
	 */
	@Override
	public Date getRevocationTime(int index) {
	    return signedData.getSignerInfo(index).getRevocationTime();
	}

	/* (non-Javadoc)
	 * @see seltato.Profile#getTimeStampTokens(int)
	 */
	@Override
	public TimeStampToken[] getTimeStampTokens(int index) {
		return signedData.getSignerInfo(index).getTimeStampTokens();
	}

	/* (non-Javadoc)
	 * @see seltato.Profile#getArchiveTimeStamps(int)
	 */
	@Override
	public TimeStampToken[] getArchiveTimeStamps(int index) {
		return signedData.getSignerInfo(index).getArchiveTimeStamps();
	}

	/**
	 * Get the archive timestamp v3 attributes of a signer info
	 * 
	 * @param index the index in the signer infos.
	 * @return the archive timestamp v3 attributes.
	 */
	private final ArchiveTimeStampV3Attribute[] getHashIndexes(int index)    {
	    return signedData.getSignerInfo(index).getArchiveTimeStampsV3();
	}

	/* (non-Javadoc)
	 * @see seltato.Profile#getHashIndexTimeStamps(int)
	 */
	@Override
	public TimeStampToken[] getHashIndexTimeStamps(int index) {
	    // Returns null when there are no v3 archive timestamps. Otherwise the tokens are in the
	    // same order as the attributes.
	    ArchiveTimeStampV3Attribute[] ats = getHashIndexes(index);
	    if (null == ats)   {
	        return null;
	    }
	    TimeStampToken[] ts = new TimeStampToken[ats.length];
	    for (int i = 0; i < ats.length; i++)    {
	        ts[i] = ats[i].getTimeStampToken();
	    }
	    return ts;
	}

	/*
	 * Checks an ATSHashIndexV3 against the unsigned attributes, the revocation information and
	 * the certificates of the signed data. Every hash in the index must match one of them.
	 */
	@Override
	public boolean validateHashIndex(int signerIndex, int index) throws ParseException   {
	    // Each of the three passes works the same way. It collects the index hashes, removes every
	    // hash matched by an actual value, and fails if any hash is left over. Actual values with
	    // no hash only log a warning.
	    SignerInfo si = signedData.getSignerInfo(signerIndex);
	    AtsHashIndexV3Attribute hashIndex = si.getAtsHashIndex(index);
	    if (null == hashIndex) {
	        throw new ParseException("Cannot find the ATSHashIndexV3 to validate.", 0);
	    }
	    // The same index selects both the hash index and the v3 archive timestamp. A null array or
	    // an out-of-range index throws a runtime exception, not a ParseException.
	    ArchiveTimeStampV3Attribute ats = getHashIndexes(signerIndex)[index];

	    // Get the digest to use with the hash index
	    Digest d = hashIndex.getHashAlgorithm().createDigest();

	    // Collect the unsigned attribute hashes of the index. The unsigned attribute
	    // holding this archive timestamp is skipped.
	    byte[][] hi_xattr = hashIndex.getUnsignedAttributesHashIndex();
	    // Plain byte arrays compare by identity in a HashSet, so each hash is wrapped before
	    // lookup. Duplicate hashes in the index collapse into one entry.
	    Set<BinaryData> xattr = new HashSet<> ();
	    for (byte[] a: hi_xattr)    {
	    	xattr.add(new BinaryData(a));
	    }
	    // xio is the attribute-table position of this archive timestamp's own attribute. It is
	    // skipped below because the index cannot cover itself.
	    int xio = ats.getAttributeIndex();
	    
	    // Check the unsigned attributes of the signer info.
	    AttributeTable usa = si.getUnsignedAttributes();
	    if (null != usa)	{
	        int n = usa.size();
	        for (int i = 0; i < n; i++)	{
	            if (i != xio)	{
	                Attribute xa = usa.getAttribute(i);
	                byte[][] vals = null;
	                // The index decides the granularity. It either hashes each value separately or
	                // hashes the whole encoded attribute as one item.
	                if (hashIndex.hashesEachValue())	{
	                	vals = xa.getEncodedValues();
	                } else {
	                	vals = new byte[1][];
	                	vals[0] = xa.getEncoded();
	                }
	                for (byte[] hv: vals)	{
	    	            // One digest instance is reused for every item, so it is reset before each
	    	            // hash.
	    	            d.reset();
	    	            d.update(hv);
	    	            byte[] digest = d.digest();
	    	            if (xattr.remove(new BinaryData(digest))) {
	    	                Logger.logVerbose("ATSHashIndexV3 protects a certain value of a certain unsigned attribute.");
	    	            } else	{
	    	                Logger.logWarning("ATSHashIndexV3 does not protect a certain value of the unsigned attribute " + xa);
	    	            }
	                }
	            }
	        }
	    }
	    if (!xattr.isEmpty())    {
	        for (BinaryData e : xattr)  {  
	            Logger.logError("ATSHashIndexV3 contains the unsigned attribute value hash " + HexUtil.toHex(e.getBytes()) + " for which the unsigned attribute value is missing in the SignedData.");
	        }
	        // Returning here means the revocation and certificate passes are not run.
	        return false;
	    }

	    // now do the revocation hash indexes...
	    byte[][] hi_revinfo = hashIndex.getRevocationValuesHashIndex();
	    Set<BinaryData> revInfo = new HashSet<> ();
	    for (byte[] ri: hi_revinfo)	{
	    	revInfo.add(new BinaryData(ri));
	    }
	    AsnObject[] revInfos = signedData.getRevocationInfos();
        if (null != revInfos) {
            for (AsnObject r: revInfos)   {
                d.reset();
                d.update(r.getEncoded());
                byte[] digest = d.digest();
                BinaryData bd = new BinaryData(digest);
                if (revInfo.remove(bd))  {
                    Logger.logVerbose("ATSHashIndexV3 protects a piece of revocation information.");
                }  else {
                    Logger.logWarning("ATSHashIndexV3 does not protect the revocation information " + r);
                }
            }
        }
        if (!revInfo.isEmpty())    {
            for (BinaryData e : revInfo)  {  
                Logger.logError("ATSHashIndexV3 contains the revocation info hash " + HexUtil.toHex(e.getBytes()) + " for which the CRL or OCSP response is missing in the SignedData.");
            }
            // Returning here means the certificate pass is not run.
            return false;
        }


        // now do the certificate hash indexes...
	    byte[][] hi_certs = hashIndex.getCertificatesHashIndex();
	    Set<BinaryData> certs = new HashSet<> ();
	    for (byte[] c: hi_certs)	{
	    	certs.add(new BinaryData(c));
	    }
        CertificateSet certSet = signedData.getCertificates();
        if (null != certSet) {
            int n = certSet.size();
            for (int cIdx = 0; cIdx < n; cIdx++)   {
                d.reset();
                AbstractCertificate c = certSet.get(cIdx);
                d.update(c.getEncoded());
                byte[] digest = d.digest();
                BinaryData bd = new BinaryData(digest);
                if (certs.remove(bd))   {
                    Logger.logVerbose("ATSHashIndexV3 protects the certificate issued by " + c.getIssuer().getName() + " with SN=" +c.getSerialNumber());
                } else {
                    Logger.logWarning("ATSHashIndexV3 does not protect the certificate issued by " + c.getIssuer().getName() + " with SN=" +c.getSerialNumber());
                }
            }
        }
        if (!certs.isEmpty())    {
            for (BinaryData e : certs)  {  
                Logger.logError("ATSHashIndexV3 contains the certificate hash " + HexUtil.toHex(e.getBytes()) + " for which the certificate is missing in the SignedData.");
            }
            return false;
        }
        
	    return true;
	}

	/* (non-Javadoc)
	 * @see seltato.Profile#buildHashIndex()
	 */
	@Override
	public AtsHashIndexV3Attribute buildHashIndex() throws ParseException    {
		// Only the first signer info's unsigned attributes go into the index.
		SignerInfo si = signedData.getSignerInfo(0);

		//  The hash index is built with SHA-256.
		Digest d = new Sha256Digest();

		// Determine the hashes of all values of the unsigned attributes of the first signer info.
		byte[][] xattr = null;
		// A Set of byte[] compares by identity, so equal hashes are kept twice. The array order
		// follows HashSet iteration, not the attribute order.
		Set<byte[]> sattr = new HashSet<> ();
		AttributeTable usa = si.getUnsignedAttributes();
		if (null != usa)	{
		    int n = usa.size();
		    for (int i = 0; i < n; i++)	{
		        Attribute xa = usa.getAttribute(i);
		        // Every value is hashed separately, so the index built here is per-value.
		        byte[][] vals = xa.getEncodedValues();
		        for (byte[] a: vals)	{
	                d.reset();
	                d.update(a);
	                sattr.add(d.digest());
		        }
		    }
		}
		xattr = sattr.toArray(new byte[0][]);

		// Determine the hashes of all revocation information elements of
        // the SignedData.
		byte[][] revInfo = null;
		Set<byte[]> srevInfo = new HashSet<> ();
        AsnObject[] revInfos = signedData.getRevocationInfos();
        if (null != revInfos) {
            for (AsnObject r: revInfos)   {
                d.reset();
                d.update(r.getEncoded());
                srevInfo.add(d.digest());
            }
        }
		revInfo = srevInfo.toArray(new byte[0][]);
		
        //  Determine the hashes of all certificates of the SignedData.
		byte[][]    certs   = null;
		Set<byte[]> scerts = new HashSet<> ();
        CertificateSet certSet = signedData.getCertificates();
        if (null != certSet) {
            int n = certSet.size();
            for (int cIdx = 0; cIdx < n; cIdx++)   {
                d.reset();
                AbstractCertificate c = certSet.get(cIdx);
                d.update(c.getEncoded());
                scerts.add(d.digest());
            }
        }
		certs = scerts.toArray(new byte[0][]);

		// The same SHA-256 digest instance is passed on after its last reset and digest.
		return new AtsHashIndexV3Attribute(d, certs, revInfo, xattr);
	}

    /* (non-Javadoc)
     * @see seltato.Profile#computeHashForIndex(int, byte[], int)
     */
    @Override
    public byte[] computeHashForIndex(int hia, byte[] def, int signerIndex) throws ParseException   {
        // The encapsulated content type OID is what is passed as algoId.
        Asn1ObjectId algoId = signedData.getContentInfo().getContentTypeOid();
    	SignerInfo si = signedData.getSignerInfo(signerIndex);
    	return si.computeHashForIndex(hia, algoId, def);
    }

    /* (non-Javadoc)
	 * @see seltato.Profile#computeHashWithIndex(seltato.AtsHashIndexV3Attribute, byte[], int)
	 */
	@Override
	public byte[] computeHashWithIndex(AtsHashIndexV3Attribute ahi, byte[] def, int signerIndex) {
		Asn1ObjectId algoId = signedData.getContentInfo().getContentTypeOid();
	    SignerInfo si = signedData.getSignerInfo(signerIndex);
	    return si.computeHashWithIndex(ahi, algoId, def);
	}

	/* (non-Javadoc)
	 * @see seltato.Profile#hasLongTermFlag(int)
	 */
	@Override
	public boolean hasLongTermFlag(int index) {
		// Always false for this container.
		return false;
	}

	/* (non-Javadoc)
	 * @see seltato.Profile#checkDefaultAlgorithm()
	 */
	@Override
	public void checkDefaultAlgorithm() throws ParseException {
		checkAlgorithmOid(Asn1ObjectId.ID_DATA);		
	}

	/**
	 * Check whether the content type of the encapsulated content is a specific one.
	 * 
	 * @param alOid the expected OID.
	 * @throws ParseException if not.
	 */
    protected void checkAlgorithmOid(byte[] alOid) throws ParseException {
    	Asn1ObjectId a = signedData.getContentInfo().getContentTypeOid();
    	// A mismatch throws, and the message includes the actual OID.
    	if (!a.matches(alOid))	{
    		throw new ParseException(MessageCatalog.getMessage(90000112) + a, 0);
    	}
	}

	/**
     * Builds a signer info for the content, placing the signer certificate into the signed data.
     * 
     * @param afterSign if <code>true</code>, signed attributes are built and signed, otherwise
     *            the encoded content is signed.
     * @param messageHash the precomputed message hash. May be <code>null</code> to compute it from
     *            the content; must be <code>null</code> if content is present.
     * @param md digest for content
     * @param rsaPss use RSASSA-PSS as the signature algorithm.
     * @param subject subject for signing
     * @param signingTime time of the signature. May be <code>null</code> to omit.
     * @param acs attribute certificates. May be <code>null</code>.
     * @param archPred first value of the signature creator product attribute.
     * @param revPred second value of the signature creator product attribute.
     * @return the signer object
     * @throws IOException if the subject is missing.
     * @throws ParseException on a parsing error.
     */
    public SignerInfo buildSignerInfo(boolean afterSign, byte[] messageHash, Digest md, boolean rsaPss, X509CertImpl subject, Date signingTime, AttributeCertificate[] acs, String archPred, String revPred) throws IOException,  ParseException {
        return buildSignerInfo(afterSign, messageHash, md, rsaPss, subject, true, signingTime, acs, null, false, null, archPred, revPred);
    }
	

    /** Same as the 13-argument buildSignerInfo below. */
    public SignerInfo createSignerInfo(boolean afterSign, byte[] messageHash, Digest md,
            boolean rsaPss, X509CertImpl subject, boolean useSubject, Date signingTime, AttributeCertificate[] acs,
            String naturalPersonPredicate, boolean useCapabilities, X509CertImpl issuerCert, String archPred, String revPred) throws IOException, ParseException {
        return buildSignerInfo(afterSign, messageHash, md, rsaPss, subject, useSubject, signingTime, acs,
                naturalPersonPredicate, useCapabilities, issuerCert, archPred, revPred);
    }

    /**
     * Build a signer info for a content in this container.
     * @param afterSign if <code>true</code>, signed attributes are built and signed, otherwise
     *      the encoded content is signed.
     * @param messageHash the precomputed message hash. May be <code>null</code> to compute it from
     *      the content; must be <code>null</code> if content is present.
     * @param md the digest to use.
     * @param rsaPss use RSASSA-PSS as the signature algorithm.
     * @param subject the signer certificate.
     * @param useSubject add the signer certificate to the signed data.
     * @param signingTime the date/time of the signature. May be <code>null</code>.
     * @param acs zero or more attribute certificates. May be <code>null</code>.
     * @param naturalPersonPredicate value of the friendly name attribute. May be <code>null</code>.
     * @param useCapabilities add the capabilities attribute.
     * @param issuerCert certificate referenced by the key preference attribute. May be <code>null</code>.
     * @param archPred first value of the signature creator product attribute.
     * @param revPred second value of the signature creator product attribute.
     * @return the freshly generated signer info.
     * @throws IOException if the subject is missing.
     * @throws ParseException any parsing issue.
     */
    public SignerInfo buildSignerInfo(boolean afterSign, byte[] messageHash, Digest md,
            boolean rsaPss, X509CertImpl subject, boolean useSubject, Date signingTime, AttributeCertificate[] acs,
            String naturalPersonPredicate, boolean useCapabilities, X509CertImpl issuerCert, String archPred, String revPred) throws IOException, ParseException {
        // A null subject fails before signedData is changed at all.
        if (null == subject)    {
            throw new IOException("Subject missing.");
        }
        byte[] content = getEncodedData();
        // A precomputed hash is only accepted for detached content. Otherwise the hash is computed
        // over the content.
        if (null != messageHash)  {
            if (null != content) {
                throw new ParseException("Do not set messageHash if digested data are set.", 0);
            }
        } else {
            messageHash = SignedData.computeDigest(md, content, null);
        }
        
        // Add the signer certificate to the SignedData
        if (useSubject)   {
            // The certificate is added before the signer info exists, so it stays in signedData
            // even if a later step throws.
            signedData.addCertificate(subject);
        }

        IssuerAndSerial ias = new IssuerAndSerial(subject.getIssuer(), subject.getSerialNumber());

        // Never transmit double digest algorithms...
        AlgorithmIdentifier aid = new AlgorithmIdentifier(md.getAlgorithmOid(), AsnNull.INSTANCE);
        DigestAlgorithmSet das = signedData.getDigestAlgorithms();
        boolean found = false;
        // Equality on the algorithm identifier keeps each digest algorithm once. For example, two
        // SHA-256 signers leave a single entry in the set.
        for (int i = 0; !found && (i < das.size()); i++) {
            AlgorithmIdentifier ai = das.get(i);
            if (ai.equals(aid))  {
                found = true;
            }
        }
        if (!found)  { 
            das.add(aid);
        }
        AttributeTable attr = null;
        // Without afterSign, attr stays null and the signature covers the digest of the raw
        // content.
        byte[] data = content;
        if (afterSign) {
            attr = new AttributeTable();

            // the content type of the signed block.
            Asn1Sequence seq = new Asn1Sequence(false);
            // The content type attribute is always id-data, whatever the encapsulated content type
            // is.
            seq.addElement(Asn1ObjectId.of(Asn1ObjectId.ID_DATA));
            attr.addAttribute(new Attribute(Asn1ObjectId.of(Asn1ObjectId.ID_CONTENT_TYPE), seq));

            // the message hash.
            seq =new Asn1Sequence(false);
            seq.addElement(new AsnOctetString(messageHash));
            attr.addAttribute(new Attribute(Asn1ObjectId.of(Asn1ObjectId.ID_MESSAGE_DIGEST), seq));

            // the signing time.
            if (null != signingTime)    {
                seq = new Asn1Sequence(false);
                seq.addElement(new Asn1Time(signingTime, false));
                attr.addAttribute(new Attribute(Asn1ObjectId.of(Asn1ObjectId.ID_SIGNING_TIME), seq));
            }

            // the signer certificate.
            SigningCertificateAttribute certAtt = new SigningCertificateAttribute(new AbstractCertificate[]{subject});
            attr.addAttribute(certAtt);
            
            // Optional attributes - the attribute certificates.
            if ((null != acs) && (acs.length > 0))    {
                AttributeCertificatesAttribute ac = new AttributeCertificatesAttribute(acs);
                attr.addAttribute(ac);
            }

            // This builds one set value holding a sequence of two single-OID sequences, one for
            // signature and one for digest.
            if (useCapabilities) {
                // A set holding a sequence of two single OID sequences.
                seq = new Asn1Sequence(false);

                final Asn1Sequence signPol = new Asn1Sequence(true);
                final Asn1ObjectId oidSig = Asn1ObjectId.of(Asn1ObjectId.SIGNATURE_CAPABILITY);
                final Asn1Sequence spOidIa = new Asn1Sequence(true);
                spOidIa.addElement(oidSig);
                final Asn1ObjectId oidDid = Asn1ObjectId.of(Asn1ObjectId.DIGEST_CAPABILITY);
                final Asn1Sequence spOidDid = new Asn1Sequence(true);
                spOidDid.addElement(oidDid);
                signPol.addElement(spOidIa);
                signPol.addElement(spOidDid);

                seq.addElement(signPol);
                attr.addAttribute(new Attribute(Asn1ObjectId.of(Asn1ObjectId.SMIME_CAPABILITIES), seq));
            }

            if (null != issuerCert)   {
                // Reference the certificate by issuer and serial number
                seq = new Asn1Sequence(false);
                IssuerAndSerial issuerAndSerial = new IssuerAndSerial(issuerCert.getIssuer(), issuerCert.getSerialNumber());
                Asn1TaggedObject partialIssuer = new Asn1TaggedObject(issuerAndSerial, 0, true);
                seq.addElement(partialIssuer);
                attr.addAttribute(new Attribute(Asn1ObjectId.of(Asn1ObjectId.ENCRYPTION_KEY_PREFERENCE), seq));

                // The referenced certificate is also added to signedData.
                signedData.addCertificate(issuerCert);
            }
            
            // the human readable name.
            if (null != naturalPersonPredicate) {
                seq = new Asn1Sequence(false);
                seq.addElement(new AsnBmpString(naturalPersonPredicate));
                attr.addAttribute(new Attribute(Asn1ObjectId.of(Asn1ObjectId.FRIENDLY_NAME), seq));
            }
            
            // the signature creator product.
            if ((null != archPred) && (null != revPred)) {
                SignatureCreatorProduct verInformation = new SignatureCreatorProduct(archPred, revPred);
                attr.addAttribute(verInformation);
            }
    
            // The encoded attribute table replaces the content as the data to be signed. The
            // messageDigest attribute above already binds it to the content.
            data = attr.getEncoded();
        }
		    
        // Choose the signature algorithm according to the type of key and the digest.
        EcContentSigner ecSigner = subject.getEcSigner();
        byte[] sigAlgOid = null;
        AsnObject  sigParams = null;
        // A certificate with an EC signer gets the ECDSA OID that matches the digest, with the
        // curve OID as parameters. Every other certificate gets an RSA OID with NULL parameters.
        if (null != ecSigner) {
            sigAlgOid = md.getEcdsaAlgorithm().getOid();
            sigParams = Asn1ObjectId.of(ecSigner.getDomainParameters().getCurveOid());
        }  else {
            if (md instanceof Sha1Digest)   {
                sigAlgOid = Asn1ObjectId.SHA1_WITH_RSA;
            } else if (md instanceof Md5Digest) {
                sigAlgOid = Asn1ObjectId.RSA_ENCRYPTION;
            } else {
                sigAlgOid = Asn1ObjectId.RSA_ENCRYPTION;
            }
            sigParams = AsnNull.INSTANCE;
        }
            
        AlgorithmIdentifier sigAid;
        // When rsaPss is set, the algorithm chosen above is not used.
        if (rsaPss)	{
            // The salt length equals the digest length, for example 32 bytes for SHA-256.
            int saltLength = md.getDigestLength();
            sigAid = new AlgorithmIdentifier(Asn1ObjectId.of(Asn1ObjectId.RSASSA_PSS), new RsaPssParams(md.getAlgorithmOid(), saltLength));
        }	else	{
	        sigAid = new AlgorithmIdentifier(Asn1ObjectId.of(sigAlgOid), sigParams);
        }
		    
        // Version 1 with an empty signature. attachArchiveTimeStamp fills the signature in later.
        SignerInfo si = new SignerInfo(
                1,
                ias,
                aid,
                attr,
                sigAid,
                new AsnOctetString(new byte[0]),
                null);

        // Digest the data to be signed.
        data = SignedData.computeDigest(md, data, null);
        // The signer receives the digest of the data, not the data itself.
        si.setDigestToSign(data);
        return si;
    }

    /**
     * Store the signature in the signer info and add the signer info to the signed data.
     * 
     * @param si the signer info.
     * @param tspv the raw signature bytes.
     * @throws ParseException on a parsing error.
     */
    public void attachArchiveTimeStamp(SignerInfo si, byte[] tspv)    throws ParseException   {
        // A raw ECDSA signature must be DER-encoded before it is stored. Other algorithms pass
        // through unchanged.
        tspv = computeArchiveHash(si, tspv);
        
        si.setSignature(new AsnOctetString(tspv));
        signedData.addSignerInfo(si);
        // Element 1 of contentSeq is replaced so that getEncoded reflects the signer info that was
        // just added.
        contentSeq.replaceElement(new Asn1TaggedObject(signedData, 0, false), 1);
    }
    
    /**
     * Add a signer info to the signed data.
     * 
     * @param ats the signer info.
     * @throws ParseException on a parsing error.
     */
    public void addArchiveTimeStamp(SignerInfo ats)  throws ParseException    {
        // Unlike attachArchiveTimeStamp, this does not replace the element in contentSeq.
        signedData.addSignerInfo(ats);
    }
    
    /**
     * Encode a raw ECDSA signature as a sequence of the integers R and S. Signatures of other
     * algorithms are returned unchanged.
     * 
     * @param si the signer info.
     * @param tspv the raw signature bytes.
     * @return the encoded signature.
     * @throws ParseException on a parsing error.
     */
    public static byte[] computeArchiveHash(SignerInfo si, byte[] tspv) throws ParseException   {
        Asn1ObjectId digestAlgoId = si.getSignatureAlgorithm().getAlgorithm();
        if (digestAlgoId.matches(Asn1ObjectId.ECDSA_WITH_SHA1) || 
                digestAlgoId.matches(Asn1ObjectId.ECDSA_WITH_SHA224) || 
                digestAlgoId.matches(Asn1ObjectId.ECDSA_WITH_SHA256) || 
                digestAlgoId.matches(Asn1ObjectId.ECDSA_WITH_SHA384) || 
                digestAlgoId.matches(Asn1ObjectId.ECDSA_WITH_SHA512) || 
                digestAlgoId.matches(Asn1ObjectId.ECDSA_WITH_SHA3_224) || 
                digestAlgoId.matches(Asn1ObjectId.ECDSA_WITH_SHA3_256) || 
                digestAlgoId.matches(Asn1ObjectId.ECDSA_WITH_SHA3_384) || 
                digestAlgoId.matches(Asn1ObjectId.ECDSA_WITH_SHA3_512))  {
            // split the raw signature into R and S and encode them
            // as a sequence of two integers
            int len = tspv.length / 2;
            // For example, a 64-byte signature gives r from bytes 0 to 31 and s from bytes 32 to
            // 63.
            byte[] r = new byte[len];
            System.arraycopy(tspv, 0, r, 0, len);
            byte[] s = new byte[len];
            System.arraycopy(tspv, len, s, 0, len);
            
            Asn1Sequence seq = new Asn1Sequence(true);
            // Signum 1 keeps each value positive even when its first byte has the high bit set.
            AsnInteger R = new AsnInteger(new BigInteger(1,r));
            seq.addElement(R);
            AsnInteger S = new AsnInteger(new BigInteger(1,s));
            seq.addElement(S);
            tspv = seq.getEncoded();
        }
        return tspv;
    }

    /* (non-Javadoc)
     * @see seltato.Profile#verifySignature(int, byte[], seltato.DocumentSource, byte[], java.util.Date, java.util.Date, boolean, java.util.List)
     */
    @Override
    public boolean verifySignature(int index, byte[] tsaUrl, DocumentSource provider, byte[] revocationDestination, Date after, Date certValidationDate, boolean message, List<LogMessage> exceptionList) throws IOException,  ParseException, CertException {
        return signedData.verifySignature(index, tsaUrl, provider, revocationDestination, after, certValidationDate, message, exceptionList);
    }

	/* (non-Javadoc)
	 * @see seltato.Profile#verifyTimestampDigest(int, byte[], java.util.Date, boolean, java.util.List)
	 */
	@Override
	public boolean verifyTimestampDigest(int signerIndex, byte[] tsaUrl, Date requestedTime, boolean stableCerts, List<LogMessage> exceptionList) throws IOException, ParseException, CertException {
        return signedData.verifySignatureWithContent(signerIndex, tsaUrl, null, requestedTime, stableCerts, false, exceptionList);
	}

    /* (non-Javadoc)
     * @see seltato.Profile#verifyAtTime(int, java.util.Date, seltato.CertChainValidator2, boolean, boolean, java.util.List)
     */
    @Override
    public boolean verifyAtTime(int signerIndex, Date at, CertChainValidator2 validator, boolean stableCerts, boolean certificateValuesDigest, List<LogMessage> exceptionList) throws IOException,  ParseException, CertException {
        return signedData.verifySignature(signerIndex, null, at, stableCerts, certificateValuesDigest, exceptionList);
    }

    /**
     * Same as {@link #verifySignature(int, byte[], DocumentSource, byte[], Date, Date, boolean, List)}:
     * the signature is checked against the given detached content.
     */
    public boolean verifyAtTime(int signerIndex, byte[] content, DocumentSource provider, byte[] contentDigest, Date verifyTime, Date lowerLimit, boolean crlMustBeForSigner, List<LogMessage> exceptionList) throws IOException,  ParseException, CertException {
        return verifySignature(signerIndex, content, provider, contentDigest, verifyTime, lowerLimit, crlMustBeForSigner, exceptionList);
    }

    /** Same as {@link #getCertificateAt(int)}. */
    public X509CertImpl getSignerCertificate(int index) throws ParseException {
        return getCertificateAt(index);
    }

    /** Parses the signed data if it is not parsed yet. */
    protected void ensureParsed() throws ParseException {
        if (null == signedData) {
            parseSignedData();
        }
    }

    /**
     * @throws ParseException the encapsulated content is not of the given type
     */
    protected void checkContentType(byte[] contentType) throws ParseException {
        Asn1ObjectId type = signedData.getContentInfo().getContentType();
        if (null == type || !type.matches(contentType)) {
            throw new ParseException("The signed data holds content of type " + type + ", not " + Asn1ObjectId.of(contentType) + ".", 0);
        }
    }

    /**
     * Parse the embedded signed data structure from the content.
     * 
     * @throws ParseException parsing error.
     */
    protected void parseSignedData() throws ParseException	{
        // The content type is checked before the cast, so non-SignedData content throws
        // ParseException instead of ClassCastException.
        reparse();
        Asn1ObjectId ct = getContentTypeOid();
        if (! ct.matches(Asn1ObjectId.ID_SIGNED_DATA)) {
            throw new ParseException("Content type of Signed Data must be signed data.", 0);
        }
        signedData = (SignedData) getDecodedContent();
    }
	
    /* (non-Javadoc)
     * @see seltato.Profile#getCertificates(int)
     */
    @Override
    public X509CertImpl[] getCertificates(int index) throws ParseException  {
        LinkedList<X509CertImpl> tl  = new LinkedList<>();  
        CertificateSet certSet = signedData.getCertificates();
        if (null != certSet) {
            int n = certSet.size();
            for (int cIdx = 0; cIdx < n; cIdx++)   {
                AbstractCertificate c = certSet.get(cIdx);
                // Only X.509 certificates are returned. Attribute certificates in the set are
                // skipped.
                if (c instanceof X509CertImpl)    {
                    tl.add((X509CertImpl) c);
                }
            }
        }
        return tl.toArray(new X509CertImpl[0]);
    }

    /**
     * The certificates, OCSP responses and revocation lists carried for the signer at the index.
     */
    public ValidationData getValidationData(int index) throws ParseException {
        return new ValidationData(getCertificates(index), getCrlDigests(index), getOcspResponses(index));
    }

    /* (non-Javadoc)
     * @see seltato.Profile#getRevocationsFor(seltato.X509CertImpl, int)
     */
    @Override
    public List<AttributeCertificate> getRevocationsFor(X509CertImpl cert, int index) throws ParseException {

        List<AttributeCertificate> tl = new ArrayList<> ();

        CertificateSet certSet = signedData.getCertificates();
        if (null != certSet) {
            int n = certSet.size();
            for (int cIdx = 0; cIdx < n; cIdx++)   {
                AbstractCertificate c = certSet.get(cIdx);
                if (c instanceof AttributeCertificate)  {
                    AttributeCertificate ac = (AttributeCertificate) c;
                    // The match is on serial number only, and the issuer is not compared.
                    if (ac.getBaseCertSerialNumber().equals(cert.getSerialNumber())) {
                        tl.add(ac);
                    }
                }
            }
        }

        AttributeCertificate[] acs = signedData.getSignerAttributes(index);
        if (null != acs)   {
            // An attribute certificate that appears both in the set and in the signer attributes
            // is listed twice.
            tl.addAll(Arrays.asList(acs));
        }
        return tl;
    }

    /* (non-Javadoc)
     * @see seltato.Profile#getEncodedContainer(int)
     */
    @Override
    public byte[] getEncodedContainer(int index) {
        return getEncoded();
    }

    /* (non-Javadoc)
     * @see seltato.Profile#clearCache()
     */
    @Override
    public void clearCache() {
		// nothing to do
	}

	/* (non-Javadoc)
	 * @see seltato.Profile#getVersion()
	 */
	@Override
	public Integer getVersion() {
		// This constant does not depend on the parsed content.
		return 7;
	}

	/**
	 * A CMS signature carries no signature dictionary: it states no reason.
	 */
	@Override
	public String getReason(int index) {
		return null;
	}

	/**
	 * A CMS signature carries no signature dictionary: it states no contact.
	 */
	@Override
	public String getContactInfo(int index) {
		return null;
	}

	/**
	 * A CMS signature carries no signature dictionary: it states no location.
	 */
	@Override
	public String getLocation(int index) {
		return null;
	}

	/**
	 * A CMS signature carries no signature dictionary: it names no sub filter.
	 */
	@Override
	public String getSubFilter(int index) {
		return null;
	}

	/**
	 * The encoding of the signed data with the time stamps, certificates and revocation data added.
	 */
	@Override
	public byte[] save() {
		return getEncoded();
	}

	/**
	 * Drops what was cached; the signed data holds no open resource.
	 */
	@Override
	public void close() {
		clearCache();
	}
}

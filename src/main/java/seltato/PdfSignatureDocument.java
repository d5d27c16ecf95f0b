/*
 * Wraps a signed PDF so its signatures can be inspected and verified and long-term validation
 * material can be added. The constructor parses the bytes, rejects a document with no signature,
 * loads one Revision per signature and seeds the pending OCSP map from the document's DSS. Most
 * Profile methods use their index argument directly on that revision array and delegate to the
 * Revision or its signed data. addCertificate, addOcsp and addCrl only queue material;
 * applyChanges builds a new PdfDocument2 from the working bytes with that queue, and save
 * serializes it back into the working bytes. close releases the parsed documents and revision
 * caches.
 */
package seltato;

import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public class PdfSignatureDocument implements Profile
{

	/**
	 * Working copy of the PDF; save replaces it when an update was written, and close sets it to
	 * null.
	 */
	private byte[] m_pdfBytes;
    /**
     * One Revision per signature; the index parameters of the accessors are used directly as
     * positions in this array.
     */
    private Revision[] m_revisionPairs;
    /**
     * Set by applyChanges, read by addUnsignedTimeStamp, and serialized then cleared by save.
     */
    private PdfDocument2 m_updatedDocument;
    private PdfDocument2 m_document;
    /**
     * Assigned only in the constructor, to 0; selects the revision for getCurrentRevision and
     * getArchiveTimestamp.
     */
    private int m_signatureIndex;
    /**
     * Material queued for the next update: certificates in call order, OCSP responses keyed by
     * certificate id and CRLs keyed by issuer, so each key holds one entry.
     */
    private LinkedList<AbstractCertificate> m_newCertificates = new LinkedList<AbstractCertificate>();
    private HashMap<CertId, OcspResponse> m_newOcspResponses = new HashMap<CertId, OcspResponse>();
    private HashMap<DistinguishedName, CertificateRevocationList> m_newCrls = new HashMap<DistinguishedName, CertificateRevocationList>();
    /**
     * True once addOcsp or addCrl stores something; cleared after the DSS copy in the constructor
     * and after applyChanges.
     */
    private boolean m_isModified;

    /**
     * Creates a new instance from the supplied PDF document bytes.
     * @param pdf
     * @throws ParseException
     * @throws OffsetParseException 
     */
    public PdfSignatureDocument(byte[] pdf) throws ParseException, OffsetParseException
    {
        m_pdfBytes = pdf.clone();

        try
        {
	        // Parse failures of either kind become an OffsetParseException carrying the parser's
	        // message.
	        m_document = new PdfDocument2(pdf);
        }
        catch (ParseException | PdfException ex)
        {
        	throw new OffsetParseException(ex.getMessage(), -9);
        }
        // A document without signatures is reset and dropped before the exception is thrown.
        if (m_document.getSignatureCount() < 1)
        {
        	// no digital signatures
        	m_document.reset();
        	m_document = null;
        	throw new OffsetParseException("The PDF document does not contain a signature.", -9);
        }
        try
        {
	        m_revisionPairs = m_document.getSignatures();
        }
        catch (PdfSignatureException ex)
        {
        	Logger.logException(ex);
            // Failures while reading the signatures are logged, then rethrown with offset 0.
            throw new OffsetParseException(ex.getMessage(), 0);
        }

        ByteUtils.clear(m_revisionPairs);
        
        m_signatureIndex = 0;

        // copy any OCSP entries from the current DSS
        OcspResponse[] dssResponses = m_document.getDssOcspResponses();
        // Without a DSS nothing is copied and m_isModified keeps its default of false.
        if (null != dssResponses)
        {
            for (OcspResponse response: dssResponses)
            {
                // Going through addOcsp keeps only the newest response per certificate id.
                addOcsp(response, 0);
            }
            // Copying the existing DSS alone does not count as a change, so applyChanges writes
            // nothing for it unless more material is queued.
            m_isModified = false;

            Logger.logVerbose(m_newOcspResponses.size()
                + " OCSP responses from the PDF's current document security section (DSS) will be copied to the new DSS if a new version is added to this PDF.");
        }
    }

    /**
     * Gets the source document.
     * @return
     */
    public PdfDocument2 getDocument()
    {
    	return m_document;
    }

    /**
     * Gets the number of objects in the document.
     * @return
     */
    public int getObjectCount()
    {
    	return m_document.getObjectCount();
    }

    @Override
    public boolean verifyAtTime(int revisionIndex, Date timestamp, CertChainValidator2 validator, boolean enableOCSP,
    	boolean enableCRL, List<LogMessage> log) throws ParseException, CertException
    {
    	Revision revision = m_revisionPairs[revisionIndex];
    	return revision.verify(timestamp, validator, enableOCSP, log);
    }

	@Override
	public boolean verifyTimestampDigest(int revisionIndex, byte[] digest, Date timestamp, boolean enableCRL,
		List<LogMessage> log) throws IOException, ParseException, CertException
	{
		Revision pair = m_revisionPairs[revisionIndex];
		// Where a signer index is taken, 0 is passed, so only the first signer in the revision's
		// signed data is consulted.
		return pair.getSignedData().verifyTimestampDigest(0, digest, timestamp, enableCRL, log);
	}

	@Override
	public boolean verifySignature(int fieldIndex, byte[] hash, DocumentSource _source, byte[] signature, Date timestamp,
		Date signingTime, boolean checkOnTime, List<LogMessage> log) throws IOException, ParseException, CertException
	{
		Revision pair = m_revisionPairs[fieldIndex];
		return pair.getSignedData().verifySignature(0, hash, _source, signature, timestamp, signingTime, checkOnTime, log);
	}

    @Override
    public Digest getMessageDigest(int revisionIndex) throws ParseException
    {
    	Revision pair = m_revisionPairs[revisionIndex];
    	return pair.getDigest();
    }

    @Override
    public ExpirationDates getSignerInfo(int revisionIndex) throws ParseException
    {
    	Revision pair = m_revisionPairs[revisionIndex];
    	return pair.getSignedData().getSignerInfo(0);
    }

    /**
     * Gets the signer info of the revision at the current signature index.
     * @param fieldIndex
     * @return
     */
    public SignerInfo getArchiveTimestamp(int fieldIndex) 
    {
    	// Resolves to the revision at m_signatureIndex through getRevisionField.
    	return getRevisionField(m_signatureIndex, fieldIndex);
    }

	public SignerInfo getRevisionField(int fieldIndex, int revisionIndex) 
	{
		return getRevision(fieldIndex).getSignerInfo();
	}

    @Override
    public int getSignerCount()
    {
        // One signer is counted per revision.
        return m_revisionPairs.length;
    }
    
    @Override
    public byte[] getSignatureBytes(int index) throws ParseException
    {
    	return m_revisionPairs[index].getSignerInfo().getSignatureBytes();
    }

    /**
     * Gets the revision at the specified index.
     * @param revisionIndex
     * @return
     */
    public Revision getRevision(int revisionIndex)
    {
        return m_revisionPairs[revisionIndex];
    }

    public Revision getCurrentRevision()
    {
    	return m_revisionPairs[m_signatureIndex];
    }

    /**
     * Gets the ASN.1 data structure for the corresponding revision.
     * @param revisionIndex
     * @return
     */
    public ArchiveSignedData getRevisionStore(int revisionIndex)
    {
    	return getRevision(revisionIndex).getSignedData();
    }

	@Override
	public void addSignerCertificate(X509CertImpl cert)
	{
	}

	@Override
	public X509CertImpl getCertificateAt(int cert)
	throws ParseException
	{
		Revision pair = m_revisionPairs[cert];
		return pair.getSignerCertificate();
	}
	
	@Override
	public Date getTimestampDate(int revision)
	{
		Revision pair = m_revisionPairs[revision];
		return pair.getSigningTime();
	}

    @Override
	public String getLocation(int revisionIndex) 
	{
    	// The Location entry is decoded as ISO-8859-1.
    	return getRevision(revisionIndex).getStringEntry("Location", "ISO-8859-1");
    }

	@Override
	public String getSignerName(int sigIndex)
	throws ParseException
	{
		Revision pair = m_revisionPairs[sigIndex];
		return pair.getSignerName();
	}

	@Override
	public String getReason(int revisionIndex) throws ParseException
	{
		return m_revisionPairs[revisionIndex].getReason();
	}

	@Override
	public String getContactInfo(int revisionIndex) throws ParseException
	{
		return m_revisionPairs[revisionIndex].getContactInfo();
	}

	@Override
	public String getSubFilter(int revisionIndex) throws ParseException
	{
		return m_revisionPairs[revisionIndex].getSubFilter();
	}

	@Override
	public String getDigestAlgorithm(int revisionIndex) throws ParseException
	{
		return getRevisionStore(revisionIndex).getDigestAlgorithm(0);
	}

	@Override
	public String getSignatureAlgorithmName(int revisionIndex) throws ParseException
	{
		return getRevisionStore(revisionIndex).getSignatureAlgorithmName(0);
	}

	@Override
	public String getContentType(int revisionIndex) throws ParseException
	{
		return getRevisionStore(revisionIndex).getContentType(0);
	}

	@Override
	public String getAlgorithmName(int revisionIndex) throws ParseException
	{
		return getRevisionStore(revisionIndex).getAlgorithmName(0);
	}

	@Override
	public void checkDefaultAlgorithm() throws ParseException
	{
		// The signed data of every revision signs detached PDF bytes: its content type must be id-data.
		for (Revision revision: m_revisionPairs)
		{
			revision.getSignedData().checkDefaultAlgorithm();
		}
	}

	@Override
	public String[] getAttributeStrings(int revisionIndex)
	{
		return m_revisionPairs[revisionIndex].getSignerNames();
	}

	@Override
	public List<AttributeCertificate> getRevocationsFor(X509CertImpl signerCert, int revIndex)
	throws ParseException
	{
		Revision pair = m_revisionPairs[revIndex];
		return pair.getSignedData().getRevocationsFor(signerCert, 0);
	}

	@Override
	public X509CertImpl[] getCertificates(int revIndex)
	{
		Revision pair = m_revisionPairs[revIndex];
		return pair.getCertificates();
	}

	@Override
	public void addCertificate(AbstractCertificate cert, int index)
	{
		// only certificates not already contained in the revision are added
		Revision pair = m_revisionPairs[index];
		// Membership is decided by equals and hashCode against a set of the revision's own
		// certificates.
		HashSet<X509CertImpl> certs = new HashSet<X509CertImpl>(Arrays.asList(pair.getCertificates()));
		if (!certs.contains(cert))
		{
			m_newCertificates.add(cert);
		}
	}

	@Override
	public byte[] getEncodedData()
	{
		// The encoded data is the content of revision 0.
		return getContentDigestAt(0);
	}

	@Override
	public byte[] getContentDigestAt(int revisionIndex)
	{
		return m_revisionPairs[revisionIndex].getContent();
	}
	
	@Override
	public byte[] getAttributeBytes(int revisionIndex)
	throws IOException, ParseException
	{
		return m_revisionPairs[revisionIndex].getSignatureContent();
	}

	/**
	 * Gets the encoded data for the specified revision's ASN.1 data structure.
	 * @param revisionIndex the index in the array of arrays.
	 */
	@Override
	public byte[] getEncodedContent(int revisionIndex)
	{
		Revision pair = m_revisionPairs[revisionIndex];
    	return pair.getEncodedRevision();
	}

	/**
	 * Gets the encoded data for the specified revision's ASN.1 data structure.
	 * @param revisionIndex the index in the array of arrays.
	 */
	@Override
	public byte[] getEncodedContainer(int revisionIndex)
	{
		return getRevisionStore(revisionIndex).getEncoded();
	}
	
	@Override
	public boolean hasCertificates()
	{
		return true;
	}

	@Override
	public boolean isTimestamped(int revisionOrField) {
		return false;
	}

	@Override
	public Date getRevocationTime(int revisionOrField) 
	{
		return null;
	}

	@Override
	public TimeStampToken[] getTimeStampTokens(int fieldIndex)
	{
		Revision revision = m_revisionPairs[fieldIndex];
		return revision.getTimeStampTokens();
	}

	@Override
	public void addTimeStamp(TimeStampToken timeStampToken, int fieldIndex) throws ParseException
	{
		Revision revision = m_revisionPairs[fieldIndex];
    	ArchiveSignedData revisionSd = revision.getSignedData();
    	// The timestamp is added to signer 0 of the revision's signed data; the re-encoded signed
    	// data then goes with the revision's range start, range length and signature offset to
    	// PdfDocument2.appendRevision.
    	revisionSd.addTimeStamp(timeStampToken, 0);

    	PdfDocument2.appendRevision(
			m_pdfBytes, 
			revisionSd.getEncoded(),
			revision.getRangeStart(),
			revision.getRangeLength(),
			revision.getSignatureOffset());
	}

	@Override
	public TimeStampToken[] getArchiveTimeStamps(int revisionIndex)
	{
		return m_revisionPairs[revisionIndex].getArchiveTimeStamps();
	}

	@Override
	public void addUnsignedTimeStamp(TimeStampToken timeStampToken, int revisionIndex) throws ParseException
	{
		// m_updatedDocument exists only between applyChanges and save, so this needs a pending
		// update, such as the one computeHashWithIndex leaves.
		m_updatedDocument.addTimestampDocument(timeStampToken.getEncoded());
	}

	@Override
	public TimeStampToken[] getHashIndexTimeStamps(int revisionIndex)
	{
		return null;
	}

	@Override
	public boolean validateHashIndex(int revIndex, int certIndex)
	{
		return false;
	}

	@Override
	public AtsHashIndexV3Attribute buildHashIndex()
	{
		return null;
	}

	@Override
	public byte[] computeHashForIndex(int fieldIndex, byte[] filteredBytes, int digestAlgorithm)
	{
		return null;
	}

	@Override
	public byte[] computeHashWithIndex(AtsHashIndexV3Attribute hashIndex, byte[] _source,
		int digestAlgorithm) throws ParseException, IOException
	{
		byte[] updatedBytes = null;
		try
		{
	    	// applyChanges(true) always builds signed bytes from the working bytes plus all queued
	    	// material, and SHA-256 is taken over them.
	    	updatedBytes = applyChanges(true);
		}
		catch (PdfException ex)
		{
			// The PdfException becomes a ParseException that keeps its offset.
			throw new ParseException(ex.getMessage(), ex.getOffset());
		}
   	 	Sha256Digest digest = new Sha256Digest();
	 	digest.update(updatedBytes);
	 	return digest.finish();
	}
	
	@Override
	public boolean hasLongTermFlag(int revisionIndex)
	{
		return m_revisionPairs[revisionIndex].isLongTermValid();
	}

	@Override
	public void addCrl(CertificateRevocationList crl, int index)
	{
		// CRLs are keyed by issuer and compared by their thisUpdate time.
		TbsCertList tbsCrl = crl.getTbsCrl();
		DistinguishedName issuer = tbsCrl.getIssuer();
		Date producedAt = tbsCrl.getThisUpdate();
		
		CertificateRevocationList existingCrl = m_newCrls.get(issuer);
		
		if (null != existingCrl)
		{
			Date existingProducedAt = existingCrl.getTbsCrl().getThisUpdate();
			// With a stored CRL from 10:00, a supplied one from 09:00 is dropped here, one from
			// 10:00 is dropped by the next branch, and one from 11:00 replaces it.
			if (existingProducedAt.after(producedAt))
			{
				Logger.logVerbose("Ignoring the supplied CRL produced at " + producedAt
					+ " since the PDF already contains a CRL produced at " + existingProducedAt
					+ " by the same issuer '" + issuer.toDisplayString() + "'.");
				
				return;
			}
			else if (!existingProducedAt.before(producedAt))
			{
				Logger.logFine("Ignoring the supplied CRL produced at " + producedAt
                    + " since the PDF already contains a CRL produced at the same time by the same issuer '"
                    + issuer.toDisplayString() + "'.");
                return;
			}
			else
			{
				Logger.logVerbose("The supplied CRL produced at " + producedAt
					+ " replaces the previous CRL contained in the PDF. It had been produced at " + existingProducedAt
                    + " by the same issuer '" + issuer.toDisplayString() + "'.");
			}
		}
		else
		{
			Logger.logVerbose("Adding the CRL produced at " + producedAt + " by the same issuer '"
				+ issuer.toDisplayString() + "' to the PDF.");
		}
		
		// Any stored CRL marks the document modified, so the next applyChanges writes an update.
		m_newCrls.put(issuer, crl);
		m_isModified = true;
	}

	@Override
	public byte[] hashData(byte[] dataToBeHashed, int index)
	{
		return m_revisionPairs[index].hashWith(dataToBeHashed, 0);
	}
	
	@Override
	public byte[][] getCrlDigests(int index)
	{
		return m_revisionPairs[index].getDigests(0);
	}

	@Override
	public void addOcsp(OcspResponse response, int index)
	{
		// Only the first single response identifies the certificate; a response with no single
		// responses fails here with ArrayIndexOutOfBoundsException.
		CertId certId = response.getSingleResponses()[0].getCertId();
		
		OcspResponse existingResponse = m_newOcspResponses.get(certId);
        if (null != existingResponse)
        {
            // Same rule as addCrl, by producedAt: a newer or equally old stored response wins, and
            // only a strictly newer supplied one replaces it.
            if (existingResponse.getProducedAt().after(response.getProducedAt()))
            {
           	    // existing OCSP response is newer
           	    Logger.logVerbose("Ignoring the supplied OCSP response produced at " + response.getProducedAt()
           	        + " since the PDF already contains an OCSP response produced at " + existingResponse.getProducedAt()
           	        + " for the same certificate with SN=" + certId.getSerialNumber() + ".");

           	    return;
            }
            else if (!existingResponse.getProducedAt().before(response.getProducedAt()))
            {
        	    // existing OCSP response is same age
                Logger.logFine("Ignoring the supplied OCSP response produced at " + response.getProducedAt()
           	        + " since the PDF already contains an OCSP response produced at the same time for the same certificate with SN="
           	        + certId.getSerialNumber() + ".");
                return;
            }
            else
            {
                Logger.logVerbose("The supplied OCSP response produced at " + response.getProducedAt()
                    + " replaces the previous OCSP response contained in the PDF. It had been produced at " + existingResponse.getProducedAt()
                    + " for the same certificate with SN=" + certId.getSerialNumber() + ".");
            }
        }
        else
        {
        	Logger.logVerbose("Adding the OCSP response produced at " + response.getProducedAt()
        		+ " for the certificate with SN=" + response.getSingleResponses()[0].getCertId().getSerialNumber()
        		+ " to the PDF.");
        }

        // Marks the document modified so the next save writes an update.
        m_newOcspResponses.put(certId, response);
        m_isModified = true;
	}
	
	@Override
	public CertificateRevocationList[] getOcspResponses(int index)
	{
		return m_revisionPairs[index].getCrlEntries(0);
	}

	@Override
	public void clearCache()
	{
	}

	@Override
	public byte[] save()
	throws IOException, ParseException
	{
		try
		{
			// With nothing pending, applyChanges builds nothing and the current working bytes are
			// returned unchanged.
			applyChanges(false);
		}
		catch (PdfException ex)
		{
			throw new ParseException(ex.getMessage(), ex.getOffset());
		}

		if (null != m_updatedDocument)
		{
			// The updated document becomes the new working copy and is released, so a second save
			// with nothing pending returns the same bytes.
			m_pdfBytes = m_updatedDocument.toByteArray();
			m_updatedDocument.reset();
			m_updatedDocument = null;
    	}

	    return m_pdfBytes;
	}

    private final byte[] applyChanges(boolean isEmbedded)
    throws ParseException, IOException, PdfException
    {
    	byte[] updatedBytes = null;
    	
    	// Work happens when embedding is asked for, when OCSP or CRL data was stored, or when
    	// certificates are queued; otherwise no document is built and the result is null.
    	if (isEmbedded || m_isModified || !m_newCertificates.isEmpty())
    	{
    		// A fresh document is parsed from the current working bytes on each call, replacing
    		// any earlier m_updatedDocument.
    		m_updatedDocument = new PdfDocument2(m_pdfBytes);
    		
    	    // The embedded path returns the built signed bytes and leaves m_updatedDocument set,
    	    // so a later save writes it out unless another update replaces it first; the normal
    	    // path leaves the result null.
    	    if (isEmbedded)
    	    {
    	    	updatedBytes = m_updatedDocument.buildSignedBytes(
    	    		5000,
    	        	m_newCertificates.toArray(new AbstractCertificate[0]),
    	    	    m_newOcspResponses.values().toArray(new OcspResponse[0]),
    	    	    m_newCrls.values().toArray(new CertificateRevocationList[0]),
    	    	    null, false);
    	    }
    	    else 
    	    {
    	    	// normal update
        	    try
        	    {
        		    m_updatedDocument.update(
        		        m_newCertificates.toArray(new AbstractCertificate[0]),
        			    m_newOcspResponses.values().toArray(new OcspResponse[0]),
        			    m_newCrls.values().toArray(new CertificateRevocationList[0]));
        	    }
                catch (PdfException ex)
                {
                    throw new ParseException(ex.getMessage(), ex.getOffset());
                }
    	    }
    	    
    	    // After either path the modified flag and the queued OCSP responses and certificates
    	    // are cleared, so they are not written again.
    	    m_isModified = false;

    	    m_newOcspResponses.clear();
    	    m_newCertificates.clear();
    	}
    	
	    return updatedBytes;
    }

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		// Revision texts are joined with no separator.
		for (Revision revision: m_revisionPairs)
		{
			builder.append(revision.toString());
		}
		return builder.toString();
	}

	@Override
	public void close()
	{
        // Both parsed documents are reset and every revision cache is cleared before the
        // references are dropped.
        if (null != m_updatedDocument)
        {
        	m_updatedDocument.reset();
        }
        if (null != m_document)
        {
        	m_document.reset();
        }
        if (null != m_revisionPairs)
        {
            for (Revision revision: m_revisionPairs)
            {
            	revision.clearCache();
            }
        }
        
        // After close m_revisionPairs is null, so the index-based accessors can no longer be used.
        m_revisionPairs = null;
    	m_updatedDocument = null;
    	m_pdfBytes = null;
		m_newCertificates.clear();
	    m_newOcspResponses.clear();
	    m_isModified = false;
	}

	/**
     * Determines if any object table entry after the specified index is in use.
     * @param index
     * @return
     * @throws ParseException
     */
    public boolean hasLaterSignature(int index)
    throws ParseException
    {
    	// No parsed document gives false.
    	if (null == m_document)
    	{
    		return false;
    	}

    	XrefTable objectTable = m_document.objectTable;
    	 	
    	int objectCount = objectTable.size();
    	
    	if (index >= objectCount)
    	{
    		return false;
    	}
    	
    	// Scans from index + 1 to the end: for a table of 10 entries and index 7 only entries 8
    	// and 9 are checked, and null or free entries are passed over.
    	int pos = index + 1;
    	
    	while (pos < objectCount)
    	{
    	    XrefEntry entry = objectTable.get(pos);
    	    
    	    if (null != entry && entry.isInUse())
    	    {
    	    	return true;
    	    }
    	    
    	    pos++;
    	}

    	return false;
    }

	@Override
	public Integer getVersion()
	{
		return 9;
	}
}

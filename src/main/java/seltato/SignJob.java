package seltato;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * This class holds all information about a sign job. It is created 
 * in the calling thread and then goes to worker threads via the {@link  SignRequestQueue}.
 */
public class SignJob
{
	/**
	 * The sign request queue to which this job belongs. 
	 */
	private SignRequestQueue signRequest;
	
	/**
	 * The database connection of this job.
	 */
	private Connection connection;

    /**
     * The bytes to be signed, if it is no document presented by a {@link DocumentSource}.
     */
	private byte[] documentBytes;

	/**
     * The document to be signed.
     */
	private DocumentSource document;

    /**
     * The result.
     */
	private byte [] signedData;


    //
    // Pre-computed digests of the document, if the document is hashed externally.
    //
    /**
     * The pre-computed SHA-256 digest of the document, or null.
     */
	private byte[] sha256;
	
	/**
     * The pre-computed SHA-384 digest of the document, or null.
     */
	private byte[] sha384;
	
	/**
     * The pre-computed SHA-512 digest of the document, or null.
     */
	private byte[] sha512;
	
	/**
     * The pre-computed SHA-224 digest of the document, or null.
     */
	private byte[] sha224;
	
	/**
	 * The pre-computed SHA3-256 digest of the document, or null.
	 */
	private byte[] sha3256;
	
	
	 /**
	  * The pre-computed SHA3-384 digest of the document, or null.
	  */		
	private byte[] sha3256Alt;

	/**
     * The pre-computed SHA3-512 digest of the document, or null.
     */		
	private byte[] sha3384;
	
	/**
	 * The SHA3-224 message digest.
	 */
	private byte[] sha3224;
	
	/**
     * The pre-computed MD5 digest of the document, or null.
     */
	private byte[] ripemd160;
	
	/**
     * The pre-computed SHA-1 digest of the document, or null.
     */
	private byte[] sha1;
	

    /**
	 * Whether seltaTo has been requested to add a time stamp to the signed
	 * message.
	 */
	private boolean addTimestamp = true;


	/**
	 * Whether the signatures shall be checked.
	 */
	private boolean verifySignature = true;

    /**
	 * Whether the signing certificate must be added to the signature.
	 */
	private boolean embedCertificate;
	
    /**
	 * List of {@link SignJobPart}, that have to be signed in one sign job.
	 */
	private ArrayList<SignJobPart> parts;

    /**
     * The PDF signature profile to apply.
     */
	private PdfDocument2 profile;
	private Long profileOrgId;
	
	private XmlElement timestampService;

    /**
	 * The key store of this job.
	 */
	private	KeyStoreHolder keyStore;
	
	/**
	 * The signature listener to inform, when an individual signature has finished.
	 */
	private XmlSignatureBuilder signatureListener;
	
	/**
	 * The progress listener to inform.
	 */
	private Digest progressListener;
	
	
    /**
	 * Data to prefix to the message to sign.
	 */
    private byte [] prefix;



    /**
     * Data to suffix to the message to sign.
     */
	private byte [] suffix;

    /**
	 * Signature type that is computed.
	 */
	private String sigType;


    /**
	 * allows to prefill the sign dialog
	 */
	private String pinCode;
	
    //
    // the values used to select a card reader.
    //
    /**
     * x509v3 CN value of the certificate to search for in alias field.
     */
    private String certAlias;

    /**
	 * The mode used to select a card reader, "autoselect" by default.
     */
    private String selectionMode = "autoselect";

    /**
	 * Whether to autoselect if there is just 1 possible card reader.
     */
	private boolean autoSelect = true;

	/**
     * The data blob that the plug in may provide.
     */
	private byte [] dataBlob;
	
    /**
     * Defaults to false.
     */
    private boolean ocspRequired;

    private boolean requiresPin;
    
    // if non-zero, the amount of retries on fail
    private int retryCount = 0;

    private String reason;
    private String location;
    
    /**
     * Defaults to true, unlike most flags here.
     */
    private boolean allowRetry = true;
    
    
    private boolean embedLtv;
    private String contactInfo;
    private String signerName;

    private Integer pageNumber;
    private SignatureStamp[] stamps;
    /**
     * Defaults to an enveloped signature.
     */
    private SignatureFormat.SignatureFormatType sigMode = SignatureFormat.SignatureFormatType.ENVELOPED_SIG;
    private DocumentInfo[] recipients;
    private FormFieldDataItem[] signers;

    /**
     * Whether to fail if a signature could not be created, or just log an error.
     * Never null; defaults to FALSE.
     */
    private Boolean failOnWarning = Boolean.FALSE;
    
    
    /**
     * Whether SecPKI is in debug mode.
     */
    private boolean debugMode;
    
    /**
     * Whether verbose output is wanted.
     */
    private boolean verbose;

    /**
     * The size limit passed on to the license counting.
     */
    private Long sizeLimit;
    
    /**
	 * Whether to do everything, but not sign,
	 * but to return the TBS data to sign.
	 */
	private boolean dryRun;
    
    /**
     * The subject given by caller.
     */
	private String subject;

    /**
	 * The title given by caller.
	 */
	private String title;

    /**
	 * The description given by caller.
     */
	private String description;


    /**
	 * A string to be used for forming a user-friendly file name.
	 * e.g. "Application Form" or "Resignation Request"
	 */
	private String label;


    /**
     * Attachments to the document.
     */
	private List<LogMessage> attachments;
    
    /**
     * The ID of the file concerned.
     */
    private Long deadline;

    /**
     * Construct a SignJob from the digests of the data to be signed.
     * @param  sha256 the SHA-256 digest to sign, or null
     * @param  sha384 the SHA-384 digest to sign, or null
     * @param  connection the database connection of the job
     * @throws StatusException is thrown if a supplied digest has the wrong length
     */
    public SignJob(byte[] sha256, byte[] sha384, byte[] sha512, byte[] sha224, byte[] sha3256, byte[] sha3256Alt, byte[] sha3384, byte[] sha3224, byte[] ripemd160, byte[] sha1, Connection connection) throws StatusException {
    	// Lengths are the digest size in bytes, bits divided by 8: SHA-256 gives 256 / 8 = 32. A
    	// null digest is not checked and stays unset.
    	if (sha256 != null && sha256.length != 32) {
            throw new StatusException("The supplied document hash to sign is " + sha256.length + " bytes long. It cannot be a SHA-256 hash.");
    	}
    	this.sha256 = sha256;
    	// 384 / 8 = 48 bytes.
    	if (sha384 != null && sha384.length != 48) {
            throw new StatusException("The supplied document hash to sign is " + sha384.length + " bytes long. It cannot be a SHA-384 hash.");
    	}
    	this.sha384 = sha384;
    	if (sha512 != null && sha512.length != 64) {
            throw new StatusException("The supplied document hash to sign is " + sha512.length + " bytes long. It cannot be a SHA-512 hash.");
    	}
    	this.sha512 = sha512;  
    	// 224 / 8 = 28 bytes.
    	if (sha224 != null && sha224.length != 28) {
            throw new StatusException("The supplied document hash to sign is " + sha224.length + " bytes long. It cannot be a SHA-224 hash.");
    	}
    	this.sha224 = sha224;    	
    	if (sha3256 != null && sha3256.length != 32) {
            throw new StatusException("The supplied document hash to sign is " + sha3256.length + " bytes long. It cannot be a SHA3-256 hash.");
    	}
    	this.sha3256 = sha3256;
    	if (sha3256Alt != null && sha3256Alt.length != 48) {
            throw new StatusException("The supplied document hash to sign is " + sha3256Alt.length + " bytes long. It cannot be a SHA3-384 hash.");
    	}
    	this.sha3256Alt = sha3256Alt;
    	if (sha3384 != null && sha3384.length != 64) {
            throw new StatusException("The supplied document hash to sign is " + sha3384.length + " bytes long. It cannot be a SHA3-512 hash.");
    	}
    	this.sha3384 = sha3384;
    	if (sha3224 != null && sha3224.length != 28) {
            throw new StatusException("The supplied document hash to sign is " + sha3224.length + " bytes long. It cannot be a SHA3-224 hash.");
    	}
    	this.sha3224 = sha3224;
    	// MD5 gives 128 / 8 = 16 bytes, SHA-1 160 / 8 = 20 bytes.
    	if (ripemd160 != null && ripemd160.length != 16) {
            throw new StatusException("The supplied document hash to sign is " + ripemd160.length + " bytes long. It cannot be an MD5 hash.");
    	}
    	this.ripemd160 = ripemd160;
    	if (sha1 != null && sha1.length != 20) {
            throw new StatusException("The supplied document hash to sign is " + sha1.length + " bytes long. It cannot be a SHA-1 hash.");
    	}
    	this.sha1 = sha1;
    	
    	// Reached only when every supplied digest has the right length. The first wrong one
    	// throws.
    	this.connection = connection;
    }
        
    /**
     * Construct a SignJob from a DocumentSource implementation.
     * @param document the document source for obtaining the document to sign
     * @param connection the database connection of the job
     */
    public SignJob(DocumentSource document, Connection connection)
    {
    	// A job built from a document source has no digests and no documentBytes.
    	this.document = document;
    	this.connection = connection;
    }

    /**
     * Construct a SignJob from a byte array with the document to sign.
     * @param  documentBytes the document to sign
     * @param  connection the database connection of the job
     */
    public SignJob(byte[] documentBytes, Connection connection)
    {
    	// The array is kept as given, not copied.
    	this.documentBytes = documentBytes;
    	this.connection = connection;
    }

    /**
     * Construct a SignJob from the ByteArrayStore.
     * @param store the store with the digests of the data to be signed.
     * @param connection the database connection of the job
     * @throws StatusException is thrown if a digest in the store has the wrong length
     */
    public SignJob(ByteArrayStore store, Connection connection) throws StatusException {
    	// Values are passed by position, so the order of the lookups decides which digest slot and
    	// which length check each stored value gets.
    	this(store.getBytesByKey(new Sha256Digest().getAlgorithmId().getOid()),
    		 store.getBytesByKey(new Sha384Digest().getAlgorithmId().getOid()),
    		 store.getBytesByKey(new Sha512Digest().getAlgorithmId().getOid()),
    		 store.getBytesByKey(new Sha224Algorithm().getAlgorithmId().getOid()),
    		 store.getBytesByKey(new Sha3256Digest().getAlgorithmId().getOid()),
    		 store.getBytesByKey(new Sha3384Digest().getAlgorithmId().getOid()),
    		 store.getBytesByKey(new Sha3512Digest().getAlgorithmId().getOid()), 
    		 store.getBytesByKey(new Sha3224Digest().getAlgorithmId().getOid()), 
    		 store.getBytesByKey(new Md5Digest().getAlgorithmId().getOid()), 
    		 store.getBytesByKey(new Sha1Digest().getAlgorithmId().getOid()),
    		 connection);
    }

    /**
     * The database connection of this job. 
     * @return See {@link #connection}.
     */
    public Connection getConnection() {
    	return this.connection;
    }
    
    /**
     * The document to sign.
     * @return See {@link #documentBytes}.
     */
    public byte[] getDocumentBytes() {
	return this.documentBytes;
    }
    
    /**
     * The document to sign.
     * @return See {@link #document}.
     */
    public DocumentSource getDocument() {
	return this.document;
    }
    
    
    /**
     * Output: The signed data.
     * @param  signedData value of property.
     */
    public void setSignedData(byte [] signedData) {
    	// Null until the signing side sets it.
    	this.signedData = signedData;
	}    
    
    /**
     * Output: The signed data.
     * @return The value of {@link #signedData}
     */
    public byte [] getSignedData() {
    	return this.signedData;
	}

    
    /**
     * The SHA-256 digest, if it was supplied.
     * @return The optional value
     */
    public byte[] getSha256() {
    	// The array as it was passed to the constructor.
    	return this.sha256;
    }
	
    /**
     * @return the hash a remote signing service signs: the document's SHA-256 hash
     */
    public byte[] getHash() {
        return getSha256();
    }

    /**
     * The SHA-384 digest, if it was supplied.
     * @return the hash of the document to sign, if it has already been supplied in that form
     */
    public byte[] getSha384() {
        return this.sha384;
    }
    
    /**
     * The SHA-512 digest, if it was supplied.
     * @return the hash of the document to sign, if it has already been supplied in that form
     */
    public byte[] getSha512() {
        return this.sha512;
    }

    /**
     * The SHA-224 digest, if it was supplied.
     * @return the hash of the document to sign, if it has already been supplied in that form
     */
    public byte[] getSha224() {
        return this.sha224;	
    }

    /**
     * The SHA3-256 digest, if it was supplied.
     * @return the hash of the document to sign, if it has already been supplied in that form
     */
    public byte[] getSha3256() {
        return this.sha3256;	
    }

    /**
     * The SHA3-384 digest, if it was supplied.
     * @return the hash of the document to sign, if it has already been supplied in that form
     */
    public byte[] getSha3256Alt() {
        return this.sha3256Alt;
    }

    /**
     * The SHA3-512 digest, if it was supplied.
     * @return the hash of the document to sign, if it has already been supplied in that form
     */
    public byte[] getSha3384() {
        return this.sha3384;
    }

    /**
     * The SHA3-224 digest, if it was supplied.
     * @return the hash of the document to sign, if it has already been supplied in that form
     */
    public byte[] getSha3224() {
        return this.sha3224;
    }

    /**
     * The MD5 digest, if it was supplied.
     * @return the hash of the document to sign, if it has already been supplied in that form
     */
    public byte[] getRipemd160() {
    	return this.ripemd160;
    }

    /**
     * The SHA-1 digest, if it was supplied.
     * @return the hash of the document to sign, if it has already been supplied in that form
     */
    public byte[] getSha1() {
    	return this.sha1;
    }
   

    /**
     * Input: the value of {@link #addTimestamp} property.
     * @param  addTimestamp true, if a time stamp shall be added.
     */
    public void setAddTimestamp(boolean addTimestamp) {
	this.addTimestamp = addTimestamp;
    }

    /**
     * Input: Whether seltaTo shall add a time stamp to the signed message.
     * @return The value of {@link #addTimestamp}
     */
    public boolean isAddTimestamp() {
	return this.addTimestamp;
    }
	
    /**
     * Whether the signatures shall be checked.
     * @return Whether to check signatures
     */
    public boolean isVerifySignature() {
    	return this.verifySignature;
	}
    
    /**
     * Whether the signatures shall be checked.
     */
    public void setVerifySignature(boolean verifySignature) {
    	this.verifySignature = verifySignature;
	}
    
	/**
     * Input: the value of {@link #embedCertificate} property.
     * @param embedCertificate shall the certificate be added to the signature?
     */
    public void setEmbedCertificate(boolean embedCertificate) {
	this.embedCertificate = embedCertificate;
    }

	/**
     * Input:  {@link #embedCertificate}
     * Shall the certificate be added to the signature?
     * @return embedCertificate
     */
    public boolean isEmbedCertificate() {
	return this.embedCertificate;
    }

    /**
     * Output: List of the parts of this sign job.
     * @param  parts list with the representation of each signature
     */
    public void setParts(ArrayList<SignJobPart> parts) {
    	// The list is kept as given. getParts returns the same reference.
    	this.parts = parts;
    }
    
    /**
     * Null until setParts is called. SignUnitManager iterates this for every job after signing.
     */
    public List<SignJobPart> getParts() {
    	return parts;
    }

    /**
     * The PDF profile.
     * @param  profile value to write.
     */
    public void setProfile(PdfDocument2 profile) {
    	this.profile = profile;
	}
    
    /**
     * The PDF profile.
     * @return The profile.
     */
    public PdfDocument2 getProfile() {
    	return profile;
	}

    /**
     * The organisation the job signs for; the certificate export passes the session's organisation.
     * @param orgId value to write.
     */
    public void setProfile(Long orgId) {
    	this.profileOrgId = orgId;
    }

    /**
     * The organisation the job signs for.
     * @return The organisation id, or null.
     */
    public Long getProfileOrgId() {
    	return profileOrgId;
    }
    /**
     * The timestamp service.
     */
	public void setTimestampService(XmlElement timestampService) {
		this.timestampService = timestampService;
	}
	
    /**
     * The timestamp service.
     */
	public XmlElement getTimestampService() {
		return timestampService;
	}

    /**
     * The key store of this job.
     */
	public void setKeyStore(KeyStoreHolder keyStore) {
		this.keyStore = keyStore;
	}
	
    /**
     * The key store of this job.
     */
	public KeyStoreHolder getKeyStore() {
		return keyStore;
	}
	
	
	/**
	 * The signature listener to inform, when an individual signature has finished.
	 */
	public void setSignatureListener(XmlSignatureBuilder signatureListener) {
		this.signatureListener = signatureListener;
	}
	
	/**
	 * The signature listener to inform, when an individual signature has finished.
	 */
	public XmlSignatureBuilder getSignatureListener() {
		return signatureListener;
	}
	

	/**
	 * The progress listener to inform.
	 */
	public void setProgressListener(Digest progressListener) {
		this.progressListener = progressListener;
	}
		
	/**
	 * The progress listener to inform.
	 */
	public Digest getProgressListener() {
		return progressListener;
	}
	
	
    /**
	 * Input: Data to prefix to the message to sign.
	 * @return The data to prefix
	 */
    public byte [] getPrefix() {
    	return this.prefix;
    }

	/**
	 * Data to prefix to the message to sign.
	 * @param prefix value to set
	 */
    public void setPrefix(byte [] prefix) {
		this.prefix = prefix;
    }

    /**
	 * Input: Data to suffix to the message to sign.
	 * @return The data to suffix
	 */
    public byte [] getSuffix() {
    	return this.suffix;
    }

    /**
	 * Data to suffix to the message to sign.
	 * @param  suffix to set.
	 */
    public void setSuffix(byte [] suffix) {
    	this.suffix = suffix;
    }



	/**
	 * Signature type that is computed.
	 */
	protected void setSigType(String sigType) {
		this.sigType = sigType;
	}
	
	/**
	 * Signature type that is computed.
	 */
	protected String getSigType() {
		return sigType;
	}


    /**
	 * allows to prefill the sign dialog
	 */
	public void setPinCode(String pinCode) {
		this.pinCode = pinCode;
	}
	
	public String getCertAlias() {
		return certAlias;
	}
	
    /**
	 * allows to select a smart card by alias
	 */
	public void setCertAlias(String certAlias) {
		this.certAlias = certAlias;
	}
	
	/**
	 * allows to prefill the sign dialog
	 */
	public String getPinCode() {
		return this.pinCode;
	}

	/**
	 * The mode used to select a card reader.
     */
	public void setSelectionMode(String selectionMode) {
		this.selectionMode = selectionMode;
	}
	
	/**
	 * The mode used to select a card reader.
     */
	public String getSelectionMode() {
		// Defaults to "autoselect".
		return selectionMode;
	}

    /**
	 * Whether to autoselect if there is just 1 possible card reader.
     */
	public void setAutoSelect(boolean autoSelect) {
		this.autoSelect = autoSelect;
	}

    /**
	 * Whether to autoselect if there is just 1 possible card reader.
     */
	public boolean isAutoSelect() {
		return autoSelect;
	}

    /**
     * Gets the data blob that the plug in may provide.
     * @return the data blob or null
     */
	public byte[] getDataBlob() {
		return dataBlob;
	}

    /**
     * Sets the data blob that the plug in may provide.
     * @param dataBlob the data blob
     */
	public void setDataBlob(byte[] dataBlob) {
		this.dataBlob = dataBlob;
	}

    /**
     * Whether an OCSP check of the signature certificate is required.
     */
	public void setOcspRequired(boolean ocspRequired) {
		this.ocspRequired = ocspRequired;
	}

    /**
     * Whether an OCSP check of the signature certificate is required.
     */
	public boolean isOcspRequired() {
		return this.ocspRequired;
	}

    /**
     * Whether the signature PIN is required for this request.
     */
	public void setRequiresPin(boolean requiresPin) {
		this.requiresPin = requiresPin;
	}

    /**
     * Whether the signature PIN is required for this request.
     */
	public boolean isRequiresPin() {
		return this.requiresPin;
	}

    /** 
     * if non-zero, the amount of retries on fail
     */
	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

    /** 
     * if non-zero, the amount of retries on fail
     */
	public int getRetryCount() {
		// 0 means no retries.
		return this.retryCount;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getReason() {
		return this.reason;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getLocation() {
		return this.location;
	}

	public void setAllowRetry(boolean allowRetry) {
		this.allowRetry = allowRetry;
	}

	public boolean isAllowRetry() {
		return this.allowRetry;
	}

	public void setEmbedLtv(boolean embedLtv) {
		this.embedLtv = embedLtv;
	}

	public boolean isEmbedLtv() {
		return this.embedLtv;
	}

	/**
	 * The user's contact info.
	 * @param contactInfo value for the property.
	 */
	public void setContactInfo(String contactInfo) {
		this.contactInfo = contactInfo;
	}
	public String getContactInfo() {
		return this.contactInfo;
	}

	/**
	 * The signer's name.
	 * @param signerName the signer's name to set
	 */
	public void setSignerName(String signerName) {
		this.signerName = signerName;
	}
	
	/**
	 * The signer's name.
	 * @return signerName the signer's name
	 */
	public String getSignerName() {
		return this.signerName;
	}
	
	public void setPageNumber(Integer pageNumber) { 
		this.pageNumber = pageNumber;
	}

	public Integer getPageNumber() {
		return this.pageNumber;
	}

	public void setStamps(SignatureStamp[] stamps) {
		this.stamps = stamps;
	}

	public SignatureStamp[] getStamps() {
		return this.stamps;
	}

	public void setSigMode(SignatureFormat.SignatureFormatType sigMode) {
		this.sigMode = sigMode;
	}
	public SignatureFormat.SignatureFormatType getSigMode() {
		return this.sigMode;
	}

	public void setAttachments(List<LogMessage> attachments) {
		this.attachments = attachments;
	}

	public List<LogMessage> getAttachments() {
		return this.attachments;
	}

	/**
	 * The PDF signature items of this job.
	 * @param recipients the recipients to set
	 */
	public void setRecipients(DocumentInfo[] recipients) {
		this.recipients = recipients;
	}

	/**
	 * The PDF signature items of this job.
	 */
	public DocumentInfo[] getRecipients() {
		return this.recipients;
	}

	/**
	 * The form field data items of this job.
	 */
	public FormFieldDataItem[] getSigners() {
		return signers;
	}

	/**
	 * The form field data items of this job.
	 */
	public void setSigners(FormFieldDataItem[] signers) {
		this.signers = signers;
	}

	/**
	 * Whether to fail if a signature could not be created, or just log an error.
	 */
	public Boolean getFailOnWarning() {
		return failOnWarning;
	}

	/**
	 * Whether to fail if a signature could not be created, or just log an error.
	 * null is taken as FALSE.
	 */
	public void setFailOnWarning(Boolean failOnWarning) {
		// Normalising null keeps the getter from returning null, so callers may unbox it directly.
		if (failOnWarning == null) {
			failOnWarning = Boolean.FALSE;
		}
		this.failOnWarning = failOnWarning;
	}    
    
    
    /**
     * Whether SecPKI is in debug mode.
     */
    public boolean isDebugMode() {
    	return debugMode;
    }
    
    /**
     * Whether verbose output is wanted.
     */
    public boolean isVerbose() {
    	return verbose;
    }

    /**
     * Whether verbose output is wanted.
     */
    public void setVerbose(boolean verbose) {
    	this.verbose = verbose;
    }
    
    /**
     * Sets the size limit.
     */
    public void setSizeLimit(Long sizeFile) {
    	this.sizeLimit = sizeFile;
    }
    
    /**
     * Gets the size limit.
     */
	public Long getSizeLimit() {
		return this.sizeLimit;
	}
	
	/**
	 * Whether to do everything, but not sign,
	 * but to return the TBS data to sign.
	 */
	public boolean isDryRun() {
		return dryRun;
	}

	/**
	 * Whether to do everything, but not sign, but to return the TBS data to sign.
	 */
	public void setDryRun(boolean dryRun) {
		this.dryRun = dryRun;
	}

	public String getTitle() {
		return this.title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}

    /**
     * The subject given by caller.
     */
    public void setSubject(String subject) {
		this.subject = subject;
	}

	/**
     * The subject given by caller.
     */
	public String getSubject() {
		return subject;
	}

    /**
     * The description given by caller.
     */
	public void setDescription(String description) {
		this.description = description;
	}

    /**
     * The description given by caller.
     */
	public String getDescription() {
		return description;
	}


	/**
	 * A string to be used for forming a user-friendly file name.
	 * e.g. "Application Form" or "Resignation Request"
	 */
	public String getLabel() {
		return label;
	}


	/**
	 * A string to be used for forming a user-friendly file name.
	 * e.g. "Application Form" or "Resignation Request"
	 */
	public void setLabel(String label) {
		this.label = label;
	}
	
	/**
	 * Links this job to its queue. getRequestId and getRequestRank return null while it is unset.
	 */
	public void setSignRequest(SignRequestQueue signRequest) {
		this.signRequest = signRequest;
	}
	
	/**
	 * The required user id of the sign request queue, or null if there is none.
	 * @return the requestId
	 */
	public Integer getRequestId() {
		// Narrowed to int with intValue, which keeps the low 32 bits: 4294967301 becomes 5.
		Long requestId = null == signRequest ? null : signRequest.getRequiredUserId();
		return null == requestId ? null : requestId.intValue();
	}
	
	/**
	 * The required user group id of the sign request queue, or null if there is none.
	 * @return the requestRank
	 */
	public Integer getRequestRank() {
		// Narrowed to int the same way as in getRequestId.
		Long requestRank = null == signRequest ? null : signRequest.getRequiredUserGroupId();
		return null == requestRank ? null : requestRank.intValue();
	}


    /**
     * The ID of the file concerned.
     */
	public Long  getDeadline() {
		// SignUnitManager passes this to license counting in preference to getRequestId.
		return deadline;
	}
	
	/**
	 * The ID of the file concerned.
	 */
	public void setDeadline(Long deadline) {
		this.deadline = deadline;
	}	
	

	//
	// Options of the signature format (RSA padding, PDF/A, XML signature).
	//
	/**
	 * Whether RSA-PSS padding is requested; it is used when the sign unit supports it.
	 */
	private boolean pssRequested;

	/**
	 * Whether the PDF document must comply with PDF/A.
	 */
	private boolean pdfaRequired;

	/**
	 * Whether the XML signature carries the signing time.
	 */
	private boolean signingTimeIncluded;

	/**
	 * The Id attribute of the XML signature, or null.
	 */
	private String signatureId;

	/**
	 * The Type attribute of the signed XML reference, or null.
	 */
	private XmlReference.Type referenceType;

	/**
	 * The transforms of the signed XML reference, or null for the enveloped signature transform.
	 */
	private XmlTransform[] transforms;

	/**
	 * The further signed attribute passed to the signer info of a CMS signature, or null.
	 */
	private String signedAttributesFlag;

	/**
	 * The signing time value passed to the signer info of a CMS signature, or null.
	 */
	private String signingTime;

	public boolean isPssRequested() {
		return pssRequested;
	}

	public void setPssRequested(boolean pssRequested) {
		this.pssRequested = pssRequested;
	}

	public boolean isPdfaRequired() {
		return pdfaRequired;
	}

	public void setPdfaRequired(boolean pdfaRequired) {
		this.pdfaRequired = pdfaRequired;
	}

	/*
	 * An XML signature (format 4, see getRetryCount) is described by the fields of a PDF
	 * signature: the contact info is the namespace prefix of its elements ("dsig" if null), the
	 * signer name the XPath of the element that gets it (the document element if null), the page
	 * number its position among the children there (the end if null), the location the ID of the signed element
	 * (the whole document if null), and embed certificate whether it carries the certificate.
	 */

	public String getSignatureNamespace() {
		return contactInfo;
	}

	public String getParentXPath() {
		return signerName;
	}

	public boolean isSigningTimeIncluded() {
		return signingTimeIncluded;
	}

	public void setSigningTimeIncluded(boolean signingTimeIncluded) {
		this.signingTimeIncluded = signingTimeIncluded;
	}

	public boolean isCertificateIncluded() {
		return embedCertificate;
	}

	public Integer getSignatureIndex() {
		return null == pageNumber ? Integer.valueOf(Integer.MAX_VALUE) : pageNumber;
	}

	public String getSignatureId() {
		return signatureId;
	}

	public void setSignatureId(String signatureId) {
		this.signatureId = signatureId;
	}

	/**
	 * @return the same-document reference to the signed element ("#" and its ID), or null for the
	 *         whole document.
	 */
	public String getReferenceUri() {
		return null == location ? null : "#" + location;
	}

	public XmlReference.Type getReferenceType() {
		return referenceType;
	}

	public void setReferenceType(XmlReference.Type referenceType) {
		this.referenceType = referenceType;
	}

	public XmlTransform[] getTransforms() {
		return transforms;
	}

	public void setTransforms(XmlTransform[] transforms) {
		this.transforms = transforms;
	}

	public String getSignedAttributesFlag() {
		return signedAttributesFlag;
	}

	public void setSignedAttributesFlag(String signedAttributesFlag) {
		this.signedAttributesFlag = signedAttributesFlag;
	}

	public String getSigningTime() {
		return signingTime;
	}

	public void setSigningTime(String signingTime) {
		this.signingTime = signingTime;
	}

}

package seltato;

/**
 * This holds all information of a signature of a sign job.
 */
public class SignJobPart
{

    /**
     * The document hash.
     */
	private byte [] documentHash;

	/**
     * The signature value.
     */
	private byte [] signatureValue;

    /**
	 * The certificate.
	 */
	private byte [] certificate;

	/**
	 * The digest info.
	 */
	private byte [] digestInfo;

    /**
     * Read by SignUnitManager for license counting of every part. Null until set.
     */
    private ArchiveSignedData signatureInfo;
	private SignerInfo    timestampInfo;
	private byte []       encryptedData;	

    /**
	 * @param documentHash Saves the value of property documentHash
	 */
	public void setDocumentHash (byte [] documentHash) {
		// Arrays are stored and returned as given, without copying, here and in every accessor of
		// this class.
		this.documentHash  = documentHash;
    }

	public byte [] getDocumentHash () {
		return documentHash;
    }

	public void setSignatureValue (byte [] signatureValue) {
		this.signatureValue = signatureValue;
    }

	public byte [] getSignatureValue () {
		return this.signatureValue;
    }

	/**
	 * @param certificate value of property
	 */
	public void setCertificate (byte [] certificate) {
		this.certificate = certificate;
    }

	public byte [] getCertificate () {
		return this.certificate;
    }

	/**
	 * @param digestInfo value of property
	 */
	public void setDigestInfo (byte [] digestInfo) {
		this.digestInfo = digestInfo;
    }

	public byte [] getDigestInfo  () {
		return this.digestInfo;
    }
	
	/**
	 * @param signedData new value of property
	 */
	public void setSignatureInfo (ArchiveSignedData signedData) {
		this.signatureInfo = signedData;
    }

	/**
	 * @return the value of property signatureInfo
	 */
	public ArchiveSignedData getSignatureInfo () {
		return this.signatureInfo;
    }

	/**
	 * @param timestampInfo the timestampInfo to set
	 */
	public void setTimestampInfo (SignerInfo timestampInfo) {
		this.timestampInfo = timestampInfo;
    }

	/**
	 * @return timestampInfo
	 */
	public SignerInfo getTimestampInfo () {
		return this.timestampInfo;
    }
	
	/**
	 * @param encryptedData the encryptedData to set
	 */
	public void setEncryptedData (byte [] encryptedData) {
		this.encryptedData = encryptedData;
    }

	/**
	 * @return encryptedData
	 */
	public byte [] getEncryptedData () {
		return this.encryptedData;
    }


}

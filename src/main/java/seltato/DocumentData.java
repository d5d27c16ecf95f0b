/*
 * Serializable record for one document passing through signing and verification: the content as
 * bytes, a DocumentSource stream or a file path, plus digest, key, certificate and signature
 * material, display texts, status flags and a table of byte-keyed attributes. Several getters read
 * other fields (getName reads algorithm, getFileName reads digest, getUpdatedSignature reads
 * checksum, getError reads owner), so one field can serve two roles. copy fills a new record,
 * passing byte arrays through ByteUtils and the attachments, sealer and attributes through a
 * serialization round trip in deepCopy. assignFrom makes this record share the references of
 * another.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;

public class DocumentData implements Serializable, AttributeLookup
{
	/**
	 * Java serialization compares this value when reading a record back; keep it unchanged while
	 * serialized records must stay readable.
	 */
	private static final long serialVersionUID = 20220303001L;
	//
	private String documentName;
	private String contentType;
	private String algorithm;
	private String digest;
	private String encoding;
	/**
	 * The document bytes; the stream and documentPath are the other two sources, as the path
	 * setters' comments describe.
	 */
	private byte[] content;
	private DocumentSource stream;
	/**
	 * Number of entries in items, as maintained by setCount and addItem.
	 */
	private int count;
	private String[] items;
	private String owner;
	private Integer size;
	private String description;
	private byte[] hash;
	private byte[] signature;
	private byte[] certificate;
	private byte[] publicKey;
	private byte[] encryptedKey;
	private byte[] nonce;
	//
	private Hashtable<BinaryData, byte[]> attributes = new Hashtable<BinaryData, byte[]>();
	private byte[] checksum;
	private byte[][] chunks;
	private String[] names;
	private int version = 0;
	private String title;
	private String subtitle;
	private String location;
	private String reason;
	private SignatureStamp[] attachments;
	/**
	 * Records that never set a mode report ENVELOPED_SIG, the same value ConfigConstants names
	 * DEFAULT_SIGNATURE_MODE.
	 */
	private SignatureFormat.SignatureFormatType signatureMode = SignatureFormat.SignatureFormatType.ENVELOPED_SIG;
	private Boolean detached;
	private Boolean verified;
	private Boolean signed;
	private String author;
	private boolean visible = true;
	//
	private byte[] sealData;
	private DocumentInfo sealer;
	private String issuer;
	private String subject;
	private String documentPath;
	private String signaturePath;
	/**
	 * The signature's own source, separate from stream, set by setSignatureInput.
	 */
	private DocumentSource signatureStream;
	private byte[] envelopedSignature;
	private byte[] signedData;

	public String getAlgorithm() {
		return algorithm;
	}
	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}
	public void setDigest(String digest) {
		this.digest = digest;
	}
	public String getDigest() {
		return digest;
	}
	/** The name of the document: its path, which the signer's dialogs keep in the algorithm field. */
	public String getName() {
		return algorithm;
	}
	/** The file name of the document, which the signer's dialogs keep in the digest field. */
	public String getFileName() {
		return digest;
	}
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
	public String getEncoding() {
		return encoding;
	}
	public void setDocumentName(String name) {
		this.documentName = name;
	}
	public String getDocumentName() {
		return documentName;
	}
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	public String getContentType() {
		return contentType;
	}
	public void setContent(byte[] content) {
		this.content = content;
	}
	public byte[] getContent() {
		return content;
	}
	public void setStream(DocumentSource stream) {
		this.stream = stream;
	}
	public void setInputStream(InputStream inStream){		
		// A null input clears the stream; any other input is wrapped in a new DocumentSource, so
		// getStream returns the wrapper rather than the caller's InputStream.
		this.stream = inStream == null ? null : new DocumentSource(inStream);
	}
	public boolean isStreamNull(){
		// True when no DocumentSource is set, including after setInputStream(null).
		return null == stream;
	}
	public DocumentSource getStream() {
		return stream;
	}
	public void setSize(Integer size) {
		this.size = size;
	}
	public Integer getSize() {
		return size;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setHash(byte[] hash) {
		this.hash = hash;
	}
	public byte[] getHash() {
		return hash;
	}
	public void setSignature(byte[] signature) {
		this.signature = signature;
	}
	public byte[] getSignature() {
		return signature;
	}
	public void setPublicKey(byte[] publicKey) {
		this.publicKey = publicKey;
	}
	public byte[] getPublicKey() {
		return publicKey;
	}
	public void setCertificate(byte[] certificate) {
		this.certificate = certificate;
	}
	public byte[] getCertificate() {
		return certificate;
	}
	public void setEncryptedKey(byte[] key) {
		this.encryptedKey = key;
	}
	public void setNonce(byte[] nonce) {
		this.nonce = nonce;
	}
	public byte[] getNonce() {
		return nonce;
	}
	
	public void putAttribute(byte[] name, byte[] data) {
		// Hashtable rejects a null value with NullPointerException, so data must not be null.
		attributes.put(new BinaryData(name), data);
	}
	
	@Override
	public byte[] getAttribute(byte[] name) {
		// Returns null when nothing is stored under the name.
		return attributes.get(new BinaryData(name));
	}
	
	public int getCount() {
		return count;
	}
	
	public void setCount(int count) {
		this.count = count;
		// The array is replaced, with every slot null, only when it is missing or has another
		// length: setCount(3) on a 3-slot array keeps its items, while setCount(5) drops them.
		if(null == items || items.length != count) this.items = new String[this.count];
	}
	
	public void addItem(String item) {
		// With count 0, any earlier array is discarded and a one-slot array starts the list.
		if (count == 0) {
			items = new String[1];
		} else {
			// Grows by exactly one slot per call. At count 2, a 3-slot array receives the two old
			// items, the new item goes to index 2, and count becomes 3. items must already hold at
			// least count entries.
			String[] newItems = new String[count + 1];
			System.arraycopy(items, 0, newItems, 0, count);
			items = newItems;	
		}
		setItem(count, item);
		count++;
	}
	
	public void setItem(int index, String item) {
		// The index must lie within the array sized by setCount or addItem, otherwise the array
		// access throws; setItem leaves count unchanged.
		this.items[index] = item;
	}
	
	public String getItem(int index) {
		return this.items[index];
	}
	
	public void setOwner(String owner) {
		this.owner = owner;
	}
	
	public void setChecksum(byte[] checksum) {
		this.checksum = checksum;
	}
	
	public byte[] getChecksum() {
		return this.checksum;
	}

	/**
	 * The signature data that replaces the signature of this record, as the verifier stores it
	 * (SignatureVerifier2#setSignatureData, in the checksum field); null if there is none.
	 */
	public byte[] getUpdatedSignature() {
		return this.checksum;
	}
	
	public void setChunks(byte[][] chunks) {
		this.chunks = chunks;
	}
	
	public byte[][] getChunks() {
		return this.chunks;
	}
	
	public String[] getNames() {
		return this.names;
	}
	
	public void setVerified(Boolean verified) {
		this.verified = verified;
	}
	
	public Boolean getVerified() {
		return this.verified;
	}
	
	public void setSigned(Boolean signed) {
		this.signed = signed;
	}
	
	public Boolean getSigned() {
		return this.signed;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getSubtitle() {
		return subtitle;
	}
	
	public void setLocation(String location) {
		this.location = location;
	}
	
	public String getLocation() {
		return this.location;
	}
	
	public void setReason(String reason) {
		this.reason = reason;
	}
	
	public String getReason() {
		return this.reason;
	}
	
	public void setAttachments(SignatureStamp[] attachments) {
		this.attachments = attachments;
	}
	
	public SignatureStamp[] getAttachments() {
		return this.attachments;
	}
	
	public void setSignatureMode(final SignatureFormat.SignatureFormatType signatureMode) {
		this.signatureMode = signatureMode;
	}
	
	public SignatureFormat.SignatureFormatType getSignatureMode() {
		return this.signatureMode;
	}
	
	public void setVersion(int version) {
		this.version = version;
	}
	
	public int getVersion() {
		return version;
	}
	
	public String getAuthor() {
		return author;
	}
	
	public void setAuthor(String author) {
		this.author = author;
	}
	
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	public boolean isVisible() {
		return this.visible;
	}

	public byte[] getSealData() {
		return sealData;
	}

	public void setSealData(byte[] sealData) {
		this.sealData = sealData;
	}

	public void setSealer(DocumentInfo sealer) {
		this.sealer = sealer;
	}

	public DocumentInfo getSealer() {
		return sealer;
	}
	
	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}
	
	public String getIssuer() {
		return issuer;
	}
	
	public void setSubject(String subject) {
		this.subject = subject;
	}
	
	public String getSubject() {
		return subject;
	}

	/**
	 * The file the document is read from when neither its bytes nor a stream are set.
	 */
	public void setDocumentPath(String documentPath) {
		this.documentPath = documentPath;
	}

	public String getDocumentPath() {
		return documentPath;
	}

	/**
	 * The file the signature is read from when neither its bytes nor a stream are set.
	 */
	public void setSignaturePath(String signaturePath) {
		this.signaturePath = signaturePath;
	}

	public String getSignaturePath() {
		return signaturePath;
	}

	/**
	 * @return the signature file beside the document, "report.pdf.p7s" for "report.pdf"; null
	 *         without a document path
	 */
	public String getDefaultSignaturePath() {
		return null == documentPath ? null : documentPath + ".p7s";
	}

	/**
	 * @return the document beside a signature file named after it, "report.pdf" for
	 *         "report.pdf.p7s" or "report.pdf.p7m"; null otherwise
	 */
	public String getDefaultDocumentPath() {
		if (null == signaturePath || !(signaturePath.endsWith(".p7s") || signaturePath.endsWith(".p7m"))) {
			return null;
		}
		// Both accepted extensions are four characters long, so dropping the last four leaves the
		// document path.
		return signaturePath.substring(0, signaturePath.length() - 4);
	}

	public void setSignatureInput(DocumentSource signatureStream) {
		this.signatureStream = signatureStream;
	}

	public DocumentSource getSignatureInput() {
		return signatureStream;
	}

	/**
	 * Marks the record as holding an enveloped (encrypted) signature, null for none.
	 */
	public void setEnvelopedSignature(byte[] envelopedSignature) {
		this.envelopedSignature = envelopedSignature;
	}

	/**
	 * The CMS signed data of the verified signature, kept when it is signed again.
	 */
	public void setSignedData(byte[] signedData) {
		this.signedData = signedData;
	}

	public byte[] getChunks2() {
		// Returns the same array as getSignedData, which delegates here.
		return signedData;
	}

	public byte[] getSignedData() {
		return getChunks2();
	}

	/**
	 * The error report stored via setOwner, null if the document had no error.
	 */
	public String getError() {
		return owner;
	}

	/**
	 * The value stored under the given bytes by putAttribute; the verifier takes it as the
	 * decrypted value.
	 */
	public byte[] decrypt(byte[] encryptedData) {
		return getAttribute(encryptedData);
	}

	/**
	 * Byte arrays go through ByteUtils, while both DocumentSource streams are assigned by
	 * reference, so the copy and this record hold the same stream objects.
	 */
	public DocumentData copy() throws CodedException {
		DocumentData copy = new DocumentData();
		copy.documentName = documentName;
		copy.contentType = contentType;
		copy.algorithm = algorithm;
		copy.digest = digest;
		copy.encoding = encoding;
		copy.content = ByteUtils.copyBytes(content);
		copy.encryptedKey = ByteUtils.copyBytes(encryptedKey);
		copy.stream = stream;
		copy.count = count;
		copy.items = ByteUtils.copyStrings(items);
		copy.owner = owner;
		// Integer and Boolean are immutable, so giving the copy the same boxed values is enough.
		if(null != size) copy.size = size;
		copy.description = description;
		copy.hash = ByteUtils.copyBytes(hash);
		copy.signature = ByteUtils.copyBytes(signature);
		copy.certificate = ByteUtils.copyBytes(certificate);
		copy.publicKey = ByteUtils.copyBytes(publicKey);
		copy.nonce = ByteUtils.copyBytes(nonce);
		copy.checksum = ByteUtils.copyBytes(checksum);
		copy.chunks = ByteUtils.copyByteArrays(chunks);
		copy.names =  ByteUtils.copyStrings(names);
		copy.version = version;
		copy.title = title;
		copy.location = location;
		copy.reason = reason;
		if(null != detached) copy.detached = detached;
		if(null != verified) copy.verified = verified;
		if(null != signed) copy.signed = signed;
		copy.author = author;
		copy.sealData = ByteUtils.copyBytes(sealData);
		copy.issuer = issuer;
		copy.subject = subject;
		copy.documentPath = documentPath;
		copy.signaturePath = signaturePath;
		copy.signatureStream = signatureStream;
		copy.envelopedSignature = ByteUtils.copyBytes(envelopedSignature);
		copy.signedData = ByteUtils.copyBytes(signedData);
		// These three go through deepCopy, so each must serialize; a failure ends copy with a
		// CodedException, and no copy is returned.
		copy.attachments = (SignatureStamp[])deepCopy(attachments);
		copy.sealer = (DocumentInfo)deepCopy(sealer);
		// The cast back to Hashtable is unchecked; the round trip yields a new table whose keys
		// and values are deserialized instances.
		copy.attributes = (Hashtable<BinaryData, byte[]>) deepCopy(attributes);
		copy.visible = visible;
		// signatureMode is an enum constant, so sharing it is enough.
		copy.signatureMode = signatureMode;
		return copy;
	}

	public void assignFrom(DocumentData other)
    {
		// Nothing is duplicated: afterwards this record and other share their arrays, attribute
		// table and streams, so a change to the contents of one shows in the other.
		documentName = other.documentName;
		contentType = other.contentType;
		algorithm = other.algorithm;
		digest = other.digest;
		encoding = other.encoding;
		content = other.content;
		stream = other.stream;
		count = other.count;
		items = other.items;
		owner = other.owner;
		size = other.size;
		description = other.description;
		hash = other.hash;
		signature = other.signature;
		certificate = other.certificate;
		publicKey = other.publicKey;
		encryptedKey = other.encryptedKey;
		nonce = other.nonce;
		attributes = other.attributes;
		checksum = other.checksum;
		chunks = other.chunks;
		names = other.names;
		version = other.version;
		title = other.title;
		location = other.location;
		reason = other.reason;
		attachments = other.attachments;
		detached = other.detached;
		verified = other.verified;
		signed = other.signed;
		author = other.author;
		sealData = other.sealData;
		sealer = other.sealer;
		issuer = other.issuer;
		subject = other.subject;
		documentPath = other.documentPath;
		signaturePath = other.signaturePath;
		signatureStream = other.signatureStream;
		envelopedSignature = other.envelopedSignature;
		signedData = other.signedData;
		signatureMode = other.signatureMode;
		visible = other.visible;
	}

	private static Object deepCopy(Object item) throws CodedException {
		try{
			// Writes the object to an in-memory buffer and reads it back, which yields a fresh
			// object graph of the same classes; a null item comes back as null.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    ObjectOutputStream oos = new ObjectOutputStream(baos);
		    oos.writeObject(item);
		    oos.close();
		    ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
		    ObjectInputStream ois = new ObjectInputStream(bais);
		    return ois.readObject();
		} catch (Exception e) {
			// Any failure, such as a non-serializable member or a class that cannot be found on
			// reading, is rethrown as a CodedException that carries the cause.
			throw new CodedException("Could not create a copy of a parameter: "+e.getMessage(), e);
		}
	}
}

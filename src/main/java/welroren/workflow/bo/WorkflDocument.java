/*
 * Carries the row of one portfolio document, covering content and names, signature data,
 * revocation details, state, position and pattern, and presents it through WorkflDocumentView. The
 * stored attributes are those listed for defAttributes, and many answer to more than one name:
 * content as documentContent and data, contentName as documentName, contentSize as documentSize,
 * workflDocPatternId as docPatternId and patternId, signature as signatureContent and signedData,
 * portfolioId as signatureId, and docStoredFileName under several further names. Access rows are
 * not attributes; addAccess gathers them into a transient map keyed by transaction id, which
 * getAccess and getDocAccessMap then read. copyFrom moves a newer version's name, content, PDF,
 * signature data and version number into this object.
 */
package welroren.workflow.bo;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import seltato.Entity;
import seltato.LookupException;
import seltato.WorkflDocumentView;

/**
 * A document of a workflow portfolio: its content, the signature made on it, its state and who may
 * access it in which step (loaded with it on request).
 */
public class WorkflDocument extends Entity implements WorkflDocumentView {

	private static final long serialVersionUID = 20250801001L;

	private Boolean active;
	/**
	 * boClassName, condition, fieldNames, filter, notNullAttributes and pattern are not in
	 * attributeNames; condition, filter and pattern are example documents that their setters also
	 * pass to the inherited setSelectListPattern.
	 */
	private String boClassName;
	private Long changedBy;
	private WorkflDocument condition;
	/**
	 * content is read and written under three names; originalContent and pdfContent are separate
	 * attributes, and of these two only pdfContent is taken over by copyFrom.
	 */
	private byte[] content;
	private String contentName;
	private Long contentSize;
	private Long contextId;
	private Boolean decryptionFailed;
	private String displayName;
	private String docStoredFileName;
	private Long documentId;
	private Integer documentType;
	private String[] fieldNames;
	/**
	 * fileName, contentName, displayName, originalName and title are separate attributes; the
	 * view's document name is contentName, not fileName, unlike a template document.
	 */
	private String fileName;
	private WorkflDocument filter;
	private Long formInstanceId;
	private Boolean locked;
	private Date modificationDate;
	private String[] notNullAttributes;
	private String note;
	private byte[] originalContent;
	private String originalName;
	private Long ownerId;
	private WorkflDocument pattern;
	private byte[] pdfContent;
	private Boolean permanentlyRevoked;
	private Long portfolioId;
	private Long referenceId;
	private String remark;
	private String revocationNote;
	private String revocationType;
	private String revokeComment;
	private String revokeReason;
	private Date revokedAt;
	/**
	 * revokedBy and revokedById, like revokedAt and revokedDate, are separate attributes; each
	 * setter writes only its own field.
	 */
	private Long revokedBy;
	private Long revokedById;
	private Date revokedDate;
	private Boolean selected;
	private String sigStoredFileName;
	private byte[] signature;
	private String signatureFileName;
	private String signatureFormat;
	private String signatureHash;
	private String signatureKind;
	private String signatureLocation;
	private String signatureName;
	private Long signatureSize;
	private String signatureText;
	private Boolean signed;
	/**
	 * status (Integer) and statusCode (Long) are separate attributes; getStatus reads status only.
	 */
	private Integer status;
	private Long statusCode;
	private String title;
	private Boolean toBeSigned;
	private Date uploadDate;
	private Long value;
	private Long version;
	private Long workflDocPatternId;
	private Integer workflowDocIndex;

	/**
	 * name and dateCreated have no field in this class; every other entry matches a field of the
	 * same name.
	 */
	private static final String[] attributeNames = {
		"active",
		"changedBy",
		"content",
		"contentName",
		"contentSize",
		"contextId",
		"decryptionFailed",
		"displayName",
		"docStoredFileName",
		"documentId",
		"documentType",
		"fileName",
		"formInstanceId",
		"locked",
		"modificationDate",
		"note",
		"originalContent",
		"originalName",
		"ownerId",
		"pdfContent",
		"permanentlyRevoked",
		"portfolioId",
		"referenceId",
		"remark",
		"revocationNote",
		"revocationType",
		"revokeComment",
		"revokeReason",
		"revokedAt",
		"revokedBy",
		"revokedById",
		"revokedDate",
		"selected",
		"sigStoredFileName",
		"signature",
		"signatureFileName",
		"signatureFormat",
		"signatureHash",
		"signatureKind",
		"signatureLocation",
		"signatureName",
		"signatureSize",
		"signatureText",
		"signed",
		"status",
		"statusCode",
		"title",
		"toBeSigned",
		"uploadDate",
		"value",
		"version",
		"workflDocPatternId",
		"workflowDocIndex",
		"name",
		"dateCreated"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		// Only lengths are bounded: 4000 characters for note, revocationNote, revokeComment and
		// signatureText, 255 for every other checked text; nothing is checked as required, and
		// byte arrays, dates and numbers are not checked.
		checkMaxLength("contentName", contentName, 255);
		checkMaxLength("displayName", displayName, 255);
		checkMaxLength("docStoredFileName", docStoredFileName, 255);
		checkMaxLength("fileName", fileName, 255);
		checkMaxLength("note", note, 4000);
		checkMaxLength("originalName", originalName, 255);
		checkMaxLength("remark", remark, 255);
		checkMaxLength("revocationNote", revocationNote, 4000);
		checkMaxLength("revocationType", revocationType, 255);
		checkMaxLength("revokeComment", revokeComment, 4000);
		checkMaxLength("revokeReason", revokeReason, 255);
		checkMaxLength("sigStoredFileName", sigStoredFileName, 255);
		checkMaxLength("signatureFileName", signatureFileName, 255);
		checkMaxLength("signatureFormat", signatureFormat, 255);
		checkMaxLength("signatureHash", signatureHash, 255);
		checkMaxLength("signatureKind", signatureKind, 255);
		checkMaxLength("signatureLocation", signatureLocation, 255);
		checkMaxLength("signatureName", signatureName, 255);
		checkMaxLength("signatureText", signatureText, 4000);
		checkMaxLength("title", title, 255);
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public String getBoClassName() {
		return boClassName;
	}

	public void setBoClassName(String boClassName) {
		this.boClassName = boClassName;
	}

	public Long getChangedBy() {
		return changedBy;
	}

	public void setChangedBy(Long changedBy) {
		this.changedBy = changedBy;
	}

	public WorkflDocument getCondition() {
		return condition;
	}

	public void setCondition(WorkflDocument condition) {
		this.condition = condition;
		// Kept for getCondition and handed to the inherited setSelectListPattern, as setFilter and
		// setPattern do with theirs.
		setSelectListPattern(condition);
	}

	public byte[] getContent() {
		return content;
	}

	/**
	 * contentSize is not derived from the bytes: setting 1024 bytes of content leaves
	 * getDocumentSize as it was.
	 */
	public void setContent(byte[] content) {
		this.content = content;
	}

	public String getContentName() {
		return contentName;
	}

	public void setContentName(String contentName) {
		this.contentName = contentName;
	}

	public Long getContentSize() {
		return contentSize;
	}

	public void setContentSize(Long contentSize) {
		this.contentSize = contentSize;
	}

	@Override
	public Long getContextId() {
		return contextId;
	}

	public void setContextId(Long contextId) {
		this.contextId = contextId;
	}

	@Override
	public Long getFormInstanceId() {
		return formInstanceId;
	}

	public void setFormInstanceId(Long formInstanceId) {
		this.formInstanceId = formInstanceId;
	}

	/**
	 * Whether loading the document failed: the same attribute as decryptionFailed, set when the
	 * document could only be loaded without decryption.
	 */
	@Override
	public Boolean getErrorLoading() {
		// Null reads as FALSE, so this never returns null, while getDecryptionFailed returns the
		// field as stored.
		return Boolean.TRUE.equals(decryptionFailed);
	}

	public Boolean getDecryptionFailed() {
		return decryptionFailed;
	}

	public void setDecryptionFailed(Boolean decryptionFailed) {
		this.decryptionFailed = decryptionFailed;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDocStoredFileName() {
		return docStoredFileName;
	}

	public void setDocStoredFileName(String docStoredFileName) {
		this.docStoredFileName = docStoredFileName;
	}

	/** The ID of the document: the one set, else the ID of this entity. */
	public Long getDocumentId() {
		// With documentId unset and getId() at 42 this returns 42; after setDocumentId(7) it
		// returns 7 whatever the entity id is.
		return documentId != null ? documentId : getId();
	}

	public void setDocumentId(Long documentId) {
		this.documentId = documentId;
	}

	public Integer getDocumentType() {
		return documentType;
	}

	public void setDocumentType(Integer documentType) {
		this.documentType = documentType;
	}

	public String[] getFieldNames() {
		return fieldNames;
	}

	public void setFieldNames(String[] fieldNames) {
		this.fieldNames = fieldNames;
		// The same array is kept for getFieldNames and passed to the inherited
		// setUpdateNullAttributes.
		setUpdateNullAttributes(fieldNames);
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public WorkflDocument getFilter() {
		return filter;
	}

	public void setFilter(WorkflDocument filter) {
		this.filter = filter;
		setSelectListPattern(filter);
	}

	public Boolean getLocked() {
		// Returned as stored, null included, where a template document always answers FALSE.
		return locked;
	}

	public void setLocked(Boolean locked) {
		this.locked = locked;
	}

	public Date getModificationDate() {
		return modificationDate;
	}

	public void setModificationDate(Date modificationDate) {
		this.modificationDate = modificationDate;
	}

	public String[] getNotNullAttributes() {
		return notNullAttributes;
	}

	public void setNotNullAttributes(String[] notNullAttributes) {
		this.notNullAttributes = notNullAttributes;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public byte[] getOriginalContent() {
		return originalContent;
	}

	public void setOriginalContent(byte[] originalContent) {
		this.originalContent = originalContent;
	}

	public String getOriginalName() {
		return originalName;
	}

	public void setOriginalName(String originalName) {
		this.originalName = originalName;
	}

	public Long getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(Long ownerId) {
		this.ownerId = ownerId;
	}

	public WorkflDocument getPattern() {
		return pattern;
	}

	public void setPattern(WorkflDocument pattern) {
		this.pattern = pattern;
		setSelectListPattern(pattern);
	}

	public byte[] getPdfContent() {
		return pdfContent;
	}

	public void setPdfContent(byte[] pdfContent) {
		this.pdfContent = pdfContent;
	}

	public boolean isPermanentlyRevoked() {
		// Null reads as false, so an unset flag and an explicit false are treated alike.
		return Boolean.TRUE.equals(permanentlyRevoked);
	}

	public void setPermanentlyRevoked(Boolean permanentlyRevoked) {
		this.permanentlyRevoked = permanentlyRevoked;
	}

	public Long getPortfolioId() {
		return portfolioId;
	}

	public void setPortfolioId(Long portfolioId) {
		this.portfolioId = portfolioId;
	}

	public Long getReferenceId() {
		return referenceId;
	}

	public void setReferenceId(Long referenceId) {
		this.referenceId = referenceId;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getRevocationNote() {
		return revocationNote;
	}

	public void setRevocationNote(String revocationNote) {
		this.revocationNote = revocationNote;
	}

	public String getRevocationType() {
		return revocationType;
	}

	public void setRevocationType(String revocationType) {
		this.revocationType = revocationType;
	}

	public String getRevokeComment() {
		return revokeComment;
	}

	public void setRevokeComment(String revokeComment) {
		this.revokeComment = revokeComment;
	}

	public String getRevokeReason() {
		return revokeReason;
	}

	public void setRevokeReason(String revokeReason) {
		this.revokeReason = revokeReason;
	}

	public Date getRevokedAt() {
		return revokedAt;
	}

	public void setRevokedAt(Date revokedAt) {
		this.revokedAt = revokedAt;
	}

	public Long getRevokedBy() {
		return revokedBy;
	}

	public void setRevokedBy(Long revokedBy) {
		this.revokedBy = revokedBy;
	}

	public Long getRevokedById() {
		return revokedById;
	}

	public void setRevokedById(Long revokedById) {
		this.revokedById = revokedById;
	}

	public Date getRevokedDate() {
		return revokedDate;
	}

	public void setRevokedDate(Date revokedDate) {
		this.revokedDate = revokedDate;
	}

	public Boolean getSelected() {
		return selected;
	}

	public void setSelected(Boolean selected) {
		this.selected = selected;
	}

	public String getSigStoredFileName() {
		return sigStoredFileName;
	}

	public void setSigStoredFileName(String sigStoredFileName) {
		this.sigStoredFileName = sigStoredFileName;
	}

	public byte[] getSignature() {
		// The same bytes that getSignatureContent and getSignedData return.
		return signature;
	}

	public void setSignature(byte[] signature) {
		this.signature = signature;
	}

	public String getSignatureFileName() {
		return signatureFileName;
	}

	public void setSignatureFileName(String signatureFileName) {
		this.signatureFileName = signatureFileName;
	}

	public String getSignatureFormat() {
		return signatureFormat;
	}

	public void setSignatureFormat(String signatureFormat) {
		this.signatureFormat = signatureFormat;
	}

	public String getSignatureHash() {
		return signatureHash;
	}

	public void setSignatureHash(String signatureHash) {
		this.signatureHash = signatureHash;
	}

	/** The portfolio the document belongs to, as the document views name it (its portfolioId). */
	public Long getSignatureId() {
		return portfolioId;
	}

	public void setSignatureId(Long signatureId) {
		// Writes portfolioId, so setSignatureId(5) makes getPortfolioId return 5.
		this.portfolioId = signatureId;
	}

	public String getSignatureKind() {
		return signatureKind;
	}

	public void setSignatureKind(String signatureKind) {
		this.signatureKind = signatureKind;
	}

	public String getSignatureLocation() {
		return signatureLocation;
	}

	public void setSignatureLocation(String signatureLocation) {
		this.signatureLocation = signatureLocation;
	}

	public String getSignatureName() {
		return signatureName;
	}

	public void setSignatureName(String signatureName) {
		this.signatureName = signatureName;
	}

	public Long getSignatureSize() {
		return signatureSize;
	}

	public void setSignatureSize(Long signatureSize) {
		this.signatureSize = signatureSize;
	}

	public String getSignatureText() {
		return signatureText;
	}

	public void setSignatureText(String signatureText) {
		this.signatureText = signatureText;
	}

	public Boolean getSigned() {
		return signed;
	}

	public void setSigned(Boolean signed) {
		this.signed = signed;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public Long getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(Long statusCode) {
		this.statusCode = statusCode;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Boolean getToBeSigned() {
		// Returned as stored, null included; isSignatureRequired turns null into false.
		return toBeSigned;
	}

	public void setToBeSigned(Boolean toBeSigned) {
		this.toBeSigned = toBeSigned;
	}

	public Date getUploadDate() {
		return uploadDate;
	}

	public void setUploadDate(Date uploadDate) {
		this.uploadDate = uploadDate;
	}

	public Long getValue() {
		return value;
	}

	public void setValue(Long value) {
		this.value = value;
	}

	public Long getVersion() {
		return version;
	}

	public void setVersion(Long version) {
		this.version = version;
	}

	public Long getWorkflDocPatternId() {
		return workflDocPatternId;
	}

	public void setWorkflDocPatternId(Long workflDocPatternId) {
		this.workflDocPatternId = workflDocPatternId;
	}

	public Integer getWorkflowDocIndex() {
		return workflowDocIndex;
	}

	public void setWorkflowDocIndex(Integer workflowDocIndex) {
		this.workflowDocIndex = workflowDocIndex;
	}

	/**
	 * The same attribute as workflDocPatternId.
	 */
	public Long getDocPatternId() {
		return workflDocPatternId;
	}

	public void setDocPatternId(Long docPatternId) {
		this.workflDocPatternId = docPatternId;
	}

	/**
	 * The same attribute as content.
	 */
	public byte[] getDocumentContent() {
		return content;
	}

	public void setDocumentContent(byte[] documentContent) {
		this.content = documentContent;
	}

	/**
	 * The same attribute as contentName.
	 */
	public String getDocumentName() {
		return contentName;
	}

	/**
	 * Writes contentName and leaves fileName, displayName and originalName unchanged.
	 */
	public void setDocumentName(String documentName) {
		this.contentName = documentName;
	}

	/**
	 * The same attribute as contentSize.
	 */
	public Long getDocumentSize() {
		return contentSize;
	}

	public void setDocumentSize(Long documentSize) {
		this.contentSize = documentSize;
	}

	/**
	 * The same attribute as workflDocPatternId.
	 */
	public Long getPatternId() {
		return workflDocPatternId;
	}

	public void setPatternId(Long patternId) {
		this.workflDocPatternId = patternId;
	}

	/**
	 * The same attribute as signature.
	 */
	public byte[] getSignatureContent() {
		return signature;
	}

	public void setSignatureContent(byte[] signatureContent) {
		this.signature = signatureContent;
	}

	/** The access rows of the document by transaction id; loaded on request, not a column. */
	private transient Map<Long, WorkflPfDocAccess> docAccessMap;

	@Override
	public Map<Long, WorkflPfDocAccess> getDocAccessMap() {
		// Null until addAccess is first called, and null in a copy made by Java serialization
		// since the field is transient; a template document answers an empty map instead.
		return docAccessMap;
	}

	/**
	 * Adds an access row of the document; a second row of the same transaction replaces the first.
	 */
	public void addAccess(WorkflPfDocAccess access) {
		// The map is created with the first added row, so an object that never gets a row keeps a
		// null map.
		if (docAccessMap == null) {
			docAccessMap = new HashMap<>();
		}
		// Adding rows for transactions 3, 4 and 3 again leaves two entries, holding the later row
		// for 3; a null access throws NullPointerException when its transaction id is read.
		docAccessMap.put(access.getTransactionId(), access);
	}

	@Override
	public WorkflPfDocAccess getAccess(Long transactionId) {
		// A missing map and a missing key both give null.
		return docAccessMap == null ? null : docAccessMap.get(transactionId);
	}

	@Override
	public boolean isSignatureRequired() {
		// Goes through getToBeSigned, so null and FALSE both mean no signature is required.
		return Boolean.TRUE.equals(getToBeSigned());
	}

	/**
	 * A stored document is its own newest version.
	 */
	@Override
	public WorkflDocumentView getNextVersion() {
		return this;
	}

	/**
	 * Takes over the name, content and signature of another document (a new version of this one).
	 */
	@Override
	public void copyFrom(WorkflDocumentView original) {
		// A null original leaves this document unchanged.
		if (original == null) {
			return;
		}
		setName(original.getName());
		// Goes through the view names: the source's document name lands in contentName and its
		// content in content.
		setDocumentName(original.getDocumentName());
		setDocumentContent(original.getDocumentContent());
		setDocumentSize(original.getDocumentSize());
		// Every value is copied as given, null included: copying from a template document clears
		// pdfContent, signature, signatureName, signatureLocation, signatureSize, signatureHash,
		// signatureFormat, signatureKind and version, while signatureText takes the template's
		// text.
		setPdfContent(original.getPdfContent());
		setSignatureContent(original.getSignatureContent());
		setSignatureName(original.getSignatureName());
		setSignatureText(original.getSignatureText());
		setSignatureLocation(original.getSignatureLocation());
		setSignatureSize(original.getSignatureSize());
		setSignatureHash(original.getSignatureHash());
		setSignatureFormat(original.getSignatureFormat());
		setSignatureKind(original.getSignatureKind());
		// The version number comes from the source as is; this method does not increase it.
		setVersion(original.getVersion());
	}

	/** Same as {@link #getContent()}. */
	public byte[] getData() {
		return content;
	}

	/** Same as {@link #setContent(byte[])}. */
	public void setData(byte[] data) {
		this.content = data;
	}

	/** Same as {@link #getSignature()}. */
	public byte[] getSignedData() {
		return signature;
	}

	/** Same as {@link #getDocStoredFileName()}: the file the content is stored in. */
	public String getStoredFileName() {
		return docStoredFileName;
	}

	/** Same as {@link #setDocStoredFileName(String)}. */
	public void setStoredFileName(String storedFileName) {
		this.docStoredFileName = storedFileName;
	}

	/** Same as {@link #setDocStoredFileName(String)}. */
	public void setStoredName(String storedName) {
		this.docStoredFileName = storedName;
	}

	/** Same as {@link #getDocStoredFileName()}. */
	public String getStoragePath() {
		return docStoredFileName;
	}

	/** Same as {@link #setDocStoredFileName(String)}. */
	public void setStoragePath(String storagePath) {
		this.docStoredFileName = storagePath;
	}

	/** Same as {@link #setDocStoredFileName(String)}. */
	public void setFilePath(String filePath) {
		// setStoredFileName, setStoredName, setStoragePath, setFilePath and setDocStoredFileName
		// all write docStoredFileName, so the last call among them decides the value.
		this.docStoredFileName = filePath;
	}

	/** Same as {@link #setWorkflowDocIndex(Integer)}. */
	public void setIndex(Integer index) {
		// Writes workflowDocIndex, so setIndex(3) makes getWorkflowDocIndex return 3.
		this.workflowDocIndex = index;
	}

	/** When the document expires; not stored. */
	private java.util.Date expiry;

	/**
	 * Not in attributeNames; this getter and its setter are the only code here that use the field.
	 */
	public java.util.Date getExpiry() {
		return expiry;
	}

	public void setExpiry(java.util.Date expiry) {
		this.expiry = expiry;
	}
}

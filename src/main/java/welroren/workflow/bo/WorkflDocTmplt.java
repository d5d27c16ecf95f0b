/*
 * Holds one document of a workflow template and presents it through the WorkflDocumentView
 * interface, so code written against that view can handle a template document like a portfolio
 * document. Its own data sits in the fields named by defAttributes, several of which answer to two
 * names: docIndex as workflowDocIndex, docPatternId as patternId, workflowTemplateId as
 * templateId, docData as documentContent and fileName as documentName. The view methods about
 * signatures, versions, portfolio, owner and per-transaction access answer with fixed values
 * (null, FALSE, an empty map or this object), since none of that is held here. copyFrom takes the
 * name, file name, content, size and signature text of another view into this object.
 */
package welroren.workflow.bo;

import java.util.Collections;
import java.util.Map;

import seltato.Entity;
import seltato.LookupException;
import seltato.WorkflDocumentView;

/**
 * A document of a workflow template, copied into each portfolio started from the template.
 */
public class WorkflDocTmplt extends Entity implements WorkflDocumentView {

	private static final long serialVersionUID = 20250801001L;

	/**
	 * The access settings of the document; not in attributeNames, and neither getAccess(Long) nor
	 * getDocAccessMap reads it, as they answer null and an empty map.
	 */
	private WorkflDocAccess access;
	/**
	 * Condition and filter are example documents of this same type; their setters also pass them
	 * to the inherited setSelectListPattern, and neither is in attributeNames.
	 */
	private WorkflDocTmplt condition;
	private Long contextId;
	/**
	 * docData backs both getDocData and the view's getDocumentContent; documentData is a separate
	 * attribute that no view method and not copyFrom touches.
	 */
	private byte[] docData;
	private Integer docIndex;
	private String docPath;
	private Long docPatternId;
	private byte[] documentData;
	private Long documentId;
	private Long documentSize;
	/**
	 * fieldNames, skippedFields, template and updateColumns are, like access, condition and
	 * filter, absent from attributeNames; the setters of fieldNames and updateColumns also hand
	 * the array to the base class.
	 */
	private String[] fieldNames;
	private String fileName;
	private Long fileSize;
	private WorkflDocTmplt filter;
	private String formFieldsJson;
	private Long formId;
	private Long formInstanceId;
	private String note;
	private Integer numberOfPages;
	private Integer numberOfSigs;
	private Integer orderNumber;
	private String sigFormFields;
	private String sigStoredFileName;
	private Boolean signInWorkflow;
	private String signatureText;
	private Boolean signed;
	private String[] skippedFields;
	private WorkflDocTmplt template;
	private String[] updateColumns;
	private Boolean useInWorkflow;
	private Boolean used;
	private Long value;
	private String workflowDocType;
	private Long workflowId;
	private Long workflowTemplateId;

	/**
	 * docIndex appears here as workflowDocIndex, served by the getter and setter of that name, and
	 * name has no field in this class.
	 */
	private static final String[] attributeNames = {
		"contextId",
		"docData",
		"workflowDocIndex",
		"docPath",
		"docPatternId",
		"documentData",
		"documentId",
		"documentSize",
		"fileName",
		"fileSize",
		"formFieldsJson",
		"formId",
		"formInstanceId",
		"note",
		"numberOfPages",
		"numberOfSigs",
		"orderNumber",
		"sigFormFields",
		"sigStoredFileName",
		"signInWorkflow",
		"signatureText",
		"signed",
		"useInWorkflow",
		"used",
		"value",
		"workflowDocType",
		"workflowId",
		"workflowTemplateId",
		"name"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		// Only lengths are checked: 255 characters for the path, file name, signature form fields,
		// stored signature file name and document type, 4000 for the form JSON, note and signature
		// text; nothing is checked as required.
		checkMaxLength("docPath", docPath, 255);
		checkMaxLength("fileName", fileName, 255);
		checkMaxLength("formFieldsJson", formFieldsJson, 4000);
		checkMaxLength("note", note, 4000);
		checkMaxLength("sigFormFields", sigFormFields, 255);
		checkMaxLength("sigStoredFileName", sigStoredFileName, 255);
		checkMaxLength("signatureText", signatureText, 4000);
		checkMaxLength("workflowDocType", workflowDocType, 255);
	}

	public WorkflDocAccess getAccess() {
		return access;
	}

	public void setAccess(WorkflDocAccess access) {
		this.access = access;
	}

	public WorkflDocTmplt getCondition() {
		return condition;
	}

	public void setCondition(WorkflDocTmplt condition) {
		this.condition = condition;
		// The same object is kept for getCondition and passed to the inherited
		// setSelectListPattern; setFilter does the same with the filter.
		setSelectListPattern(condition);
	}

	@Override
	public Long getContextId() {
		return contextId;
	}

	public void setContextId(Long contextId) {
		this.contextId = contextId;
	}

	public byte[] getDocData() {
		return docData;
	}

	public void setDocData(byte[] docData) {
		this.docData = docData;
	}

	public Integer getDocIndex() {
		return docIndex;
	}

	public void setDocIndex(Integer docIndex) {
		this.docIndex = docIndex;
	}

	/** The column workflowDocIndex; the same as {@link #getDocIndex()}. */
	public Integer getWorkflowDocIndex() {
		return docIndex;
	}

	/**
	 * Writes docIndex, so setDocIndex(2) and setWorkflowDocIndex(2) leave the same state and both
	 * getters then return 2.
	 */
	public void setWorkflowDocIndex(Integer workflowDocIndex) {
		this.docIndex = workflowDocIndex;
	}

	public String getDocPath() {
		return docPath;
	}

	public void setDocPath(String docPath) {
		this.docPath = docPath;
	}

	public Long getDocPatternId() {
		return docPatternId;
	}

	public void setDocPatternId(Long docPatternId) {
		this.docPatternId = docPatternId;
	}

	/** The content of the document, as the document views name it: its stored data (docData). */
	@Override
	public byte[] getDocumentContent() {
		return docData;
	}

	/**
	 * Writes docData, not documentData, so a later getDocData returns these bytes.
	 */
	public void setDocumentContent(byte[] documentContent) {
		this.docData = documentContent;
	}

	public byte[] getDocumentData() {
		return documentData;
	}

	public void setDocumentData(byte[] documentData) {
		this.documentData = documentData;
	}

	public Long getDocumentId() {
		return documentId;
	}

	public void setDocumentId(Long documentId) {
		this.documentId = documentId;
	}

	public Long getDocumentSize() {
		return documentSize;
	}

	public void setDocumentSize(Long documentSize) {
		this.documentSize = documentSize;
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

	public Long getFileSize() {
		return fileSize;
	}

	public void setFileSize(Long fileSize) {
		this.fileSize = fileSize;
	}

	public WorkflDocTmplt getFilter() {
		return filter;
	}

	public void setFilter(WorkflDocTmplt filter) {
		this.filter = filter;
		setSelectListPattern(filter);
	}

	public String getFormFieldsJson() {
		return formFieldsJson;
	}

	public void setFormFieldsJson(String formFieldsJson) {
		this.formFieldsJson = formFieldsJson;
	}

	public Long getFormId() {
		return formId;
	}

	public void setFormId(Long formId) {
		this.formId = formId;
	}

	@Override
	public Long getFormInstanceId() {
		return formInstanceId;
	}

	public void setFormInstanceId(Long formInstanceId) {
		this.formInstanceId = formInstanceId;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public Integer getNumberOfPages() {
		return numberOfPages;
	}

	public void setNumberOfPages(Integer numberOfPages) {
		this.numberOfPages = numberOfPages;
	}

	public Integer getNumberOfSigs() {
		return numberOfSigs;
	}

	public void setNumberOfSigs(Integer numberOfSigs) {
		this.numberOfSigs = numberOfSigs;
	}

	public Integer getOrderNumber() {
		return orderNumber;
	}

	public void setOrderNumber(Integer orderNumber) {
		this.orderNumber = orderNumber;
	}

	public String getSigFormFields() {
		return sigFormFields;
	}

	public void setSigFormFields(String sigFormFields) {
		this.sigFormFields = sigFormFields;
	}

	public String getSigStoredFileName() {
		return sigStoredFileName;
	}

	public void setSigStoredFileName(String sigStoredFileName) {
		this.sigStoredFileName = sigStoredFileName;
	}

	public Boolean getSignInWorkflow() {
		return signInWorkflow;
	}

	public void setSignInWorkflow(Boolean signInWorkflow) {
		this.signInWorkflow = signInWorkflow;
	}

	public String getSignatureText() {
		return signatureText;
	}

	public void setSignatureText(String signatureText) {
		this.signatureText = signatureText;
	}

	public boolean isSigned() {
		return Boolean.TRUE.equals(signed);
	}

	public void setSigned(Boolean signed) {
		this.signed = signed;
	}

	public String[] getSkippedFields() {
		return skippedFields;
	}

	public void setSkippedFields(String[] skippedFields) {
		this.skippedFields = skippedFields;
	}

	public WorkflDocTmplt getTemplate() {
		return template;
	}

	public void setTemplate(WorkflDocTmplt template) {
		this.template = template;
	}

	public String[] getUpdateColumns() {
		return updateColumns;
	}

	public void setUpdateColumns(String[] updateColumns) {
		this.updateColumns = updateColumns;
		// The field is what getUpdateColumns in this class returns; super.setUpdateColumns passes
		// the same array on to Entity.
		super.setUpdateColumns(updateColumns);
	}

	public Boolean getUseInWorkflow() {
		return useInWorkflow;
	}

	public void setUseInWorkflow(Boolean useInWorkflow) {
		this.useInWorkflow = useInWorkflow;
	}

	public boolean isUsed() {
		return Boolean.TRUE.equals(used);
	}

	public void setUsed(Boolean used) {
		this.used = used;
	}

	public Long getValue() {
		return value;
	}

	public void setValue(Long value) {
		this.value = value;
	}

	public String getWorkflowDocType() {
		return workflowDocType;
	}

	public void setWorkflowDocType(String workflowDocType) {
		this.workflowDocType = workflowDocType;
	}

	public Long getWorkflowId() {
		return workflowId;
	}

	public void setWorkflowId(Long workflowId) {
		this.workflowId = workflowId;
	}

	public Long getWorkflowTemplateId() {
		return workflowTemplateId;
	}

	public void setWorkflowTemplateId(Long workflowTemplateId) {
		this.workflowTemplateId = workflowTemplateId;
	}

	/**
	 * The same attribute as docPatternId.
	 */
	public Long getPatternId() {
		return docPatternId;
	}

	public void setPatternId(Long patternId) {
		this.docPatternId = patternId;
	}

	/**
	 * The same attribute as workflowTemplateId.
	 */
	public Long getTemplateId() {
		return workflowTemplateId;
	}

	public void setTemplateId(Long templateId) {
		this.workflowTemplateId = templateId;
	}

	/** State of the document while it is handled; a template document has no stored state. */
	private transient Integer status;

	/**
	 * status is transient and not in attributeNames, so a copy made by Java serialization reads
	 * null until setStatus is called on it.
	 */
	@Override
	public Integer getStatus() {
		return status;
	}

	@Override
	public void setStatus(Integer status) {
		this.status = status;
	}

	/**
	 * The same attribute as fileName.
	 */
	@Override
	public String getDocumentName() {
		return fileName;
	}

	/**
	 * Whether the document is to be signed in the workflow: the same attribute as signInWorkflow.
	 */
	@Override
	public Boolean getToBeSigned() {
		// Null in signInWorkflow reads as FALSE, so this never returns null, unlike
		// getSignInWorkflow.
		return Boolean.TRUE.equals(signInWorkflow);
	}

	@Override
	public boolean isSignatureRequired() {
		// Gives the same answer as getToBeSigned, as a primitive.
		return Boolean.TRUE.equals(signInWorkflow);
	}

	/** A template document is never locked. */
	@Override
	public Boolean getLocked() {
		return Boolean.FALSE;
	}

	/** A template document carries no signature: it is only copied into the portfolios. */
	@Override
	public Long getSignatureId() {
		return null;
	}

	/**
	 * Like getSignatureId, each getter from here through getSignatureHash, PDF content included,
	 * answers null for every template document.
	 */
	@Override
	public String getSignatureKind() {
		return null;
	}

	@Override
	public String getSignatureFormat() {
		return null;
	}

	@Override
	public String getSignatureName() {
		return null;
	}

	@Override
	public byte[] getPdfContent() {
		return null;
	}

	@Override
	public String getSignatureLocation() {
		return null;
	}

	@Override
	public Long getSignatureSize() {
		return null;
	}

	@Override
	public byte[] getSignatureContent() {
		return null;
	}

	@Override
	public String getSignatureHash() {
		return null;
	}

	/** A template document has one version only. */
	@Override
	public Long getVersion() {
		return null;
	}

	/** The access of a template document is held by its WorkflDocAccess, not per transaction. */
	@Override
	public Map<Long, WorkflPfDocAccess> getDocAccessMap() {
		// An empty immutable map rather than null, so callers may iterate it; a WorkflDocument
		// with no access rows added answers null instead.
		return Collections.emptyMap();
	}

	@Override
	public WorkflPfDocAccess getAccess(Long transactionId) {
		// No entry exists for any transaction id, null included.
		return null;
	}

	/** A template document belongs to a workflow template, not to a portfolio. */
	@Override
	public Long getPortfolioId() {
		return null;
	}

	@Override
	public Long getOwnerId() {
		return null;
	}

	@Override
	public WorkflDocumentView getNextVersion() {
		// A template document is its own next version, so repeated calls never lead away from this
		// object.
		return this;
	}

	/**
	 * Takes over the name and content of another document.
	 */
	@Override
	public void copyFrom(WorkflDocumentView original) {
		// A null original leaves every field unchanged.
		if (original == null) {
			return;
		}
		setName(original.getName());
		// Uses the source's getDocumentName: a WorkflDocument answers with its contentName,
		// another template with its fileName, so a portfolio document whose contentName is
		// report.pdf gives this template the fileName report.pdf.
		setFileName(original.getDocumentName());
		// Content lands in docData and the size in documentSize; documentData, fileSize, the
		// access settings and the signature data other than the text stay as they were.
		setDocumentContent(original.getDocumentContent());
		setDocumentSize(original.getDocumentSize());
		setSignatureText(original.getSignatureText());
	}
}

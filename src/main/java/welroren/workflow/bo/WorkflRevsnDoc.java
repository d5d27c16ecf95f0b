/*
 * Holds one revision document of a workflow as a persisted entity and presents it through the
 * WorkflDocumentView interface. The attribute list names the persisted columns, while many
 * interface getters read fields under other names: getDocumentName returns origDocName, and
 * getSignatureText returns signatureName. Access records are gathered per transaction id in a map
 * created on the first add. A view passed to copyFrom becomes the delegate, which then supplies
 * the version, next version, signature content and hash; without one, content and hash fall back
 * to this entry's own document bytes and signature name.
 */
package welroren.workflow.bo;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import seltato.WorkflDocumentView;
import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

public class WorkflRevsnDoc extends Entity implements WorkflDocumentView {

   private static final long serialVersionUID = 2024_08_29_001L;


   private Long workflDocumentId;

   private Long workflPfStepId;

   private Long workflowDocIndex;

   private Integer documentSize;

   private String documentName;

   private Integer workflDocTypeId;

   private String externEmailAddr;

   private Boolean toBeVerified;

   private String origDocName;

   private String docStoredFileName;

   private byte[] document;

   private String signatureName;
   private String sigStoredFileName;

   private String note;

   private byte[] signature;

   private String timestamp;

   private Long signatureSize;

   private Long portfolioId;

   private String transactionId;

   /**
    * Column names handed to the entity layer through defAttributes; dateCreated has no field in
    * this class and is written through the inherited setDateCreated, as setDate does.
    */
   private static final String[] attributeNames = {
         "workflDocumentId",
         "dateCreated",
         "workflPfStepId",
         "workflowDocIndex",
         "portfolioId",
         "transactionId",
         "workflDocTypeID",
         "externEmailAddr",
         "toBeVerified",
         "documentName",
         "origDocName",
         "document",
         "documentSize",
         "docStoredFileName",
         "note",
         "signatureName",
         "signature",
         "signatureSize",
         "sigStoredFileName",
         "timestamp"
   };

   /**
    * Returns the static array itself, so a caller writing into it would change the list for every
    * instance.
    */
   @Override
   public String[] defAttributes() {
      return attributeNames;
   }

   /**
    * Null until the first addDocAccess; holds one access record per transaction id.
    */
   private Map<Long, WorkflPfDocAccess> docAccessMap;

   /**
    * Read and written only through getDocPatternId and setDocPatternId; getOwnerId does not use it
    * and throws instead.
    */
   private Long ownerId;

   /**
    * Document this one stands for; when set, version, content and hash are taken from it.
    */
   private WorkflDocumentView delegate;

   /**
    * Requires a document type, which is the status held in workflDocTypeId. A null type fails with
    * the same error type that WorkflowContext raises for a missing short name. No other field is
    * checked.
    */
   @Override
   public void validate() throws LookupException {
      if (getStatus() == null)
         throw new LookupException(this, "WorkflDocTypeID", BoErrorType.ah);
   }

   /**
    * Accessor for the document id required by the interface. Its counterpart setDocumentId throws,
    * so the id can only be set through setWorkflDocumentId.
    */
   @Override
   public Long getDocumentId()  {
      return getWorkflDocumentId();
   }
   public Long getWorkflDocumentId() {
      return workflDocumentId;
   }

   public void setWorkflDocumentId(Long workflDocumentId) {
      this.workflDocumentId = workflDocumentId;
   }

   public void setWorkflowDocIndex(Long workflowDocIndex) {
      this.workflowDocIndex = workflowDocIndex;
   }

   public Long getWorkflowDocIndex() {
      return workflowDocIndex;
   }

   public void setDocumentSize(Integer documentSize) {
      this.documentSize = documentSize;
   }

   /**
    * Reports the workflow step id as the signature id, so this getter and getWorkflPfStepId return
    * the same value.
    */
   @Override
   public Long getSignatureId() {
      return workflPfStepId;
   }
   public void setWorkflPfStepId(Long workflPfStepId) {
      this.workflPfStepId = workflPfStepId;
   }

   public Long getWorkflPfStepId() {
      return workflPfStepId;
   }

   public void setDocumentName(String documentName) {
      this.documentName = documentName;
   }

   /**
    * The status is the document type id. setStatus and setWorkflDocTypeId write the same field,
    * and validate rejects it when it is null.
    */
   @Override
   public Integer getStatus() {
      return workflDocTypeId;
   }
   @Override
   public void setStatus(Integer workflDocTypeId) {
      this.workflDocTypeId = workflDocTypeId;
   }

   public void setExternEmailAddr(String externEmailAddr) {
      this.externEmailAddr = externEmailAddr;
   }

   public String getExternEmailAddr() {
      return externEmailAddr;
   }

   public void setToBeVerified(Boolean toBeVerified) {
      this.toBeVerified = toBeVerified;
   }

   public Boolean getToBeVerified() {
      return toBeVerified;
   }

   /**
    * Returns the original name held in origDocName; toString also prints this value.
    */
   @Override
   public String getDocumentName() {
      return origDocName;
   }

   public void setOrigDocName(String origDocName) {
      this.origDocName = origDocName;
   }

   public String getOrigDocName() {
      return origDocName;
   }

   @Override
   public String getSignatureKind() {
      return docStoredFileName;
   }
   /** The name of the stored file of the revision's document in the document store. */
   public String getSignatureFileName() {
      return docStoredFileName;
   }

   public void setDocStoredFileName(String docStoredFileName) {
      this.docStoredFileName = docStoredFileName;
   }

   public String getDocStoredFileName() {
      return docStoredFileName;
   }

   /**
    * Returns the stored array itself, not a copy, so a caller's changes show in this entry.
    * getSignatureContent falls back to it when no delegate is set.
    */
   @Override
   public byte[] getDocumentContent() {
      return document;
   }

   public void setDocument(byte[] document) {
      this.document = document;
   }

   public byte[] getDocument() {
      return document;
   }

   @Override
   public Long getVersion() {
      return delegate.getVersion();
   }

   @Override
   public String getSignatureText() {
      return signatureName;
   }

   public void setSignatureName(String signatureName) {
      this.signatureName = signatureName;
   }

   @Override
   public String getSignatureFormat() {
      return sigStoredFileName;
   }

   public String getSigStoredFileName() {
      return sigStoredFileName;
   }

   public void setSigStoredFileName(String sigStoredFileName) {
      this.sigStoredFileName = sigStoredFileName;
   }

   @Override
   public String getSignatureName() {
      return note;
   }

   public void setNote(String note) {
      this.note = note;
   }

   public String getNote() {
      return note;
   }

   @Override
   public byte[] getPdfContent() {
      return signature;
   }

   public void setSignature(byte[] signature) {
      this.signature = signature;
   }

   @Override
   public String getSignatureLocation() {
      return timestamp;
   }

   public void setTimestamp(String timestamp) {
      this.timestamp = timestamp;
   }

   public String getTimestamp() {
      return timestamp;
   }

   @Override
   public Long getDocumentSize() {
      return signatureSize;
   }

   public void setSignatureSize(Long signatureSize) {
      this.signatureSize = signatureSize;
   }

   @Override
   public Long getSignatureSize() {
      return portfolioId;
   }

   public void setPortfolioId(Long portfolioId) {
      this.portfolioId = portfolioId;
   }

   public String getTransactionId() {
      return transactionId;
   }

   public void setTransactionId(String transactionId) {
      this.transactionId = transactionId;
   }

   @Override
   public Map<Long, WorkflPfDocAccess> getDocAccessMap() {
      return docAccessMap;
   }

   /**
    * Creates the map on first use. A second access with the same transaction id replaces the
    * first, and a null access fails when its transaction id is read.
    */
   public void addDocAccess(WorkflPfDocAccess access) {
      if (docAccessMap == null) {
         docAccessMap = new HashMap<>();
      }
      docAccessMap.put(access.getTransactionId(), access);
   }

   /**
    * Returns null both when no access was ever added and when none is stored for this transaction
    * id.
    */
   @Override
   public WorkflPfDocAccess getAccess(Long transactionId) {
      if (docAccessMap == null) {
         return null;
      }
      return docAccessMap.get(transactionId);
   }

   @Override
   public Long getDocPatternId() {
      return ownerId;
   }

   @Override
   public void setDocPatternId(Long docPatternId) {
      ownerId = docPatternId;
   }

   /**
    * Fixed answers: a revision entry reports itself as to be signed and as not locked, and
    * isSignatureRequired below returns false.
    */
   @Override
   public Boolean getToBeSigned() {
      return Boolean.TRUE;
   }

   @Override
   public Boolean getLocked() {
      return Boolean.FALSE;
   }

   /**
    * Makes the given document the query template: a search reads only the id and the columns the
    * template has values for.
    */
   public void setTemplate(WorkflRevsnDoc template) {
      setSelectListPattern(template);
   }

   /** The time of the revision, as {@link #setDateCreated(Date)}. */
   public void setDate(Date date) {
      setDateCreated(date);
   }

   /** The user who made the revision, as {@link #setCreatedBy(Long)}. */
   public void setUserId(Long userId) {
      setCreatedBy(userId);
   }

   @Override
   public String toString() {
      // Appends the original document name in parentheses. For example, a base string X becomes "X
      // (contract.pdf)", and a null name shows as "(null)".
      return super.toString() + " (" + getDocumentName() + ')';
   }

   @Override
   public boolean isSignatureRequired() {
      return false;
   }

   @Override
   public Long getPortfolioId() {
      return portfolioId;
   }

   /**
    * This method and setDocumentId both throw a RuntimeException on every call, so generic code
    * handling views must not call them on this type.
    */
   @Override
   public Long getOwnerId() {
      throw new RuntimeException("WorkflRevsnDoc doesn't support form instances");
   }

   @Override
   public void setDocumentId(Long docId) {
      throw new RuntimeException("WorkflRevsnDoc doesn't support form instances");
   }

   /**
    * Returns the delegate set by copyFrom, or this entry itself when no delegate was set.
    */
   @Override
   public WorkflDocumentView getNextVersion() {
      return delegate == null? this : delegate;
   }

   /**
    * Keeps a reference to the given view instead of copying its fields. Passing null removes the
    * delegate, so the fallbacks below apply again.
    */
   @Override
   public void copyFrom(WorkflDocumentView original) {
      delegate = original;
   }

   /**
    * Without a delegate, the revision's own document bytes serve as its signature content.
    */
   @Override
   public byte[] getSignatureContent() {
      if (delegate != null) {
         return delegate.getSignatureContent();
      }
      return getDocumentContent();
   }

   /**
    * Without a delegate, the hash is the signatureName field, the value getSignatureText returns.
    */
   @Override
   public String getSignatureHash() {
      if (delegate != null) {
         return delegate.getSignatureHash();
      }
      return getSignatureText();
   }

   /** Same as {@link #setStatus(Integer)}: the type of the revision document. */
   public void setWorkflDocTypeId(Integer workflDocTypeId) {
      this.workflDocTypeId = workflDocTypeId;
   }

   public Integer getWorkflDocTypeId() {
      return workflDocTypeId;
   }

   /** The signature bytes; same as {@link #getPdfContent()}. */
   public byte[] getSignatureBytes() {
      return signature;
   }

   /** Same as {@link #getSignatureBytes()}. */
   public byte[] getSignature() {
      return getSignatureBytes();
   }

   /** Marks the entry as an uploaded signature, which is to be verified; same as {@link #setToBeVerified(Boolean)}. */
   public void setIsSignature(boolean isSignature) {
      // Boolean.valueOf never yields null, so after this call getToBeVerified returns TRUE or
      // FALSE.
      setToBeVerified(Boolean.valueOf(isSignature));
   }
}

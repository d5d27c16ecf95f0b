/*
 * Keeps the state of one signing process of an organization: documents, payload data and digest,
 * an optional soft key, error and finished flags, and an expiry based on creation time. The first
 * document's step context is cached and serves the portfolio, step and label getters, with a
 * shared empty context when no documents exist. finish and setError both call reset, which
 * releases documents and key material; SigningProcess overrides reset, hasError and isCancelled,
 * so these calls reach its versions.
 */
package seltato;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class SignProcessBase {

   private String name;
   private byte[] data;
   private String digest;

   protected List<SignProcessDocument> documents;

   private Map<String, Object> attributes;
   private final Long orgId;
   /**
    * Creation time in milliseconds; with timeoutSeconds it fixes when isExpired turns true.
    */
   private final long createdAt;
   protected long timeoutSeconds;
   protected Long processId;
   private boolean finished;
   private String errorMessage;

   /**
    * One placeholder shared by every instance, returned when no documents exist so the getters
    * need no null checks.
    */
   @NotNull
   private static final WorkflowStepContext emptyDoc = new WorkflowStepContext();
   /**
    * Filled by setDocuments or lazily by currentDocument; reset does not clear it, but
    * currentDocument returns emptyDoc once the list is empty.
    */
   private WorkflowStepContext cachedDocument;
   private Integer maxSteps;
   private Long userIdId;
   private byte[] softKey;
   private String softKeyPassword;

   /**
    * Initializes a signature process, with default timeout of 15 minutes.
    */
   public SignProcessBase(Long orgId) {
      Objects.requireNonNull(orgId, "Cannot create signature process. The org ID is null.");

      this.orgId = orgId;
      createdAt = System.currentTimeMillis();
      timeoutSeconds = 900L;
   }

   /**
    * Clears each document before emptying the list, then drops payload and soft key. Name,
    * attributes, error and the finished flag are kept.
    */
   public synchronized void reset() {
      if (documents != null) {
         documents.forEach(SignProcessDocument::clear);
         documents.clear();
      }
      data = null;
      digest = null;
      softKey = null;
      softKeyPassword = null;
   }

   /**
    * Example: created at t with the default 900 seconds, the process counts as expired from t +
    * 900001 ms on, as the comparison is strict.
    */
   public boolean isExpired() {
      return System.currentTimeMillis() > (createdAt + (timeoutSeconds * 1000L));
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public Long getOrgId() {
      return orgId;
   }

   public byte[] getData() {
      return data;
   }

   public void setData(byte[] data) {
      this.data = data;
   }

   public String getDigest() {
      return digest;
   }

   public void setDigest(String digest) {
      this.digest = digest;
   }

   public Long getProcessId() {
      return processId;
   }

   public void setProcessId(Long processId) {
      this.processId = processId;
   }

   public void setAttributes(Map<String, Object> attributes) {
      this.attributes = attributes;
   }

   public List<SignProcessDocument> getDocuments() {
      return documents;
   }

   /**
    * Throws when no list was set or the index is out of range.
    */
   public SignProcessDocument getDocument(int index) {
      return documents.get(index);
   }

   public SignProcessDocument findDocument(Long documentId) {
      if (documentId == null) {
         return null;
      }
      if (documents == null) {
         return null;
      }

      // The document ids are compared first; the process ids only when no document id matches.
      for (SignProcessDocument document : documents) {
         if (documentId.equals(document.getDocumentId())) {
            return document;
         }
      }
      for (SignProcessDocument document : documents) {
         if (documentId.equals(document.getProcessId())) {
            return document;
         }
      }

      return null;
   }

   /**
    * Copied, so reset clearing the list leaves the caller's list intact; a null argument throws
    * NullPointerException. The cached first context is refreshed at once.
    */
   public void setDocuments(List<SignProcessDocument> documents) {
      this.documents = new ArrayList<>(documents);
      refreshDocument();
   }

   /** The id of the user who started the process. */
   public Long getUserIdId() {
      return userIdId;
   }

   public void setUserIdId(Long userIdId) {
      this.userIdId = userIdId;
   }

   /** The PKCS#12 soft key uploaded to sign the documents with, or null. */
   public byte[] getSoftKey() {
      return softKey;
   }

   public void setSoftKey(byte[] softKey) {
      this.softKey = softKey;
   }

   /** The password of the uploaded soft key. */
   public String getSoftKeyPassword() {
      return softKeyPassword;
   }

   public void setSoftKeyPassword(String softKeyPassword) {
      this.softKeyPassword = softKeyPassword;
   }

   /** Same as {@link #countDocuments()}. */
   public int getDocumentCount() {
      return countDocuments();
   }

   public int countDocuments() {
      if (documents == null) {
         return 0;
      }

      return documents.size();
   }

   public List<WorkflowStepContext> getSignatureDocs() {
      // With one document its context is returned even if null; with more, null contexts are
      // dropped and SoapRequestUtils.distinctByKey filters them on the portfolio ID.
      if (CollectionUtils.isNullOrEmpty(documents)) {
         return Collections.emptyList();
      }

      if (documents.size() == 1) {
         return Collections.singletonList(documents.get(0).getDocument());
      }

      return documents.stream().map(SignProcessDocument::getDocument).filter(Objects::nonNull)
         .filter(SoapRequestUtils
            .distinctByKey(documentLocation -> documentLocation.getPortfolio().getPortfolioId()))
         .collect(Collectors.toList());
   }

   @NotNull
   private final WorkflowStepContext currentDocument() {
      if (CollectionUtils.isNullOrEmpty(documents)) {
         return emptyDoc;
      }

      if (cachedDocument == null) {
         cachedDocument = SoapRequestUtils.orDefault(documents.get(0).getDocument(), emptyDoc);
      }

      return cachedDocument;
   }

   /**
    * Keeps the cache on the new first document when the list is replaced; an empty list leaves the
    * old cache, which currentDocument ignores.
    */
   private final void refreshDocument() {
      if (CollectionUtils.isNullOrEmpty(documents)) {
         return;
      }

      cachedDocument = SoapRequestUtils.orDefault(documents.get(0).getDocument(), emptyDoc);
   }

   public void setMaxSteps(Integer maxSteps) {
      this.maxSteps = maxSteps;
   }

   /**
    * Returns the first document's portfolio ID, the same value as getPortfolioId; getValidTo
    * likewise returns the workflow step ID.
    */
   public Long getValidFrom() {
      return BusinessLogic.getIdValue(currentDocument().getPortfolio());
   }

   public Long getValidTo() {
      return BusinessLogic.getIdValue(currentDocument().getStep());
   }

   /**
    * An explicit maxSteps wins; otherwise the first document's context fetches its action type ID
    * through the given connection.
    */
   public Integer resolveMaxSteps(Connection connection) {
      if (maxSteps != null) {
         return maxSteps;
      }

      return currentDocument().fetchActionTypeId(connection);
   }

   public String getCurrentDocumentId() {
      return currentDocument().getLabel();
   }

   public boolean isFinished() {
      return finished;
   }

   /**
    * Sets finished first, then releases documents and key material.
    */
   public void finish() {
      finished = true;
      reset();
   }

   /**
    * Stores the error and resets but does not mark the process finished, so isSuccessful stays
    * false.
    */
   public void setError(String error) {
      errorMessage = error;
      reset();
   }

   public String getError() {
      return errorMessage;
   }

   public boolean hasError() {
      return StringUtils.isNotEmpty(errorMessage);
   }

   /**
    * The base process is never cancelled; SigningProcess derives this from its status.
    */
   public boolean isCancelled() {
      return false;
   }

   /** The id of the portfolio of the first document of the process. */
   public Long getPortfolioId() {
      return BusinessLogic.getIdValue(currentDocument().getPortfolio());
   }

   /** The id of the workflow step of the first document of the process. */
   public Long getWorkflowStepId() {
      return BusinessLogic.getIdValue(currentDocument().getStep());
   }

   /** Same as {@link #isCancelled()}. */
   public boolean isCanceled() {
      return isCancelled();
   }

   /** Same as {@link #hasError()}. */
   public boolean isFailed() {
      return hasError();
   }

   /** Whether the process finished without an error. */
   public boolean isSuccessful() {
      return isFinished() && !hasError();
   }

   /** Same as {@link #finish()}. */
   public void markFinished() {
      finish();
   }

   /** Same as {@link #setError(String)}. */
   public void setErrorMessage(String errorMessage) {
      setError(errorMessage);
   }

   /** The page the user returns to when the process ends; null for the status page of the portfolio. */
   private String returnUrl;

   public String getReturnUrl() {
      return returnUrl;
   }

   public void setReturnUrl(String returnUrl) {
      this.returnUrl = returnUrl;
   }
}

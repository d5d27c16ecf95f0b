/*
 * Carries the state of one document inside a signing process: uploaded content and image,
 * appearances and form fields, the PdfDocument that signs it, the resulting signature bytes and
 * digest, the signing credential with its field values, and links to process, portfolio and
 * workflow step. clear releases the signing data when the document leaves a process's list, while
 * IDs, titles and images remain. Some setters keep rules: verified is never null, the signing time
 * can be set once, and the upload time records the first content.
 */
package seltato;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class SignProcessDocument {

   private byte[] content;
   private String title;
   private byte[] image;
   private String mimeType;
   private byte[] signedData;
   private String note;
   private DocumentInfo[] appearances;
   private FormFieldDataItem[] fields;
   /**
    * Starts as FALSE, and setVerified turns null into FALSE, so getVerified never returns null.
    */
   private Boolean verified = Boolean.FALSE;
   private PdfDocument signer;
   private byte[] signatureBytes;
   private Digest signatureInfo;
   private Date signingTime;
   private Integer page;
   private Long documentId;
   private CredentialInfo signingCredential;
   private String signerName;
   private String signingContext;
   private Map<String, Queue<String>> fieldValues;
   private Long startIndex;
   private Long endIndex;
   private Integer retryCount;
   private Long processId;
   private WorkflowStepContext document;
   private Long portfolioId;
   private Long workflowStepId;
   private Integer signatureType;
   private Map<String, Object> options;
   private Boolean useSig;
   private String fileName;
   private Long signTime;
   private Long uploadTime;

   /**
    * Sums image lengths, with documents lacking an image counting 0 and a null list giving 0.
    * Example: images of 100 and 250 bytes plus one without an image give 350.
    */
   public static long totalLength(List<SignProcessDocument> signProcessDocuments) {
      if (signProcessDocuments == null) {
         return 0L;
      }

      return signProcessDocuments.stream().mapToInt(SignProcessDocument::getImageLength).sum();
   }

   public SignProcessDocument() {
   }

   public SignProcessDocument(byte[] image, String mimeType) {
      this.image    = image;
      this.mimeType = mimeType;
   }

   /**
    * Called when a document is released from the list.
    */
   public void clear() {
      // Only the signing data below is released; signature info, image, title and IDs survive.
      appearances  = null;
      fields       = null;

      // The signer is reset before its reference is dropped, so its own state is released too.
      if (signer != null) {
         signer.reset();
      }

      signer = null;
      content = null;
      signedData = null;
      signatureBytes = null;
   }

   /**
    * SignProcessBase.findDocument compares this ID first and the process ID only when no document
    * ID matched.
    */
   public Long getDocumentId() {
      return documentId;
   }

   public void setDocumentId(Long documentId) {
      this.documentId = documentId;
   }

   public PdfDocument getSigner() {
      return signer;
   }

   public void setSigner(PdfDocument signer) {
      this.signer = signer;
   }

   public DocumentInfo[] getAppearances() {
      return appearances;
   }

   public void setAppearances(DocumentInfo[] appearances) {
      this.appearances = appearances;
   }

   public FormFieldDataItem[] getFields() {
      return fields;
   }

   public void setFields(FormFieldDataItem[] fields) {
      this.fields = fields;
   }

   public Boolean getVerified() {
      return verified;
   }

   public void setVerified(Boolean verified) {
      if (verified == null) {
         verified = Boolean.FALSE;
      }

      this.verified = verified;
   }

   public byte[] getContent() {
      return content;
   }

   /**
    * uploadTime records only the first non-null content; later content, a null set or clear leave
    * it unchanged.
    */
   public void setContent(byte[] content) {
      this.content = content;
      if (content != null && uploadTime == null) {
         uploadTime = Long.valueOf(System.currentTimeMillis());
      }
   }

   /** The name of the uploaded file, without directories. */
   public String getFileName() {
      return fileName;
   }

   public void setFileName(String fileName) {
      this.fileName = fileName;
   }

   /** Same as {@link #setMimeType(String)}. */
   public void setContentType(String contentType) {
      this.mimeType = contentType;
   }

   /** The time the content was first set, in milliseconds, or null without content. */
   public Long getUploadTime() {
      return uploadTime;
   }

   /** The time of the signature in milliseconds, or null when not signed yet. */
   public Long getSignTime() {
      return signTime;
   }

   public void setSignTime(Long signTime) {
      this.signTime = signTime;
   }

   /** Same as {@link #getSignatureBytes()}. */
   public byte[] getSignature() {
      return signatureBytes;
   }

   /**
    * The file name of the signature: a signed PDF or XML document holds its signature and keeps
    * the name of the document; any other signature is a detached PKCS#7 file (.p7s).
    */
   public String getSignatureFileName() {
      // Example: "report.pdf" with a PDF or XML signature stays "report.pdf", and with any other
      // signature becomes "report.pdf.p7s". A null name gives null, and no signature gives the
      // plain name.
      if (fileName == null || signatureBytes == null) {
         return fileName;
      }
      if (StringUtils.isPdf(signatureBytes) || StringUtils.isXml(signatureBytes, null)) {
         return fileName;
      }
      return fileName + ".p7s";
   }

   /** Same as {@link #setAppearances(DocumentInfo[])}. */
   public void setDocumentInfos(DocumentInfo[] documentInfos) {
      this.appearances = documentInfos;
   }

   /** Same as {@link #getOptions()}. */
   public Map<String, Object> getSignatureOptions() {
      return options;
   }

   /** A signature is visible when the document has an appearance for it. */
   public Boolean isSignatureVisible() {
      return Boolean.valueOf(appearances != null && appearances.length > 0);
   }

   public String getTitle() {
      return title;
   }

   public void setTitle(String title) {
      this.title = title;
   }

   public byte[] getImage() {
      return image;
   }

   public void setImage(byte[] image) {
      this.image = image;
   }

   /**
    * Null-safe length summed by totalLength.
    */
   public int getImageLength() {
      if (image == null) {
         return 0;
      }

      return image.length;
   }

   public String getMimeType() {
      return mimeType;
   }

   public void setMimeType(String mimeType) {
      this.mimeType = mimeType;
   }

   public String getNote() {
      return note;
   }

   public void setNote(String note) {
      this.note = note;
   }

   public byte[] getSignatureBytes() {
      return signatureBytes;
   }

   public void setSignatureBytes(byte[] signatureBytes) {
      this.signatureBytes = signatureBytes;
   }

   /**
    * The image goes into the signature bytes, not the image field, so getImage is unchanged.
    */
   public void setImageWithInfo(byte[] image, Digest signatureInfo) {
      setSignatureBytes(image);
      setSignatureInfo(signatureInfo);
   }

   public Digest getSignatureInfo() {
      return signatureInfo;
   }

   public void setSignatureInfo(Digest signatureInfo) {
      this.signatureInfo = signatureInfo;
   }

   public Date getSigningTime() {
      return signingTime;
   }

   public void setSigningTime(Date signingTime) {
      // Set once: a second non-null set throws IllegalArgumentException even with the same value,
      // while a null time can still be replaced. clear does not reset it.
      if (getSigningTime() != null) {
         throw new IllegalArgumentException(
            "The signing time is already set for the signature process document.");
      }

      this.signingTime = signingTime;
   }


   public Integer getPage() {
      return page;
   }

   public void setPage(Integer page) {
      this.page = page;
   }

   public CredentialInfo getSigningCredential() {
      return signingCredential;
   }

   /**
    * Also copies the credential's signer name and field values, replacing any set earlier; the
    * credential must not be null.
    */
   public void setSigningCredential(CredentialInfo credential, String signingContext) {
      this.signingCredential = credential;
      this.signingContext    = signingContext;

      setSignerName(credential.getSignerName());
      setFieldValues(credential.getFieldValues());
   }

   public String getSignerName() {
      return signerName;
   }

   public void setSignerName(String signerName) {
      this.signerName = signerName;
   }

   public String getSigningContext() {
      return signingContext;
   }

   public Map<String, Queue<String>> getFieldValues() {
      return fieldValues;
   }

   public void setFieldValues(Map<String, Queue<String>> fieldValues) {
      this.fieldValues = fieldValues;
   }

   public void setStartIndex(Long startIndex) {
      this.startIndex = startIndex;
   }

   public void setEndIndex(Long endIndex) {
      this.endIndex = endIndex;
   }

   public Integer getRetryCount() {
      return retryCount;
   }

   public void setRetryCount(Integer retryCount) {
      this.retryCount = retryCount;
   }

   public Long getProcessId() {
      return processId;
   }

   public void setProcessId(Long processId) {
      this.processId = processId;
   }

   /**
    * SignProcessBase reads this context of its first document for portfolio and step IDs.
    */
   public WorkflowStepContext getDocument() {
      return document;
   }

   public void setDocument(WorkflowStepContext document) {
      this.document = document;
   }

   public Long getPortfolioId() {
      return portfolioId;
   }

   public void setPortfolioId(Long portfolioId) {
      this.portfolioId = portfolioId;
   }

   public Long getWorkflowStepId() {
      return workflowStepId;
   }

   public void setWorkflowStepId(Long workflowStepId) {
      this.workflowStepId = workflowStepId;
   }

   public Integer getSignatureType() {
      return signatureType;
   }

   public void setSignatureType(Integer signatureType) {
      this.signatureType = signatureType;
   }

   public Map<String, Object> getOptions() {
      return options;
   }

   public void setOptions(Map<String, Object> options) {
      this.options = options;
   }

   public Boolean getUseSig() {
      return useSig;
   }

   public void setUseSig(Boolean useSig) {
      this.useSig = useSig;
   }

   /** Same as {@link #setFields(FormFieldDataItem[])}. */
   public void setFormFieldValues(FormFieldDataItem[] formFieldValues) {
      this.fields = formFieldValues;
   }

   /** Same as {@link #setDocument(WorkflowStepContext)}. */
   public void setStepContext(WorkflowStepContext stepContext) {
      this.document = stepContext;
   }
}

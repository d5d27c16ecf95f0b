package welroren.workflow.bo;

import java.util.Date;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

/**
 * Entity for the document history of a workflow.
 */
@SuppressWarnings("serial")
public class WorkflDocHistory extends Entity {
  /**
   * Fields may be null until validate runs; only name, document hash and the invalidated flag are
   * required.
   */
  private static final long    serialVersionUID      = 20240905001L;

  /** FK: workflowHistoryId. */
  private Long                 workflowHistoryId;
  
  /** Signer step has right to sign this document. */
  private Boolean              wflStepDocSign;
  
  /** Does the signer step have access to this document? */
  private Boolean              wflStepDocAccess;

  /** Document pattern id. */
  private Long                 workflDocPatternId;

  
  /** Document note. */
  private String               documentNote;
  
  /** Document name. */
  private String               documentName;
  
  /** Original document name. */
  private String               origDocName;

  /** Document hash. */
  private String               documentHash;

  /** Document hash algorithm. */
  private String               documentHashAlg;
  
  /** Invalidated. */
  private Boolean              invalidated;
  
  /** Signing time. */
  private Date                 signingTime;
  
  /** signatureName. */
  private String               signatureName;
  
  /** Signature hash. */
  private String               signatureHash;
  
  /** Signature hash algorithm. */
  private String               signatureHashAlg;

  /** hashFromSig. */
  private String               hashFromSig;
  
  /** hashAlgFromSig. */
  private String               hashAlgFromSig;
  
  /** Signature type. */
  @SuppressWarnings("unused")
  private Integer              signatureTypeId;

  /** Document id. */
  private Long                 documentId;

  /** PDF document id. **/
  private String               pdfDocumentId;

  // The kind of signature the document carries (as the document view names it)
  private String               signatureKind;

  // Attribute names
  private static final String[] attributeNames       = { "workflowHistoryId", "wflStepDocSign",
      "wflStepDocAccess", "workflDocPatternId", "documentNote", "documentName", "origDocName",
      "documentHash", "documentHashAlg", "signingTime", "signatureName", "signatureHash", "signatureHashAlg",
      "invalidated", "hashFromSig", "hashAlgFromSig", "signatureTypeId", "documentId", "pdfDocumentId", "signatureKind" };

  /**
   * defAttributes returns this order, not the field order; for example, signingTime precedes
   * invalidated here.
   */
  @Override
  public String[] defAttributes() {
    return attributeNames;
  }

  /**
   * Checks run in order: document name, document hash, signature name, signature hash, hash from
   * signature, note, and finally the invalidated flag. The first failure throws, so a row missing
   * both name and flag reports only the name.
   */
  @Override
  public void validate() throws LookupException {
    // ---- documentname ----

    final String dn = getDocumentName();
    // The document name is required; a 256-character name fails, while 255 characters pass.
    if (dn == null)
      throw new LookupException(this, "documentName", BoErrorType.MISSING);
    else {
      if (dn.length() > 255)
        throw new LookupException(this, "documentName", BoErrorType.TOO_LONG, 255);
      }
    
   // ---- documentHash ----
    final String dh = getDocumentHash();
    // The document hash is required because it is set before any signature exists.
    if (dh == null)
      throw new LookupException(this, "documentHash", BoErrorType.MISSING);
    else {
      if (dh.length() > 255)
        throw new LookupException(this, "documentHash", BoErrorType.TOO_LONG, 255);
    }
    	
    // ---- signatureName ----

    final String sn = getSignatureName();
    // The signature fields are optional, so a row can be stored before signing. When present, each
    // may have at most 255 characters.
    if (sn != null) {
      if (sn.length() > 255)
        throw new LookupException(this, "signatureName", BoErrorType.TOO_LONG, 255);
      }
    
   // ---- signatureHash ----

    final String sh = getSignatureHash();
    if (sh != null) {
      if (sh.length() > 255)
        throw new LookupException(this, "signatureHash", BoErrorType.TOO_LONG, 255);
      }
    
   // ---- hashFromSig ----

    final String hfs = getHashFromSig();
    // The hash read from the signature is stored beside the document hash; this class does not
    // compare the two.
    if (hfs != null) {
      if (hfs.length() > 255)
        throw new LookupException(this, "hashFromSig", BoErrorType.TOO_LONG, 255);
      }
    
    
    // ---- documentNote ----

    final String dnote = getDocumentNote();
    // The note may have up to 4000 characters. After this check the invalidated flag must be
    // non-null, so callers must set false explicitly.
    if (dnote != null && dnote.length() > 4000)
      throw new LookupException(this, "documentNote", BoErrorType.TOO_LONG, 4000);

    
    // ---- invalidated NULL not allowed
    
    if (getInvalidated() == null)
        throw new LookupException(this, "invalidated", BoErrorType.MISSING);
  }

  // ---------------- Getters und Setter ------------------------

  
  
  public Long getWorkflowHistoryId() {
	    return workflowHistoryId;
  }

  public void setWorkflowHistoryId(Long workflowHistoryId)  {
		this.workflowHistoryId = workflowHistoryId;
  }
	  
  public Boolean getWflStepDocSign() {
		return wflStepDocSign;
  }

  public void setWflStepDocSign(Boolean wflStepDocSign) {
	this.wflStepDocSign = wflStepDocSign;
  }

  public Boolean getWflStepDocAccess() {
	return wflStepDocAccess;
  }

  public void setWflStepDocAccess(Boolean wflStepDocAccess) {
		this.wflStepDocAccess = wflStepDocAccess;
  }
  
  public Long getWorkflDocPatternId() {
	return workflDocPatternId;
  }

  public void setWorkflDocPatternId(Long workflDocPatternId) {
    this.workflDocPatternId = workflDocPatternId;
  }

  public String getDocumentNote() {
	return documentNote;
  }

  public void setDocumentNote(String documentNote) {
		this.documentNote = documentNote;
  }

  /**
   * @return Returns the documentName.
   */
  public String getDocumentName() {
    return documentName;
  }

  /**
   * set the Document Name.
   *	
   * @param name Document Name
   */
  public void setDocumentName(String name) {
	this.documentName = name;
  }
  
  /**
   * set the origDocName.
   *  
   * @param origName original document name
   */
  public void setOrigDocName(String origName) {
	this.origDocName = origName;
  }

  public String getOrigDocName() {
	return origDocName;
  }
  
  /**
   * @return Returns the documentHash.
   */
  public String getDocumentHash() {
    return documentHash;
  }

  /**
   * set the Document Hash.
   *	
   * @param hash Document Hash
   */
  public void setDocumentHash(String hash) {
	this.documentHash = hash;
  }
  /**
   * set the Document Hash Algorithm.
   *	
   * @param hashAlg Document Hash Algorithm
   */
  public void setDocumentHashAlg(String hashAlg) {
	this.documentHashAlg = hashAlg;
  }

  public String getDocumentHashAlg() {
	return documentHashAlg;
  }
  
  /**
   * @return Returns the invalidated flag.
   */
  public Boolean getInvalidated() {
    return invalidated;
  }

  /**
   * set invalidated flag.
   *	
   * @param invalid invalidated flag
   */
  public void setInvalidated(Boolean invalid) {
	this.invalidated = invalid;
  }

  /**
   * @return Returns the signingTime.
   */
  public Date getSigningTime() {
    // Returns the stored Date itself; mutating it changes this entity's signing time.
    return signingTime;
  }

  /**
   * set signingTime.
   *	
   * @param signing signingTime
   */
  public void setSigningTime(Date signing) {
	this.signingTime = signing;
  }
 
  
  /**
   * @return Returns the signatureName.
   */
  public String getSignatureKind() {
    return signatureKind;
  }

  public void setSignatureKind(String signatureKind) {
    this.signatureKind = signatureKind;
  }

  public String getSignatureName() {
    return signatureName;
  }

  /**
   * set the signatureName.
   *	
   * @param name signature name
   */
  public void setSignatureName(String name) {
	this.signatureName = name;
  }
  
  
  /**
   * @return Returns the signatureHash.
   */
  public String getSignatureHash() {
    return signatureHash;
  }
  
  /**
   * set the signatureHash.
   *  
   * @param hash signatureHash
   */
  public void setSignatureHash(String hash) {
	this.signatureHash = hash;
  }
  
  /**
   * set the signatureHashAlgorithm.
   *  
   * @param hashAlg signature hash algorithm
   */
  public void setSignatureHashAlg(String hashAlg) {
	this.signatureHashAlg = hashAlg;
  }

  public String getSignatureHashAlg() {
	return signatureHashAlg;
  }
  
  
  /**
   * @return Returns the hashFromSig.
   */
  public String getHashFromSig() {
    return hashFromSig;
  }

  /**
   * set the Document hash for signatures.
   *  
   * @param hfs Document hash from signature
   */
  public void setHashFromSig(String hfs) {
	this.hashFromSig = hfs;
  }
  
  /**
   * @return Returns the hashAlgFromSig.
   */
  public String getHashAlgFromSig() {
    return hashAlgFromSig;
  }

  /**
   * set the Document hash algorithm from the signature.
   *  
   * @param hfs Document hash algorithm from signature
   */
  public void setHashAlgFromSig(String hfs) {
	this.hashAlgFromSig = hfs;
  }
  
  public void setSignatureTypeId(Integer sig) {
	this.signatureTypeId = sig;
  }

  public Integer getSignatureTypeId() {
	return signatureTypeId;
  }

  /**
   * Sets the signature type id from a signature format in text form: a number is taken as the
   * id, any other text or null leaves no id.
   */
  public void setSignatureTypeId(String signatureFormat) {
	String format = signatureFormat == null ? "" : signatureFormat.trim();
	this.signatureTypeId = format.matches("\\d{1,9}") ? Integer.valueOf(format) : null;
  }
  
  
  public Long getDocumentId() {
    return documentId;
  }
  public void setDocumentId(Long docId) {
    this.documentId = docId;
  }

  /**
   * Get the PDF document ID.
   *
   * @return PDF document id
   */
  public String getPdfDocumentId() {
    // The PDF document id is a String, unlike the numeric documentId, and validate sets no length
    // limit for it.
    return pdfDocumentId;
  }

  /**
   * Set the PDF document ID.
   *
   * @param documentid reference document id
   */
  public void setPdfDocumentId(String documentid) {
    this.pdfDocumentId = documentid;
  }
  
  
}

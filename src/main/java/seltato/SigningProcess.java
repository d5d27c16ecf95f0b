/*
 * Extends the signing process with a signer name, its own portfolio ID, the sign requests, a
 * result status, settings, and completed and retry flags. The status feeds hasError and
 * isCancelled, and reset also drops the settings and disposes the signer request.
 */
package seltato;

import java.util.HashMap;
import java.util.Map;

public class SigningProcess extends SignProcessBase {

   private String signerName;
   /**
    * This getter overrides the base one that reads the first document's portfolio; it returns only
    * what setPortfolioId stored.
    */
   private Long portfolioId;
   private SignRequest3 signer;
   private SignRequest2 certificate;
   private ProcessResult status;
   private Map<String, Object> settings;
   private boolean completed;

   public SigningProcess(Long orgId) {
      super(orgId);
   }

   public String getSignerName() {
      return signerName;
   }

   public void setSignerName(String signerName) {
      this.signerName = signerName;
   }

   public Long getPortfolioId() {
      return portfolioId;
   }

   public void setPortfolioId(Long portfolioId) {
      this.portfolioId = portfolioId;
   }

   public void setStatus(ProcessResult status) {
      this.status = status;
   }

   public ProcessResult getStatus() {
      return status;
   }

   public Map<String, Object> getSettings() {
      return settings;
   }

   /**
    * Copied, so reset clearing it leaves the caller's map intact; a null argument throws
    * NullPointerException.
    */
   public void setSettings(Map<String, Object> settings) {
      this.settings = new HashMap<>(settings);
   }

   public SignRequest3 getSigner() {
      return signer;
   }

   public void setSigner(SignRequest3 signer) {
      this.signer = signer;
   }

   public SignRequest2 getCertificate() {
      return certificate;
   }

   public void setCertificate(SignRequest2 certificate) {
      this.certificate = certificate;
   }

   /**
    * finish and setError reach this override too, so ending a process disposes the signer;
    * certificate and status are kept.
    */
   @Override
   public synchronized void reset() {
      super.reset();

      if (settings != null) {
         settings.clear();
         settings = null;
      }

      if (signer != null) {
         signer.dispose();
         signer = null;
      }
   }

   /**
    * A NOK_ERROR status counts as an error even without a message, which makes isFailed true and
    * isSuccessful false.
    */
   @Override
   public boolean hasError() {
      return StringUtils.isNotEmpty(getError()) || ProcessResult.NOK_ERROR == getStatus();
   }

   @Override
   public boolean isCancelled() {
      return ProcessResult.CANCELLED == getStatus();
   }

   /**
    * Separate from the base finished flag; isSuccessful does not read it.
    */
   public boolean isCompleted() {
      return completed;
   }

   public void setCompleted(boolean completed) {
      this.completed = completed;
   }

   /** Same as {@link #setStatus(ProcessResult)}. */
   public void setResult(ProcessResult result) {
      setStatus(result);
   }

   /** Whether a failed or canceled process may be checked again at the provider. */
   private boolean retryAllowed;

   public boolean isRetryAllowed() {
      return retryAllowed;
   }

   public void setRetryAllowed(boolean retryAllowed) {
      this.retryAllowed = retryAllowed;
   }
}

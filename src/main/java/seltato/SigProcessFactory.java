package seltato;

/**
 * Creates signature and authentication processes.
 */
public interface SigProcessFactory {

  public PinProvider createSigProcess(
    X509CertImpl cert,
    Integer recipientIndex,
    Integer totRecipients,
    String dataOrigin,
    boolean doSeal,
    boolean isNewAuthContext,
    boolean isQSealFirst);


  /**
   * The authentication process depends only on the user and client ids, not on a certificate.
   */
  public MessageDialog createAuthProcess(
    String userId,
    String clientId);

} // end public interface SigProcessFactory

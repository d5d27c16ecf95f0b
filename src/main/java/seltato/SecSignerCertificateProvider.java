package seltato;

/**
 * Key token that delegates to the SecSigner crypto facade and offers
 * its authentication certificate.
 */
public class SecSignerCertificateProvider implements KeyTokenInterface {

  /**
   * Defines the crypto facade from SecSigner.
   */
  private CryptoFacade secSigner;
  
  /**
   * The auth certificates.
   */
  private X509CertImpl[] authCertificates;

  /**
   * The Constructor.
   * @param cryptoFacade The crypto facade.
   * @throws StatusException In case of error.
   */
  public SecSignerCertificateProvider(final CryptoFacade cryptoFacade) 
      throws StatusException {
    // The auth certificate is parsed once here, so later calls do not ask the facade again. A
    // parse failure is logged at info level and aborts construction.
    secSigner = cryptoFacade;
    authCertificates = new X509CertImpl[1];

    try {
      authCertificates[0] =
          new X509CertImpl(secSigner.getAuthCert());
    } catch (Exception e) {
      String errMsg =
          "Could not parse SecSigner's auth cert: " + e.getMessage();
      Logger.logInfo(errMsg);
      throw new StatusException(errMsg, e);
    }
  }

  /**
   * Returns the authentication certificate to the caller. The first certificate in the array
   * is to be regarded as the leaf, i.e. an end-entity, not-self-signed certificate.
   * @return the authentication certificate.
   */
  @Override
  public X509CertImpl[] getCertificateChain() {
    // Returns the internal array, not a copy. A caller writing into it changes what later calls
    // return.
    return authCertificates;
  }
  
  /**
   * Signs the DigestInfo with the authentication key of the facade. 
   * @param hash The hash to be signed.
   * @param digestInfo The hash encoded as DigestInfo.
   * @param digest The digest that made the hash.
   * @param verifySignature Whether the signature is to be verified after signing.
   * @param batchSignOnly Whether only a batch signature is allowed.
   * @return The signature.
   * @throws StatusException In case of error.
   */
  @Override
  public byte[] signHash(final byte[] hash, final byte[] digestInfo, 
      final Digest digest, final boolean verifySignature,
      final boolean batchSignOnly) throws StatusException {
    
    try {
      // Only digestInfo reaches the facade. hash, digest and both flags are not used.
      return secSigner.signWithAuthKey(digestInfo);
    } catch (CodedException ex) {
      throw new StatusException(ex.getErrorCode(), ex.getMessage(), ex);
    }
    
  }
  
  /**
   * Returns true if an authentication certificate is available.
   * @return true if an authentication certificate is available.
   */
  @Override
  public boolean hasEcKey() {
    // True only if the leaf certificate has an EC public key.
    return null != getCertificateChain()[0].getEcPublicKey();
  }
 
}

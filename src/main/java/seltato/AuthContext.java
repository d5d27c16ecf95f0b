package seltato;

import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.SecSignID;

/**
 * Holds one pending authentication: the challenge issued, the ID and device it was sent to, and
 * the owning session. The signature is filled in later through setSignature.
 */
class AuthContext
{
  private SecSignID secSignId;
  private MobileDevice mobileDevice;
  private BaseAuthSession context;
  private byte[] challenge;
  private byte[] signature;
  private long createdAt;
  
  public AuthContext(byte[] challenge, SecSignID secSignId, MobileDevice mobileDevice,
      BaseAuthSession context)
  {
    this.challenge = challenge;
    this.mobileDevice = mobileDevice;
    this.secSignId = secSignId;
    this.context = context;
    // Epoch milliseconds taken at construction, so the age of the context can be measured from the
    // current time.
    this.createdAt = System.currentTimeMillis();
  }
  
  
  public byte[] getChallenge()
  {
    return challenge;
  }
  public SecSignID getSecSignId()
  {
    return secSignId;
  }
  public MobileDevice getMobileDevice()
  {
    return mobileDevice;
  }
  public BaseAuthSession getContext()
  {
    return context;
  }

  /**
   * @return the signature
   */
  public byte[] getSignature() {
    return signature;
  }

  /**
   * @param signature the signature to set
   */
  public void setSignature(byte[] signature) {
    this.signature = signature;
  }

  /**
   * @return the createdAt
   */
  public long getCreatedAt() {
    return createdAt;
  }  

  /**
   * Forgets the caller of the request this thread has served; the REST handler calls this when the request ends.
   */
  static void clearCaller() {
    AccessChecker.clearCaller();
  }
}

package seltato;

/**
 * A class to provide access to a content encryption key pair - K/IV.
 *
 */


public class ContentKeyPair extends EncryptedContentInfo
{
  private byte[] keyBytes;
  private byte[] ivBytes;
  
  /** Constructor from key value and IV. */
  
  public ContentKeyPair(byte[] keyBytes, byte[] ivBytes)
  {
    // Both arrays are stored as given and returned by the getters without copying.
    this.keyBytes = keyBytes;
    this.ivBytes = ivBytes;
  }
  
  /** Return raw key bytes */
  public byte[] getKeyBytes()
  {
    return this.keyBytes;
  }
  
  /** Return raw IV bytes */
  public byte[] getIvBytes()
  {
    return this.ivBytes;
  }
}

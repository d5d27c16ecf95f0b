package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Approved keys and decrypted shares are static, so they are shared by all callers in the JVM.
 */
public final class PortalStarterKey {

  /**
   * This number of shares must be successfully recovered to assemble the File
   * Encryption Key with it later.
   */
  private static int requiredShares = 3;

  /**
   * Contains approved portal starter keys. The key of the map is the modulus hash
   * of the starter key.
   */
  private static Map<BinaryData, PortalStarterKey> approvedStarters = new HashMap<>();

  /**
   * The decrypted shares of a portal starter.
   */
  private static Map<String, SharePoint> decryptedShares = new HashMap<>();

  private String ownerName;

  private byte[] modulus;

  private byte[] publicExponent;

  public PortalStarterKey(String ownerName, byte[] modulus, byte[] publicExponent) {
    this.ownerName = ownerName;
    this.modulus = modulus;
    this.publicExponent = publicExponent;
  }

  public BigInteger getModulus() {
    // Signum +1 reads the bytes as unsigned, so a high first bit does not make the value negative.
    return new BigInteger(+1, modulus);
  }

  public BigInteger getPublicExponent() {
    return new BigInteger(+1, publicExponent);
  }

  private final byte[] computeModulusHash() {
    Sha256Digest sha = new Sha256Digest();
    sha.update(modulus);
    return sha.digest();
  }

  public String getOwnerName() {
    return ownerName;
  }

  /**
   * @return There may contain a '@' or '.' character in the owner name. To make this
   *         string safe for usage in a file name, these characters are replaced.
   */
  public String encryptedShareFileName() {
    return "encrShare_" + getOwnerName().replace('@', '_').replace('.', '_');
  }

  /**
   * @return the approved public key having that modulus hash, or null.
   */
  public static PortalStarterKey findByModulusHash(byte[] modulusHash) {
    // Raw byte arrays compare by identity, hence the BinaryData wrapper for lookups.
    return approvedStarters.get(new BinaryData(modulusHash));
  }

  public static PortalStarterKey[] getApprovedStarters() {
    return approvedStarters.values().toArray(new PortalStarterKey[0]);
  }

  /**
   * @param starters for each public key, approval status will never be cancelled;
   *                 new objects will be added to the approved starters; starters
   *                 having the same modulus hash as previously approved will
   *                 overwrite the previous one.
   */
  public static void approve(PortalStarterKey[] starters) {
    if (null != starters) {
      for (PortalStarterKey key : starters) {
        // Only the modulus is hashed. A key with the same modulus and another exponent replaces
        // the earlier one.
        byte[] modulusHash = key.computeModulusHash();
        Logger.logInfo("Approved Nimbus Portal starter key of " + key.getOwnerName() + " with modulus hash = "
            + HexUtil.toHex(modulusHash));
        approvedStarters.put(new BinaryData(modulusHash), key);
      }
    }
  }

  /**
   * @param requiredShares the number of shares to be successfully decrypted to
   *                       assemble the file decryption key
   */
  public static void setRequiredShares(int requiredShares) {
    // No range check. Lowering the value while shares are stored can make remainingShareCount zero
    // or negative.
    PortalStarterKey.requiredShares = requiredShares;
  }

  public static int getRequiredShares() {
    return requiredShares;
  }

  /**
   * Recovers the file decryption key. The unpadded data must contain the
   * 33 byte share index followed by the 33 byte share value.
   *
   * @param shareKey identifies the source of the share
   * @param combined the padded index and share
   * @param prime    the prime describing the field that contains the secret
   * @return null if required shares were not yet successfully decrypted, otherwise
   *         the file encryption key in 32 bytes
   * @throws CryptoException if the share can't be unpadded or has the wrong length,
   *         or the recovered key doesn't fit into 32 bytes
   */
  public static synchronized byte[] recoverFileKey(String shareKey, byte[] combined, BigInteger prime)
      throws CryptoException {

    byte[] indexAndShareHex;
    try {
      indexAndShareHex = RsaPadding.unpadBlockType2(combined);
    } catch (ParseException e) {
      throw new CryptoException(
          "Could not unpad the index and share to recover the file encryption key: " + e.getMessage(), e);
    }

    // 66 bytes: a 33-byte index followed by a 33-byte value.
    if (indexAndShareHex.length != (32 + 1) + (32 + 1)) {
      throw new CryptoException(
          "The length of index and share is " + indexAndShareHex.length + " bytes. It must be " + 66 + ".");
    }

    int shareLength = 32 + 1;
    byte[] index = new byte[shareLength];
    byte[] value = new byte[shareLength]; // Length of one share is 33 bytes; for byte(s) 34 .. 66
    System.arraycopy(indexAndShareHex, 0, index, 0, index.length);
    System.arraycopy(indexAndShareHex, index.length, value, 0, value.length);

    // Keyed by shareKey, so a repeated source replaces its earlier share instead of counting
    // twice.
    decryptedShares.put(shareKey, new SharePoint(new BigInteger(+1, index), new BigInteger(+1, value)));

    int decryptedShareCount = decryptedShares.size();
    Logger.logInfo(decryptedShareCount + " decrypted shares available. "
        + (requiredShares - decryptedShareCount) + " more are required to assemble the file decryption key.");

    // Too few shares: the share is kept and null is returned.
    if (requiredShares - decryptedShareCount > 0) {
      return null;

    } else {
      Logger.logInfo("Assembling the file decryption key");
      SharePoint[] shares = new SharePoint[requiredShares];
      Iterator<SharePoint> foundShares = decryptedShares.values().iterator();
      // Takes the first requiredShares shares in HashMap order. Example: with 3 required and 4
      // stored, one stored share goes unused.
      for (int i = 0; foundShares.hasNext() && i < requiredShares; i++) {
        shares[i] = foundShares.next();
      }
      // Combine the shares; the recovered key is not checked here
      BigInteger secret = ShamirCombiner.combine(shares, requiredShares, prime);
      // Cleared before the length conversion, so the shares are gone even if that conversion
      // throws.
      decryptedShares.clear();

      try {
        // toByteArray can give 33 bytes with a leading zero sign byte, or fewer than 32 bytes.
        return ByteUtils.toFixedLength(secret.toByteArray(), 32);
      } catch (IOException e) {
        throw new CryptoException(
            "Could not put the recovered file encryption key into 32 bytes: " + e.getMessage(), e);
      }
    }
  }

  /**
   * @return how much successfully decrypted shares must be received to be able to
   *         assemble the file encryption key
   */
  public static int remainingShareCount() {
    // Can be zero or negative when more shares are stored than currently required.
    return requiredShares - decryptedShares.size();
  }
}

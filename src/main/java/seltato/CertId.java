/*
 * Value object that identifies a certificate by hash algorithm, issuer name hash, issuer key hash
 * and serial number, with equality over all four.
 */
package seltato;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * Identifies a certificate by hash algorithm, issuer name hash, issuer key hash and serial number.
 */
public class CertId
{
  private AlgorithmIdentifier hashAlgorithm;

  private byte[] issuerNameHash;

  private byte[] issuerKeyHash;

  private BigInteger serialNumber;

  public CertId(AlgorithmIdentifier hashAlgorithm, byte[] issuerNameHash, byte[] issuerKeyHash,
                BigInteger serialNumber)
  {
    this.hashAlgorithm = hashAlgorithm;
    this.issuerNameHash = issuerNameHash;
    this.issuerKeyHash = issuerKeyHash;
    this.serialNumber = serialNumber;
  }

  public AlgorithmIdentifier getHashAlgorithm()
  {
    return hashAlgorithm;
  }

  public byte[] getIssuerNameHash()
  {
    return issuerNameHash;
  }

  public byte[] getIssuerKeyHash()
  {
    return issuerKeyHash;
  }

  public BigInteger getSerialNumber()
  {
    return serialNumber;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (!(obj instanceof CertId))
    {
      return false;
    }
    CertId other = (CertId) obj;
    // The algorithm is compared by object identifier content and the hashes by array content, so
    // separately built instances with equal bytes are equal.
    return (this.hashAlgorithm.getAlgorithm().contentEquals(other.getHashAlgorithm().getAlgorithm().getContent())) &&
        (Arrays.equals(issuerNameHash, other.issuerNameHash)) &&
        (Arrays.equals(issuerKeyHash, other.issuerKeyHash)) &&
        (this.serialNumber.equals(other.serialNumber));
  }

  @Override
  public int hashCode()
  {
    // Uses only the low 32 bits of the serial; equal CertIds share a serial, so they always get
    // equal hash codes, while different issuers with the same serial collide.
    return serialNumber.intValue();
  }

  @Override
  public String toString()
  {
    // The hashes are shown in hex because they are raw digest bytes.
    return "hashAlg=" + getHashAlgorithm().getAlgorithm() +
        ", issuerNameHash=" + HexUtil.toHex(getIssuerNameHash()) +
        ", issuerKeyHash=" + HexUtil.toHex(getIssuerKeyHash()) +
        ", serNum=" + getSerialNumber();
  }
}

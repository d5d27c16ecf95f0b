/*
 * Holds an encrypted-content structure and either reads its algorithm parameters in order to
 * decrypt it, or builds a new one by encrypting given bytes. parseAlgorithm maps the algorithm
 * identifier to a variant number (0 triple DES, 1 RC2, 2 PBKDF2, 3 to 5 AES by key size, 6 PKCS#12
 * PBE, -1 PBES2), and encryptContent and decryptContent switch on that number. The iv field is
 * shared state: parsing sets it for the key-based variants, while password-based derivation
 * overwrites it during encryption and decryption. Encoding, lengths and printing all delegate to
 * encryptedSeq.
 */
package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * A partial implementation of a {@code EncryptedContentInfo} object.
 * The class represents the encrypted content of an Encrypted Data
 * or a Digital Envelope (see {@link ContentInfo}).
 * It also provides direct access to the encrypted content for decoding.
 */

public class EncryptedContentInfo extends AsnObject implements AsnEncodable
{

  /**
   * The sequence this object encodes as; parsing takes its last element as the encryption block.
   */
  protected Asn1Sequence encryptedSeq;
  /**
   * Ciphertext bytes, taken from the tagged element at position 2 of the encryption block.
   */
  protected byte[] encryptedContent;
  protected Asn1ObjectId contentAlgorithm;
  /** content encryption parameter: (maybe random) IV */
  protected byte[] iv;
  /** effective or variable length for RC2 */
  private Integer keyLength;
  /** algorithm variant */
  private int algorithmId = 0;
  /**
   * Used only by variants 2 and 6 for key derivation; PBES2 parsing sets it to -1.
   */
  private int iterationCount;
  private byte[] salt;
  /**
   * Non-null only after parsing a PBES2 identifier, and then decryptContent derives cipher and IV
   * from it and ignores algorithmId.
   */
  private PbeParams pbeParams;
  
  /** 
   * create an EncryptedContentInfo instance from an existing encryption structure.
   */
  
  public EncryptedContentInfo(Asn1Sequence object) throws ParseException
  {
    this.encryptedSeq = object;
    parseAlgorithm();
  }

  /**
   * Leaves every field unset, so encryptedSeq stays null; ContentKeyPair reaches this constructor
   * implicitly to carry a key and IV without a structure.
   */
  protected EncryptedContentInfo()
  {
    super();
  }

  /**
   * create an EncryptedContentInfo instance by encrypting the given content.
   */
  
  public EncryptedContentInfo(byte[] cryptKey, byte[] content, byte[] salt, int algId) 
  throws CryptoException, ParseException
  {
    // Salt, iteration count and key length are set before encryptContent because its password
    // branch reads salt and iterationCount and its RC2 branch builds the cipher from keyLength.
    this.algorithmId = algId;
    this.salt = salt;
    this.iterationCount = 2048;
    this.keyLength = 160;
    
    // Encryption runs first; only algId 2 then gets a structure, and any other id throws after
    // encrypting unless encryptContent already threw.
    byte[] encrypted = encryptContent(algId, cryptKey, content);
    
    // The layout is a version 0, then a block holding content type, algorithm identifier and [0]
    // ciphertext, the positions parseAlgorithm reads back.
    this.encryptedSeq = new Asn1Sequence(true);
    
    this.encryptedSeq.addElement(new AsnInteger(BigInteger.ZERO)); // version
    
    Asn1Sequence encryptionAlgorithmIdentifier = new Asn1Sequence(true);
    this.encryptedSeq.addElement(encryptionAlgorithmIdentifier);

    this.contentAlgorithm = Asn1ObjectId.fromIdentifier(Asn1ObjectId.DATA_OID);
    encryptionAlgorithmIdentifier.addElement(this.contentAlgorithm);

    if (algId == 2)
    {
      // create and analyze the algorithm ID
      Asn1Sequence pbke2params = new Asn1Sequence(true);
      // Salt before iteration count is the order the PBKDF2 branch of parseAlgorithm reads at
      // elements 0 and 1.
      pbke2params.addElement(new AsnOctetString(salt)); // salt
      pbke2params.addElement(new AsnInteger(BigInteger.valueOf(this.iterationCount))); // iteration count
      encryptionAlgorithmIdentifier.addElement(new AlgorithmIdentifier(
          Asn1ObjectId.fromIdentifier(Asn1ObjectId.PBKDF2_OID), pbke2params));
      // encrypted content
      encryptionAlgorithmIdentifier.addElement(new Asn1TaggedObject(
          new AsnOctetString(encrypted), 0, true));
    }
    else
    {
      throw new CryptoException("unsupported encr alg " + algId);
    }
  }

  /** parse the content algorithm and store IV + encrypted content */
  
  protected void parseAlgorithm() throws ParseException
  {
    Asn1Sequence encryptionSeq = this.encryptedSeq;
    // Taking the last element skips the version and any other leading elements, whatever their
    // number.
    Asn1Sequence encryptionAlgorithm = (Asn1Sequence) encryptionSeq.getElement(encryptionSeq.size() - 1);
    this.contentAlgorithm = (Asn1ObjectId) encryptionAlgorithm.getElement(0);
    // Element 1 is the algorithm identifier; its OID is compared by equals against freshly built
    // identifiers to choose a variant below.
    AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier((Asn1Sequence) encryptionAlgorithm.getElement(1));
    Asn1ObjectId algorithm = algorithmIdentifier.getAlgorithm();
    if (algorithm.equals(Asn1ObjectId.fromIdentifier(Asn1ObjectId.DES_CBC_OID)))
    {
      this.algorithmId = 0;
      try
      {
        // For the CBC ciphers the parameters' content bytes are the IV, and any failure reading
        // them is rethrown as a ParseException.
        this.iv = algorithmIdentifier.getParameters().getContent();
      }
      catch (Exception e)
      {
        throw new ParseException("3DES IV:" + e, 0);
      }
    }
    else if (algorithm.equals(Asn1ObjectId.fromIdentifier(Asn1ObjectId.AES128_CBC_OID)))
    {
      this.algorithmId = 3;
      try
      {
        this.iv = algorithmIdentifier.getParameters().getContent();
      }
      catch (Exception e)
      {
        throw new ParseException("AES 128 IV:" + e, 0);
      }
    }
    else if (algorithm.equals(Asn1ObjectId.fromIdentifier(Asn1ObjectId.AES192_CBC_OID)))
    {
      this.algorithmId = 4;
      try
      {
        this.iv = algorithmIdentifier.getParameters().getContent();
      }
      catch (Exception e)
      {
        throw new ParseException("AES 192 IV:" + e, 0);
      }
    }
    else if (algorithm.equals(Asn1ObjectId.fromIdentifier(Asn1ObjectId.AES256_CBC_OID)))
    {
      this.algorithmId = 5;
      try
      {
        this.iv = algorithmIdentifier.getParameters().getContent();
      }
      catch (Exception e)
      {
        throw new ParseException("AES 256 IV:" + e, 0);
      }
    }
    else if (algorithm.equals(Asn1ObjectId.fromIdentifier(Asn1ObjectId.RC2_CBC_OID)))
    {
      this.algorithmId = 1;
      AsnObject ivObj;
      AsnObject o = algorithmIdentifier.getParameters();
      // RC2 parameters are either a sequence of key length and IV or the IV alone; in the second
      // form keyLength is left unchanged.
      if (o instanceof Asn1Sequence)
      {
        Asn1Sequence rc2algid = (Asn1Sequence) o;
        this.keyLength = ((AsnInteger) rc2algid.getElement(0)).getBigInteger().intValue();
        ivObj = rc2algid.getElement(1);
      }
      else
        ivObj = o;
      try
      {
        this.iv = ivObj.getContent();
      }
      catch (Exception e)
      {
        throw new ParseException("RC2 IV:" + e, 0);
      }
    }
    else if (algorithm.equals(Asn1ObjectId.fromIdentifier(Asn1ObjectId.PBKDF2_OID)))
    {
      this.algorithmId = 2;
      Asn1Sequence pbke2params = (Asn1Sequence) algorithmIdentifier.getParameters();
      try
      {
        this.salt = pbke2params.getElement(0).getContent();
      }
      catch (Exception e)
      {
        throw new ParseException("salt:" + e, 0);
      }
      this.iterationCount = ((AsnInteger) pbke2params.getElement(1)).getBigInteger().intValue();
      // Fixed at 160, the same value the encrypting constructor uses.
      this.keyLength = 160;
    }
    else if (algorithm.equals(Asn1ObjectId.fromIdentifier(Asn1ObjectId.PKCS12_PBE_OID)))
    {
      this.algorithmId = 6;
      Asn1Sequence pbke2params = (Asn1Sequence) algorithmIdentifier.getParameters();
      try
      {
        this.salt = pbke2params.getElement(0).getContent();
      }
      catch (Exception e)
      {
        throw new ParseException("salt:" + e, 0);
      }
      // keyLength stays unset here because variant 6 always uses triple DES with a 24-byte key.
      this.iterationCount = ((AsnInteger) pbke2params.getElement(1)).getBigInteger().intValue();
    }
    else if (algorithm.equals(Asn1ObjectId.fromIdentifier(Asn1ObjectId.PBES2_OID)))
    {
      Asn1Sequence params = (Asn1Sequence) algorithmIdentifier.getParameters();
      this.pbeParams = new PbeParams(params);
      // These markers are not consulted during decryption, since decryptContent checks pbeParams
      // first.
      this.algorithmId = -1;
      this.salt = null;
      this.iterationCount = -1;
    }
    else
      throw new ParseException(algorithm + " not supported", 0);
    // encrContent
    Asn1TaggedObject os = (Asn1TaggedObject) encryptionAlgorithm.getElement(2);
    try
    {
      // Reads the tagged element as universal tag 4, an OCTET STRING, and keeps its octets.
      this.encryptedContent = ((AsnOctetString) os.getObject(4)).getOctets();
    }
    catch (IOException e)
    {
      throw new ParseException("encrContent: " + e, 0);
    }
  }

  /**
   * Encrypt the content with the given algorithm variant.
   */
  protected byte[] encryptContent(int algId, byte[] cryptKey, byte[] content) throws ParseException, CryptoException
  {
    BlockCipher cipher = null;
    int keyLen;

    TripleDesCipher des3 = null;
    Rc2Cipher rc2 = null;

    // Sets the key length in bytes for each variant: 24 for 0 and 6; 16, 24 and 32 for the AES
    // variants 3 to 5; and the RC2 cipher's own size for 1, 2 and any other id. The AES cases
    // leave cipher null until the key is known.
    switch (algId)
    {
      case 0:
      case 6:
        des3 = new TripleDesCipher();
        cipher = des3;
        keyLen = 24;
        break;
        
      case 3:
        keyLen = 16;
        break;
        
      case 4:
        keyLen = 24;
        break;
        
      case 5:
        keyLen = 32;
        break;
        
      case 2:
      case 1: // RC2
      default:
        rc2 = new Rc2Cipher(this.keyLength);
        keyLen = rc2.getKeySize();
        cipher = rc2;
        break;
    }
    
    // derive or unpad the key
    byte[] key;
    // The password-based variants derive the IV (id byte 2, one cipher block long) and the key (id
    // byte 1, keyLen long) from the password with SHA-1, salt and iteration count; cipher is
    // non-null on this path.
    if (algId == 2 || algId == 6) // password based
    {
      this.iv = Pkcs12Store.deriveKey(cryptKey, (byte) 2, this.salt, this.iterationCount, new Sha1Digest(), cipher.getBlockSize()) ;
      key = Pkcs12Store.deriveKey(cryptKey, (byte) 1, this.salt, this.iterationCount, new Sha1Digest(), keyLen);
    }
    else
    {
      // A key longer than needed is unpadded as an RSA block type 2; the result must be exactly
      // keyLen, so for example a 16-byte key for variant 5 fails against 32.
      if (cryptKey.length > keyLen)
      {
        key = RsaPadding.unpadBlockType2(cryptKey);
      }
      else
      {
        key = cryptKey;
      }
      if (keyLen != key.length)
      {
        throw new CryptoException("!keyLen: " + key.length + "," + algId + "," + keyLen);
      }
    }
    
    // initialise the cipher with the key
    if (algId == 0 || algId == 6)
    {
      des3.initForEncrypt(key);
    }
    else if (algId == 3 || algId == 4 || algId == 5)
    {
      // AES swaps in a key object built from the checked key instead of initialising an existing
      // cipher.
      cipher = new AesKey(key);
    }
    else
    {
      rc2.initForEncrypt(key);
    }
    
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try
    {
      // The IV must already be set, either by parsing or by the derivation above.
      CipherEncryptStream cout = new CipherEncryptStream(out, cipher, this.iv, false, false);
      cout.write(content);
      cout.close();
    }
    catch (Exception se)
    {
      Logger.logException(se);
      throw new CryptoException("encrypt content: " + se);
    }
    return out.toByteArray();
  }

  /**
   * Decode (cek) an encrypted content.
   * @param cryptKey the content encryption key or the password bytes
   * @param password the password for PBES2 parameters
   * @return decoded content
   * @throws CryptoException
   * @throws ParseException
   */
  
  public byte[] decryptContent(byte[] cryptKey, String password) throws CryptoException, ParseException
  {
    byte[] encr = this.encryptedContent;

    BlockCipher cipher = null;
    // The PBES2 path derives the IV (pair key) and the cipher (pair value) from the password;
    // cryptKey is not used.
    if (null != this.pbeParams)
    {
      KeyValuePair cipherAndIV = this.pbeParams.derive(password);
      this.iv = (byte[]) cipherAndIV.getKey();
      cipher = (BlockCipher) cipherAndIV.getValue();
    }
    else
    {
      int keyLen;
      
      TripleDesCipher des3 = null;
      Rc2Cipher rc2 = null;
      // Mirrors the switch in encryptContent, with the same key lengths and defaults.
      switch (this.algorithmId)
      {
        case 0:
        case 6:
          des3 = new TripleDesCipher();
          cipher = des3;
          keyLen = 24;
          break;

        case 3:
          keyLen = 16;
          break;
          
        case 4:
          keyLen = 24;
          break;
          
        case 5:
          keyLen = 32;
          break;
          
        case 2:
        case 1: // RC2
        default:
          rc2 = new Rc2Cipher(this.keyLength);
          keyLen = rc2.getKeySize();
          cipher = rc2;
          break;
      }
      // derive or unpad the key
      byte[] key;
      if (this.algorithmId == 2 || this.algorithmId == 6) // password based
      {
        this.iv = Pkcs12Store.deriveKey(cryptKey, (byte) 2, this.salt, this.iterationCount, new Sha1Digest(), cipher.getBlockSize()) ;
        key = Pkcs12Store.deriveKey(cryptKey, (byte) 1, this.salt, this.iterationCount, new Sha1Digest(), keyLen);
      }
      else
      {
        if (cryptKey.length > keyLen)
        {
          key = RsaPadding.unpadBlockType2(cryptKey);
        }
        else
        {
          key = cryptKey;
        }
        if (keyLen != key.length)
        {
          throw new CryptoException("!keyLen: " + key.length + "," + this.algorithmId + "," + keyLen);
        }
      }
      // initialise the cipher with the key
      if (this.algorithmId == 0 || this.algorithmId == 6)
      {
        des3.initForDecrypt(key);
      }
      else if (this.algorithmId == 3 || this.algorithmId == 4 || this.algorithmId == 5)
      {
        cipher = new AesKey(key);
      }
      else
      {
        rc2.initForDecrypt(key);
      }
    }
    
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    CbcDecryptOutputStream cout = new CbcDecryptOutputStream(out, cipher, false, false);
    try
    {
      // The IV is written into the stream ahead of the ciphertext, instead of being passed to the
      // constructor as in encryption.
      cout.write(this.iv);
      cout.write(encr);
      cout.close();
    }
    catch (Exception se)
    {
      // Any failure, including one at close, becomes a CryptoException that keeps the cause.
      throw new CryptoException("decrypt content: " + se.getMessage(), se);
    }
    return out.toByteArray();
  }

  /**
   * Returns element 0 of the encryption block, the content type, not the cipher algorithm; the
   * encrypting constructor sets it to the data OID.
   */
  public Asn1ObjectId getContentAlgorithm()
  {
    return this.contentAlgorithm;
  }
  
  @Override
  public byte[] getContent()
  {
    return this.encryptedSeq.getContent();
  }
  
  @Override
  public void encodeTo(OutputStream os) throws IOException
  {
    this.encryptedSeq.encodeTo(os);
  }
  
  @Override
  public long getContentLength()
  {
    return this.encryptedSeq.getContentLength();
  }
  
  @Override
  public long getEncodedLength()
  {
    return this.encryptedSeq.getEncodedLength();
  }
  
  @Override
  public String toIndentedString(String indent, boolean extraIndent) throws ParseException
  {
    // Prints the raw sequence, not the parsed IV, salt or variant.
    return this.encryptedSeq.toIndentedString(indent, extraIndent);
  }
}

/*
 * Wraps a certificate revocation list as an outer ASN.1 sequence of three elements: the
 * to-be-signed list, the signature algorithm and the signature bits. The list is either parsed
 * from an existing sequence or built from issuer data and later completed by setSignature. Both
 * constructors use createDigest to pick a Digest from the algorithm identifier in element 1.
 * computeTbsHash hashes the encoded TbsCertList with a copy of that digest, and verify checks the
 * result against the signature using the CA certificate's EC or RSA public key, then runs the
 * validity checks of the digest, of an optional extra RSA check and of the verifier. Encoding and
 * length methods delegate to the outer sequence, so they reflect only the elements added so far.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Date;
import java.util.List;

public class CertificateRevocationList extends AsnObject implements AsnEncodable
   {
   /**
    * Hash function derived from the signature algorithm OID; it is never updated directly, since
    * computeTbsHash works on copies, and the RSA branch of verify uses its name and algorithm ID.
    */
   private Digest digest;
   /**
    * Element 0 is the to-be-signed list, element 1 the algorithm identifier and element 2 the
    * signature bit string once present; createDigest and getSignature read these by position.
    */
   private Asn1Sequence crlSequence;
   private TbsCertList tbsCrl;
   private AlgorithmIdentifier hashAlgorithmId;
   /**
    * Assigned only by setSignature.
    */
   private AsnBitString signatureBits;
   /**
    * OID read from element 1 by createDigest; verify uses it to choose between the X9.62 ECDSA,
    * plain ECDSA and RSA paths.
    */
   private Asn1ObjectId signatureHashOid;
   /**
    * Filled only when the OID is RSASSA-PSS; verify takes the expected salt length from it.
    */
   private RsaPssParams pssParameters;  // RSA-PSS parameters.
   
   
   /**
    * Parses an existing CRL sequence. Wrapping element 0 as a TbsCertList decodes all of its
    * fields at once, so malformed content fails here with a ParseException.
    */
   public CertificateRevocationList(Asn1Sequence crlSequence) throws java.text.ParseException
      {
      this.crlSequence = crlSequence;
      AsnObject tbsCertListObj = crlSequence.getElement(0);
      this.tbsCrl = new TbsCertList((Asn1Sequence)tbsCertListObj);
      // Must run after crlSequence is assigned, because createDigest reads element 1 from it.
      digest = createDigest();
      }
   
   
   
   /**
    * Starts an unsigned CRL. The same algorithm identifier goes into the TBS list and into the
    * outer sequence, which holds two elements until setSignature adds the third.
    */
   public CertificateRevocationList(AlgorithmIdentifier hashAlgorithm, DistinguishedName issuer, 
                                    java.util.Date thisUpdate, java.util.Date nextUpdate, BigInteger crlNumber) 
                                                  throws java.text.ParseException
      {
      this.crlSequence = new Asn1Sequence(true);
      this.tbsCrl = new TbsCertList(hashAlgorithm, issuer, thisUpdate, nextUpdate, crlNumber);
      this.hashAlgorithmId = hashAlgorithm;
      // The order is required: the TBS list must be element 0 and the algorithm element 1, because
      // both are read by index.
      crlSequence.addElement(tbsCrl);
      crlSequence.addElement(this.hashAlgorithmId);
      digest = createDigest();
      }
   
   
   
   /**
    * Adds the signature as element 2. The size check allows a single call on a CRL built by the
    * second constructor; a parsed CRL already has three elements, so the call throws there as
    * well.
    */
   public void setSignature(byte[] signature)
      {
      if (this.crlSequence.size() != 2)
         {
         throw new IllegalStateException("Cannot call CRL.setSignature() twice.");
         }
      this.signatureBits = new AsnBitString((byte)00, signature);
      crlSequence.addElement(signatureBits);
      }
   
   
   /**
    * Reads element 1 either as an AlgorithmIdentifier object, as the building constructor stores
    * it, or as a raw sequence, as a parsed CRL holds it. It then maps the OID to a fresh Digest,
    * and any failure to read the identifier becomes a ParseException.
    */
   private final Digest createDigest() throws java.text.ParseException, CertificateException2
      {
      AlgorithmIdentifier algSequence;
      try
         {
         AsnObject algObj = crlSequence.getElement(1);
         algSequence = (algObj instanceof AlgorithmIdentifier) ? ((AlgorithmIdentifier)algObj) : new AlgorithmIdentifier((Asn1Sequence)algObj);
         }
      catch (Exception ex)
         {
         Logger.logException(ex);
         throw new java.text.ParseException("Could not parse hash algorithm used by this CRL: " + ex, 0);
         }
      this.signatureHashOid = algSequence.getAlgorithm();
      // For RSA-PSS the hash is not given by the OID but by the parameters, so these are parsed
      // and kept for the salt length used in verify.
      if (this.signatureHashOid.matches( Asn1ObjectId.RSASSA_PSS))
         {
         Asn1ObjectId sigHashAlgOid = null;
         AsnObject paramObj = algSequence.getParameters();
         pssParameters = (paramObj instanceof RsaPssParams) ? ((RsaPssParams)paramObj) : new RsaPssParams((Asn1Sequence)paramObj, sigHashAlgOid);
         return (DigestFactory.create(pssParameters.getHashAlgorithm()));
         }
      else if (this.signatureHashOid.matches( Asn1ObjectId.SHA1_WITH_RSA))
         {
         // RSA and ECDSA OIDs with the same hash map to the same digest class; for example, both
         // SHA-256 variants yield Sha256Digest.
         return (new Sha1Digest());
         }
      else if (this.signatureHashOid.matches( Asn1ObjectId.SHA256_WITH_RSA))
         {
         return (new Sha256Digest());
         }
      else if (this.signatureHashOid.matches( Asn1ObjectId.SHA384_WITH_RSA))
         {
         return (new Sha384Digest());
         }
      else if (this.signatureHashOid.matches( Asn1ObjectId.SHA512_WITH_RSA))
         {
         return (new Sha512Digest());
         }
      else if (this.signatureHashOid.matches( Asn1ObjectId.SHA224_WITH_RSA))
         {
         return (new Sha224Algorithm());
         }
      else if (this.signatureHashOid.matches( Asn1ObjectId.SHA3_256_WITH_RSA))
         {
         return (new Sha3256Digest());
         }
      else if (this.signatureHashOid.matches( Asn1ObjectId.SHA3_384_WITH_RSA))
         {
            return (new Sha3384Digest());
         }
      else if (this.signatureHashOid.matches( Asn1ObjectId.SHA3_512_WITH_RSA))
         {
            return (new Sha3512Digest());
         }
      else if (this.signatureHashOid.matches( Asn1ObjectId.SHA3_224_WITH_RSA))
         {
            return (new Sha3224Digest());
         }
      else if (this.signatureHashOid.matches( Asn1ObjectId.MD5_WITH_RSA))
         {
         return (new Md5Digest());
         }
      else if (this.signatureHashOid.matches( Asn1ObjectId.MD4_WITH_RSA))
         {
         return (new Digest2());
         }
      else if (this.signatureHashOid.matches( Asn1ObjectId.MD2_WITH_RSA))
         {
         return (new Md2Digest());
         }
      else if (this.signatureHashOid.matches( Asn1ObjectId.RIPEMD160_WITH_RSA))
         {
         return (new RipeMdDigest());
         }
      else if (this.signatureHashOid.matches( Asn1ObjectId.ECDSA_WITH_SHA1))
         {
         return (new Sha1Digest());
         }
      else if (this.signatureHashOid.matches( Asn1ObjectId.ECDSA_WITH_SHA224))
         {
         return (new Sha224Algorithm());
         }
      else if (this.signatureHashOid.matches( Asn1ObjectId.ECDSA_WITH_SHA256))
         {
         return (new Sha256Digest());
         }
      else if (this.signatureHashOid.matches( Asn1ObjectId.ECDSA_WITH_SHA384))
         {
         return (new Sha384Digest());
         }
      else if (this.signatureHashOid.matches( Asn1ObjectId.ECDSA_WITH_SHA512))
         {
         return (new Sha512Digest());
         }
      else if (this.signatureHashOid.matches( Asn1ObjectId.ECDSA_WITH_SHA3_224))
      	{
        	return (new Sha3224Digest());
      	}
      else if (this.signatureHashOid.matches( Asn1ObjectId.ECDSA_WITH_SHA3_256))
      	{
        	return (new Sha3256Digest());
      	}
      else if (this.signatureHashOid.matches( Asn1ObjectId.ECDSA_WITH_SHA3_384))
      	{
        	return (new Sha3384Digest());
      	}
      else if (this.signatureHashOid.matches( Asn1ObjectId.ECDSA_WITH_SHA3_512))
      	{
        	return (new Sha3512Digest());
      	}
      // Reached for every OID not matched above, so an unknown algorithm makes either constructor
      // fail.
      throw new java.text.ParseException("Unknown hash algorithm used by this CRL: " + algSequence, 0);
      }
   

   /**
    * Needs a third element in the sequence, which exists for a parsed CRL or after setSignature;
    * returns the payload bytes of that bit string.
    */
   public byte[] getSignature()
      {
      AsnBitString signatureBitString = (AsnBitString)crlSequence.getElement(2);
      return signatureBitString.getPayload();
      }
   
   
   
   public TbsCertList getTbsCrl()
      {
      return tbsCrl;
      }
   
   
   
   
   @Override
   public byte[] getContent()
      {
      return crlSequence.getContent();
      }

   
   /**
    * Writes the whole outer sequence, so the output contains the signature only after setSignature
    * has added it.
    */
   @Override
   public void encodeTo(OutputStream oStream) throws IOException
      {
      crlSequence.encodeTo(oStream);
      }
   
   
   
   /**
    * Both length methods follow the outer sequence and grow when setSignature appends element 2.
    */
   @Override
   public long getContentLength()
      {
      return crlSequence.getContentLength();
      }
   
   
   
   @Override
   public long getEncodedLength()
      {
      return crlSequence.getEncodedLength();
      }

   
   /**
    * Prints only the TBS list inside braces; the algorithm identifier and the signature bits are
    * not shown.
    */
   @Override
   public String toIndentedString(String enclosingIndentString, boolean printPreamble) throws java.text.ParseException
      {
      String indentString = enclosingIndentString + "    ";
      StringBuilder strBuff = new StringBuilder();
      if (printPreamble)
         {
         strBuff.append(enclosingIndentString);
         }
      strBuff.append("{\n");
      strBuff.append(this.getTbsCrl().toIndentedString(indentString, true) + '\n');
      strBuff.append(enclosingIndentString + "}");
      return strBuff.toString();
      }
   

   /**
    * Hashes the encoded TBS list with a copy of the digest, so the stored digest is never updated
    * and repeated calls give the same hash.
    */
   public byte[] computeTbsHash()
      {
      byte[] tbsHash;
      byte[] tbsMaterial = tbsCrl.getEncoded();
      Digest locDigest = digest.copy();
      locDigest.update(tbsMaterial);
      tbsHash = locDigest.doFinal();
      return tbsHash;
      }
   
   
   
   
   /**
    * Returns whether the signature matches the TBS hash. A mismatch is logged and returned as
    * false rather than thrown, while an unsupported OID or an error in the EC verifier throws. The
    * validity checks at the end run in both cases and can add entries to logMessages.
    */
   public boolean verify(X509CertImpl caCert, Date validationDate, boolean strictValidation, List<LogMessage> logMessages) 
                                                                      throws CertException, java.text.ParseException, CertificateException2
      {
      ExtDigestCheck extraCheck = null;
      byte[] signature = getSignature();
      byte[] tbsHash = computeTbsHash();
      // Additional algorithm check for RSA-PSS and for the other RSA signature algorithms.
      boolean isRsaPss = this.signatureHashOid.matches( Asn1ObjectId.RSASSA_PSS);
      if (isRsaPss)
         {  
         extraCheck = new PssDigestCheck();
         }
      // RSA OIDs with a fixed hash, and rsaEncryption, get the Pkcs1DigestCheck. Only these and
      // PSS get an extra check, so every EC path leaves extraCheck null.
      boolean isRsaPkcs1 = (this.signatureHashOid.matches( Asn1ObjectId.RSA_ENCRYPTION))
                           || (this.signatureHashOid.matches( Asn1ObjectId.MD2_WITH_RSA))
                           || (this.signatureHashOid.matches( Asn1ObjectId.MD4_WITH_RSA))
                           || (this.signatureHashOid.matches( Asn1ObjectId.SHA1_WITH_RSA))
                           || (this.signatureHashOid.matches( Asn1ObjectId.SHA1_WITH_RSA_ALT))
                           || (this.signatureHashOid.matches( Asn1ObjectId.SHA256_WITH_RSA))
                           || (this.signatureHashOid.matches( Asn1ObjectId.SHA384_WITH_RSA))
                           || (this.signatureHashOid.matches( Asn1ObjectId.SHA512_WITH_RSA))
                           || (this.signatureHashOid.matches( Asn1ObjectId.SHA224_WITH_RSA))
                           || (this.signatureHashOid.matches( Asn1ObjectId.SHA3_224_WITH_RSA))
                           || (this.signatureHashOid.matches( Asn1ObjectId.SHA3_256_WITH_RSA))
                           || (this.signatureHashOid.matches( Asn1ObjectId.SHA3_384_WITH_RSA))
                           || (this.signatureHashOid.matches( Asn1ObjectId.SHA3_512_WITH_RSA))
                           || (this.signatureHashOid.matches( Asn1ObjectId.RIPEMD160_WITH_RSA))
                           || (this.signatureHashOid.matches( Asn1ObjectId.MD5_WITH_RSA));
      if (isRsaPkcs1)
         {
         extraCheck = new Pkcs1DigestCheck();
         }
      // These are assigned in each branch and passed to the verifier's validity check at the end.
      int fieldSize;
      int keyBitLength;
      SigResultHolder extraVerifier;
      boolean verified;
      if ((this.signatureHashOid.matches( Asn1ObjectId.ECDSA_WITH_SHA1))
      		|| (this.signatureHashOid.matches( Asn1ObjectId.ECDSA_WITH_SHA224))
      		|| (this.signatureHashOid.matches( Asn1ObjectId.ECDSA_WITH_SHA256))
      		|| (this.signatureHashOid.matches( Asn1ObjectId.ECDSA_WITH_SHA384))
      		|| (this.signatureHashOid.matches( Asn1ObjectId.ECDSA_WITH_SHA512))
      		|| (this.signatureHashOid.matches( Asn1ObjectId.ECDSA_WITH_SHA3_224))
      		|| (this.signatureHashOid.matches( Asn1ObjectId.ECDSA_WITH_SHA3_256))
      		|| (this.signatureHashOid.matches( Asn1ObjectId.ECDSA_WITH_SHA3_384))
      		|| (this.signatureHashOid.matches( Asn1ObjectId.ECDSA_WITH_SHA3_512)))
         {
         // In the X9.62 form the signature bytes are themselves an ASN.1 sequence holding r and s,
         // so they are parsed before verifying.
         Asn1Sequence signature_seq = (Asn1Sequence)Asn1Parser.parse(signature);
         EcContentSigner pk = caCert.getEcPublicKey();
         
         fieldSize = pk.getFieldBitSize();
         keyBitLength = pk.getDomainParameters().getField().bitLength();
         try
            {
        	   EcSignatureVerifier sigVerifier = new EcSignatureVerifier(pk.getDomainParameters());
        	   extraVerifier = (SigResultHolder)sigVerifier;
        	   verified = sigVerifier.verify(signature_seq, tbsHash, pk);
            } catch (Exception ex) {
      		throw new java.text.ParseException("ECDSA X9.62 CRL verify: " + ex, 0);
      	}
      } else if ((this.signatureHashOid.matches( Asn1ObjectId.PLAIN_ECDSA_WITH_SHA1))
             || (this.signatureHashOid.matches( Asn1ObjectId.PLAIN_ECDSA_WITH_SHA224))
             || (this.signatureHashOid.matches( Asn1ObjectId.PLAIN_ECDSA_WITH_SHA256))
             || (this.signatureHashOid.matches( Asn1ObjectId.PLAIN_ECDSA_WITH_SHA384))
             || (this.signatureHashOid.matches( Asn1ObjectId.PLAIN_ECDSA_WITH_SHA512))
             || (this.signatureHashOid.matches( Asn1ObjectId.PLAIN_ECDSA_WITH_SHA3_224))
             || (this.signatureHashOid.matches( Asn1ObjectId.PLAIN_ECDSA_WITH_SHA3_256))
             || (this.signatureHashOid.matches( Asn1ObjectId.PLAIN_ECDSA_WITH_SHA3_384))
             || (this.signatureHashOid.matches( Asn1ObjectId.PLAIN_ECDSA_WITH_SHA3_512))
             || (this.signatureHashOid.matches( Asn1ObjectId.PLAIN_ECDSA_WITH_RIPEMD160)))
         {
         // In the plain form the key supplies the field size, which fixes how the raw signature
         // bytes are split.
         EcContentSigner pk = caCert.getEcPublicKey();
         fieldSize = pk.getFieldBitSize();
         keyBitLength = pk.getDomainParameters().getField().bitLength();
         // The plain signature is the concatenation of r and s, each of them field size / 8 bytes long, rounded up.
         int componentLength = (fieldSize + 7) / 8;
         // For a 256-bit field each part is (256+7)/8 = 32 bytes, so the signature must be 64
         // bytes. For a 521-bit field each part is 66 bytes, 132 in total; any other length is
         // rejected.
         if (2 * componentLength != signature.length)
            {
            throw new java.text.ParseException("Plain ECDSA CRL signature has wrong length " + HexUtil.toHex( signature ), 0);
            }
         byte[] rBytes = new byte[componentLength];
         System.arraycopy(signature, 0, rBytes, 0, componentLength);
         // The signum 1 keeps r and s positive even when the first byte has its top bit set.
         BigInteger r = new BigInteger(1, rBytes);
         byte[] sBytes = new byte[componentLength];
         System.arraycopy(signature, componentLength, sBytes, 0, componentLength);
         BigInteger s = new BigInteger(1, sBytes);
         try
            {
            EcSignatureVerifier sigVerifier = new EcSignatureVerifier(pk.getDomainParameters());
            extraVerifier = (SigResultHolder)sigVerifier;
            verified = sigVerifier.verifyRaw(r, s, tbsHash, pk);
            }
         catch (Exception ex)
            {
            throw new java.text.ParseException("ECDSA plain CRL verify: " + ex, 0);
            }
         }
      else
         {
         // An OID that belongs to neither EC family nor any RSA group is rejected with its text in
         // the exception.
         if (!isRsaPss && !isRsaPkcs1)
            {
            String oidStr = signatureHashOid.toString();
            throw new CertificateException2("Unsupported signature alg: " + oidStr, oidStr);
            }
         RsaSignatureVerifier rsaVerifier = new RsaSignatureVerifier();
         extraVerifier = (SigResultHolder)rsaVerifier;
         // Stays 0 for PKCS #1 signatures; only PSS supplies a salt length from its parameters.
         int expectedSaltLength = 0;
         if (isRsaPss)
            {
            expectedSaltLength = this.pssParameters.getSaltLength();   // The salt length from the RSA PSS signature parameters
            Logger.logVerbose("Validating a RSA PSS CRL signature with hash alg=" + digest.getName() + " and salt length=" + expectedSaltLength + ".");
            }
         BigInteger exponent = new BigInteger(1, caCert.getPublicExponent());
         BigInteger modulus = new BigInteger(1, caCert.getRsaModulus());
         RsaPublicKey rsaPub = new RsaPublicKey(modulus, exponent);
         // Key length in bytes times 8; for example, 256 bytes give 2048 bits. RSA has no field
         // size, so -1 is passed instead.
         keyBitLength = caCert.getKeyByteLength() << 3;
         fieldSize = -1;
         verified = RsaSignatureVerifier.verify(signature, tbsHash, expectedSaltLength, digest.getAlgorithmId(), rsaPub);
         }
      // A failed check is only traced, with the signature, hash and public key in hex; the method
      // still runs the validity checks below and then returns false.
      if (!verified)
         {
         Logger.logTrace( "CRL verify failed. Sig=" + HexUtil.toHex( signature ) + ", tbsRespHash=" 
                                 + HexUtil.toHex( tbsHash ) + ", pub key=" + HexUtil.toHex( caCert.getPublicKeyEncoded() ) );
         }
      Date thisUpdate = this.getTbsCrl().getThisUpdate();
      // The digest check gets -1 for both sizes and the CRL's thisUpdate time beside the
      // validation date.
      digest.checkValidity(validationDate,  thisUpdate, -1, -1, strictValidation, logMessages);
      if (null != extraCheck)
         {
         extraCheck.checkValidity(validationDate, thisUpdate, -1, -1, strictValidation, logMessages);
         }
      // Every branch that does not throw sets extraVerifier, so this call always has a verifier,
      // with the key and field sizes found above.
      extraVerifier.checkValidity(validationDate, thisUpdate, keyBitLength, fieldSize, strictValidation, logMessages);
      return verified;
      }
   }

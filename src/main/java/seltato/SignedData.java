package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

/**
 * SignedData object. It can contain a digital signature.
 * 
 * SignedData ::= SEQUENCE {
 *      version CMSVersion,
 *      digestAlgorithms DigestAlgorithmIdentifiers,
 *      encapContentInfo EncapsulatedContentInfo,
 *      certificates [0] IMPLICIT CertificateSet OPTIONAL,
 *      crls [1] IMPLICIT CertificateRevocationLists OPTIONAL,
 *      signerInfos SignerInfos }
 */


public class SignedData extends AsnObject implements AsnEncodable {
   /**
    * Elements in order: version, digest algorithms, content info, optional [0] certificates,
    * optional [1] revocation infos, signer infos. The fields below refer to the same objects that
    * sit in this sequence, so changing one of them changes the encoding.
    */
   private Asn1Sequence sequence; 
   private int version; 
   private DigestAlgorithmSet digestAlgorithms; 
   private ContentInfo contentInfo; 
   private boolean strictParse; 
   private CertificateSet certificates; 
   private Asn1Sequence revocationInfos; 

   /**
    * Attached OCSP responses and CRLs, keyed by the encoded certificate.
    */

   private ResponseStore ocspResponses = new ResponseStore(); 
   private Asn1Sequence signerInfoSequence; 
   private SignerInfo[] signerInfos; 

   /**
    * Maps the issuer and serial number of each signer to its signing certificate.
    */

   private Hashtable<IssuerAndSerial,AbstractCertificate> certificatesByIssuer 
         = new Hashtable<IssuerAndSerial,AbstractCertificate>(); 


   /**
    * Constructor that is used to construct a SignedData object
    * from the parts supplied.
    * 
    * @param digestAlgorithms  the DigestAlgorithms identifying the digests used in
    *           signatures.
    * @param contentInfo the content (unsigned) for the SignedData object.
    */

   protected SignedData(DigestAlgorithmSet digestAlgorithms, ContentInfo contentInfo) { 
      // Only the four mandatory elements are placed here, with the signer infos last.
      // addCertificate later inserts [0] at index 3, and addCrl/addOcspResponse insert [1] just
      // before the signer infos, which keeps the ASN.1 order.
      sequence = new Asn1Sequence(true); 
      version = 1; 
      this.digestAlgorithms = digestAlgorithms; 
      this.contentInfo = contentInfo; 
      // The parse mode follows whether the supplied content is BER.
      strictParse = contentInfo.isBer(); 
      signerInfoSequence = new Asn1Sequence(false); 
      signerInfos = new SignerInfo[0]; 

      // The encoded version must stay in step with the version field; addOcspResponse rewrites
      // element 0 whenever it raises the field.
      sequence.addElement(new AsnInteger(new BigInteger("" + version))); 
      sequence.addElement(this.digestAlgorithms); 
      sequence.addElement(this.contentInfo); 
      sequence.addElement(signerInfoSequence); 
   }


   /**
    * Constructor that is used to construct a SignedData object
    * from the SignedData in the byte stream encoded by an
    * ASN.1 input stream.
    * 
    * @param signedDataSeq  the sequence representing SignedData
    * @param strictParse parsing mode -- lax or strict
    * 
    * @throws ParseException  thrown on parse error
    */

   protected SignedData(Asn1Sequence signedDataSeq, boolean strictParse) 
                                                      throws ParseException {
      initialize(signedDataSeq, strictParse); 
   }


   /**
    * Initialize object with parameters supplied.
    * 
    * @param sequence  the sequence representing SignedData
    * @param strictParse parsing mode -- lax or strict
    * 
    * @throws ParseException  thrown on parse error
    */

   private void initialize(Asn1Sequence sequence, boolean strictParse) 
                                                         throws ParseException { 
      // The sequence is kept rather than copied, so later inserts and replacements change the
      // caller's sequence as well.
      this.sequence = sequence; 
      this.strictParse = strictParse; 
      parse(); 
   }

   /**
    * Parse a SignedData structure. 
    * 
    * @throws ParseException
    */

   @SuppressWarnings("unchecked") 
   protected void parse() throws ParseException {
      // These collect only the OCSP responses and CRLs carried in the signer infos. They are
      // checked after the loop, because matching them needs the certificate set.
      List ocspResponses = new ArrayList(); 
      List crls = new ArrayList(); 

      // Elements 0 to 2 are read by fixed position. A wrong element type raises
      // ClassCastException, not ParseException.
      version = ((AsnInteger)sequence.getElement(0)).getBigInteger().intValue(); 
      digestAlgorithms = new DigestAlgorithmSet((Asn1Sequence)sequence.getElement(1)); 
      contentInfo = new ContentInfo((Asn1Sequence)sequence.getElement(2), strictParse); 

      // Every element from index 3 on is either a tagged optional field or, if untagged, the
      // signer infos. Any tag other than 0 or 1 fails the parse.
      for (int i = 3; i < getSize(); i++) {
         AsnObject object = sequence.getElement(i); 

         if (object instanceof Asn1TaggedObject) {
            Asn1TaggedObject tagged = (Asn1TaggedObject)object; 
            // 16 is the universal tag of SEQUENCE
            AsnObject tobject = tagged.getObjectAs(16); 

            switch(tagged.getTag()) {
            case 0:
               // Change the tagged certificates object to be a certificate set object
               if (tobject instanceof CertificateSet)
                  certificates = (CertificateSet)tobject; 
               else {
                  // The parsed set replaces the raw object inside the tagged element, so
                  // certificates added later through addCertificate are encoded too.
                  certificates = new CertificateSet((Asn1Sequence)tobject); 
                  tagged.setObject(certificates); 
               }
               break; 
            case 1:
               // Each revocation info choice is either a [1]-tagged OCSP content info or an
               // untagged CRL. Any other tag throws.
               this.revocationInfos = (Asn1Sequence)tobject; 

               for (int j = 0; j < revocationInfos.size(); j++) {
                  AsnObject revocationInfoChoice = revocationInfos.getElement(j); 

                  if (revocationInfoChoice instanceof Asn1TaggedObject) {

                     // [1] tag present: this is an OCSP response
                     Asn1TaggedObject taggedRevocationInfoChoice = 
                           (Asn1TaggedObject)revocationInfoChoice; 

                     if (taggedRevocationInfoChoice.getTag() != 1) {  // [1] tag
                        throw new ParseException
                        ("revocationInfoChoice has tag " + 
                              taggedRevocationInfoChoice.getTag(), 0); 
                     }
                     else {
                        Asn1Sequence ocspContentInfoSeq 
                              = (Asn1Sequence)taggedRevocationInfoChoice.getObjectAs
                              (16); 

                        Asn1ObjectId contentType = (Asn1ObjectId)
                              ocspContentInfoSeq.getElement(0); 

                        // A BasicOCSPResponse is accepted with the flag set to true and an
                        // OCSPResponse with false. Any other content type is dropped without a
                        // message.
                        if (contentType.isEqualTo(Asn1ObjectId.BASIC_OCSP_RESPONSE)) {
                           Logger.logVerbose
                           ("OCSP response in SignedData has format BasicOCSPResponse. " + 
                                 "It should have type OCSPResponse."); 
                           OcspResponse basicOcspResponse = 
                                 new OcspResponse((Asn1Sequence)ocspContentInfoSeq.getElement
                                       (1), true); 
                           ocspResponses.add(basicOcspResponse);
                        } else if (contentType.isEqualTo(Asn1ObjectId.OCSP_RESPONSE))
                           ocspResponses.add(new OcspResponse((Asn1Sequence)
                                 ocspContentInfoSeq.getElement(1), false)); 
                     }
                  }
                  else {
                     // No [1] tag present: this is a CRL 

                     @SuppressWarnings("unused") 
                     CertificateRevocationList crl = 
                     new CertificateRevocationList((Asn1Sequence)revocationInfoChoice); 
                     // The CRL is parsed, so a malformed one still throws, but it is not kept.
                     // Only CRLs carried in signer infos reach checkCrl.
                     Logger.logWarning
                     ("Ignoring CRL in SignedData."); 
                  }
               }

               break; 
            default:
               throw new ParseException
               ("DER decoder cannot parse SignedDataObject",0); 
            }
         }
         else {
            // loadSignerInfos also fills the two lists declared above from each signer info.
            signerInfoSequence = (Asn1Sequence)object; 
            loadSignerInfos(ocspResponses, crls); 
         }
      }

      // This runs after the loop, when both the certificate set and the flattened signer infos are
      // known.
      buildCertificateMap(); 

      // Responses that match no certificate are dropped with only a warning; parsing goes on.
      for (OcspResponse ocspResponse : (List<OcspResponse>)ocspResponses) {
         checkOcspResponse(ocspResponse); 
      }

      for (CertificateRevocationList crl : (List<CertificateRevocationList>)crls) {
         checkCrl(crl); 
      }
   }


   /**
    * Check whether the supplied OCSP response is valid for one of the certificates in 
    * <tt>certificates</tt>. If so, add to <tt>ocspResponses</tt>, otherwise it is
    * ignored.
    * 
    * @param ocspResponse  the parsed OCSP response to be added
    * 
    * @throws ParseException  in case of data parsing difficulties
    */

   private final void checkOcspResponse(OcspResponse ocspResponse) 
                         throws CertificateException2, ParseException {
      // A response is kept only if it has exactly one SingleResp. Its CertId must match a
      // certificate by serial number and by the hash of the issuer name, computed with the
      // CertId's own hash algorithm. It is stored under the encoded bytes of the first certificate
      // that matches.
      SingleResp[] sresps = ocspResponse.getSingleResponses(); 

      if (null == sresps)
         Logger.logWarning
         ("Ignoring OCSP response in SignedData since there is no cert status in it: " 
         + ocspResponse); 
      else if (sresps.length != 1)
         Logger.logWarning
         ("Ignoring OCSP response in SignedData since there are " + sresps.length + 
          " cert status in it: " + ocspResponse); 
      else if (null == certificates)
         Logger.logWarning
         ("Ignoring OCSP response in SignedData since there " + 
          "are no certificates to assign them to."); 
      else {
         SingleResp sresp = sresps[0]; 

         for (int i = 0; i < certificates.size(); i++) {
            AbstractCertificate cert = certificates.get(i); 

            // Check whether this CertificateStatus entry is for this certificate 
            CertId certId = sresp.getCertId(); 

            if (certId.getSerialNumber().equals(cert.getSerialNumber())) {
               // Comparing serial numbers first avoids creating a digest for certificates that
               // cannot match.
               Digest md = DigestFactory.createDigest(certId.getHashAlgorithm().getAlgorithm()); 

               try {
                  md.update(cert.getIssuer().getEncoded()); 
               } catch (Exception e) {
                  Logger.logWarning("Ignoring OCSP response in SignedData due to issuer " +
                        "name error: " + e.getMessage()); 
               }

               if (Arrays.equals(md.digest(), certId.getIssuerNameHash())) {
                  try {
                     // Re-parses the encoded response. An IOException here is only logged and does
                     // not stop the store below.
                     new OcspResponse(ocspResponse.getEncoded()); 
                  } catch (IOException e) {
                     Logger.logException(e); 
                     Logger.logError("Could not parse the OCSP response in SignedData"); 
                  }

                  ocspResponses.addOcspResponse(cert.getEncoded(), ocspResponse.getEncoded()); 
                  // A response is assigned to one certificate at most.
                  return; 
               }
            }
         }
      }
   }


   /**
    * Check whether the supplied CRL is issued by the issuer of one of the certificates in 
    * <tt>certificates</tt>. If so, add to <tt>ocspResponses</tt>.
    * 
    * @param crl  the parsed CRL to be added
    * 
    * @throws ParseException  in case of data parsing difficulties
    */

   private final void checkCrl(CertificateRevocationList crl) throws ParseException {
      // Without a certificate set the CRL is ignored. A CRL is stored only under the first certificate
      // whose issuer equals the CRL issuer.
      if (null == certificates)
         return; 

      DistinguishedName distinguishedName = crl.getTbsCrl().getIssuer(); 

      for (int i = 0; i < certificates.size(); i++) {
         AbstractCertificate cert = certificates.get(i); 

         if (cert.getIssuer().equals(distinguishedName)) {
            ocspResponses.addCrl(cert.getEncoded(), crl); 
            break; 
         }
      }
   }


   /**
    * Populate the signerInfos array. If any OCSP responses or CRLs are attached to 
    * SignerInfo, they are collected in the supplied collections.
    * 
    * @param ocspResponses  all OCSPs from the signerInfoSequence are added to this 
    *           collection. 
    * @param crls  all CRLs from the signerInfoSequence are added here.
    * 
    * @throws ParseException  in case of data parsing difficulties
    */

   @SuppressWarnings("unchecked") 
   private final void loadSignerInfos(Collection<OcspResponse> ocspResponses, 
         Collection<CertificateRevocationList> crls) throws ParseException {
      // The whole array is rebuilt from every element on each call, so it stays consistent after
      // addSignerInfo. getAllSignerInfos may return several entries per element, which means the
      // indexes used elsewhere in this class count flattened entries, not elements of
      // signerInfoSequence.
      List<SignerInfo> list = new LinkedList<SignerInfo>(); 

      for (int i = 0; i < signerInfoSequence.size(); i++) {
         // Signer infos are always parsed in lax mode, whatever the mode of this object.
         boolean strictParseSignerInfo = false; 
         AsnObject object = signerInfoSequence.getElement(i); 
         // Elements added through addSignerInfo are already SignerInfo objects; only raw sequences
         // are parsed here.
         SignerInfo si = (object instanceof SignerInfo) ? (SignerInfo)object : 
            new SignerInfo((Asn1Sequence)signerInfoSequence.getElement(i), 
                  strictParseSignerInfo); 
         signerInfoSequence.replaceElement(si, i); 
            list.addAll(Arrays.asList(si.getAllSignerInfos())); 

            // A null collection skips collecting. addSignerInfo passes null for both.
            if (null != ocspResponses) {
               List ocsps = si.getOcspResponses(); 

               if (null != ocsps)
                  ocspResponses.addAll(ocsps); 

               List extraOcsps = si.getAdditionalOcspResponses(); 

               if (null != extraOcsps)
                  ocspResponses.addAll(extraOcsps); 
            }

            if (null != crls) {
               List crlKeys = si.getCrls(); 

               if (null != crlKeys)
                  crls.addAll(crlKeys); 
            }
      }

      // Replaces the previous array, so indexes held by callers may point to different signers
      // afterwards.
      this.signerInfos = list.toArray(new SignerInfo[0]); 
   }


   /**
    * Build mapping from <tt>IssuerAndSerial</tt> structures in a <tt>SignerInfo</tt> to 
    * the associated certificates. Overwrites an existing mapping.
    * 
    * Resulting mapping is stored in <tt>certificatesByIssuer</tt>.
    * 
    * Used when parsing a <tt>SignedData</tt>.
    */

   private final void buildCertificateMap() throws ParseException {
      // A new table replaces the old one, which drops any entries added through
      // addSignerCertificate.
      certificatesByIssuer = new Hashtable<IssuerAndSerial,AbstractCertificate>(); 

      // Go through all signerInfos and map to appropriate signing certificate
      if (certificates != null) {
         for (SignerInfo si : signerInfos) {
            IssuerAndSerial iasn = si.getIssuerAndSerial(); 

            for (int i = 0; i < certificates.size(); i++) {
               AbstractCertificate cert = certificates.get(i); 

               // Only X509CertImpl certificates are mapped, which keeps the casts in
               // findCertificate and getSignerCertificate valid. If several certificates match one
               // signer, the last match wins.
               if (cert instanceof X509CertImpl && 
                     iasn.matches(new IssuerAndSerial
                           (cert.getIssuer(), cert.getSerialNumber()), true))
                  certificatesByIssuer.put(iasn, cert); 
            }
         }
      }
   }


   /**
    * Return the digest algorithm identifiers for the signature.
    * 
    * @return the digest algorithm identifiers.
    */

   protected DigestAlgorithmSet getDigestAlgorithms() {
      return digestAlgorithms; 
   }


   /**
    * Return the content contained in the SignedData object. 
    * 
    * @return the (unsigned) content being signed
    */

   public ContentInfo getContentInfo() {
      return contentInfo; 
   }


   /**
    * Return the certificates stored in SignedData.
    * 
    * @return  the stored certificates
    */

   public CertificateSet getCertificates() {
      return certificates; 
   }


   /**
    * Return the revocation infos stored in SignedData as an array of AsnObjects.
    * 
    * @return  the stored revocation infos, may be null
    */

   public AsnObject[] getRevocationInfos() {
      // Returns a new array on each call, or null when no [1] element exists.
      if (null == revocationInfos)
         return null; 

      AsnObject[] infos = new AsnObject[revocationInfos.size()]; 

      for (int i = 0; i < revocationInfos.size(); i++)
         infos[i] = revocationInfos.getElement(i); 

      return infos; 
   }


   /**
    * Add a certificate to the SignedData's CMS certificates for attached 
    * artifacts.
    * 
    * @param certificate  the certificate to be added
    */

   protected void addCertificate(AbstractCertificate certificate) 
                                                 throws ParseException {
      // Index 3 follows the content info, as the ASN.1 order requires. The certificate is not
      // added to certificatesByIssuer.
      if (null == certificates) {
         certificates = new CertificateSet(); 
         sequence.insertElement(new Asn1TaggedObject(certificates, 0, true), 3); 
      }

      certificates.add(certificate); 
   }


   /**
    * Add a CRL to the <tt>SignedData</tt>'s <tt>revocationInfos</tt>.
    * 
    * @param crl  the CRL to be added
    */

   protected void addCrl(CertificateRevocationList crl) {
      // Insert before the signer infos
      if (null == revocationInfos) {
         // size() - 1 is the position of the signer infos. For example, with four elements the
         // revocation infos go to index 3 and the signer infos move to 4.
         revocationInfos = new Asn1Sequence(false); 
         sequence.insertElement
         (new Asn1TaggedObject(revocationInfos, 1, true), sequence.size() - 1); 
      }

      revocationInfos.addElement(crl); 
   }


   /**
    * Add an OCSP response to this <tt>SignedData</tt>.
    * 
    * @param ocspResponse  the OCSP response to be added
    */

   protected void addOcspResponse(OcspResponse ocspResponse) {
      // Insert before the signer infos
      if (null == revocationInfos) {
         revocationInfos = new Asn1Sequence(false); 
         sequence.insertElement
         (new Asn1TaggedObject(revocationInfos, 1, true), sequence.size() - 1); 
      }

      // Builds the same [1] { OCSP_RESPONSE, response } form that parse() reads with the flag set
      // to false. The response is not added to ocspResponses, so getOcspResponses does not return
      // it.
      Asn1Sequence basicOcspResponse = new Asn1Sequence(true); 

      basicOcspResponse.addElement(Asn1ObjectId.copyOf(Asn1ObjectId.OCSP_RESPONSE)); 
      basicOcspResponse.addElement(ocspResponse); 
      revocationInfos.addElement(new Asn1TaggedObject(basicOcspResponse, 1, true)); 
      // Raise the version to at least 5 if OCSP responses are present
      version = Math.max(version, 5); 
      // The version field is raised to at least 5 (1 becomes 5, 5 stays 5) and element 0 is
      // rewritten so the encoding matches.
      sequence.replaceElement(new AsnInteger(new BigInteger("" + version)), 0); 
   }

   /**
    * Return the OCSP response attached for the given <tt>certKey</tt>.
    * 
    * @param certKey  the encoded certificate
    * @return  the associated OCSP response if any, null otherwise
    */

   public byte[] getOcspResponseFor(byte[] certKey) {
      // The key is the full encoded certificate. The store is filled only while parsing.
      return ocspResponses.getOcspResponse(certKey); 
   }


   /**
    * Return all OCSP responses attached with <tt>this</tt> SignedData.
    * 
    * @return  all attached OCSP responses
    */

   public byte[][] getOcspResponses() {
       return ocspResponses.getOcspResponses(); 
   }


   /**
    * Return all CRLs attached with <tt>this</tt> SignedData.
    * 
    * @return  all attached CRLs
    */

   public CertificateRevocationList[] getCrls() {
      return ocspResponses.getCrls(); 
   }


   /**
    * Adds the given attribute to the specified signature's attributes.
    * 
    * @param attribute  the attribute to be added
    * @param index  the index of the signature to add the attr to. 
    */

   protected void addSignerAttribute(TimeStampToken attribute, int index) 
                                                       throws ParseException {
      // The index counts the flattened signerInfos array.
      signerInfos[index].addAttribute(attribute); 
   }


   /**
    * Try to remove the referenced attribute from the given signature's attributes. 
    * 
    * @param attribute  the attribute to be removed
    * @param index  the index of the signature to remove the attr from. 
    */

   protected void removeSignerAttribute(TimeStampToken attribute, int index) 
                                                            throws ParseException {
      signerInfos[index].removeAttribute(attribute); 
   }


   /**
    * Add the supplied ATS hash index v3 attribute to the first signer info.
    * 
    * @param atsHashIndexV3Attr  the attribute to be added
    */

   public void addSignature(AtsHashIndexV3Attribute atsHashIndexV3Attr) 
                                    throws ParseException {
      // Only add to first signer info
      signerInfos[0].addAtsHashIndexV3(atsHashIndexV3Attr); 
   }

   /** Same as {@link #addSignature(AtsHashIndexV3Attribute)}. */
   public void setHashIndex(AtsHashIndexV3Attribute atsHashIndexV3Attr) throws ParseException {
      addSignature(atsHashIndexV3Attr);
   }


   /**
    * Add a supplied certificate to the certificates.
    * 
    * @param cert  the certificate to be added
    */

   protected void addSignerCertificate(X509CertImpl cert) {
      IssuerAndSerial iasn = new IssuerAndSerial(cert.getIssuer(), cert.getSerialNumber()); 
      // Only the lookup table is updated; the certificate set is not. The next buildCertificateMap
      // drops this entry.
      certificatesByIssuer.put(iasn, cert); 
   }


   /**
    * Return the specified SignerInfo object.
    * 
    * @param i  the index of the <tt>SignerInfo</tt>
    * @return the <tt>SignerInfo</tt>
    */

   public SignerInfo getSignerInfo(int i) { 
      return signerInfos[i];
   }


   /**
    * Add the supplied signerInfo to the SignerInfo SET. 
    * 
    * @param signerInfo  the signer info to be added
    */

   protected void addSignerInfo(SignerInfo signerInfo) throws ParseException {
      // Re-flattens all signer infos and rebuilds the certificate map. OCSP responses and CRLs in
      // the new signer info are not collected.
      signerInfoSequence.addElement(signerInfo); 
      loadSignerInfos(null, null); 
      buildCertificateMap(); 
   }


   /**
    * Return the number of signers overall.
    * 
    * @return  the number of signers
    */

   public int getSignerCount() {
      return signerInfos.length; 
   }

   /** Same as {@link #getSignerCount()}. */
   public int getSignerInfoCount() {
      return getSignerCount();
   }

   /**
    * Return the certificate at the given index of the certificate set.
    */
   public X509CertImpl getCertificate(int i) throws ParseException {
      return (X509CertImpl) getCertificates().get(i);
   }


   /**
    * Return a certificate for the given issuer name and serial number.
    * 
    * @param iasn  the issuer name and serial number
    * @return  the corresponding certificate if found in SignedData, null otherwise.
    */

   protected X509CertImpl findCertificate(IssuerAndSerial iasn) {
      // Returns null when no certificate is mapped for this issuer and serial.
      return (X509CertImpl)certificatesByIssuer.get(iasn); 
   }


   /**
    * Return the certificate for the given signer index.
    * 
    * @param i  the index of the wanted <tt>SignerInfo</tt>
    * @return  the corresponding certificate
    */

   public X509CertImpl getSignerCertificate(int i) throws ParseException {
      SignerInfo signerInfo = signerInfos[i]; 
      IssuerAndSerial iasn = signerInfo.getIssuerAndSerial(); 
      return (X509CertImpl)certificatesByIssuer.get(iasn); 
   }


   /**
    * Return the SignerAttribute for the i-th signer.
    * 
    * @param index  the index of the wanted <tt>SignerInfo</tt>
    * @return  the signer's attributes if/as available, null otherwise
    */

   protected AttributeCertificate[] getSignerAttributes(int index) 
                                                     throws ParseException {
      return signerInfos[index].getSignerAttributes(); 
   }


   /**
    * For the i-th signerInfo, verify the signed data. Note that the certificate map
    * must be already initialized!
    * 
    * Note that counter-signature time stamp tokens are not verified in this method!
    * 
    * @param index  the index of the wanted <tt>SignerInfo</tt>
    * @param verifyTime  time of verification if null it defaults to
    *           signerInfo's signing time.
    * @return true if the signedData verifies, false otherwise
    * 
    * @throws IOException
    * @throws ParseException
    */

   protected boolean verifySignature(int index, 
         byte[] content, // may be null
         DocumentSource documentSource, // may be null
         byte[] contentDigestValue, // may be null

         Date verifyTime, 
         Date lowerLimit, boolean crlMustBeForSigner, List<LogMessage> logMessages) 
         throws IOException, ParseException, CertException {
      // If neither content nor a document source is given, contentDigestValue is used as it is.
      // Otherwise the digest is computed with the signer's digest algorithm. Missing content is
      // not allowed on this path.
      Digest md = signerInfos[index].getDigest(); 
      // calculate the digest
      byte[] contentDigest = 
            (null == content && null == documentSource) ? 
                  contentDigestValue // may be null
                  : computeDigest(md, content, documentSource); 
            return verifySignatureWithContent
                  (index, contentDigest, verifyTime, lowerLimit, 
                        crlMustBeForSigner, false, logMessages); 
   }


   /**
    * Verify the signed data.
    * 
    * Note that counter-signature time stamp tokens are not verified in this method!
    * 
    * @param index  the index of the wanted <tt>SignerInfo</tt>
    * @param verifyTime time of verification if null it defaults to
    *           signerInfo's signing time.
    * @param lowerLimit  oldest ok value for verifyTime
    * @param crlMustBeForSigner  passed on to the algorithm checks
    * @param allowMissingContent if true, missing content is ignored
    * 
    * @return true if the SignedData verifies, false otherwise
    * 
    * @throws ParseException  in case of data parsing problems
    * @throws CertException  thrown in case of problems when verifying certificates
    * @throws IOException  in case of I/O difficulties 
    */

   /** Same as {@link #verifySignature(int, Date, Date, boolean, boolean, List)}. */
   public boolean verifyAtTime(int index, Date verifyTime, Date lowerLimit, 
         boolean crlMustBeForSigner, boolean allowMissingContent, List<LogMessage> logMessages) 
               throws IOException, ParseException, CertException {
      return verifySignature(index, verifyTime, lowerLimit, crlMustBeForSigner, allowMissingContent, logMessages);
   }

   public boolean verifySignature(int index, Date verifyTime, Date lowerLimit, 
         boolean crlMustBeForSigner, boolean allowMissingContent, List<LogMessage> logMessages) 
               throws IOException, ParseException, CertException {
      return verifySignatureWithContent(index, null, verifyTime, lowerLimit, 
            crlMustBeForSigner, allowMissingContent, logMessages); 
   }


   /**
    * Verify the signed data -- and the given digest.
    * 
    * Note that counter-signature time stamp tokens are not verified in this method!
    * 
    * @param i  the index of the wanted <tt>SignerInfo</tt>
    * @param contentDigest  if available, the message digest to be verified.
    *           If contentDigest is non-null, content should be null
    *           and vice versa.
    * @param verifyTime  time of verification if null it defaults to
    *           signerInfo's signing time.
    * @param lowerLimit  oldest possible value for verifyTime
    * @param crlMustBeForSigner  passed on to the algorithm checks
    * @param allowMissingContent  if true, missing content is ignored
    * 
    * @return  true if the SignedData verifies, false otherwise
    * 
    * @throws ParseException  in case of data parsing problems
    * @throws CertificateException2  thrown for an unsupported signature algorithm
    * @throws CertException  thrown for other problems when verifying certificates
    * @throws IOException  in case of I/O difficulties
    */

   protected boolean verifySignatureWithContent(int i, byte[] contentDigest, 
         Date verifyTime, Date lowerLimit, boolean crlMustBeForSigner, 
         boolean allowMissingContent, List<LogMessage> logMessages) 
               throws IOException, ParseException, CertException, CertificateException2 {
      // Steps: find the signing certificate, check the signing certificate hash, build the content
      // digest, check the message digest attribute, try the signature against up to three digests,
      // then log and check algorithm suitability.
      SignerInfo signerInfo = signerInfos[i]; 
      IssuerAndSerial iasn =  signerInfo.getIssuerAndSerial(); 
      X509CertImpl signingCertificate = findCertificate(iasn); 

      if (null == signingCertificate)
         throw new ParseException("Signer's cert missing, verify impossible", 0); 

      // This runs before any content digest is computed, so a wrong certificate hash throws even
      // when the content digest would not match.
      checkSigningCertificateHash(signerInfo, signingCertificate); 

      byte[] signerContentDigest; 

      // read actual content from this ASN.1 structure and calculate digest
      byte[] encapsulatedContent = signerInfo.isTimeStamp() ? 
            signerInfo.getTimeStampContent() : this.getContentInfo().getContentBytes(); 

      // Detached signature: the digest comes only from the caller. Timestamp signer infos digest
      // their own timestamp content instead of the content info.
      if (null == encapsulatedContent) {
         // Content of EncapsulatedContentInfo is absent 
         // (detached signature with content from parameter contentDigest)
         signerContentDigest = contentDigest; 
      }
      else {
         Digest md = signerInfo.getDigest(); 
         signerContentDigest = computeDigest(md, encapsulatedContent, null); 

         // Verify was called with detached signature!
         if (null != contentDigest)
            throw new ParseException
            ("Cannot supply external content for verification " + 
                  "if the Content field is not empty.", 0); 
      }

      byte[] preSignatureDigest = null; 
      byte[] preSignatureDigestEncoded = null; 
      byte[] preSignatureDigestEncodable = null; 
      AttributeTable signerAttributes = signerInfo.getSignedAttributes(); 

      // Without signed attributes the signature covers the content digest itself, so a content
      // digest is mandatory.
      if (null == signerAttributes) {
         preSignatureDigest = signerContentDigest; 

         if (null == preSignatureDigest)
            throw new ParseException
            ("Neither authenticated attributes nor content is present. Verify impossible.", 
                  0); 
      }
      else {
         // check the other content digest if present
         if (null == signerContentDigest && !allowMissingContent)
            throw new ParseException
            ("No content is present. Signature verification impossible.",0); 

         // If allowMissingContent is true and there is no content, the message digest check is
         // skipped and only the signature over the attributes is checked.
         if (signerContentDigest != null)
            if (!Arrays.equals(signerInfo.getMessageDigest(), signerContentDigest)) {
               if (null != logMessages)
                  logMessages.add(new LogMessage(6018));  // digest mismatch

               return false; 
            }

         // Three digests of the signed attributes are prepared: one over getContent(), one over
         // getEncoded(), and one over the output of encodeTo(..., false). Each verifier below
         // tries the getEncoded() digest first, then the getContent() digest, then the stream
         // form, and accepts the first that verifies.
         byte[] unsignedTime = signerAttributes.getContent(); 
         preSignatureDigest = computeDigest(signerInfo.getDigest(), unsignedTime, null); 

         // digest of the encoded signed attributes
         byte[] preSignatureDigestDer = signerAttributes.getEncoded(); 
         preSignatureDigestEncoded = computeDigest
         (signerInfo.getDigest(), preSignatureDigestDer, null);
         // digest of the signed attributes written to a stream
         ByteArrayOutputStream bao = new ByteArrayOutputStream(); 
         signerAttributes.encodeTo(bao, false); 
         byte[] preSignatureDigestDernatural = bao.toByteArray(); 
         preSignatureDigestEncodable = computeDigest
         (signerInfo.getDigest(), preSignatureDigestDernatural, null);
      } 

      // get signature
      byte[] signature = signerInfo.getSignature().getContent(); 
      AlgorithmIdentifier signatureAlgorithm = signerInfo.getSignatureAlgorithm(); 
      Asn1ObjectId signatureAlgOID = signatureAlgorithm.getAlgorithm(); 

      if (null != logMessages)
         logMessages.add(new LogMessage(
               51, signatureAlgOID.toString()));  // signature algorithm

      ExtDigestCheck extCheck = null; 
      // PSS gets a PssDigestCheck and the listed RSA algorithms get an RsaDigestCheck. The two
      // sets of OIDs do not overlap, so at most one check is set.
      boolean mustMatchExpectedDigest =  signatureAlgOID.isEqualTo(
            Asn1ObjectId.RSASSA_PSS); 

      if (mustMatchExpectedDigest)
         extCheck = new PssDigestCheck(); 

      boolean checkHashAlgAgainstSignatureLength = 
            signatureAlgOID.isEqualTo(Asn1ObjectId.RSA_SIGNATURE_1) 
            || signatureAlgOID.isEqualTo(Asn1ObjectId.RSA_SIGNATURE_2) 
            || signatureAlgOID.isEqualTo(Asn1ObjectId.RSA_SIGNATURE_3) 
            || signatureAlgOID.isEqualTo(Asn1ObjectId.RSA_SIGNATURE_4) 
            || signatureAlgOID.isEqualTo(Asn1ObjectId.RSA_SIGNATURE_5) 
            || signatureAlgOID.isEqualTo(Asn1ObjectId.RSA_SIGNATURE_6) 
            || signatureAlgOID.isEqualTo(Asn1ObjectId.RSA_SIGNATURE_7) 
            || signatureAlgOID.isEqualTo(Asn1ObjectId.RSA_SIGNATURE_8) 
            || signatureAlgOID.isEqualTo(Asn1ObjectId.RSA_SIGNATURE_9) 
            || signatureAlgOID.isEqualTo(Asn1ObjectId.RSA_SIGNATURE_10) 
            || signatureAlgOID.isEqualTo(Asn1ObjectId.RSA_SIGNATURE_11) 
            || signatureAlgOID.isEqualTo(Asn1ObjectId.RSA_SIGNATURE_12) 
            || signatureAlgOID.isEqualTo(Asn1ObjectId.RSA_SIGNATURE_13) 
            || signatureAlgOID.isEqualTo(Asn1ObjectId.RSA_SIGNATURE_14) 
            || signatureAlgOID.isEqualTo(Asn1ObjectId.RSA_SIGNATURE_15); 

      if (checkHashAlgAgainstSignatureLength)
         extCheck = new RsaDigestCheck(); 

      if (null != extCheck && null != logMessages)
         logMessages.add(new LogMessage(54, extCheck.getName()));  // extra digest check

      // -1 means "not applicable" for the suitability checks, for example the curve size with RSA.
      int signatureLengthInBits = -1; 
      int ecCurveSize = -1; 
      SigResultHolder verifier; 
      boolean valid; 

      if (signatureAlgOID.isEqualTo(Asn1ObjectId.ECDSA_X962_1) || 
            signatureAlgOID.isEqualTo(Asn1ObjectId.ECDSA_X962_2) || 
            signatureAlgOID.isEqualTo(Asn1ObjectId.ECDSA_X962_3) || 
            signatureAlgOID.isEqualTo(Asn1ObjectId.ECDSA_X962_4) || 
            signatureAlgOID.isEqualTo(Asn1ObjectId.ECDSA_X962_5) || 
            signatureAlgOID.isEqualTo(Asn1ObjectId.ECDSA_X962_6) || 
            signatureAlgOID.isEqualTo(Asn1ObjectId.ECDSA_X962_7) || 
            signatureAlgOID.isEqualTo(Asn1ObjectId.ECDSA_X962_8) || 
            signatureAlgOID.isEqualTo(Asn1ObjectId.ECDSA_X962_9)) {
         // ECDSA, X9.62 format
         Asn1Sequence sig = (Asn1Sequence)Asn1Parser.parse(signature); 
         // The order bit length is logged and checked as the signature length.
         EcContentSigner ecSigner = signingCertificate.getEcKey(); 
         ecCurveSize = ecSigner.getFieldBitSize(); 
         signatureLengthInBits = ecSigner.getDomainParameters().getOrder().bitLength();  // for logging
         try {
            EcSignatureVerifier vX9_62 = new EcSignatureVerifier(ecSigner.getDomainParameters()); 
            verifier = vX9_62; 
            // When there are no signed attributes, this digest and the stream-form digest are
            // null, and only preSignatureDigest (the content digest) is tried.
            valid = preSignatureDigestEncoded != null 
                  ? vX9_62.verify(sig, preSignatureDigestEncoded, ecSigner) : false; 

                  if (!valid) {
                     valid = vX9_62.verify(sig, preSignatureDigest, ecSigner); 

                     if (null != preSignatureDigestEncodable) 
                        if (!valid)
                           valid = vX9_62.verify(sig, preSignatureDigestEncodable, ecSigner); 
                  }

         }
         catch (Exception e) {
            // Any failure during X9.62 verification, including a malformed signature sequence,
            // becomes a ParseException instead of a false result.
            throw new ParseException("ECDSA X9.62 verify: " + e, 0); 
         }
      }
      else if (signatureAlgOID.isEqualTo(Asn1ObjectId.ECDSA_PLAIN_1) || 
            signatureAlgOID.isEqualTo(Asn1ObjectId.ECDSA_PLAIN_2) || 
            signatureAlgOID.isEqualTo(Asn1ObjectId.ECDSA_PLAIN_3) || 
            signatureAlgOID.isEqualTo(Asn1ObjectId.ECDSA_PLAIN_4) || 
            signatureAlgOID.isEqualTo(Asn1ObjectId.ECDSA_PLAIN_5) || 
            signatureAlgOID.isEqualTo(Asn1ObjectId.ECDSA_PLAIN_6) || 
            signatureAlgOID.isEqualTo(Asn1ObjectId.ECDSA_PLAIN_7) || 
            signatureAlgOID.isEqualTo(Asn1ObjectId.ECDSA_PLAIN_8) || 
            signatureAlgOID.isEqualTo(Asn1ObjectId.ECDSA_PLAIN_9) || 
            signatureAlgOID.isEqualTo(Asn1ObjectId.ECDSA_PLAIN_10)) {
         // ECDSA, not X9.62
         EcContentSigner ecSigner = signingCertificate.getEcKey(); 
         ecCurveSize = ecSigner.getFieldBitSize(); 
         signatureLengthInBits = ecSigner.getDomainParameters().getOrder().bitLength();  // for logging
         // A plain signature is r followed by s, each ceil(curveSize / 8) bytes long. For example,
         // curve size 256 gives 32 + 32 = 64 bytes, and 521 gives 66 + 66 = 132 bytes.
         int unitsize = (ecCurveSize + 7) / 8; 

         if (2 * unitsize != signature.length)
            throw new ParseException("Plain ECDSA signature has wrong length " + 
                  HexUtil.toHex(signature), 0); 

         byte[] tmp = new byte[unitsize]; 
         System.arraycopy(signature, 0, tmp, 0, unitsize); 
         // r and s are read as unsigned big-endian values.
         BigInteger r = new BigInteger(1, tmp); 
         System.arraycopy(signature, unitsize, tmp, 0, unitsize); 
         BigInteger s = new BigInteger(1, tmp); 

         try {
            EcSignatureVerifier ecSigVerifier = new EcSignatureVerifier(ecSigner.getDomainParameters()); 
            verifier = ecSigVerifier; 
            valid = preSignatureDigestEncoded != null 
                  ? ecSigVerifier.verifyPlain(r, s, preSignatureDigestEncoded, ecSigner) : false; 

                  if (!valid) {
                     valid = ecSigVerifier.verifyPlain(r, s, preSignatureDigest, ecSigner); 

                     if (null != preSignatureDigestEncodable) 
                        if (!valid)
                           valid = ecSigVerifier.verifyPlain
                           (r, s, preSignatureDigestEncodable, ecSigner); 
                  }

         }
         catch (Exception e) {
            // As in the X9.62 branch, a failure during verification throws instead of returning
            // false.
            throw new ParseException("ECDSA plain verify: " + e, 0); 
         }
      }
      else if (signatureAlgOID.isEqualTo(Asn1ObjectId.RSASSA_PSS) || 
            signatureAlgOID.isEqualTo(Asn1ObjectId.RSA_SIGNATURE_1) || 
            signatureAlgOID.isEqualTo(Asn1ObjectId.RSA_SIGNATURE_2) || 
            signatureAlgOID.isEqualTo(Asn1ObjectId.RSA_SIGNATURE_3) || 
            signatureAlgOID.isEqualTo(Asn1ObjectId.RSA_SIGNATURE_4) || 
            signatureAlgOID.isEqualTo(Asn1ObjectId.RSA_SIGNATURE_5) || 
            signatureAlgOID.isEqualTo(Asn1ObjectId.RSA_SIGNATURE_6) || 
            signatureAlgOID.isEqualTo(Asn1ObjectId.RSA_SIGNATURE_7) || 
            signatureAlgOID.isEqualTo(Asn1ObjectId.RSA_SIGNATURE_8) || 
            signatureAlgOID.isEqualTo(Asn1ObjectId.RSA_SIGNATURE_9) || 
            signatureAlgOID.isEqualTo(Asn1ObjectId.RSA_SIGNATURE_10) || 
            signatureAlgOID.isEqualTo(Asn1ObjectId.RSA_SIGNATURE_11) || 
            signatureAlgOID.isEqualTo(Asn1ObjectId.RSA_SIGNATURE_12) || 
            signatureAlgOID.isEqualTo(Asn1ObjectId.RSA_SIGNATURE_13) || 
            signatureAlgOID.isEqualTo(Asn1ObjectId.RSA_SIGNATURE_14) || 
            signatureAlgOID.isEqualTo(Asn1ObjectId.RSA_SIGNATURE_15)) {
         // RSA or RSA-PSS 
         int saltLength = 0; 

         // Only PSS reads a salt length, from the algorithm parameters. Other RSA signatures use
         // 0.
         if (mustMatchExpectedDigest) {
            RsaPssParams rsaPssParams = new RsaPssParams
            ((Asn1Sequence)(signatureAlgorithm.getParameters()), 
                  signerInfo.getDigest().getAlgorithmOid()); 
            saltLength = rsaPssParams.getSaltLength(); 
            Logger.logVerbose
            ("Validating a RSA PSS signature with hash alg=" 
                  + signerInfo.getDigest().getAlgorithmOid() + " and salt length=" + saltLength + ".");
         }

         // Modulus and exponent are read as unsigned big-endian values.
         RsaPublicKey kk = new RsaPublicKey
         (new BigInteger(1, signingCertificate.getModulus()), 
               new BigInteger(1, signingCertificate.getPublicExponent())); 
         // for logging log key length
         signatureLengthInBits = signingCertificate.getModulusLength() << 3; 
         boolean valid2 = 
               preSignatureDigestEncoded != null ? 
                     RsaSignatureVerifier.verify
                     (signature, preSignatureDigestEncoded, saltLength, 
                           signerInfo.getDigest().getAlgorithmOid(), kk) 
                           : false; 

               // Same fallback order as the ECDSA branches.
               if (!valid2)
                  valid2 = 
                  RsaSignatureVerifier.verify(signature, preSignatureDigest, 
                        saltLength, signerInfo.getDigest().getAlgorithmOid(), kk); 

               if (null != preSignatureDigestEncodable) 
                  if (!valid2)
                     valid2 = 
                     RsaSignatureVerifier.verify(signature, preSignatureDigestEncodable, 
                           saltLength, signerInfo.getDigest().getAlgorithmOid(), kk); 

               valid = valid2; 
               // This object is used only for the suitability checks below.
               verifier = new RsaSignatureVerifier(); 
      }
      else {
         // An unsupported signature algorithm throws CertificateException2 rather than returning
         // false.
         String algorithm = (signerInfo.getSignatureAlgorithm().toString()); 
         // Unsupported signature alg, throw exception listing signature alg
         throw new CertificateException2("Unsupported signature alg: " 
               + algorithm, algorithm); 
      }

      if (null != logMessages)
         logMessages.add(new LogMessage(52, 
               Integer.toString(signatureLengthInBits)));  // key length

      if (null != logMessages)
         logMessages.add(new LogMessage(
               valid ? 53 : 6019));  // signature ok / bad

      // check the algorithms used at the check time, which defaults to the signing time
      Date checkTime = (null == verifyTime) ? signerInfo.getSigningTime() : verifyTime; 
      // The suitability checks run whether or not the signature verified, at verifyTime or, if
      // that is null, at the signing time.
      signerInfo.getDigest().checkSuitability(lowerLimit, checkTime, -1, -1, 
            crlMustBeForSigner, logMessages); 

      if (null != extCheck)
         extCheck.checkSuitability(lowerLimit, checkTime, -1, -1, crlMustBeForSigner, logMessages); 

      verifier.checkSuitability
      (lowerLimit, checkTime, signatureLengthInBits, ecCurveSize, 
            crlMustBeForSigner, logMessages); 
      return valid; 
   }


   /**
    * Check the hash of the signing certificate found in the signer info object.
    * 
    * @param signerInfo  descriptor of the signature object
    * @param cert  the associated signature certificate.
    */

   private static void checkSigningCertificateHash
   (SignerInfo signerInfo, X509CertImpl cert) 
         throws ParseException, CertificateException2 {
      // A signer info without signing certificate hashes passes unchecked. Otherwise one matching
      // hash is enough, and each hash uses the algorithm at the same index. An empty hash array
      // leaves matches false and throws.
      byte[] certBytes = cert.getEncoded(); 
      byte[][] hashes = signerInfo.getSigningCertHashes(); 

      if (null != hashes) {
         Asn1ObjectId[] hashAlgorithms = signerInfo.getSigningCertHashAlgorithms(); 
         boolean matches = false; 
         // go through all certhashes
         // take next found algorithm oid if any, otherwise null
         for (int j = 0; j < hashes.length; j++) {
            Asn1ObjectId algOid = hashAlgorithms == null ? null : hashAlgorithms[j]; 

            // A hash without an algorithm OID cannot be checked and fails the parse.
            if (null == algOid)
               throw new ParseException("SigningCertHash!=null but algOid==null", 
                     0); 

            Digest certificateHasher = DigestFactory.createDigest(algOid); 
            certificateHasher.update(certBytes); 
            byte[] computedCertHash = certificateHasher.digest(); 
            byte[] signedCertHash = hashes[j]; 
            matches = Arrays.equals(signedCertHash, computedCertHash); 

            if (matches)
               break; 
         }

         if (!matches) 
            throw new ParseException("SigningCertHash wrong", 0); 
      }
   }


   /**
    * Compute the digest of the given byte content or document source and return it.
    * 
    * @param digester  the object encapsulating the method for
    *           computing digests
    * @param content  if available, the byte content of the document
    * @param documetnSource  if content is null, the document source to read and digest
    * 
    * @return  the digest of the given byte content or document source.
    * 
    * @throws IOException  in case of I/O problems
    */

   public static byte[] computeDigest(Digest digester, byte[] content, 
         DocumentSource documetnSource) throws IOException {
      // Locking the document source makes reading, computing and storing its cached digest one
      // step, so concurrent callers do not hash the same data twice.
      if (null != documetnSource) 
         synchronized (documetnSource) {
         return digestData(digester, content, documetnSource); 
         }
      else
         return digestData(digester, content, documetnSource); 
   }


   /**
    * @param digester  helper object for calculation of digest
    * @param content  if available, the byte content of the document
    * @param documetnSource  the source from where to get the document if
    *           content==null; the digest calculated will be associated
    *           with the document source, i.e. it is remembered and
    *           retrieved again in subsequent calls.
    *           
    * @return the digest value
    * 
    * @throws IOException
    */

   private static byte[] digestData(Digest digester, byte[] content, 
         DocumentSource documetnSource) throws IOException {
      // Resetting clears any data left in the digester from an earlier call.
      digester.reset(); 

      // Byte content takes precedence over the document source.
      if (content != null) { // check the given content first
         digester.update(content); 
         return digester.digest(); 
      }
      else { // the given contents is null
         byte[] contentDigest = documetnSource.getCachedDigest(); 

         // A cached digest is returned as it is, without recomputing the data.
         if (null != contentDigest) // is there a cached contentDigest?
            return contentDigest; 
         else { // *** compute the digest
            byte[] document = documetnSource.getData(); 
            digester.update(document); 
            contentDigest = digester.digest(); 
            documetnSource.setCachedDigest(contentDigest); 
            return contentDigest; 
         }
      }
   }


   /**
    * Return the expiration dates of the algorithms of the signer specified by the
    * indicated signer info. 
    * 
    * Beware that the method does not check any revocation information.
    * 
    * @param index  the index of the <tt>SignerInfo</tt> of the signer the expiration
    *           dates of which are to be returned
    * 
    * @return  a pair of expiration dates, never null
    * 
    * @throws ParseException  in case of data parsing problems
    * @throws CertificateException2  thrown for an unsupported signature algorithm
    */

   @SuppressWarnings("unused") 
   public ExpirationDates getSignatureExpirationDates(int index) 
                              throws ParseException, CertificateException2 {
      // Uses the same algorithm dispatch as verifySignatureWithContent but verifies nothing. It
      // only needs the key size and curve size to look up the expiration dates.
      SignerInfo signerInfo = signerInfos[index]; 
      IssuerAndSerial iasn =  signerInfo.getIssuerAndSerial(); 
      X509CertImpl signingCertificate = findCertificate(iasn); 

      if (null == signingCertificate)
         throw new ParseException("Signer's cert missing, get sig expiration dates impossible", 
               0); 

      Asn1ObjectId signatureAlgorithm = signerInfo.getSignatureAlgorithm().getAlgorithm(); 
      int signatureLengthInBits = -1; 
      int ecCurveSize = -1; 
      SigResultHolder verifier; 

      if (signatureAlgorithm.isEqualTo(Asn1ObjectId.ECDSA_X962_1) || 
            signatureAlgorithm.isEqualTo(Asn1ObjectId.ECDSA_X962_2) || 
            signatureAlgorithm.isEqualTo(Asn1ObjectId.ECDSA_X962_3) || 
            signatureAlgorithm.isEqualTo(Asn1ObjectId.ECDSA_X962_4) || 
            signatureAlgorithm.isEqualTo(Asn1ObjectId.ECDSA_X962_5) || 
            signatureAlgorithm.isEqualTo(Asn1ObjectId.ECDSA_X962_6) || 
            signatureAlgorithm.isEqualTo(Asn1ObjectId.ECDSA_X962_7) || 
            signatureAlgorithm.isEqualTo(Asn1ObjectId.ECDSA_X962_8) || 
            signatureAlgorithm.isEqualTo(Asn1ObjectId.ECDSA_X962_9)) {
         // ECDSA, X9.62 format
         EcContentSigner es = signingCertificate.getEcKey(); 
         ecCurveSize = es.getFieldBitSize(); 
         signatureLengthInBits = es.getDomainParameters().getOrder().bitLength(); 

         try {
            verifier = new EcSignatureVerifier(es.getDomainParameters()); 
         }
         catch (Exception e) {
            throw new ParseException("ECDSA get expiration dates: " + e, 0); 
         }
      }
      else if (signatureAlgorithm.isEqualTo(Asn1ObjectId.ECDSA_PLAIN_1) || 
            signatureAlgorithm.isEqualTo(Asn1ObjectId.ECDSA_PLAIN_2) || 
            signatureAlgorithm.isEqualTo(Asn1ObjectId.ECDSA_PLAIN_3) || 
            signatureAlgorithm.isEqualTo(Asn1ObjectId.ECDSA_PLAIN_4) || 
            signatureAlgorithm.isEqualTo(Asn1ObjectId.ECDSA_PLAIN_5) || 
            signatureAlgorithm.isEqualTo(Asn1ObjectId.ECDSA_PLAIN_6) || 
            signatureAlgorithm.isEqualTo(Asn1ObjectId.ECDSA_PLAIN_7) || 
            signatureAlgorithm.isEqualTo(Asn1ObjectId.ECDSA_PLAIN_8) || 
            signatureAlgorithm.isEqualTo(Asn1ObjectId.ECDSA_PLAIN_9) || 
            signatureAlgorithm.isEqualTo(Asn1ObjectId.ECDSA_PLAIN_10)) {
         // ECDSA, not X9.62
         EcContentSigner es = signingCertificate.getEcKey(); 
         ecCurveSize = es.getFieldBitSize(); 
         signatureLengthInBits = es.getDomainParameters().getOrder().bitLength(); 

         try {
            verifier = new EcSignatureVerifier(es.getDomainParameters()); 
         }
         catch (Exception e) {
            throw new ParseException("ECDSA get expiration dates: " + e, 0); 
         }
      }
      else if (signatureAlgorithm.isEqualTo(Asn1ObjectId.RSASSA_PSS) || 
            signatureAlgorithm.isEqualTo(Asn1ObjectId.RSA_SIGNATURE_1) || 
            signatureAlgorithm.isEqualTo(Asn1ObjectId.RSA_SIGNATURE_2) || 
            signatureAlgorithm.isEqualTo(Asn1ObjectId.RSA_SIGNATURE_3) || 
            signatureAlgorithm.isEqualTo(Asn1ObjectId.RSA_SIGNATURE_4) || 
            signatureAlgorithm.isEqualTo(Asn1ObjectId.RSA_SIGNATURE_5) || 
            signatureAlgorithm.isEqualTo(Asn1ObjectId.RSA_SIGNATURE_6) || 
            signatureAlgorithm.isEqualTo(Asn1ObjectId.RSA_SIGNATURE_7) || 
            signatureAlgorithm.isEqualTo(Asn1ObjectId.RSA_SIGNATURE_8) || 
            signatureAlgorithm.isEqualTo(Asn1ObjectId.RSA_SIGNATURE_9) || 
            signatureAlgorithm.isEqualTo(Asn1ObjectId.RSA_SIGNATURE_10) || 
            signatureAlgorithm.isEqualTo(Asn1ObjectId.RSA_SIGNATURE_11) || 
            signatureAlgorithm.isEqualTo(Asn1ObjectId.RSA_SIGNATURE_12) || 
            signatureAlgorithm.isEqualTo(Asn1ObjectId.RSA_SIGNATURE_13) || 
            signatureAlgorithm.isEqualTo(Asn1ObjectId.RSA_SIGNATURE_14) || 
            signatureAlgorithm.isEqualTo(Asn1ObjectId.RSA_SIGNATURE_15)) {
         // RSA or RSA-PSS 
         verifier = new RsaSignatureVerifier(); 
         // Converts the modulus length in bytes to bits.
         signatureLengthInBits = signingCertificate.getModulusLength() << 3; 
      }
      else {
         String algorithm = (signerInfo.getSignatureAlgorithm().toString()); 
         // Unsupported signature alg, throw exception listing signature alg
         throw new CertificateException2("Unsupported signature algorithm in " + 
               "expiration date check: " + algorithm, algorithm); 
      }

      // The first date comes from the digest algorithm, the second from the signature algorithm at
      // this key size.
      return new ExpirationDates(signerInfo.getDigest().getExpirationDate(), 
            verifier.getExpirationDate(signatureLengthInBits, ecCurveSize)); 
   }


   /**
    * Return the number of child objects in the SignedData sequence.
    * 
    * @return  the number of children
    */

   protected int getSize() { 
      return sequence.size(); 
   }


   /**
    * Return the encodable content data in this object.
    */

   @Override
   public byte[] getContent() { 
      return sequence.getContent(); 
   }


   /**
    * Encode the object for writing to an output stream.
    */

   @Override
   public void encodeTo(OutputStream os) throws IOException { 
      sequence.encodeTo(os); 
   }


   /**
    * Return the length of the encodable content data in this object.
    */

   @Override
   public long getContentLength() { 
      return sequence.getContentLength(); 
   }


   /**
    * Return the maximum length of the encoded object.
    */

   @Override
   public long getEncodedLength() { 
      return sequence.getEncodedLength(); 
   }


   /**
    * Return a text string representation of this object.
    * 
    * The isFirst parameter indicates whether or not this is the start
    * of a sequence of objects.
    *
    * @param indent   the indentation string.
    * @param isFirst  set to true if this is the start of a sequence of objects.
    */

   @Override
   public String toIndentedString(String indent, boolean isFirst) 
                                throws ParseException { 
      return this.toDetailString(indent, isFirst, true); 
   }

   /**
    * Revocation infos are printed as raw ASN.1. Timestamp signer infos are left out.
    */
   public String toDetailString(String indent, boolean isFirst, boolean detail) 
                                                     throws ParseException {       
      String additionalIndent = indent + "    "; 
      StringBuilder buffer = new StringBuilder(); 

      if (isFirst)
         buffer.append(indent); 

      buffer.append("{\n"); 
      buffer.append(additionalIndent + "version = " + version + '\n'); 
      buffer.append(additionalIndent + "digest algorithm identifiers =" + '\n'); 
      buffer.append
      (getDigestAlgorithms().toIndentedString(additionalIndent, true) + '\n'); 
      buffer.append(additionalIndent + "content info =" + '\n'); 
      buffer.append(getContentInfo().toDetailString(additionalIndent, true, detail) 
            + '\n'); 

      if (getCertificates() != null) {
         buffer.append(additionalIndent + "[extended certificates and certificates]\n"); 
         buffer.append
         (getCertificates().toIndentedString(additionalIndent,true) + '\n'); 
      }

      if (revocationInfos != null) {
         buffer.append(additionalIndent + "[revocation infos]\n"); 
         buffer.append
         (revocationInfos.toIndentedString(additionalIndent,true) + '\n'); 
      }

      buffer.append(additionalIndent + "signer infos =" + '\n'); 

      for (SignerInfo signerInfo : signerInfos) {
         // no timestamps in toString(...)
         if (!signerInfo.isTimeStamp())
            buffer.append
            (signerInfo.toIndentedString(additionalIndent, true) + '\n');
      }

      buffer.append(indent); 
      buffer.append("}"); 
      return buffer.toString(); 
   }
}

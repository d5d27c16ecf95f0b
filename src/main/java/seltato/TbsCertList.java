/*
 * Holds the to-be-signed part of a CRL as an ASN.1 sequence together with its decoded fields:
 * version, signature algorithm, issuer, this and next update, revoked entries and extensions. One
 * constructor builds a new sequence with a CRL number extension and no revoked entries. The other
 * takes a parsed sequence and decodes it in parseFields, where optional elements are recognised by
 * their ASN.1 type. Revoked entries stay raw and are decoded again on each call to
 * getRevokedCertificates or getRevokedCertificateMap. Encoding and length methods delegate to the
 * stored sequence, not to the decoded fields.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import welroren.secpki.bo.RevokedCertificat;

public class TbsCertList extends AsnObject implements AsnEncodable
   {
   private Asn1Sequence tbsSequence;
   /**
    * Stays 0 when a parsed sequence has no leading version integer; the building constructor sets
    * 1.
    */
   private BigInteger version = BigInteger.valueOf(0);
   private AlgorithmIdentifier signatureAlgorithm;
   private DistinguishedName issuer;
   private java.util.Date thisUpdate;
   private java.util.Date nextUpdate;
   /**
    * Raw sequence of revoked entries; null when the list has none, and always null for a built
    * list.
    */
   private Asn1Sequence revokedCertificates;
   
   /**
    * Carries the CRL number that the building constructor places in the tagged extension block.
    */
   private Asn1Sequence crlNumberExtension;
   /**
    * Filled only by parseFields; the building constructor leaves it empty, so getExtension and the
    * printed extensions show nothing for a built list.
    */
   private List<CertificateExtension> extensions = new ArrayList();
   
   
   /**
    * Adds the elements in field order, because parseFields and other readers depend on their
    * positions. revokedCertificates is set to null here, so the block that would add it is
    * skipped.
    */
   public TbsCertList(AlgorithmIdentifier signatureAlgorithm, DistinguishedName issuer, 
                      java.util.Date thisUpdate, java.util.Date nextUpdate, BigInteger crlNumber)
      {
      this.tbsSequence = new Asn1Sequence(true);
      this.version = BigInteger.ONE;
      this.signatureAlgorithm = signatureAlgorithm;
      this.issuer = issuer;
      this.thisUpdate = thisUpdate;
      this.nextUpdate = nextUpdate;
      this.revokedCertificates = null;
      // Build extensions
      crlNumberExtension = new Asn1Sequence(true);
      crlNumberExtension.addElement(new CRLNumber(crlNumber));
      
      tbsSequence.addElement(new AsnInteger(this.version));
      tbsSequence.addElement(this.signatureAlgorithm);
      tbsSequence.addElement(this.issuer);
      tbsSequence.addElement(new Asn1Time(this.thisUpdate, false));
      tbsSequence.addElement(new Asn1Time(this.nextUpdate, false));
      if (revokedCertificates != null)
         {
         tbsSequence.addElement(this.revokedCertificates); // revoked certificates
         }
      if (crlNumberExtension != null)
         {
         // Wraps the extensions in a [0] tagged object, which is the form parseFields looks for.
         tbsSequence.addElement(new Asn1TaggedObject(crlNumberExtension, 0, false));
         }
      }
   
   
   
   
   public TbsCertList(Asn1Sequence tbsSequence) throws java.text.ParseException
      {
      this.tbsSequence = tbsSequence;
      parseFields(); 
      }

   
   /**
    * Walks the sequence with a running position and consumes an optional element only when its
    * type matches. For example, [INTEGER 1, alg, issuer, time, time, seq, [0]] fills every field,
    * while [alg, issuer, time, seq] leaves version at 0 and nextUpdate null and reads no
    * extensions.
    */
   public void parseFields() throws java.text.ParseException
      {
      int position = 0;
      AsnObject current = tbsSequence.getElement(position);
      if (current instanceof AsnInteger)
         {
         this.version = ((AsnInteger)current).getBigInteger();
         position++;
         }
      this.signatureAlgorithm = new AlgorithmIdentifier((Asn1Sequence)tbsSequence.getElement(position));
      position++;
      this.issuer = new DistinguishedName((Asn1Sequence)tbsSequence.getElement(position));
      position++;
      this.thisUpdate = ((Asn1Time)tbsSequence.getElement(position)).getDate();
      position++;
      current = tbsSequence.getElement(position);
      // nextUpdate is optional and is told apart from the elements that follow by being a time
      // value.
      if (current instanceof Asn1Time)
         {
         this.nextUpdate = ((Asn1Time)current).getDate();
         position++;
         }
      if (position < tbsSequence.size())
         {
         current = tbsSequence.getElement(position);
         if (current instanceof Asn1Sequence)
            {
            this.revokedCertificates = (Asn1Sequence)current;
            position++;
            }
         }
      // Extensions are read only when the version is above 0, and only from a tagged element.
      if (this.version.intValue() > 0 && position < tbsSequence.size())
         {
         current = tbsSequence.getElement(position);
         if (current instanceof Asn1TaggedObject)
            {
            int i = 0;
            try
               {
               Asn1Sequence extSequence = (Asn1Sequence)((Asn1TaggedObject)current).getObject();
               for (i=0; i < extSequence.size(); i++)
                  {
                  CertificateExtension ext = CertificateExtension.parse((Asn1Sequence)extSequence.getElement(i));
                  extensions.add(ext);
                  }
               }
            catch (IOException ex)
               {
               // The error offset is the index of the extension that failed.
               throw new java.text.ParseException("Cannot parse certificate extension:  " + ex.getMessage(), i);
               }
            }
         }
      }
   
   
   
   public BigInteger getVersion()
      {
      return version;
      }
   
   
   
   public AlgorithmIdentifier getSignatureAlgorithm()
      {
      return signatureAlgorithm;
      }
   
   
   
   public DistinguishedName getIssuer()
      {
      return issuer;
      }
   
   
   
   public java.util.Date getThisUpdate()
      {
      return thisUpdate;
      }
   
   
   
   public java.util.Date getNextUpdate()
      {
      return nextUpdate;
      }
   
   
   
   /**
    * Builds a new list on every call, decoding each entry with an empty table; returns an empty
    * list when there are no entries.
    */
   public List<RevokedCertificate> getRevokedCertificates() throws java.text.ParseException
      {
      List<RevokedCertificate> revokedCertList = new ArrayList();
      if (revokedCertificates != null)
         {
         for (int i = 0; i < revokedCertificates.size(); i++)
            {
            RevokedCertificate current = new RevokedCertificate((Asn1Sequence)revokedCertificates.getElement(i),
                                                                new Hashtable());
            revokedCertList.add(current);
            }
         }
      return revokedCertList;
      }

   
   /**
    * Maps each serial number to an object with the revocation date, the serial as decimal text
    * and, when present, the reason read from the extension under the CRL reason OID. A repeated
    * serial replaces the earlier value, and the replacement is logged.
    */
   public Map<BigInteger, RevokedCertificat> getRevokedCertificateMap() throws java.text.ParseException
      {
      Map<BigInteger, RevokedCertificat> revokedCertList = new Hashtable();
      if (revokedCertificates != null)
         {
         for (int i = 0; i < revokedCertificates.size(); i++)
            {
            RevokedCertificate current = new RevokedCertificate((Asn1Sequence)revokedCertificates.getElement(i),
                                                                new Hashtable());
            RevokedCertificat revCert = new RevokedCertificat();
            revCert.setRevocationDate(current.getRevocationDate());
            revCert.setSerialNumber(current.getSerialNumber().toString());
            InhibitAnyPolicy blockingMode = (InhibitAnyPolicy)current.getExtension(Asn1ObjectId.valueOf(Asn1ObjectId.CRL_REASON));
            if (null != blockingMode)
               {
               revCert.setRevocationReason( Long.valueOf( blockingMode.getValue() ) );
               } 
            RevokedCertificat oldValue = revokedCertList.put(current.getSerialNumber(), revCert);
            if (null != oldValue)
               {
               Logger.logInfo( "Duplicate CRLEntry: " + current + "; " + oldValue );
               } 
            }
         }
      return revokedCertList;
      }

   
   
   /**
    * Linear search that returns the first extension with an equal OID, or null when none matches.
    */
   public CertificateExtension getExtension(Asn1ObjectId oid)
      {
      Iterator<CertificateExtension> iter = extensions.iterator();
      while (iter.hasNext())
         {
         CertificateExtension current = iter.next();
         if (current.getExtensionId().equals(oid))
            {
            return current;
            }
         }
      return null;
      }
   
   
   
   @Override
   public byte[] getContent()
      {
      return tbsSequence.getContent();
      }

         
   /**
    * Writes the stored sequence exactly as it was built or parsed.
    */
   @Override
   public void encodeTo(OutputStream oStream) throws IOException
      {
      tbsSequence.encodeTo(oStream);
      }

   
   
   /**
    * see {@linkplain #getEncodedLength()}
    */
   @Override
   public long getContentLength()
      {
      return tbsSequence.getContentLength();
      }
   
   
   
   /**
    * Gets the encoded length of this asn1 object.
    */
   @Override
   public long getEncodedLength()
      {
      return tbsSequence.getEncodedLength();
      }
   
   
   
   @Override
   public String toIndentedString(String enclosingIndentString, boolean printPreamble) throws java.text.ParseException
      {
      String indentString = enclosingIndentString + "    ";
      String additionalIndentString = enclosingIndentString + "        ";
      StringBuilder strBuff = new StringBuilder();
      if (printPreamble)
         {
         strBuff.append(enclosingIndentString);
         }
      strBuff.append("{\n");
      strBuff.append(indentString + "version = ");
      // The stored version is zero-based, so 1 prints as v2 and the default 0 as v1.
      strBuff.append("v" + (this.getVersion().intValue() + 1) + '\n');
      strBuff.append(indentString + "signature =\n");
      strBuff.append(this.getSignatureAlgorithm().toIndentedString(indentString, true) + '\n');
      strBuff.append(indentString + "issuer =\n");
      strBuff.append(this.getIssuer().toIndentedString(indentString, true) + '\n');
      strBuff.append(indentString + "this update = ");
      strBuff.append(getThisUpdate() + "\n");
      strBuff.append(indentString + "next update = ");

      // A missing nextUpdate prints as null through string concatenation.
      strBuff.append(getNextUpdate() + "\n");
      if (revokedCertificates != null)
         {
         strBuff.append(indentString + "revoked certificates =\n");
         strBuff.append(revokedCertificates.toIndentedString(indentString, true) + '\n');
         }
      // The braces are printed even when the extension list is empty.
      strBuff.append(indentString + "extensions = \n");
      strBuff.append(indentString + "{\n");
      Iterator<CertificateExtension> iter = extensions.iterator();
      while (iter.hasNext())
         {
         CertificateExtension current = iter.next();
         strBuff.append(current.getExtensionId().toIndentedString(additionalIndentString, true));
         strBuff.append(" = ");
         strBuff.append(current.toIndentedString(additionalIndentString, false) + '\n');
         }
      strBuff.append(indentString + "}\n");
      strBuff.append(enclosingIndentString);
      strBuff.append("}");
      return strBuff.toString();
      }

   }

/*
 * Decodes and builds the isis-req-cert extension, which carries one certificate: tag [0] wraps an
 * encoded X.509 certificate and tag [1] an attribute certificate, each inside an octet string.
 * There are three constructors: one decodes an extension value, one wraps an existing certificate
 * object, and one creates an empty value of a chosen type. No constructor sets both certificate
 * fields, and the text form prints whichever one is set.
 */
package seltato;

import java.io.IOException;
import java.text.ParseException;

/** isis-req-cert extension.<br>
 * Carries either a public key certificate (tag [0]) or an attribute certificate (tag [1]),
 * each encoded in an octet string. */
public class IsisReqCert extends CertificateExtension {

   private X509CertImpl publicKeyCertificate;
   private AttributeCertificate attributeCertificate;

   public IsisReqCert(Asn1ObjectId extensionId, boolean critical, AsnObject extensionValue)
                      throws ParseException, IOException {
      this.extensionId = extensionId;
      this.critical = critical;
      this.extensionValue = extensionValue;
      // A tagged value selects the certificate kind by its tag number. An untagged value is taken
      // as a bare X.509 certificate sequence.
      if(extensionValue instanceof Asn1TaggedObject) {
         Asn1TaggedObject to = (Asn1TaggedObject)extensionValue;
         int tagno = to.getTagNo();
         if(tagno < 0 || tagno > 1) {
            // Only tags 0 and 1 pass. The tag number itself is passed as the error offset.
            throw new ParseException("Unknown tag in isis-req-cert: " + tagno,tagno);
         }
         // The octet string's content bytes hold the complete certificate encoding, which is
         // handed to the matching certificate constructor.
         byte[] content = ((AsnOctetString)to.getObject()).getContent();
         switch(tagno) {
            case 0: publicKeyCertificate = new X509CertImpl(content);
               break;
            case 1: attributeCertificate = new AttributeCertificate(content);
               break;
         }
      } else {
         publicKeyCertificate = new X509CertImpl((Asn1Sequence)extensionValue);
      }
   }
   
   public IsisReqCert(AbstractCertificate cert)
                      throws ParseException {
      this.extensionId = Asn1ObjectId.of(Asn1ObjectId.ISIS_REQ_CERT_OID);
      this.critical = false;
      // The certificate is encoded once, and the same octet string is tagged [0] or [1] depending
      // on its class.
      AsnOctetString oo = new AsnOctetString(cert.getEncoded());
      if(cert instanceof X509CertImpl) {
         extensionValue = new Asn1TaggedObject(oo,0,false);
         publicKeyCertificate = (X509CertImpl)cert;
      } else if(cert instanceof AttributeCertificate) {
         extensionValue = new Asn1TaggedObject(oo,1,false);
         attributeCertificate = (AttributeCertificate)cert;
      } else {
         // Any other AbstractCertificate subtype is rejected, leaving no extension value.
         throw new ParseException("certType " + cert.getClass().getName(),0);
      }
   }
   
   /** Creates an empty isis-req-cert extension.
    * @param certType Type of certificate: 1=X.509, 2=attribute. */
   public IsisReqCert(int certType)
                      throws ParseException {
      this.extensionId = Asn1ObjectId.of(Asn1ObjectId.ISIS_REQ_CERT_OID);
      this.critical = false;
      // The octet string is empty, so neither certificate field is set and toIndentedString prints
      // only the braces.
      AsnOctetString oo = new AsnOctetString(new byte[0]);
      // The parameter is one higher than the tag: certType 1 gives tag [0] and certType 2 gives
      // tag [1]. Any other number is rejected.
      switch(certType) {
         case 1:
            extensionValue = new Asn1TaggedObject(oo,0,false);
            break;
         case 2:
            extensionValue = new Asn1TaggedObject(oo,1,false);
            break;
         default: throw new ParseException("certType " + certType,0);
      }
   }
   
   /** Returns the X.509 public key certificate if present, or {@code null}. */
   public X509CertImpl getPublicKeyCertificate() { return publicKeyCertificate; }

   @Override
   public String toIndentedString(String indent, boolean withIndent)
                                  throws ParseException {
      String indent1 = indent + "    ";
      StringBuilder sb = new StringBuilder();
      if(withIndent) sb.append(indent);
      sb.append("{\n");
      // The X.509 certificate is checked first. The attribute certificate prints only when no
      // X.509 certificate is set.
      if(null != publicKeyCertificate) {
         sb.append(indent1 + "publicKeyCertificate = " +
                   publicKeyCertificate.toIndentedString(indent1,true) + '\n');
      } else if(null != attributeCertificate) {
         sb.append(indent1 + "attributeCertificate = " +
                   attributeCertificate.toIndentedString(indent1,true) + '\n');
      }
      sb.append(indent + "}");
      return sb.toString();
   }
}

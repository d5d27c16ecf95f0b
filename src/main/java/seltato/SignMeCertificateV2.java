/*
 * Reads a certificate entry from an XML element. The id and the base64 certificate are required;
 * the base64 OCSP response, the OCSP production time and the base64 CRL are optional. Each child
 * is looked up by name, and a lookup failure is logged and rethrown as a ParseException carrying
 * the original message. A missing required child also raises a ParseException. Every field is
 * final and set once in the constructor, with null standing for an absent optional child, and only
 * the OCSP response has a getter.
 */
package seltato;

import java.text.ParseException;
import java.util.Date;

/**
 * A certificateV2 object in sign-me's signing service.
 *
 */
public class SignMeCertificateV2 {

  private final String certificateId;
  /**
   * Decoded bytes of the certificate child's base64 text.
   */
  private final byte[] certificate;
  /**
   * Null when the ocspResponse child is absent.
   */
  private final byte[] ocspResponse;
  private final byte[] x509Crl;

  /**
   * Parsed from the child's XML date-time text; null when that child is missing.
   */
  private final Date ocspResponseProducedAt;

  /**
   * Constructor.
   * 
   * @param certificateV2    Node representing a certificate V2 object.
   * @throws ParseException  If the certificate node or any required subordinated node is not found.
   *                         
   */
  public SignMeCertificateV2(XmlElement certificateV2) throws ParseException {
    XmlElement certificateIdElement;
    try {
      certificateIdElement = certificateV2.getChildElement("certificateId");
    } catch (ParseException pex) {
      Logger.logException(pex);
      throw new ParseException("Could not parse the certificateId node in sign-me's certificateV2 '"
          + certificateV2 + "': " + pex.getMessage(), 0);
    }
    if (null == certificateIdElement) {
      throw new ParseException("certificateId node not found in the sign-me's certificateV2 '"
          + certificateV2 + "'.", 0);
    }
    this.certificateId = certificateIdElement.getText();

    XmlElement certificateElement;
    try {
      certificateElement = certificateV2.getChildElement("certificate");
    } catch (ParseException pex) {
      Logger.logException(pex);
      throw new ParseException("Could not parse the certificate node in sign-me's certificateV2 '"
          + certificateV2 + "': " + pex.getMessage(), 0);
    }
    if (null == certificateElement) {
      throw new ParseException("certificate node not found in the sign-me's certificateV2 '"
          + certificateV2 + "'.", 0);
    }
    // Only the base64 text is decoded here; the bytes are not parsed as a certificate.
    this.certificate = Base64Codec.decode(certificateElement.getText());

    
    XmlElement ocspResponseElement;
	try {
	  ocspResponseElement = certificateV2.getChildElement("ocspResponse");
	} catch (ParseException pex) {
	  Logger.logException(pex);
	  throw new ParseException("Could not parse the ocspResponse node in sign-me's certificateV2 '"
	      + certificateV2 + "': " + pex.getMessage(), 0);
	}
	// Optional: an absent child gives null instead of an error, while a present one must decode.
	this.ocspResponse = null == ocspResponseElement ? null : Base64Codec.decode(ocspResponseElement.getText());


    XmlElement ocspResponseProducedAtElement;
	try {
		ocspResponseProducedAtElement = certificateV2.getChildElement("ocspResponseProducedAt");
	} catch (ParseException pex) {
	  Logger.logException(pex);
	  throw new ParseException("Could not parse the ocspResponseProducedAt node in sign-me's certificateV2 '"
	      + certificateV2 + "': " + pex.getMessage(), 0);
	}
	// The else branch is needed because the final field must be assigned on every path.
	if(null != ocspResponseProducedAtElement) {
		this.ocspResponseProducedAt = DateUtils.parseXmlDateTime(ocspResponseProducedAtElement.getText());
	}else {
		this.ocspResponseProducedAt = null;
	}

	    
    XmlElement x509CrlElement;
	try {
		x509CrlElement = certificateV2.getChildElement("x509CRL");
	} catch (ParseException pex) {
	  Logger.logException(pex);
	  throw new ParseException("Could not parse the x509CRL node in sign-me's certificateV2 '"
	      + certificateV2 + "': " + pex.getMessage(), 0);
	}
	// The child name is matched in the casing x509CRL; an absent child gives null.
	this.x509Crl = null == x509CrlElement ? null : Base64Codec.decode(x509CrlElement.getText());
	
  }

/**
 * Returns the stored array itself, so callers share it with this object.
 */
public byte[] getOcspResponse() {
	return ocspResponse;
}

  
}

package seltato;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.LinkedList;

import welroren.mobile.bo.SamlServiceProv;
import welroren.secpki.bo.SoftSignUnit;

/**
 * Builds the SAML 2.0 meta data document for the specified SAML service provider.
 */
public class SamlMetadataBuilder {

    /**
     * Builds the meta data for the specified SAML service provider.
     *
     * @param spId           the ID of the service provider for which to build the meta data
     * @param userId         the ID of the user on whose behalf the data is looked up
     * @param connection     a connection
     * @return a String containing the SAML 2.0 meta data of the specified service provider
     * @throws ParseException if parsing fails
     * @throws StatusException   if the SAML meta data could not be determined 
     * @throws IOException       if a connection problem occurs
     */
    static public String buildMetadataXml(long spId, Long userId, Connection connection) throws ParseException, IOException, StatusException, SQLException, ErrorCodeException {
        Logger.logTrace("Returning SAML meta data of the service provider with ID " + spId + " to the HTTP client.");

        // Determine signunit
        Long signUnitId = null;
        try {
            // Any exception from the lookup, including a missing provider, becomes
            // StatusException. The provider is then fetched again below.
            signUnitId = SecPkiSessionRegistry.getInstance().getSamlServiceProvDao().get(spId, userId).getSignUnitId();
        } catch (Exception e) {
            throw new StatusException("Failed to retrieve the sign unit ID of the SAML service provider with ID " + spId + " from the database: " + e.getMessage(), e);
        }

        // Determine SAML service provider
        SamlServiceProv samlService = SecPkiSessionRegistry.getInstance().getSamlServiceProvDao().get(spId, userId);
        // entityId is the metadata URL of the provider's organisation. It is also used as the
        // Location of both SingleSignOnService entries.
        String entityId = SamlSession.buildMetadataUrl(samlService.getOrgId());
        // Checked after entityId is built. A provider without a sign unit cannot publish a signing
        // certificate.
        if (signUnitId == null) {
            throw new StatusException("Cannot retrieve SoftSignUnit of the SAML service provider with ID "
                    + spId + ". The SAML service provider does not have a signunit assigned. SignUnitId is null.");
        }

        // Determine the signature certificates assigned to the signature unit
        LinkedList<byte[]> signatureCerts = new LinkedList<byte[]>();
        // The sign unit is looked up within the provider's organisation.
        SoftSignUnit signUnit = SecPkiSessionRegistry.getInstance().getSoftSignUnitService().getSoftSignUnit(signUnitId, samlService.getOrgId());

        // Include the first certificate from the signature unit as possible signature certificate for SAML tokens
        signatureCerts.add(signUnit.getCertificate());

        // Always logs 1, because exactly one certificate is added above.
        Logger.logTrace(signatureCerts.size() + " certificates will be included as possible signature certificates in the SAML meta data.");

        // The default namespace is SAML metadata, and the saml prefix is declared here for the
        // Attribute elements added below.
        XmlElement entityDescriptor = new XmlElement(null, "EntityDescriptor");
        entityDescriptor.setAttribute("xmlns", "urn:oasis:names:tc:SAML:2.0:metadata");
        entityDescriptor.setAttribute("xmlns:saml", "urn:oasis:names:tc:SAML:2.0:assertion");
        entityDescriptor.setAttribute("entityID", entityId);

        // build the IDP SSO descriptor
        //<IDPSSODescriptor protocolSupportEnumeration="urn:oasis:names:tc:SAML:2.0:protocol">
        XmlElement idpSsoDescriptor = new XmlElement(null, "IDPSSODescriptor");
        entityDescriptor.addChild(idpSsoDescriptor);
        idpSsoDescriptor.setAttribute("protocolSupportEnumeration", "urn:oasis:names:tc:SAML:2.0:protocol");

        /*
	<KeyDescriptor use="signing">
	  <KeyInfo xmlns="http://www.w3.org/2000/09/xmldsig#">
	    <X509Data>
	      <X509Certificate>
		MIIEUDC
		...
		htG3J
	      </X509Certificate>
	    </X509Data>
	  </KeyInfo>
	</KeyDescriptor>
	 */
        // Add the signature certificates for signature validation in other software components
        for (byte[] currentCertBytes : signatureCerts) {
            // Each certificate gets its own KeyDescriptor marked use="signing" with
            // KeyInfo/X509Data/X509Certificate, the layout SamlMetadata.parseDescriptor requires.
            XmlElement keyDescriptor = new XmlElement(null, "KeyDescriptor");
            idpSsoDescriptor.addChild(keyDescriptor);
            keyDescriptor.setAttribute("use", "signing");
            XmlElement keyInfo = new XmlElement(null, "KeyInfo");
            keyDescriptor.addChild(keyInfo);
            // The xmldsig default namespace applies to this KeyInfo subtree only.
            keyInfo.setAttribute("xmlns", "http://www.w3.org/2000/09/xmldsig#");
            XmlElement X509Data = new XmlElement(null, "X509Data");
            keyInfo.addChild(X509Data);
            XmlElement X509Certificate = new XmlElement(null, "X509Certificate");
            X509Data.addChild(X509Certificate);
            // DER bytes are embedded as Base64 text.
            X509Certificate.addChild(new XmlText(Base64Codec.encode(currentCertBytes), true));

            // The certificate is parsed again only to log its common name.
            Logger.logTrace("Signature certificate of " + new X509CertImpl(currentCertBytes).getSubject().getCommonName() + " included in the SAML meta data.");
        }

        /*
	    <NameIDFormat>urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress</NameIDFormat>
         */
        XmlElement nameIDFormatEmailAddress = new XmlElement(null, "NameIDFormat");
        idpSsoDescriptor.addChild(nameIDFormatEmailAddress);
        nameIDFormatEmailAddress.addChild(new XmlText("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress", true));

        /*
	    <NameIDFormat>urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified</NameIDFormat>
         */
        XmlElement nameIDFormatUnspecified = new XmlElement(null, "NameIDFormat");
        idpSsoDescriptor.addChild(nameIDFormatUnspecified);
        nameIDFormatUnspecified.addChild(new XmlText("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified", true));

        // SingleSignOnService with the HTTP-Redirect binding at the entity ID
        XmlElement singleSingOnServiceRedirect = new XmlElement(null, "SingleSignOnService");
        // Both bindings share one URL; SamlMetadata only accepts metadata that has an
        // HTTP-Redirect entry.
        idpSsoDescriptor.addChild(singleSingOnServiceRedirect);
        singleSingOnServiceRedirect.setAttribute("Binding", "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect");
        singleSingOnServiceRedirect.setAttribute("Location", entityId);

        // SingleSignOnService with the HTTP-POST binding at the entity ID
        XmlElement singleSingOnServicePost = new XmlElement(null, "SingleSignOnService");
        idpSsoDescriptor.addChild(singleSingOnServicePost);
        singleSingOnServicePost.setAttribute("Binding", "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
        singleSingOnServicePost.setAttribute("Location", entityId);

        /*
	    <Attribute Name="http://schemas.xmlsoap.org/ws/2005/05/identity/claims/upn" 
	               NameFormat="urn:oasis:names:tc:SAML:2.0:attrname-format:uri" 
	               FriendlyName="UPN" />
         */
        XmlElement upnAttribute = new XmlElement("saml", "Attribute");
        // The saml prefix resolves through the declaration on the root element.
        idpSsoDescriptor.addChild(upnAttribute);
        upnAttribute.setAttribute("Name", "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/upn");
        upnAttribute.setAttribute("NameFormat", "urn:oasis:names:tc:SAML:2.0:attrname-format:uri");
        upnAttribute.setAttribute("FriendlyName", "UPN");

        /*
	    <Attribute Name="http://schemas.xmlsoap.org/claims/CommonName" 
	               NameFormat="urn:oasis:names:tc:SAML:2.0:attrname-format:uri" 
	               FriendlyName="Common Name" />
         */
        XmlElement commonNameAttribute = new XmlElement("saml", "Attribute");
        idpSsoDescriptor.addChild(commonNameAttribute);
        commonNameAttribute.setAttribute("Name", "http://schemas.xmlsoap.org/claims/CommonName");
        commonNameAttribute.setAttribute("NameFormat", "urn:oasis:names:tc:SAML:2.0:attrname-format:uri");
        commonNameAttribute.setAttribute("FriendlyName", "Common Name");

        /*
	    <Attribute Name="http://schemas.xmlsoap.org/ws/2005/05/identity/claims/emailaddress" 
	               NameFormat="urn:oasis:names:tc:SAML:2.0:attrname-format:uri" 
	               FriendlyName="E-Mail Address" />
         */
        XmlElement mailAttribute = new XmlElement("saml", "Attribute");
        idpSsoDescriptor.addChild(mailAttribute);
        mailAttribute.setAttribute("Name", "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/emailaddress");
        mailAttribute.setAttribute("NameFormat", "urn:oasis:names:tc:SAML:2.0:attrname-format:uri");
        mailAttribute.setAttribute("FriendlyName", "E-Mail Address");

        // And return the meta data document as XML document
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
                + entityDescriptor.toXmlString();
    }
}

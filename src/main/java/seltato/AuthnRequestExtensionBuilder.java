package seltato;

import java.io.IOException;
import java.text.ParseException;

/**
 * Helper class that supports creating an AuthnRequestExtension Object.
 *
 */
public class AuthnRequestExtensionBuilder {

    /**
     * Builds the plain AuthnRequestExtension XML String.
     *
     * @param params The parameters needed to build an AuthnRequestExtension.
     * @return The plain AuthnRequestExtension XML String
     */
    public static String buildAuthnRequestExtension(AuthRequestParams params) throws ErrorCodeException {

        XmlElement root = new XmlElement("eid", "AuthnRequestExtension");
        // Version and the eid, saml2 and xsi namespaces are declared on the root so the child
        // elements can use those prefixes.
        root.setAttribute("Version", "2");
        root.addNamespace("eid", "http://bsi.bund.de/eID/");
        root.addNamespace("saml2", "urn:oasis:names:tc:SAML:2.0:assertion");
        root.addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");

        root.addChild(params.getChildren());

        String extensionXML;
        try {
            // The XML declaration is prepended, so the result is a complete UTF-8 document string.
            extensionXML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + root.toXmlString();

        } catch (ParseException e) {
            Logger.logError("Can't generate AuthnRequestExtension: " + e);
            // Parse failures are logged and rethrown as ErrorCodeException, keeping the cause.
            throw new ErrorCodeException("Can't generate AuthnRequestExtension", e);
        }
        Logger.logVerbose("Generated unencrypted AuthnRequestExtension: " + extensionXML);
        return extensionXML;

    }

    /**
     * Encrypts the plain AuthnRequestExtension String with the provided Certificate.
     *
     * @param plainExtensionXML The AuthnRequestExtension to be encrypted.
     * @param certificate The certificate, whose private key will unencrypt the AuthnRequestExtension
     * @return The EncryptedAuthnRequestExtension element holding the encrypted data.
     */
    public static XmlElement encryptAuthnRequestExtension(String plainExtensionXML, byte[] certificate) throws ErrorCodeException {
        // The certificate bytes are parsed as X.509; only the holder of the matching private key
        // can decrypt the result.
        try {
            //create encoder and encrypt XML-Data
            XmlEncryptor enc = new XmlEncryptor(
                    plainExtensionXML,
                    new X509CertImpl(certificate),
                    "ds",
                    "xenc",
                    false,
                    AppContext.getDefault());
            //create root Element with encrypted data
            XmlElement encryptedExtension = new XmlElement("eid", "EncryptedAuthnRequestExtension");
            // The encrypted data is wrapped in an eid EncryptedAuthnRequestExtension element.
            encryptedExtension.addChild(enc.getEncryptedData());

            return encryptedExtension;

        } catch (ParseException | CryptoException | IOException e) {
            Logger.logError("Can't encrypt xml data: " + e);
            // Certificate, crypto and I/O failures all surface as one ErrorCodeException.
            throw new ErrorCodeException("Can't encrypt the AuthnRequestExtension XML data", e);
        }
    }

}

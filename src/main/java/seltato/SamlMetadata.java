package seltato;

import java.io.IOException;
import java.text.ParseException;
import java.time.Instant;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Parsed IdP metadata. The constructor throws on any check failure, so a built instance always has
 * at least one signing cert and an HTTP-Redirect ssoUrl.
 */
public class SamlMetadata {
    private XmlElement metadataDocument;

    private List<X509CertImpl> signingCerts = new LinkedList<>();
    private List<X509CertImpl> encryptionCerts = new LinkedList<>();

    private String ssoUrl;

    /**
     * A null signers list accepts any signer. Signatures are only verified when the
     * EntityDescriptor has a direct Signature child; unsigned metadata is accepted.
     */
    public SamlMetadata(String metadataXml, List<X509CertImpl> signers)
            throws ParseException, StatusException, IOException, CertException {

        try {
            Logger.logVerbose("Parsing SAML Metadata: " + metadataXml);
            metadataDocument = XmlParser.parse(metadataXml, null, null, false);
        } catch (Exception e) {
            Logger.logException(e, "The SAML Identity Broker can't parse the SAML metadata to xml.");
            // Rethrowing the caught Exception compiles because Java's precise rethrow keeps the
            // declared types.
            throw e;
        }

        try {
            Logger.logVerbose("Verifying SAML Metadata XML");
            if (parseDescriptor()) {
                Logger.logVerbose("Verifying SAML Metadata Signature");
                verifySignatures(signers);
            } else {
                Logger.logVerbose("SAML Metadata is not signed");
            }
        } catch (Exception e) {
            Logger.logException(e, "The SAML Identity Broker can't verify the SAML metadata.");
            throw e;
        }
    }

    /**
     * Reads and checks the data of the SAML Metadata, which was read from the given String source.<br>
     *
     * @return true if the metadata has a signature.
     * @throws ParseException Is thrown if the required attribute entityID is absent or has no value. This parameter is required
     *                        by the SAML standard, but is or can be absent in non-compliant metadata. The metadata would be useless for the
     *                        SAML configuration without this parameter so an exception is thrown.
     * @throws StatusException is thrown in any case of the metadata is absent or not valid anymore.
     * @throws IOException If there occurs an error at the read process of a stream.
     */
    private final boolean parseDescriptor() throws ParseException, StatusException, IOException {
        boolean hasSignature = false;

        // An EntitiesDescriptor wrapper is accepted only with exactly one EntityDescriptor child;
        // zero children also throw here.
        if (metadataDocument.getName().equals("EntitiesDescriptor")) {
            if (metadataDocument.getChildren("EntityDescriptor") == null || metadataDocument.getChildren("EntityDescriptor").length != 1
            ) {
                throw new StatusException("SAML Metadata contains more than one EntityDescriptor. This is currently not supported");
            }

            Logger.logVerbose("There is a EntitiesDescriptor with one EntityDescriptor child in the SAML Metadata. Using this child");
            // From here on, every check and verifySignatures see only the child, so a Signature on
            // the wrapper is not considered.
            metadataDocument = metadataDocument.getChild("EntityDescriptor");
        }

        if (!metadataDocument.getName().equals("EntityDescriptor")) {
            throw new StatusException("SAML Metadata contains no EntityDescriptor root element.");
        }

        /* check the mandatory id attribute */
        if (metadataDocument.getAttribute("entityID") == null || metadataDocument.getAttribute("entityID").getValue(false).isEmpty()) {
            throw new ParseException("SAML Metadata does not contain required attribute \"entityID\"", 0);
        }

        // Expired metadata is rejected before its children are checked (see isValid).
        if (!isValid()) {
            throw new StatusException("SAML Metadata is not valid anymore");
        }

        /*
         * At this point all attributes required by the specification
         * are present. In the following we check all required children
         * and a static number. Attributes are also checked.
         */
        if (metadataDocument.hasChild("Signature")) {
            hasSignature = true;
        }

        if (!metadataDocument.hasChild("IDPSSODescriptor")) {
            throw new StatusException("SAML Metadata contains no IDPSSODescriptor element.");
        }

        if (metadataDocument.getChildren("IDPSSODescriptor").length != 1) {
            throw new StatusException("SAML Metadata contains more than one IDPSSODescriptor element.");
        }

        if (!metadataDocument.getChild("IDPSSODescriptor").hasChild("KeyDescriptor")) {
            throw new StatusException("SAML Metadata contains no KeyDescriptor element");
        }

        boolean isSigningCert = false;
        for (XmlElement keyDescriptorElement : metadataDocument.getChild("IDPSSODescriptor").getChildren("KeyDescriptor")) {
            // A lone KeyDescriptor is always taken as signing, even when its use is "encryption",
            // and encryptionCerts then stays empty. When there are several, descriptors without
            // use="signing" or use="encryption" are skipped.
            if (metadataDocument.getChild("IDPSSODescriptor").getChildren("KeyDescriptor").length == 1 ||
                    keyDescriptorElement.getAttribute("use") != null && keyDescriptorElement.getAttribute("use").getValue(false).equals("signing")) {

                if (!keyDescriptorElement.hasChild("KeyInfo")) {
                    throw new StatusException("SAML Metadata contains no KeyInfo element in the KeyDescriptor for the signing of the SAML response.");
                }
                if (!keyDescriptorElement.getChild("KeyInfo").hasChild("X509Data")) {
                    throw new StatusException("SAML Metadata contains no X509Data element in the KeyInfo for the signing of the SAML response.");
                }
                if (!keyDescriptorElement.getChild("KeyInfo").getChild("X509Data").hasChild("X509Certificate")) {
                    throw new StatusException("SAML Metadata contains no X509Certificate element in the KeyInfo for the signing of the SAML response.");
                }

                for (XmlElement certificate : keyDescriptorElement.getChild("KeyInfo").getChild("X509Data").getChildren("X509Certificate")) {
                    // Certificate text is Base64 DER. A decode or parse failure aborts
                    // construction.
                    X509CertImpl x509Cert = new X509CertImpl(Base64Codec.decode(certificate.getTextContent()));
                    this.signingCerts.add(x509Cert);
                }
                // Each signing descriptor must hold at least one X509Certificate, so this flag
                // implies signingCerts is non-empty.
                isSigningCert = true;

            } else if (metadataDocument.getChild("IDPSSODescriptor").getChildren("KeyDescriptor").length == 1 ||
                    keyDescriptorElement.getAttribute("use") != null && keyDescriptorElement.getAttribute("use").getValue(false).equals("encryption")) {

                if (!keyDescriptorElement.hasChild("KeyInfo")) {
                    throw new StatusException("SAML Metadata contains no KeyInfo element in the KeyDescriptor for the encryption of the SAML request.");
                }
                if (!keyDescriptorElement.getChild("KeyInfo").hasChild("X509Data")) {
                    throw new StatusException("SAML Metadata contains no X509Data element in the KeyInfo for the encryption of the SAML request.");
                }
                if (!keyDescriptorElement.getChild("KeyInfo").getChild("X509Data").hasChild("X509Certificate")) {
                    throw new StatusException("SAML Metadata contains no X509Certificate element in the KeyInfo for the encryption of the SAML request.");
                }

                for (XmlElement certificate : keyDescriptorElement.getChild("KeyInfo").getChild("X509Data").getChildren("X509Certificate")) {
                    X509CertImpl x509Cert = new X509CertImpl(Base64Codec.decode(certificate.getTextContent()));
                    this.encryptionCerts.add(x509Cert);
                }
            }
        }

        if (!isSigningCert) {
            throw new StatusException("SAML Metadata contains no signing certificate.");
        }

        if (!metadataDocument.getChild("IDPSSODescriptor").hasChild("SingleSignOnService")) {
            throw new StatusException("SAML Metadata contains no SingleSignOnService element");
        }

        boolean isRedirectBinding = false;
        // Every SingleSignOnService needs both Binding and Location. Only HTTP-Redirect entries
        // set ssoUrl, and with several of them the last one wins.
        for (XmlElement ssoElement : metadataDocument.getChild("IDPSSODescriptor").getChildren("SingleSignOnService")) {
            if (ssoElement.getAttribute("Binding") == null || ssoElement.getAttribute("Location") == null) {
                throw new StatusException("SAML Metadata contains SingleSignOnService element without Binding and Location attribute.");
            }

            if (ssoElement.getAttribute("Binding").getValue(false).equals("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect")) {
                isRedirectBinding = true;
                ssoUrl = ssoElement.getAttribute("Location").getValue(false);
            }

        }

        if (!isRedirectBinding) {
            throw new StatusException("SAML Metadata contains no Single Sign On Service URL for the HTTP-Redirect-Binding");
        }

        return hasSignature;
    }

    /**
     * Verifies all signature elements of the SAML metadata. Each signature contained in the SAML metadata is verified
     * and its signer must be within the list of signers specified.
     *
     * @param signers A list of certificates for the signature verification or null to accept all signers.
     * @throws ParseException if the signature exist, but they are not valid
     * @throws CertException if a certificate error occurs.
     */
    public void verifySignatures(List<X509CertImpl> signers) throws ParseException, CertException {

        // Every signature must verify and, when signers is given, its signer must be in that list.
        // Metadata with zero signatures passes.
        XmlSignatureVerifier verifier = new XmlSignatureVerifier(metadataDocument);

        int c = verifier.getSignatureCount();

        CertChainValidator2 certChainValidator2 = null;
        for (int i = 0; i < c; i++) {
            if (!verifier.verifySignature(i, null, certChainValidator2, false, false, null)) {
                throw new ParseException("SAML Metadata Signature (" + i + ") is not valid.", 0);
            }

            X509CertImpl signer = verifier.getSigner(i);

            if (signers != null && !signers.contains(signer)) {
                throw new ParseException("SAML Metadata Signature (" + i + ") Signer is unknown: " + signer, 0);
            }
        }
    }

    public boolean isValid() {
        if (metadataDocument.getAttribute("validUntil") == null) {
            return true;
        }

        // Allows 180 seconds of skew: validUntil 12:00:00Z still counts as valid until 12:03:00Z.
        // validUntil must be an ISO-8601 instant; other text throws the unchecked
        // DateTimeParseException.
        return !Instant.parse(metadataDocument.getAttribute("validUntil").getValue(false)).isBefore(Instant.now().minusSeconds(180));
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<X509CertImpl> getSigningCerts() {
        return signingCerts;
    }

    public List<X509CertImpl> getEncryptionCerts() {
        return encryptionCerts;
    }

    /**
     * Returns null when there is none, and a single cert whatever its validity. Otherwise it picks
     * the currently valid cert with the latest notAfter, or the first listed cert if none is
     * valid.
     */
    public X509CertImpl getEncryptionCert() {

        if (encryptionCerts.isEmpty()) {
            return null;
        }

        if (encryptionCerts.size() == 1) {
            return encryptionCerts.get(0);
        }

        Logger.logInfo("There are " + encryptionCerts.size() + " encryption certs in the SAML Metadata. Choosing the newest from the available certs:");

        Date now = new Date();
        X509CertImpl newestValidCert = null;
        for (X509CertImpl cert:encryptionCerts) {
            // We try to use the most future valid (after now) certificate in the list
            Logger.logInfo(cert.getSubjectCommonName() + " ValidNotBefore: " + cert.getNotBefore() + " ValidNotAfter: " + cert.getNotAfter());
            // Both bounds are strict, so a cert whose notBefore is exactly now is skipped.
            if(cert.getNotBefore().before(now) && cert.getNotAfter().after(now)) {
                if (newestValidCert == null || cert.getNotAfter().after(newestValidCert.getNotAfter())) {
                    newestValidCert = cert;
                }
            }
        }

        if(newestValidCert == null) {
            newestValidCert = encryptionCerts.get(0);
            Logger.logInfo("All encryption certs are invalid. Using the first one.");
        }

        Logger.logInfo("Using encryption cert: " + newestValidCert.getSubjectCommonName() + " ValidNotBefore: " + newestValidCert.getNotBefore() + " ValidNotAfter: " + newestValidCert.getNotAfter());

        return newestValidCert;
    }

    public String getSsoUrl() {
        return ssoUrl;
    }
}

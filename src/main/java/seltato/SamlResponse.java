/*
 * Parses a SAML 2.0 response, which may be Base64 encoded, then checks its required attributes,
 * status, destination and assertions, and verifies its XML signatures against known signer
 * certificates, all inside the constructor. Parsing fills document. validateResponseXml then
 * builds the plain and decrypted assertion lists and returns how many signatures the visible XML
 * should carry, and verifySignatures checks that count and each signature. Any exception during
 * parsing or checking ends construction with a SamlException. The getters then read the username,
 * attributes and claims from the plain assertions.
 */
package seltato;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SamlResponse {
   /**
    * Root element of the parsed response; it is set once in the constructor and read by every
    * later method.
    */
   private XmlElement document;
   /**
    * Assertions found directly under the response, in document order; this stays null when the
    * response has no Assertion child.
    */
   private List<SamlAssertion> assertions;
   /**
    * Assertions recovered by decrypting EncryptedAssertion children; null when the response has
    * none.
    */
   private List<SamlAssertion> encryptedAssertions;
   
   /**
    * Shortcut for a Base64 encoded response with required signatures and no decryption key, so any
    * encrypted assertion fails with code 7.
    */
   public SamlResponse(String samlResponseString, String spEntityId, List<X509CertImpl> signerCerts) throws SamlException {
      this(samlResponseString, true, spEntityId, signerCerts, true, null);
   }
   
   /**
    * Runs two phases in order. A parse failure becomes code 7. In the second phase, a
    * SamlException keeps its own code and any other exception becomes code 7. Signature
    * verification is skipped when validation expects zero signatures in the visible XML.
    */
   public SamlResponse(String samlResponseString, boolean isBase64, String spName, List<X509CertImpl> signerCerts, boolean requireSignedAssertions, KeyEntry decryptionKey) throws SamlException {
      // First parse to XML
      try {
         String responseXml = samlResponseString;
         if (isBase64) {
            // Decoded bytes are read as UTF-8, whatever encoding the XML declaration names.
            responseXml = new String(Base64Codec.decode(samlResponseString), StandardCharsets.UTF_8);
         }
         Logger.logVerbose("Parsing SAML Response: " + responseXml);
         document = XmlParser.parse(responseXml, null, null, false);
      } catch (Exception e) {
         String message = "The SAML Identity Broker can't parse the SAML response to xml.";
         Logger.logException(e, message);
         throw new SamlException(message, 7);
      }
      
      try {
         Logger.logVerbose("Verifying SAML Response XML");
         int noSigsInXml = validateResponseXml(spName, requireSignedAssertions, decryptionKey);
         
         if (noSigsInXml > 0) {
            Logger.logVerbose("Verifying SAML Response Signature");
            verifySignatures(signerCerts, noSigsInXml);
         }
      } catch (Exception e) {
         String message = "The SAML Identity Broker can't verify the SAML response.";
         Logger.logException(e, message);
         // Status (9) and unknown signer (8) errors pass through with their own code, while
         // ParseException and other exceptions are mapped to the generic code 7.
         if (e instanceof SamlException) {
            throw (SamlException) e;
         }
         throw new SamlException(message, 7);
      }
   }

   /**
    * Checks run in a fixed order and the first failure throws. Returns the signatures expected in
    * the visible XML: one for a Signature child of the response, plus one per signed plain
    * assertion. For example, a signed response holding two assertions, one of them signed, returns
    * 2.
    */
   private final int validateResponseXml(String spName, boolean requireSignedAssertions, KeyEntry decryptionKey) throws ParseException, SamlException {
      if (document.getAttribute("ID") == null || document.getAttribute("ID").getValue(false).isEmpty()) {
         throw new ParseException("SAML Response does not contain required attribute \"ID\"", 0);
      }
      if (document.getAttribute("Version") == null || !document.getAttribute("Version").getValue(false).equals("2.0")) {
         throw new ParseException("SAML Response does not contain required attribute \"Version\" with value \"2.0\"", 0);
      }
      if (document.getAttribute("IssueInstant") == null || document.getAttribute("IssueInstant").getValue(false).isEmpty()) {
         throw new ParseException("SAML Response does not contain required attribute \"IssueInstant\"", 0);
      }
      // Instant.parse needs an ISO-8601 instant. Any other form throws DateTimeParseException,
      // which the constructor turns into code 7.
      Instant issueInstant = Instant.parse(document.getAttribute("IssueInstant").getValue(false));
      Instant currentTime = Instant.now();
      // Reject responses issued more than 180 seconds in the future
      if (issueInstant.isAfter(currentTime.plusSeconds(180))) {
         throw new ParseException("SAML Response attribute \"IssueInstant\" has the value " + issueInstant + " which is after the current date " + currentTime + ".", 0);
      }
      if (!document.hasChild("Status") || !document.getChild("Status").hasChild("StatusCode")) {
         throw new ParseException("SAML Response does not contain required element \"Status\" with sub element \"StatusCode\"", 0);
      }
      // Any Value other than the Success URN counts as a failure.
      String statusValue = document.getChild("Status").getChild("StatusCode").getAttribute("Value").getValue(false);
      if (!statusValue.equals("urn:oasis:names:tc:SAML:2.0:status:Success")) {
         String statusMessage = null;
         // A nested second-level StatusCode takes precedence over StatusMessage as the reason
         // given in the error text.
         if (document.getChild("Status").getChild("StatusCode").hasChild("StatusCode")) {
            statusMessage = document.getChild("Status").getChild("StatusCode").getChild("StatusCode").getAttribute("Value").getValue(false);
         } else if (document.getChild("Status").hasChild("StatusMessage")) {
            statusMessage = document.getChild("Status").getChild("StatusMessage").getText();
         }
         // Thrown as SamlException so that the constructor keeps code 9 instead of the generic 7.
         throw new SamlException("SAML Response has status \"" + statusValue + "\"" + (statusMessage != null ? ". Reason: \"" + statusMessage + "\"" : ""), 9);
      }
      // "Destination" must be the ACS endpoint which originated the response
      if (document.getAttribute("Destination") != null && !spName.equals(document.getAttribute("Destination").getValue(false))) {
         // An absent Destination is accepted; only a present Destination that differs from spName
         // fails.
         throw new ParseException("SAML Response does not contain attribute \"Destination\" with value \"" + spName + "\"", 0);
      }
      if (document.hasChild("Consent")) {
      }
      if (document.hasChild("Issuer")) {
      }
      // Counts only signatures the verifier can find in the parsed document, starting with the
      // response's own Signature child.
      int noXmlSigsExpected = 0;
      boolean responseSigned = false;
      if (document.hasChild("Signature")) {
         responseSigned = true;
         noXmlSigsExpected = 1;
      }
      if (document.hasChild("Extensions")) {
      }
      // At least one plain or encrypted assertion must exist before any assertion is inspected.
      if (!document.hasChild("Assertion") && !document.hasChild("EncryptedAssertion")) {
         throw new ParseException("SAML Response does not contain element \"Assertion\" or \"EncryptedAssertion\"", 0);
      }
      // allAssertionsSigned starts true and is ANDed with each inspected assertion.
      // hasAuthnStatement turns true as soon as any assertion, plain or decrypted, has an
      // AuthnStatement.
      boolean allAssertionsSigned = true;
      boolean anyAssertionSigned = false;
      boolean hasAuthnStatement = false;
      if (document.hasChild("EncryptedAssertion")) {
         Logger.logVerbose("Found " + document.getChildren("EncryptedAssertion").length + " EncryptedAssertion nodes. Trying to decrypt.");

         // Checked before any decryption, so encrypted content without a key fails at once with
         // code 7.
         if (decryptionKey == null) {
            throw new SamlException("SAML response contains an encrypted assertion but no private key was given to decrypt it", 7);
         }
         this.encryptedAssertions = new LinkedList<>();
         // Each EncryptedAssertion is decrypted in turn, and a failure on any one of them rejects
         // the whole response.
         for (XmlElement encryptedAssertion : document.getChildren("EncryptedAssertion")) {
            XmlElement plainXml;
            try {
               // The whole <EncryptedAssertion> child of the response node was loaded as XmlElement
               XmlElement encryptedData = encryptedAssertion.getChild("EncryptedData");
               
               XmlDecryptor decryptor = new XmlDecryptor(encryptedData, decryptionKey);
               String unencryptedAssertionXml = decryptor.decrypt();
               String resultXml = unencryptedAssertionXml;
               plainXml = XmlParser.parse(resultXml.getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
               Logger.logError("Can't decrypt SAML response encrypted data: " + e);
               // The cause goes only to the log; the thrown exception carries just the generic
               // message.
               throw new SamlException("Can't decrypt SAML response encrypted data", 7);
            }

            // The decrypted content is handled like a regular SAML assertion.
            SamlAssertion samlAssertion = new SamlAssertion(plainXml, spName);
            this.encryptedAssertions.add(samlAssertion);
            
            if (samlAssertion.getAuthnStatements() != null && !samlAssertion.getAuthnStatements().isEmpty()) {
               hasAuthnStatement = true;
            }
            allAssertionsSigned = allAssertionsSigned && samlAssertion.isSigned();
            anyAssertionSigned = anyAssertionSigned || samlAssertion.isSigned();
            // Its own signature is inside the encrypted data, where verifySignatures does not see
            // it, so it is not counted among the signatures of the response.
         }
      }
      
      if (document.hasChild("Assertion")) {
         assertions = new LinkedList<>();
         for (XmlElement assertionXml : document.getChildren("Assertion")) {
            SamlAssertion samlAssertion = new SamlAssertion(assertionXml, spName);
            assertions.add(samlAssertion);
            if (samlAssertion.getAuthnStatements() != null && !samlAssertion.getAuthnStatements().isEmpty()) {
               hasAuthnStatement = true;
            }
            allAssertionsSigned = allAssertionsSigned && samlAssertion.isSigned();
            anyAssertionSigned = anyAssertionSigned || samlAssertion.isSigned();
            // Only plain assertions raise the expected count, because only their signatures sit in
            // the document the verifier reads.
            if (samlAssertion.isSigned()) {
               noXmlSigsExpected++;
            }
         }
      }
            
      // The AuthnStatement may come from a decrypted assertion as well as from a plain one.
      if (!hasAuthnStatement) {
         throw new ParseException("SAML Response does not contain element \"AuthnStatement\"", 0);
      }
      
      /* Response or assertions must have a signature. */
      if (requireSignedAssertions && !responseSigned && !allAssertionsSigned) {
         throw new SamlException("Both SAML Response and contained Assertions are not signed", 7);
      }
      
      return noXmlSigsExpected;
   }

   /**
    * First compares the number of signatures the verifier finds with the count from validation, so
    * any difference fails before a single signature is checked. It then verifies each signature by
    * index. When signerCerts is non-null, each signer must also be in that list; a null list skips
    * the signer check.
    */
   public void verifySignatures(List<X509CertImpl> signerCerts, int noSigsExpected) throws ParseException, ValidationException, SamlException {
      XmlSignatureVerifier xmlSignatureVerifier = new XmlSignatureVerifier(document);
      int noSigsInDoc = xmlSignatureVerifier.countSignatures();
      if (noSigsInDoc != noSigsExpected) {
         throw new ParseException("SAML Response has " + noSigsExpected + " Signature elements but only " + noSigsInDoc + " elements actually contain a XmlSignature.", 0);
      }

      CertChainValidator2 customParams = null;
      for (int sigIndex = 0; sigIndex < noSigsInDoc; sigIndex++) {
         // Signatures are checked in index order, and the first invalid one stops the loop with a
         // ParseException.
         boolean validSig = xmlSignatureVerifier.verify(sigIndex, null, customParams, false, false, null);
         if (!validSig) {
            throw new ParseException("SAML Response Signature (" + sigIndex + ") is not valid.", 0);
         }
         // After the signature has been successfully validated we check if the signer is authorized.
         X509CertImpl signerCert = xmlSignatureVerifier.getSigner(sigIndex);
         // Membership uses List.contains, so a match depends on equals of X509CertImpl.
         if (signerCerts != null && !signerCerts.contains(signerCert)) {
            Logger.logVerbose("SignerCerts: " + signerCerts);
            throw new SamlException("SAML Response Signature (" + sigIndex + ") Signer is unknown: " + signerCert, 8);
         }
      }
      // Reached only when every signature verified and, if a list was given, every signer was in
      // it.
      Logger.logVerbose("Successfully verified " + noSigsInDoc + " signatures in the SAML response. " + (signerCerts != null ? "The signer is one of the " + signerCerts.size() + " known certificates from the metadata." : "The signer was not checked because no signer certs were available in the metadata."));
   }
  
   /**
    * Returns null if the response had no EncryptedAssertion children.
    */
   public List<SamlAssertion> getEncryptedAssertions() {
      return encryptedAssertions;
   }
   
   /**
    * Uses the first plain assertion that has an AuthnStatement; decrypted assertions are not
    * searched. When StringUtils.isNotBlank accepts usernameAttribute, it returns the first
    * non-null value that any claim of that assertion gives for that name, or null if none does.
    * Otherwise it returns the assertion's NameID.
    */
   public String getAuthenticatedUsername(String usernameAttribute) {
      SamlAssertion assertion = null;
      
      for (SamlAssertion assertionCandidate : this.assertions) {
         if (!assertionCandidate.getAuthnStatements().isEmpty()) {
            assertion = assertionCandidate;
            break;
         }
      }
      if (assertion == null) {
         Logger.logWarning("Can't get authenticated username from SAML Response because no included Assertion has an AuthnStatement");
         return null;
      }
      if (StringUtils.isNotBlank(usernameAttribute)) {
         if (!assertion.getClaims().isEmpty()) {
            for (SamlClaim claim : assertion.getClaims()) {
               String usernameFromClaim = claim.getValue(usernameAttribute);
               if (usernameFromClaim != null) {
                  Logger.logVerbose("Getting the authenticated username from the SAML Response. Using the configured claim \"" + usernameAttribute + "\".");
                  return usernameFromClaim;
               }
            }
         }
         Logger.logWarning("Can't get authenticated username from SAML Response because the Assertion doesn't contain the configured Attribute " + usernameAttribute);
         return null;
      } else {
         // We fall back to the NameID
         Logger.logVerbose("Getting the authenticated username from the SAML Response. Using the NameID");
         return assertion.getNameId();
      }
   }
   
   /**
    * Builds a map from the first plain assertion with an AuthnStatement. NameID is put first, then
    * each claim adds its own entries through addTo, and the map is returned as JSON. If no such
    * assertion exists, the JSON of an empty map is returned.
    */
   public String getAttributes() {
      Map<String, String> attributes = new HashMap<> ();
      
      SamlAssertion assertion = null;
      for (SamlAssertion assertionCandidate : this.assertions) {
         if (!assertionCandidate.getAuthnStatements().isEmpty()) {
            assertion = assertionCandidate;
            break;
         }
      }
      if (assertion != null) {
         attributes.put("NameID", assertion.getNameId());
         
         if (!assertion.getClaims().isEmpty()) {
            for (SamlClaim claim : assertion.getClaims()) {
               claim.addTo(attributes);
            }
         }
      } else {
         Logger.logWarning("Can't get attributes from SAML Response because no included Assertion has an AuthnStatement");
      }
      return JsonFormatter.toJson(attributes);
   }
   
   /**
    * Unlike the two methods above, this searches every plain assertion, not only one with an
    * AuthnStatement. It returns the first non-null value in assertion order, then claim order.
    */
   public String getClaim(String claimName) {
      for (SamlAssertion assertion : this.assertions) {
         if (!assertion.getClaims().isEmpty()) {
            for (SamlClaim claim : assertion.getClaims()) {
               String value = claim.getValue(claimName);
               if (value != null) {
                  return value;
               }
            }
         }
      }
      Logger.logVerbose("Did not find claim with name \"" + claimName + "\" in SAML Response.");
      return null;
   }

   /**
    * InResponseTo is optional here and null when absent, so a caller comparing it to a request ID
    * must handle null.
    */
   public String getInResponseTo() {
      if (this.document.getAttribute("InResponseTo") != null) {
         return this.document.getAttribute("InResponseTo").getValue(false);
      }
      return null;
   }
}

/*
 * Stand-in for an eID service: the SAML identity provider that reads a German identity card
 * through the user's eID client and answers with the card holder's data. For tests and tries: the
 * server reaches it when the eID configuration of an organisation names its address
 * (samlreqreceiverurl). It serves its metadata (?metadata=true: its certificate for signing and
 * for encryption and its address for the redirect binding) and answers an AuthnRequest of the
 * redirect binding: it decrypts the attributes asked for in the request's extension, takes them
 * from the card that insertCard put in (without a card the identification fails) and answers
 * with a page that posts the response to the assertion consumer URL of the request. The response
 * carries the attributes in an assertion encrypted for the service provider's certificate
 * (AES-256-GCM, RSA-OAEP), deflated and Base64 encoded, with the RelayState, signed over those
 * parameters as in the redirect binding (RSASSA-PSS with SHA-256). No identity card is read.
 *
 * Start for tries: java -cp <classes and jars> seltato.EidServiceStandIn <port> <key.p12> <pin>
 *     <certificate of the service provider's decryption key> <given names> <family names>
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class EidServiceStandIn {

    private static final String NS_SAML = "urn:oasis:names:tc:SAML:2.0:assertion";
    private static final String NS_XENC = "http://www.w3.org/2001/04/xmlenc#";
    private static final String SIG_ALG = "http://www.w3.org/2007/05/xmldsig-more#sha256-rsa-MGF1";

    private final HttpServer server;
    private final PrivateKey key;
    private final X509Certificate certificate;
    private final X509Certificate serviceProvider;
    private final SecureRandom random = new SecureRandom();
    /** The data of the inserted identity card by attribute name (GivenNames, FamilyNames, ...). */
    private volatile Map<String, String> card;

    /**
     * Listens on the given port of this machine (0 for a free one).
     *
     * @param key             signs the responses and decrypts the requests' extensions
     * @param certificate     the certificate of the key, published in the metadata
     * @param serviceProvider the certificate of the key that decrypts the responses
     */
    public EidServiceStandIn(int port, PrivateKey key, X509Certificate certificate, X509Certificate serviceProvider) throws IOException {
        this.key = key;
        this.certificate = certificate;
        this.serviceProvider = serviceProvider;
        // Bound to the loopback address only, so unlike a real eID service it cannot be reached
        // from other machines.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 10);
        server.createContext("/eID", this::handle);
        server.start();
    }

    /** The address to set as samlreqreceiverurl of the eID configuration. */
    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/eID";
    }

    /** Puts an identity card in the reader: its data by attribute name; null takes it out. */
    public void insertCard(Map<String, String> attributes) {
        card = attributes;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String parameter : raw == null ? new String[0] : raw.split("&")) {
            String[] nameValue = parameter.split("=", 2);
            query.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        try {
            if (query.containsKey("metadata")) {
                answer(exchange, 200, "application/samlmetadata+xml", metadata());
            } else if (query.containsKey("SAMLRequest")) {
                answer(exchange, 200, "text/html", identify(query.get("SAMLRequest"), query.get("RelayState")));
            } else {
                answer(exchange, 400, "text/plain", "Neither metadata nor a SAMLRequest was asked for.");
            }
        } catch (Exception e) {
            answer(exchange, 400, "text/plain", "The request cannot be answered: " + e);
        }
    }

    private String metadata() throws GeneralSecurityException {
        String cert = Base64.getEncoder().encodeToString(certificate.getEncoded());
        StringBuilder xml = new StringBuilder("<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" entityID=\"")
                .append(getUrl()).append("\"><md:IDPSSODescriptor protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">");
        for (String use : new String[] {"signing", "encryption"}) {
            xml.append("<md:KeyDescriptor use=\"").append(use).append("\"><ds:KeyInfo><ds:X509Data><ds:X509Certificate>").append(cert)
                    .append("</ds:X509Certificate></ds:X509Data></ds:KeyInfo></md:KeyDescriptor>");
        }
        return xml.append("<md:SingleSignOnService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect\" Location=\"").append(getUrl())
                .append("\"/></md:IDPSSODescriptor></md:EntityDescriptor>").toString();
    }

    /** Answers the request with the page that posts the response to the assertion consumer URL. */
    private String identify(String samlRequest, String relayState) throws Exception {
        Element request = parse(inflate(Base64.getDecoder().decode(samlRequest)));
        String consumer = request.getAttribute("AssertionConsumerServiceURL");
        Map<String, String> read = new LinkedHashMap<>();
        Map<String, String> inserted = card;
        NodeList extension = request.getElementsByTagNameNS(NS_XENC, "EncryptedData");
        if (inserted != null && extension.getLength() > 0) {
            NodeList asked = parse(decrypt((Element) extension.item(0)).getBytes(StandardCharsets.UTF_8)).getElementsByTagNameNS(NS_SAML, "RequestedAttribute");
            for (int i = 0; i < asked.getLength(); i++) {
                String name = ((Element) asked.item(i)).getAttribute("Name");
                if (inserted.containsKey(name)) {
                    read.put(name, inserted.get(name));
                }
            }
        }
        String now = Instant.now().toString();
        StringBuilder response = new StringBuilder("<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"").append(NS_SAML)
                .append("\" ID=\"_").append(UUID.randomUUID()).append("\" Version=\"2.0\" IssueInstant=\"").append(now).append("\" Destination=\"")
                .append(escape(consumer)).append("\" InResponseTo=\"").append(escape(request.getAttribute("ID"))).append("\"><saml:Issuer>")
                .append(getUrl()).append("</saml:Issuer><samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:");
        if (inserted == null) {
            response.append("Requester\"><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:AuthnFailed\"/></samlp:StatusCode></samlp:Status>");
        } else {
            response.append("Success\"/></samlp:Status><saml:EncryptedAssertion>").append(encrypt(assertion(request, consumer, read, now)))
                    .append("</saml:EncryptedAssertion>");
        }
        response.append("</samlp:Response>");

        // the parameters of the redirect binding, signed over their URL encoding
        String encodedResponse = URLEncoder.encode(Base64.getEncoder().encodeToString(deflate(response.toString().getBytes(StandardCharsets.UTF_8))),
                StandardCharsets.UTF_8);
        String signed = "SAMLResponse=" + encodedResponse + (relayState != null ? "&RelayState=" + URLEncoder.encode(relayState, StandardCharsets.UTF_8) : "")
                + "&SigAlg=" + URLEncoder.encode(SIG_ALG, StandardCharsets.UTF_8);
        Signature pss = Signature.getInstance("RSASSA-PSS");
        pss.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
        pss.initSign(key);
        pss.update(signed.getBytes(StandardCharsets.UTF_8));
        StringBuilder page = new StringBuilder("<html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\"").append(escape(consumer))
                .append("\">");
        for (String field : (signed + "&Signature=" + URLEncoder.encode(Base64.getEncoder().encodeToString(pss.sign()), StandardCharsets.UTF_8)).split("&")) {
            String[] nameValue = field.split("=", 2);
            page.append("<input type=\"hidden\" name=\"").append(nameValue[0]).append("\" value=\"")
                    .append(escape(URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8))).append("\"/>");
        }
        return page.append("</form></body></html>").toString();
    }

    private String assertion(Element request, String consumer, Map<String, String> attributes, String now) {
        String until = Instant.now().plusSeconds(300).toString();
        StringBuilder xml = new StringBuilder("<saml:Assertion xmlns:saml=\"").append(NS_SAML).append("\" ID=\"_").append(UUID.randomUUID())
                .append("\" Version=\"2.0\" IssueInstant=\"").append(now).append("\"><saml:Issuer>").append(getUrl())
                .append("</saml:Issuer><saml:Subject><saml:NameID>").append(UUID.nameUUIDFromBytes(attributes.toString().getBytes(StandardCharsets.UTF_8)))
                .append("</saml:NameID><saml:SubjectConfirmation Method=\"urn:oasis:names:tc:SAML:2.0:cm:bearer\"><saml:SubjectConfirmationData InResponseTo=\"")
                .append(escape(request.getAttribute("ID"))).append("\" Recipient=\"").append(escape(consumer)).append("\" NotOnOrAfter=\"").append(until)
                .append("\"/></saml:SubjectConfirmation></saml:Subject><saml:Conditions NotBefore=\"").append(now).append("\" NotOnOrAfter=\"").append(until)
                .append("\"/><saml:AuthnStatement AuthnInstant=\"").append(now)
                .append("\"><saml:AuthnContext><saml:AuthnContextClassRef>urn:oasis:names:tc:SAML:2.0:ac:classes:unspecified</saml:AuthnContextClassRef>")
                .append("</saml:AuthnContext></saml:AuthnStatement><saml:AttributeStatement>");
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            xml.append("<saml:Attribute Name=\"").append(escape(attribute.getKey())).append("\"><saml:AttributeValue>").append(escape(attribute.getValue()))
                    .append("</saml:AttributeValue></saml:Attribute>");
        }
        return xml.append("</saml:AttributeStatement></saml:Assertion>").toString();
    }

    /** XML Encryption of the element for the service provider: AES-256-GCM, the key with RSA-OAEP (SHA-1). */
    private String encrypt(String xml) throws GeneralSecurityException {
        byte[] contentKey = new byte[32];
        byte[] iv = new byte[12];
        random.nextBytes(contentKey);
        random.nextBytes(iv);
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(contentKey, "AES"), new GCMParameterSpec(128, iv));
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.writeBytes(iv);
        data.writeBytes(aes.doFinal(xml.getBytes(StandardCharsets.UTF_8)));
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, serviceProvider.getPublicKey());
        return "<xenc:EncryptedData xmlns:xenc=\"" + NS_XENC + "\" Type=\"" + NS_XENC + "Element\"><xenc:EncryptionMethod Algorithm=\""
                + "http://www.w3.org/2009/xmlenc11#aes256-gcm\"/><ds:KeyInfo xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"><xenc:EncryptedKey>"
                + "<xenc:EncryptionMethod Algorithm=\"" + NS_XENC + "rsa-oaep-mgf1p\"/><xenc:CipherData><xenc:CipherValue>"
                + Base64.getEncoder().encodeToString(rsa.doFinal(contentKey)) + "</xenc:CipherValue></xenc:CipherData></xenc:EncryptedKey></ds:KeyInfo>"
                + "<xenc:CipherData><xenc:CipherValue>" + Base64.getEncoder().encodeToString(data.toByteArray())
                + "</xenc:CipherValue></xenc:CipherData></xenc:EncryptedData>";
    }

    /** Decrypts an EncryptedData element for this service: its key with RSA-OAEP, its content with AES-GCM. */
    private String decrypt(Element encryptedData) throws GeneralSecurityException {
        NodeList values = encryptedData.getElementsByTagNameNS(NS_XENC, "CipherValue");
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        rsa.init(Cipher.DECRYPT_MODE, key);
        byte[] contentKey = rsa.doFinal(Base64.getMimeDecoder().decode(values.item(0).getTextContent()));
        byte[] data = Base64.getMimeDecoder().decode(values.item(1).getTextContent());
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(contentKey, "AES"), new GCMParameterSpec(128, data, 0, 12));
        return new String(aes.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
    }

    private static Element parse(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        return document.getDocumentElement();
    }

    private static byte[] inflate(byte[] deflated) throws IOException {
        try (InputStream in = new InflaterInputStream(new ByteArrayInputStream(deflated), new Inflater(true))) {
            return in.readAllBytes();
        }
    }

    private static byte[] deflate(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(out, new Deflater(Deflater.DEFAULT_COMPRESSION, true))) {
            deflater.write(data);
        }
        return out.toByteArray();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void answer(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 6) {
            System.err.println("Usage: EidServiceStandIn <port> <key.p12> <pin> <service provider certificate> <given names> <family names>");
            System.exit(2);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) {
            store.load(in, args[2].toCharArray());
        }
        String alias = store.aliases().nextElement();
        X509Certificate serviceProvider;
        try (InputStream in = new FileInputStream(args[3])) {
            serviceProvider = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        EidServiceStandIn service = new EidServiceStandIn(Integer.parseInt(args[0]), (PrivateKey) store.getKey(alias, args[2].toCharArray()),
                (X509Certificate) store.getCertificate(alias), serviceProvider);
        service.insertCard(Map.of("GivenNames", args[4], "FamilyNames", args[5]));
        System.out.println("eID service stand-in at " + service.getUrl());
    }
}

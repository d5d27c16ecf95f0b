package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Base64;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.junit.jupiter.api.Test;

import welroren.secpki.api.SecPKIApiException;
import welroren.secpki.bo.DocumentSig;
import welroren.secpki.bo.ReqVerifySignature;
import welroren.secpki.bo.ResVerifySignature;

/**
 * The SecPKI protocol as the program's own client speaks it: serialized requests over TLS, to the
 * TLS listener of the started server.
 */
class SecPkiApiTest {

    /** The certificate the server's TLS listener authenticates with, as a client sees it. */
    static byte[] serverCertificate() throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] { new TlsSocket.AcceptingTrustManager() }, null);
        try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket("localhost", TestServer.port("secappserver.tls.port"))) {
            return socket.getSession().getPeerCertificates()[0].getEncoded();
        }
    }

    /** A client of the settings file, run as a client process (the system property names the file). */
    static SecPKIApi client(String trustedCertificateBase64, String... settings) throws Exception {
        Properties properties = new Properties();
        for (int i = 0; i + 1 < settings.length; i += 2) {
            properties.setProperty(settings[i], settings[i + 1]);
        }
        properties.setProperty("welroren.secappserver.0", "localhost");
        properties.setProperty("welroren.secappserverport.0", String.valueOf(TestServer.port("secappserver.tls.port")));
        properties.setProperty("secpki.trustedtlscert.base64.0", trustedCertificateBase64);
        File file = File.createTempFile("secpkiapi", ".properties");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        }
        System.setProperty(SecPKIApi.PROPERTIES_FILE_PROPERTY, file.getPath());
        return new SecPKIApi();
    }

    @Test
    void statusRequestOfTheClientIsAnsweredOverTls() throws Exception {
        TestServer.start();

        ServerStatusResponse status = client(Base64.getEncoder().encodeToString(serverCertificate())).getServerStatus();

        assertEquals(0, status.getStatusCode());
        assertEquals("OK", status.getStatusMsg());
        assertNotNull(status.getBuildLabel());
        assertFalse(status.isHasUserCertificates());
    }

    @Test
    void documentSignedOverSoapWithAnUploadedSoftKeyVerifiesAndATamperedOneDoesNot() throws Exception {
        TestServer.start();
        String sign = "welroren.secappserver.pki.PKIUserSecAppServer.reqSign";
        String verify = "welroren.secappserver.pki.PKIUserSecAppServer.reqVerifySignature";
        TestServer.licence("process." + sign + "=notifyCA,active", "process." + verify + "=notifyCA,active");
        SecPKIApi client = client(Base64.getEncoder().encodeToString(serverCertificate()), "welroren.secappserver.dataformat", "soap");
        byte[] document = "Contract of 12 December".getBytes(StandardCharsets.UTF_8);

        SignRequest signRequest = new SignRequest();
        DocumentSig toSign = new DocumentSig();
        toSign.setDocument(document);
        signRequest.setDocumentSigs(new DocumentSig[] { toSign });
        try (InputStream in = getClass().getResourceAsStream("/pki/alice.p12")) {
            signRequest.setSoftKey(in.readAllBytes());
        }
        signRequest.setSoftKeyPassword("alice-pin");
        ExtendedResponse signed = client.sign(signRequest);
        assertEquals(0, signed.getStatusCode(), signed.getStatusMsg());
        byte[] signature = signed.getDocumentSigs()[0].getSignature();

        assertTrue(verify(client, document, signature).getDocumentSigCheckResult()[0].isValid());
        byte[] tampered = "Contract of 13 December".getBytes(StandardCharsets.UTF_8);
        assertFalse(verify(client, tampered, signature).getDocumentSigCheckResult()[0].isValid());
    }

    private static ResVerifySignature verify(SecPKIApi client, byte[] document, byte[] signature) throws Exception {
        DocumentSig toVerify = new DocumentSig();
        toVerify.setDocument(document);
        toVerify.setSignature(signature);
        ReqVerifySignature request = new ReqVerifySignature();
        request.setDocumentSig(new DocumentSig[] { toVerify });
        return client.verifySignature(request);
    }

    @Test
    void serverWhoseCertificateTheClientDoesNotTrustIsRefused() throws Exception {
        TestServer.start();
        byte[] other = CertificateRulesTest.der("ca.pem");

        SecPKIApiException e = assertThrows(SecPKIApiException.class,
                () -> client(Base64.getEncoder().encodeToString(other)).getServerStatus());

        assertEquals(SecPKIApi.STATUS_NOT_SENT, e.getStatus());
    }
}

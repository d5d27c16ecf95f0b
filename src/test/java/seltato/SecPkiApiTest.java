package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Base64;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.junit.jupiter.api.Test;

import welroren.secpki.api.SecPKIApiException;

/**
 * The SecPKI protocol as the program's own client speaks it: serialized requests over TLS, to the
 * TLS listener of the started server.
 */
class SecPkiApiTest {

    /** The certificate the server's TLS listener authenticates with, as a client sees it. */
    static byte[] serverCertificate() throws Exception {
        // The trust manager accepts any certificate, so the server's certificate can be read
        // before the client trusts it.
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] { new TlsSocket.AcceptingTrustManager() }, null);
        try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket("localhost", TestServer.port("secappserver.tls.port"))) {
            // The first peer certificate is the server's own, the one the client must later trust.
            return socket.getSession().getPeerCertificates()[0].getEncoded();
        }
    }

    /** A client of the settings file, run as a client process (the system property names the file). */
    static SecPKIApi client(String trustedCertificateBase64, String... settings) throws Exception {
        Properties properties = new Properties();
        // Settings come as name and value pairs; a trailing name without a value is ignored.
        for (int i = 0; i + 1 < settings.length; i += 2) {
            properties.setProperty(settings[i], settings[i + 1]);
        }
        // These are set after the given pairs, so they override a pair of the same name.
        properties.setProperty("welroren.secappserver.0", "localhost");
        properties.setProperty("welroren.secappserverport.0", String.valueOf(TestServer.port("secappserver.tls.port")));
        properties.setProperty("secpki.trustedtlscert.base64.0", trustedCertificateBase64);
        File file = File.createTempFile("secpkiapi", ".properties");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        }
        // The system property is process-wide, so each call replaces the file that later clients
        // read. It must be set before the client is constructed.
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
        // whether user certificates are stored depends on the jobs that other tests ran before
        java.sql.Connection connection = TestServer.start().openConnection();
        try (java.sql.ResultSet rows = connection.createStatement().executeQuery("SELECT COUNT(*) FROM UserCertificate")) {
            rows.next();
            assertEquals(rows.getLong(1) > 0, status.isHasUserCertificates());
        } finally {
            TestServer.start().closeConnection(connection);
        }
    }

    @Test
    void serverWhoseCertificateTheClientDoesNotTrustIsRefused() throws Exception {
        TestServer.start();
        // A certificate other than the server's makes the TLS handshake fail, so the request is
        // never sent and the status is STATUS_NOT_SENT.
        byte[] other = CertificateRulesTest.der("ca.pem");

        SecPKIApiException e = assertThrows(SecPKIApiException.class,
                () -> client(Base64.getEncoder().encodeToString(other)).getServerStatus());

        assertEquals(SecPKIApi.STATUS_NOT_SENT, e.getStatus());
    }
}

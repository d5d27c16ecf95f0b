/*
 * Holds the setup for Apple push: a TLS client context built from a PKCS12 certificate and its
 * password, the push host, port, bundle ID and an optional proxy, and passes each send to
 * ApplePushSender. The constructor loads the context and reads the signing certificate for its
 * expiry date. It also checks, only to warn, which push service the certificate suits, and it
 * resolves the proxy from the host. send refuses to run once the certificate has expired. When a
 * send fails, it rebuilds the TLS context from the stored certificate bytes, logs the server's
 * certificate chain against the local trusted CAs, and rethrows the error.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import welroren.http.TCPHostPort;

public class ApplePushProvider
{

    /**
     * TLS context handed to every send; it is replaced by a freshly loaded one after a failed
     * send, so it does not stay fixed after construction.
     */
    private SSLContext sslContext;
    private String host;
    private int port;
    private String bundleId;
    private ApplePushSender sender;

    /**
     * Certificate bytes and password are kept so send can rebuild sslContext after an error.
     */
    private byte[] certData;
    private String certPassword;

    /**
     * Stays null when DnsResolver yields no entry, which makes the sender use no proxy; proxyUser
     * stays null unless a non-empty user name was found.
     */
    private String proxyHost;
    private int proxyPort;
    private String proxyUser;
    private String proxyPassword;
    /**
     * Expiry of the signing certificate; send stops before contacting the host once the current
     * time is past it.
     */
    private Date certValidUntil;

    public ApplePushProvider(String host, int port, byte[] certData, String certPassword, String bundleId, boolean forMac) throws StatusException
    {
        // Loaded first, so a wrong password or unreadable PKCS12 data ends construction with
        // StatusException before anything is logged.
        this.sslContext = loadSslContext(certData, certPassword);
        this.certData = certData;
        this.certPassword = certPassword;
        this.bundleId = bundleId;
        this.host = host;
        this.port = port;
        // Parse the PKCS12 data to read the push certificate
        final SoftKeyToken pkcs12File = new SoftKeyToken(new PkcsCertificateData(certData, (byte[][]) null), certPassword, AppContext.getGeneralOptions());

        // Must come after host is assigned, because the proxy lookup resolves this.host.
        loadProxySettings();

        // On older Java the sender stays null; send repeats this version test before touching it,
        // so the provider is still built but every send only logs an error.
        if (PushNotificationSettingsHandler.getJavaMajorVersion() >= 11)
        {
            sender = new ApplePushSender();
        }
        else
        {
            Logger.logWarning("Successfully loaded the Apple Push Notification Settings for " + (forMac ? "Mac" : "iOS") + " from the database but the server can't send push notification because it requires Java 11.");
        }

        Logger.logVerbose("Created Apple Push Notification Provider for " + (forMac ? "Mac" : "iOS") + " with Cert \"" + pkcs12File.getSignatureCertificate().getSubject().getName() + "\" (Valid until " + pkcs12File.getSignatureCertificate().getNotAfter() + ") on " + host + ":" + port + (this.bundleId != null ? " with BundleId " + this.bundleId : "") + (proxyHost != null ? " using proxy " + proxyHost + ":" + proxyPort + (proxyUser != null ? " with authentication" : " without authentication") : " using no proxy."));

        // Only logs warnings; a certificate for the wrong service still yields a usable provider.
        checkCertExtensions(pkcs12File.getSignatureCertificate(), host);

        certValidUntil = pkcs12File.getSignatureCertificate().getNotAfter();
    }

    /**
     * Builds a TLS context whose key managers present the client certificate from the PKCS12
     * bytes; null trust managers and a null random make SSLContext use the JVM defaults.
     */
    private static SSLContext loadSslContext(byte[] cert, String pw) throws StatusException
    {
        try
        {
            final KeyStore keyStore = KeyStore.getInstance("PKCS12");

            // The same password opens the store and, below, the private key; a null password
            // throws here and is also turned into the StatusException.
            keyStore.load(new ByteArrayInputStream(cert), pw.toCharArray());

            final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

            // init with the p12 key store
            kmf.init(keyStore, pw.toCharArray());


            // init the SSLContext
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            // use the created KeyManager array and the Java default TrustManager
            sslContext.init(kmf.getKeyManagers(), null, null);
            return sslContext;
        }
        catch (Exception e)
        {
            // Every failure, not only a wrong password, ends here, with the cause attached.
            throw new StatusException("Can't load client certificate for Apple Push Notification services. The given password is probably wrong.", e);
        }
    }

    public void send(PushMessage message) throws StatusException
    {
        // Date.after is strict, so a certificate still sends at exactly its expiry instant and is
        // refused at any later moment; the method then returns normally and callers see no
        // exception.
        if (certValidUntil != null && new Date().after(certValidUntil))
        {
            Logger.logError("Can't send a Apple Push Notification because the certificate is not valid anymore. Please create a new one and update it in the dashboard. (Current push certificate is valid until " + certValidUntil + " on " + host + ":" + port + (this.bundleId != null ? " with BundleId " + this.bundleId : ""));
            return;
        }
        // Guards the null sender left by the constructor on Java before 11.
        if (PushNotificationSettingsHandler.getJavaMajorVersion() >= 11)
        {
        try
        {

            // Passes the current sslContext, so a context reloaded after an earlier failure is
            // used from the next send on.
            sender.sendPush(host, port, message, bundleId, sslContext, proxyHost, proxyPort, proxyUser, proxyPassword);
        }
        catch (Exception e)
        {
            Logger.logWarning("There was an error sending the push notification to " + host + ":" + port + ". Will try to reload the SSLContext to fix this");

            // Replaces the context for later sends; if reloading fails, its StatusException
            // propagates in place of the original error.
            this.sslContext = loadSslContext(this.certData, this.certPassword);

            // Diagnostic only; it catches everything itself, so the original error is still
            // rethrown.
            logCertChain(host, port);

            // StatusException is the only checked exception the try block can raise, so this
            // rethrow fits the throws clause.
            throw e;
        }
        }
        else
        {
            // Nothing is thrown here; the message is dropped after logging.
            Logger.logError("Can't send push notification because current Java version is " + System.getProperty("java.version") + " but you will need at least version 11 to send push notifications to Apple devices.");
        }
    }

    /**
     * Compares the host case-insensitively with the production and sandbox push hosts and expects
     * exactly one extension with the matching object identifier; any other host is not checked,
     * and no outcome stops construction.
     */
    private static void checkCertExtensions(X509CertImpl cert, String host)
    {

        try
        {
            // Make sure the certificate is for the right push service (Sandbox / Production)
            if (host.equalsIgnoreCase("api.push.apple.com"))
            {
                final CertificateExtension[] extensions = cert.getExtensions(Asn1ObjectId.fromString("1.2.840.113635.100.6.3.2"));
                // Zero matching extensions and more than one both count as missing.
                if (extensions == null || extensions.length != 1)
                {
                    Logger.logWarning("Certificate doesn't contain extension 1.2.840.113635.100.6.3.2 for Apple Production Push Services and is probably wrong.");
                }
            }
            else if (host.equalsIgnoreCase("api.sandbox.push.apple.com"))
            {
                final CertificateExtension[] extensions = cert.getExtensions(Asn1ObjectId.fromString("1.2.840.113635.100.6.3.1"));
                if (extensions == null || extensions.length != 1)
                {
                    Logger.logWarning("Certificate doesn't contain extension 1.2.840.113635.100.6.3.1 for Apple Sandbox Push Services and is probably wrong.");
                }
            }
        }
        catch (Exception e)
        {
            // Errors while reading extensions are logged and swallowed.
            Logger.logException(e);
            Logger.logWarning("Can't check apple push cert for extensions");
        }

    }

    /**
     * Lists the JVM's default trusted CAs and reports whether any subject contains name as a
     * substring; when none does, it prints every subject with its index.
     */
    private static void logTrustedIssuers(String name) throws NoSuchAlgorithmException, KeyStoreException
    {
        final List<String> allCas = new LinkedList<>();
        boolean found = false;
        final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the JVM's default trust store.
        factory.init((KeyStore) null);

        for (TrustManager manager : factory.getTrustManagers())
        {
            if (manager instanceof X509TrustManager)
            {
                for (X509Certificate x509Certificate : ((X509TrustManager) manager).getAcceptedIssuers())
                {
                    String subjectName = x509Certificate.getSubjectX500Principal().toString();
                    allCas.add(subjectName);
                    // Plain substring match, so a short name can match several subjects, and each
                    // match is logged.
                    if (subjectName.contains(name))
                    {
                        found = true;
                        Logger.logVerbose("Found the issuer in the trusted CA certificates on this system: " + subjectName);
                    }
                }
            }
        }

        Logger.logVerbose("There are " + allCas.size() + " trusted CA certificates on this system. " + (found ? "It contains the issuer for this chain." : "It does not contain the issuer for this chain. Will print all trusted certs for debugging purposes:"));

        if (!found)
        {
            for (int i = 0; i < allCas.size(); i++)
            {
                String subjectName = allCas.get(i);
                Logger.logVerbose("Trusted CA [" + i + "]: " + subjectName);
            }
        }
    }

    /**
     * Opens a separate TLS connection to host and port, logs each certificate the server presents,
     * and checks the issuer of the last one against the local trust store.
     */
    private static void logCertChain(String host, int port)
    {
        TlsSocket socket = null;
        try
        {
            Logger.logVerbose("Will try to get the certficate chain for " + host + ":" + port + ":");
            socket = new TlsSocket(new TlsSessionCache(new BlumBlumShubRandom(new SecureRandom())), 1, 4,
                    host, port, false, host);
            final X509CertImpl[] peerCertificates = socket.getPeerCertificates();
            if (peerCertificates != null && peerCertificates.length != 0)
            {
                String name = null;
                // name is overwritten on each pass, so after the loop it holds the issuer common
                // name of the final certificate; with three certificates, that is the issuer of
                // cert 2.
                for (int i = 0; i < peerCertificates.length; i++)
                {
                    final X509CertImpl certImpl = peerCertificates[i];
                    final String subjectName = certImpl.getSubject().getName();
                    final Date notAfter = certImpl.getNotAfter();
                    final String issuerCommonName = certImpl.getIssuerCommonName();
                    final String issuerOrganization = certImpl.getIssuerOrganization();
                    Logger.logVerbose("Cert " + i + ": " + subjectName + "; Valid until: " + notAfter + "; Issuer Common Name: " + issuerCommonName + "; Issuer Org:" + issuerOrganization);
                    name = certImpl.getIssuerCommonName();
                }

                // A null issuer name on the last certificate skips the trust store check.
                if (name != null)
                {
                    logTrustedIssuers(name);
                }
            }
            else
            {
                Logger.logVerbose("PeerChainChain is null or empty");
            }
        }
        catch (Throwable e)
        {
            // Throwable is caught so this diagnostic can never replace the error that send
            // rethrows.
            Logger.logException(e);
            Logger.logWarning("Can't print cert chain for " + host + ":" + port);
        }
        finally
        {
            // socket stays null if the constructor failed, and then nothing is closed.
            if (socket != null)
            {
                try
                {
                    socket.close();
                }
                catch (Exception e)
                {
                    Logger.logException(e);
                }
            }
        }
    }

    /**
     * Takes the first TCPHostPort that DnsResolver returns for the push host as the proxy address,
     * then asks DnsResolver for that proxy's credentials; with no entry returned, the proxy fields
     * stay null.
     */
    private final void loadProxySettings()
    {
        TCPHostPort[] hostPorts = DnsResolver.resolveHostPorts(host);
        if (hostPorts != null && hostPorts.length > 0)
        {
            proxyHost = hostPorts[0].getHostName();
            proxyPort = hostPorts[0].getPort();
            // Look up the proxy credentials
            try
            {
                String[] proxyAuth = DnsResolver.resolveProxyAuth(hostPorts[0].getHostName(), hostPorts[0].getPort(), null, false);
                // An empty user name means no authentication; proxyPassword is read from the
                // second element.
                if (proxyAuth != null && !proxyAuth[0].isEmpty())
                {
                    proxyUser = proxyAuth[0];
                    proxyPassword = proxyAuth[1];
                }
            }
            catch (StatusException ex)
            {
                // A failed credential lookup leaves the proxy in use without authentication.
                Logger.logException(ex, "Apple Push Notifications: Can't get username and password for proxy");
            }
        }
    }
}

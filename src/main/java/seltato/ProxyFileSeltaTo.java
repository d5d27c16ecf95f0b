package seltato;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import welroren.http.TCPHostPort;

/**
 * Client that connects through configured HTTP proxies and signs with a soft key token.
 */
public
class ProxyFileSeltaTo
extends AbstractSecPkiClient
  implements KeyTokenInterface, HostResolver
{
  // /////////////////////////////////////////////////////////////////////////

  /** Proxies returned for every host. */
  private TCPHostPort[] proxies;

  /** Name and password per proxy. */
  private Hashtable<TCPHostPort, String[]> proxyCredentials;

  /**
   * Directory in which {@link #downloadCertificate(String)} looks for files first.
   * May be null.
   */
  private String baseDirectory;

  /** Soft token used for signing and for the signer certificates. */
  private SoftKeyToken envelope;

  // /////////////////////////////////////////////////////////////////////////

  /**
   * A client of the SecPKI servers of the options that reaches them through the given proxies,
   * reads files from the base directory and signs with the soft token.
   */
  public ProxyFileSeltaTo(welroren.secpki.api.SecPkiApiOptions options, JarArchive context,
      TlsSessionCacheHolder tlsProvider, TCPHostPort[] proxies,
      Hashtable<TCPHostPort, String[]> proxyCredentials, String baseDirectory, SoftKeyToken envelope)
  {
    super(options, context, tlsProvider);
    this.proxies = proxies;
    this.proxyCredentials = proxyCredentials;
    this.baseDirectory = baseDirectory;
    this.envelope = envelope;
    initConnectionHandler();
  }

  @Override
  public TCPHostPort[] resolveHosts(String httpsHostOrNull)
  {
    // Every host gets the same proxy list; the host argument is never looked at.
    return proxies;
  }


  @Override
  public String[] fetchLines(TCPHostPort proxyHost, String realm)
  {
    // The first element is the proxy name; a null name only logs a warning, and the array is still
    // handed back to the caller.
    String[] result = proxyCredentials.get(proxyHost);
    if (null == result[0])
      Logger.logWarning
        ("HTTP proxy asks for name and password, but none are defined in property file.");

    return result;
  }


  @Override
  public
  void sendRequest(TCPHostPort proxyHost, String realm)
  throws StatusException
  {
    // Always throws status 422, so every proxy authentication challenge ends the request as a
    // failure.
    throw new StatusException(422,
        "No or wrong password for proxy configured.");
  }


  /**
   * Reads the given file from the base directory, if it exists there,
   * otherwise via {@link SecureFileUtil}.
   */
  @Override
  public
  byte[] downloadCertificate(String userId)
  throws IOException
  {
    File file;
    // Without a base directory the name resolves against the working directory.
    if (null != baseDirectory)
      file = new File(new File(baseDirectory), userId);
    else
      file = new File(userId);

    if (file.exists())
      return FileUtil.readFile(file.getPath());


    // Reached only when no local file of that name exists.
    SecureFileUtil fileUtil = new SecureFileUtil();
    byte[] result = fileUtil.open(null, userId, false).getBytes();

    return result;
  } // end downloadCertificate.


  /**
   * Signs the given data with the soft key token.
   */
  @Override
  public byte[] signHash(byte[] hash,
      byte[] digestInfo, Digest digest, boolean verifySignature,
      boolean batchSignOnly) throws StatusException {
    return envelope.signData(hash, digestInfo, digest, verifySignature);
  } // end verifyData


  // /////////////////////////////////////////////////////////////////////

  /**
   * Returns the certificates of the soft key token.
   */
  @Override
  public X509CertImpl[] getCertificateChain()
  {
    return envelope.getAuthCertificates();
  } // end getSigners



  /**
   * Returns whether the first certificate of {@link #getSigners()} has a key id.
   */
  @Override
  public boolean hasEcKey() {
    return null != getCertificateChain()[0].getKeyId();
  }



  @Override
  protected int adjustTlsMinorVersion(int tlsMinorVersion)
  {
    // The requested TLS version is passed through unchanged.
    return tlsMinorVersion;
  }

} // end public class ProxyFileSeltaTo

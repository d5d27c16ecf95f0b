package seltato;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import welroren.common.GeneralOptions;
import welroren.common.PropertyUtil;

/**
 * Base of a key token reached through a signer process: it holds the resource JAR of the signer
 * with the settings in it, the random source of the token and the TLS session cache whose client
 * credentials the token provides. The session is cleared when the card is removed.
 */
public abstract class ProcessInfo implements SmartCardRemovalListener, TlsSessionCacheHolder, ServiceContext {

  /** Connect timeout of the TLS connections, in milliseconds. */
  private static final int CONNECT_TIMEOUT_MILLIS = 30000;

  /** Read timeout of the TLS connections, in milliseconds. */
  private static final int READ_TIMEOUT_MILLIS = 60000;

  private JarArchive archive;

  private BlumBlumShubRandom random;

  private TlsSessionCache sessionCache;

  private GeneralOptions options;

  private boolean termsAccepted;

  /**
   * Loads the resource JAR ({@link #loadJarResource()}).
   *
   * @throws StatusException if the resource JAR could not be loaded
   */
  protected ProcessInfo() throws StatusException {
    // This calls an overridable method from the constructor. An override runs before the
    // subclass's own field initializers and constructor body, so it must not rely on them. A field
    // it sets can also be overwritten by a subclass initializer.
    loadJarResource();
  }

  /**
   * Loads the resource JAR and hands it to {@link #loadArchive(JarArchive)}. The base loads none.
   *
   * @throws StatusException if the resource JAR could not be loaded
   */
  protected void loadJarResource() throws StatusException {
  }

  /**
   * @param archive the resource JAR
   */
  protected void loadArchive(JarArchive archive) {
    this.archive = archive;
  }

  /**
   * @return the resource JAR, null before it was loaded
   */
  public JarArchive getJarArchive() {
    return archive;
  }

  @Override
  public JarArchive getResourceLoader() {
    return getJarArchive();
  }

  /**
   * @return the settings of the resource JAR (secure.properties), read on first use; empty
   *         settings when the JAR has none
   */
  @Override
  public GeneralOptions getGeneralOptions() {
    // Built once, on first use. If this is called before the archive is loaded, the empty settings
    // stay even after loadArchive.
    if (null == options) {
      PropertyUtil properties = new PropertyUtil();
      byte[] data = null == archive ? null : archive.getEntry("secure.properties");
      if (null != data) {
        try {
          properties.mergeProperties(data);
        } catch (IOException ex) {
          // On a read error the settings keep what was merged so far and are cached, so the file
          // is not read again.
          Logger.logError("Could not read secure.properties of " + getResourceName() + ": " + ex.getMessage());
        }
      }
      options = new GeneralOptions(properties);
    }
    return options;
  }

  /**
   * @return a button factory whose images come from the resource JAR
   */
  @Override
  public ButtonFactory getCallbacks() {
    // A new factory is made on each call. With no archive yet, images come from the class path.
    return new ButtonFactory(ProcessingContext.of(archive));
  }

  /**
   * @return the resource JAR the images of the pages are read from
   */
  public JarArchive getImageBase() {
    return getJarArchive();
  }

  /**
   * @return true if the user accepted the terms and conditions of the service
   */
  public boolean areTermsAccepted() {
    return termsAccepted;
  }

  public void setTermsAccepted(boolean termsAccepted) {
    this.termsAccepted = termsAccepted;
  }

  public JarArchive getConnectionSettings() {
    return getJarArchive();
  }

  /**
   * @return the resource JAR the icons are read from
   */
  public JarArchive getIconDirectory() {
    return getResourceLoader();
  }

  /**
   * Lets the user choose a file and reads it.
   *
   * @param filter the accepted file name patterns, separated by ';', e.g. "*.der;*.crt"
   * @return the content of the file, null if the user cancelled
   * @throws IOException if the file could not be read
   */
  public byte[] pickFile(String filter) throws IOException {
    JFileChooser chooser = new JFileChooser();
    List<String> extensions = new ArrayList<>();
    // "*.der;*.crt" gives the extensions "der" and "crt". A pattern with no dot, or ending in a
    // dot, adds nothing.
    for (String pattern : filter.split(";")) {
      int dot = pattern.lastIndexOf('.');
      if (0 <= dot && dot < pattern.length() - 1) {
        extensions.add(pattern.substring(dot + 1).trim());
      }
    }
    // With no usable extension no filter is set, and every file is offered.
    if (!extensions.isEmpty()) {
      chooser.setFileFilter(new FileNameExtensionFilter(filter, extensions.toArray(new String[0])));
    }
    // Cancel and a dialog error both return null.
    if (JFileChooser.APPROVE_OPTION != chooser.showOpenDialog(null)) {
      return null;
    }
    return Files.readAllBytes(chooser.getSelectedFile().toPath());
  }

  /**
   * Lets the user choose where to save data and writes them there.
   *
   * @param data     the data
   * @param title    the title of the file dialog
   * @param fileName the file name proposed, may be null
   * @throws IOException if the file could not be written
   */
  public void saveFile(byte[] data, String title, String fileName) throws IOException {
    JFileChooser chooser = new JFileChooser();
    chooser.setDialogTitle(title);
    chooser.setDialogType(JFileChooser.SAVE_DIALOG);
    if (null != fileName) {
      chooser.setSelectedFile(new File(fileName));
    }
    if (JFileChooser.APPROVE_OPTION == chooser.showSaveDialog(null)) {
      // Nothing is written when the user cancels, and the caller is not told.
      SecureFileUtil.writeFileTo(chooser.getSelectedFile(), data);
    }
  }

  /**
   * Reads a file of the resource JAR.
   *
   * @param name the path of the file in the JAR
   * @return the content of the file
   * @throws IOException if the JAR is not loaded or has no such file
   */
  public byte[] loadProcessFile(String name) throws IOException {
    // A missing archive and a missing entry both end in the same IOException.
    byte[] content = null == archive ? null : archive.getEntry(name);
    if (null == content) {
      throw new IOException("No file " + name + " in " + getResourceName());
    }
    return content;
  }

  public byte[] readData(String name) throws IOException {
    return loadProcessFile(name);
  }

  /**
   * @param path the path of a file on the disk
   * @return a stream reading the file
   * @throws IOException if the file cannot be opened
   */
  public InputStream openInputStream(String path) throws IOException {
    // A relative path resolves against the working directory.
    return Files.newInputStream(new File(path).toPath());
  }

  /**
   * @return the file name of the resource JAR
   */
  protected String getResourceName() {
    return "SecSigner.jar";
  }

  /**
   * @return true if the signature key of the token can be used
   */
  public abstract boolean isSignatureAvailable();

  /**
   * @return the card of the token
   * @throws StatusException if the card cannot be accessed
   */
  public abstract SmartCard openCard() throws StatusException;

  /**
   * @return the certificate of the signature key
   * @throws StatusException if the certificate could not be read
   */
  public abstract X509CertImpl getSignatureCertificate() throws StatusException;

  /**
   * Opens the session of the token.
   *
   * @throws StatusException if the session could not be opened
   */
  public abstract void initialize() throws StatusException;

  /**
   * Sets the random source of the token and creates the TLS session cache that uses it.
   *
   * @param random the random source
   */
  protected void setRandom(BlumBlumShubRandom random) {
    this.random = random;
    // The old cache is stopped before it is replaced, so calling this again leaves no stray cache
    // running.
    if (null != sessionCache) {
      sessionCache.shutdown();
    }
    this.sessionCache = new TlsSessionCache(random);
  }

  /**
   * @return the random source of the token, null before the session was opened
   */
  public BlumBlumShubRandom getRandom() {
    return random;
  }

  /**
   * @return the TLS session cache the client credentials of the token are registered in, null
   *         before the random source was set
   */
  public TlsSessionCache getRegistry() {
    return sessionCache;
  }

  @Override
  public TlsSessionCache getSessionCache() {
    return getRegistry();
  }

  /** TLS 1.2 at most. */
  @Override
  public int getTlsVersionMajor() {
    // These are TLS version numbers as sent on the wire: 3.3 is TLS 1.2, and 3.1 would be TLS 1.0.
    return 3;
  }

  @Override
  public int getTlsVersionMinor() {
    return 3;
  }

  @Override
  public int getConnectTimeout() {
    return CONNECT_TIMEOUT_MILLIS;
  }

  @Override
  public int getReadTimeout() {
    return READ_TIMEOUT_MILLIS;
  }

  /**
   * Forgets the TLS sessions and the client credentials registered for the token.
   */
  protected void clearSession() {
    if (null != sessionCache) {
      sessionCache.clearSessions();
      // Dropping the handler forgets the client credentials. The cache itself stays usable.
      sessionCache.setHandler(null);
    }
  }

  /**
   * Clears the session.
   */
  public void resetSession() {
    clearSession();
  }

  /**
   * Clears the session and stops the TLS session cache.
   */
  public void release() {
    // Clears first, then stops. Afterwards getRegistry returns null until setRandom is called
    // again, and further calls to this method do nothing.
    clearSession();
    if (null != sessionCache) {
      sessionCache.shutdown();
      sessionCache = null;
    }
  }

  /**
   * Told when a request to the SecPKI server has been answered or has failed. The base keeps its
   * TLS sessions and credentials for the next request; a process that holds more per request
   * frees it here.
   */
  public void requestFinished() {
  }

  /**
   * A removed card ends the session.
   */
  @Override
  public void onCardRemoved() {
    // Only clears the session; the cache remains for the next card.
    resetSession();
  }
}

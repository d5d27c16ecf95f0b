package seltato;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The signing engine of the SecSigner: it holds the sign units found on the card readers or opened
 * from a soft key, the sign unit selected for signing, the attribute certificates added for the
 * signatures and the random generator of the signer. Listeners are told when the card of a sign
 * unit is removed.
 */
public class SigningEngine implements SignUnitEventListener {

  private final SecSignerApp app;

  /**
   * Notification iterates over a snapshot, so a listener may add or remove listeners inside
   * onCardRemoved without a ConcurrentModificationException.
   */
  private final List<SmartCardRemovalListener> listeners = new CopyOnWriteArrayList<>();

  /**
   * Kept as encoded bytes and parsed again on each read.
   */
  private final List<byte[]> attributeCerts = new ArrayList<>();

  private SignUnit2[] signUnits;

  /**
   * Not range-checked. An index outside signUnits makes getSelected return null, and the
   * operations that need a unit then throw "No sign unit available".
   */
  private int selectedIndex;

  private BlumBlumShubRandom random;

  /** True if the sign units were set up for sealing. */
  private boolean sealed;

  /**
   * @param app the signer application whose settings and resources are used
   */
  public SigningEngine(SecSignerApp app) {
    this.app = app;
  }

  /**
   * Creates the random generator of the signer.
   *
   * @throws StatusException if the generator cannot be seeded
   */
  public void initialize() throws StatusException {
    this.random = new BlumBlumShubRandom(new SecureRandom());
  }

  public void addListener(SmartCardRemovalListener l) {
    this.listeners.add(l);
  }

  public void removeListener(SmartCardRemovalListener l) {
    this.listeners.remove(l);
  }

  @Override
  public void onSignUnitSelected(SignUnit2 signUnit, SmartCard card, TokenListener tokenListener) {
    // The field is read once, so the null check and the loop use the same array. Units are matched
    // by identity, and an unknown unit leaves the selection unchanged.
    SignUnit2[] units = this.signUnits;
    for (int i = 0; null != units && i < units.length; ++i) {
      if (units[i] == signUnit) {
        this.selectedIndex = i;
      }
    }
  }

  @Override
  public void onCardRemoved() {
    for (SmartCardRemovalListener l : this.listeners) {
      l.onCardRemoved();
    }
  }

  /**
   * Closes the sign units; a unit that fails to close is logged and the others are closed still.
   */
  public void close() {
    // Leaves signUnits set; only release drops them. Only SignException is caught, so any other
    // exception ends the loop.
    SignUnit2[] units = this.signUnits;
    for (int i = 0; null != units && i < units.length; ++i) {
      try {
        units[i].closeSignUnit();
      } catch (SignException ex) {
        Logger.logException(ex);
      }
    }
  }

  /**
   * Closes the sign units and drops them, the listeners, the attribute certificates and the
   * random generator.
   */
  public void release() {
    close();
    this.signUnits = null;
    this.selectedIndex = 0;
    // Listeners must register again after release. getRandom returns null until initialize runs
    // again.
    this.listeners.clear();
    this.attributeCerts.clear();
    this.random = null;
  }

  /**
   * Aborts the card access of the sign units and selects the first one again.
   */
  public void reset() {
    SignUnit2[] units = this.signUnits;
    for (int i = 0; null != units && i < units.length; ++i) {
      units[i].resetCardReader();
    }
    // The units stay; only the selection moves back to the first one.
    this.selectedIndex = 0;
  }

  /**
   * @return true if sign units have been initialised
   */
  public boolean isReady() {
    // An empty array counts as not ready.
    return null != this.signUnits && this.signUnits.length > 0;
  }

  /**
   * @return the name of the card of the selected sign unit, null without one
   */
  public String getSignerName() {
    SignUnit2 unit = getSelected();
    return null == unit ? null : unit.getCardName();
  }

  /**
   * @return true if the sign units were set up for sealing
   */
  public boolean isSealed() {
    return this.sealed;
  }

  /**
   * @return true if documents can be sealed at a SecPKI server
   */
  public boolean isSealingSupported() {
    return null != this.app.getSealClient();
  }

  /**
   * @return true if the resource JAR or the loaded licence holds a licence text
   */
  public boolean hasLicence() {
    return null != this.app.getLicenceData();
  }

  /**
   * @return the signing certificate of the selected sign unit and its attribute certificates
   * @throws StatusException if no sign unit is selected or the unit has no signing certificate
   */
  public CertificateInfo[] getCertificates() throws StatusException {
    return requireSelected().collectSignatureResults(false, null);
  }

  /**
   * @return the key token of the selected sign unit, null without one
   */
  public KeyTokenInterface getKeyStore() {
    return getSelected();
  }

  /**
   * Opens a soft key (PKCS#12 with its certificates) as the only sign unit.
   *
   * @param keyData     the soft key
   * @param keyPassword the password of the soft key
   * @param callbacks   the callbacks of the sign unit
   * @param options     the progress display of the signer
   * @throws SignException if the soft key cannot be opened
   */
  public void signFile(PkcsCertificateData keyData, String keyPassword, SignUnitCallbacks callbacks, CardOptions options)
      throws SignException {
    // The soft key units replace the earlier ones, the selection starts at the first, and sealing
    // is off.
    this.signUnits = createFactory().createSoftKeySignUnits(keyData, keyPassword, callbacks, this, null, null);
    this.selectedIndex = 0;
    this.sealed = false;
  }

  /**
   * Searches the sign unit of the given card reader, or of the readers the settings name. The
   * licence must have been accepted.
   *
   * @param config            the card configuration
   * @param forSealing        true if the sign units are used for sealing
   * @param cardReader        the name of the card reader, null for the readers of the settings
   * @param licenceAccepted   whether the user accepted the licence
   * @param pseudonymAllowed  whether signing certificates with a pseudonym are accepted
   * @param eccAllowed        whether signing certificates with an elliptic curve key are accepted
   * @param allowDeprecated   whether deprecated algorithms are accepted; the card search does not
   *                          read it
   * @param optional          whether the first reader is tried without a configured name
   * @param options           the progress display of the signer
   * @param callbacks         the callbacks of the sign units
   * @param signingCallback   the signer application
   * @param keyToken          the key token of the signer application
   * @throws StatusException if the licence was not accepted or no sign unit could be built
   * @throws IOException     if the resources of the signer cannot be read
   */
  public void signData(CardConfig config, boolean forSealing, String cardReader, boolean licenceAccepted,
      boolean pseudonymAllowed, boolean eccAllowed, boolean allowDeprecated, boolean optional, CardOptions options,
      SignUnitCallbacks callbacks, SigningCallback signingCallback, KeyTokenInterface keyToken)
      throws StatusException, IOException {
    // Checked before any reader is searched, so without acceptance the earlier sign units stay as
    // they were.
    if (!licenceAccepted) {
      throw new StatusException("Licence not accepted");
    }
    ButtonSizes settings = this.app.getSettings();
    this.signUnits = createFactory().searchCardReaders(settings, config, cardReader, optional, false, 0, 0,
        settings.isAutoOcsp(), false, settings.isUsePinpad(), true, true, false, null, null, options, callbacks, this, null,
        null, null);
    // The selection always starts at the first unit found, and only that unit's certificate is
    // checked below.
    this.selectedIndex = 0;
    this.sealed = forSealing;
    try {
      checkCertificate(pseudonymAllowed, eccAllowed);
    } catch (StatusException ex) {
      // On a rejected certificate the units are closed and dropped, so isReady is false and the
      // rejected card cannot be used to sign.
      close();
      this.signUnits = null;
      throw ex;
    }
  }

  /**
   * Searches the sign units of all card readers the settings name, and of their soft keys.
   *
   * @param useSoftKeys     whether the soft keys of the settings become sign units too
   * @param optional        whether the first reader is tried without a configured name
   * @param options         the progress display of the signer
   * @param signingCallback the signer application
   * @param keyToken        the key token of the signer application
   * @throws StatusException if no sign unit could be built
   * @throws IOException     if the resources of the signer cannot be read
   */
  public void signAll(boolean useSoftKeys, boolean optional, CardOptions options, SigningCallback signingCallback,
      KeyTokenInterface keyToken) throws StatusException, IOException {
    ButtonSizes settings = this.app.getSettings();
    this.signUnits = createFactory().searchCardReaders(settings, new CardConfig(settings), null, optional,
        useSoftKeys, 0, 0, settings.isAutoOcsp(), false, settings.isUsePinpad(), true, true, false, null, null, options, null, this,
        null, null, null);
    this.selectedIndex = 0;
    this.sealed = false;
  }

  /**
   * Returns the array itself, so changes to it change the engine's sign units.
   */
  public SignUnit2[] getSignatures() {
    return this.signUnits;
  }

  /**
   * @param index index of the sign unit
   * @return the sign unit, null if there is none with that index
   */
  public SignUnit2 getSignature(int index) {
    SignUnit2[] units = this.signUnits;
    return (null == units || index < 0 || index >= units.length) ? null : units[index];
  }

  /**
   * @return the card of the selected sign unit, null without one
   */
  public SmartCard getSignatureContext() throws StatusException {
    SignUnit2 unit = getSelected();
    return null == unit ? null : unit.getCard();
  }

  /**
   * @return the signing certificate of the selected sign unit, null without one
   */
  public X509CertImpl getSignCert() throws SignException {
    SignUnit2 unit = getSelected();
    return null == unit ? null : unit.getSigningCert();
  }

  /**
   * @return the authentication certificate of the selected sign unit, null without one
   */
  public X509CertImpl getCurrentCert() throws SignException {
    SignUnit2 unit = getSelected();
    return null == unit ? null : unit.getAuthCert();
  }

  /**
   * @return the decryption certificate of the selected sign unit, null without one
   */
  public X509CertImpl getSealCert() throws SignException {
    SignUnit2 unit = getSelected();
    return null == unit ? null : unit.getDecryptCert();
  }

  /**
   * @return the first attribute certificate added, null if there is none
   */
  public AttributeCertificate getKeyInfo() throws StatusException {
    return this.attributeCerts.isEmpty() ? null : getEntryAt(0);
  }

  /**
   * Adds an attribute certificate for the signatures.
   *
   * @param certBytes the DER encoded attribute certificate
   * @throws StatusException if the bytes are no attribute certificate
   */
  public void importKey(byte[] certBytes) throws StatusException {
    // Parsing first keeps bytes that are not an attribute certificate out of the list.
    toAttributeCertificate(certBytes);
    this.attributeCerts.add(certBytes);
  }

  /**
   * @param index index of the sign unit to sign with
   */
  public void setSelectedIndex(int index) {
    this.selectedIndex = index;
  }

  public List<byte[]> getCertificateList() {
    // A new list, but holding the same byte arrays.
    return new ArrayList<>(this.attributeCerts);
  }

  public int getCertificateCount() {
    return this.attributeCerts.size();
  }

  /**
   * @param index index of the attribute certificate
   * @return the attribute certificate
   * @throws StatusException if the certificate cannot be parsed
   */
  public AttributeCertificate getEntryAt(int index) throws StatusException {
    // An index outside the list throws IndexOutOfBoundsException, not StatusException.
    return toAttributeCertificate(this.attributeCerts.get(index));
  }

  /**
   * Decrypts data with the decryption key of the selected sign unit.
   */
  public byte[] encryptBytes(byte[] data, boolean single) throws StatusException {
    return requireSelected().decryptData(data, single);
  }

  /**
   * Signs a hash with the authentication key of the selected sign unit.
   */
  public byte[] signBytes(byte[] hash, boolean single) throws StatusException {
    return requireSelected().signAuth(hash, single);
  }

  /**
   * @return the random generator, null before {@link #initialize()}
   */
  public Random getRandom() {
    return this.random;
  }

  private SignUnit2 getSelected() {
    return getSignature(this.selectedIndex);
  }

  private SignUnit2 requireSelected() throws StatusException {
    SignUnit2 unit = getSelected();
    if (null == unit) {
      throw new StatusException("No sign unit available");
    }
    return unit;
  }

  /**
   * Rejects the signing certificate of the selected sign unit if it has a pseudonym or an elliptic
   * curve key that is not accepted. A unit whose card is not read yet is not checked.
   */
  private void checkCertificate(boolean pseudonymAllowed, boolean eccAllowed) throws StatusException {
    SignUnit2 unit = getSelected();
    X509CertImpl cert = null == unit ? null : unit.getSigningCert();
    if (null == cert) {
      return;
    }
    // The key is checked before the pseudonym, so a certificate with both is rejected for its
    // elliptic curve key.
    if (!eccAllowed && null != cert.getEcPublicKey()) {
      throw new StatusException("Signing certificates with an elliptic curve key are not accepted");
    }
    if (!pseudonymAllowed && null != cert.getSubject().getPseudonym()) {
      throw new StatusException("Signing certificates with a pseudonym are not accepted");
    }
  }

  private AbstractSignUnitFactory createFactory() throws SignException {
    // A new factory is made on each call.
    return new ConfirmationDialog(this.app.getSettings(), this.app.getJarArchive(), null);
  }

  private static AttributeCertificate toAttributeCertificate(byte[] certBytes) throws StatusException {
    try {
      return new AttributeCertificate(certBytes);
    } catch (Exception ex) {
      throw new StatusException("attrCert: " + ex, ex);
    }
  }
}

package seltato;

import java.beans.PropertyVetoException;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The card side of a SecAuthenticator session ({@link AuthenticationSession}): it finds the sign
 * units of the card readers and soft keys of the session's settings, reads the certificates of the
 * selected one, signs the SecRouter's challenges with its authentication key and decrypts keys
 * with its decryption key. Listeners handed on by the session are told when a sign unit is
 * selected and when its card is removed.
 */
public class SecRouterClient implements SignUnitEventListener {

    /** Name of the file in the user directory that holds the previously used SecSign ID. */
    private static final String USER_NAME_FILE = "seltaToPrevSecSignID.txt";

    private final AuthenticationSession session;

    /**
     * Handed out by getRandom.
     */
    private final Random random = new SecureRandom();

    /**
     * Copy on write lets events be sent to the listeners while handleMessage adds another.
     */
    private final List<SignUnitEventListener> listeners = new CopyOnWriteArrayList<>();

    private SignUnit2[] signUnits;

    private SignUnit2 selected;

    private String secSignId;

    private CardSessionListener cardSession;

    /**
     * @param session the session whose settings and resources name the card readers and soft keys
     */
    public SecRouterClient(AuthenticationSession session) {
        this.session = session;
    }

    /**
     * Reads the user name stored in the user directory: the SecSign ID used last.
     *
     * @param userDirectory the user directory
     * @return the user name, null if none is stored or it cannot be read
     */
    public static String loadUserName(String userDirectory) {
        File file = new File(userDirectory, USER_NAME_FILE);
        if (!file.exists()) {
            return null;
        }
        try {
            // Returned as read, including any trailing line break.
            return new String(FileUtil.readFile(file), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure is logged and counts as no stored name.
            Logger.logError("Could not read the user name stored in " + file.getAbsolutePath() + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Adds a listener that is told when a sign unit is selected and when its card is removed.
     */
    public void handleMessage(SignUnitEventListener listener) {
        listeners.add(listener);
    }

    /**
     * Searches the sign units of the card readers and soft keys of the session's settings and
     * selects the first one that holds certificates.
     *
     * @param config          the card configuration, null for the one of the settings
     * @param mayEnterPin     whether the PIN may be entered on the reader's pin pad
     * @param userName        the SecSign ID of the user, may be null
     * @param checkSecUrl     whether the certificates are checked
     * @param forceVisibility not read by the card search
     * @param displayInfo     not read by the card search
     * @param visual          not read by the card search
     * @param showAuthError   not read by the card search
     * @param previousId      not read by the card search
     * @param options         the progress display, may be null
     * @param callbacks       the callbacks of the sign units, may be null
     * @param readerFeatures  the features of the readers, may be null
     * @param cardSession     the session that is told to go on with its card
     * @throws StatusException if no sign unit could be built
     */
    public void startLogin(CardConfig config, boolean mayEnterPin, String userName, boolean checkSecUrl,
            boolean forceVisibility, boolean displayInfo, boolean visual, boolean showAuthError, String previousId,
            CardOptions options, SignUnitCallbacks callbacks, ReaderFeatures readerFeatures,
            CardSessionListener cardSession) throws StatusException {
        SeltaToOptions settings = session.getOptions();
        this.secSignId = userName;
        this.cardSession = cardSession;
        AbstractSignUnitFactory factory = new ConfirmationDialog(settings, session.getJarArchive(), null);
        // This client is passed as the event listener, so selection and card removal reach the
        // added listeners; the pin pad is used only when both the caller and the settings allow
        // it.
        this.signUnits = factory.searchCardReaders(settings, null == config ? new CardConfig(settings) : config, null,
            true, true, 0, 0, false, false, mayEnterPin && settings.isUsePinpad(), checkSecUrl, true, false, null, null,
            options, callbacks, this, null, readerFeatures, session);
        this.selected = null;
        // The first unit with certificates wins; later ones never replace it.
        for (SignUnit2 unit : signUnits) {
            if (null == selected && unit.hasCertificates()) {
                selected = unit;
            }
        }
        // Falls back to the first unit even without certificates, e.g. an empty reader.
        if (null == selected && signUnits.length > 0) {
            selected = signUnits[0];
        }
        // Only an empty search result gets here.
        if (null == selected) {
            throw new StatusException("No card reader and no soft key configured for the login.");
        }
    }

    /**
     * Opens a soft key as the sign unit of the login.
     *
     * @param keyData       the soft key
     * @param password      the password of the soft key
     * @param algorithmName not read
     * @param pinHash       not read
     * @throws SignException if the soft key cannot be opened
     */
    public void sendAuthRequest(PkcsCertificateData keyData, String password, String algorithmName, byte[] pinHash)
            throws SignException {
        AbstractSignUnitFactory factory = new ConfirmationDialog(session.getOptions(), session.getJarArchive(), null);
        this.signUnits = factory.createSoftKeySignUnits(keyData, password, null, this, null, null);
        this.selected = signUnits[0];
    }

    @Override
    public void onSignUnitSelected(SignUnit2 signUnit, SmartCard card, TokenListener tokenListener)
            throws PropertyVetoException {
        // A selection reported by a unit replaces the one chosen in startLogin.
        this.selected = signUnit;
        for (SignUnitEventListener l : listeners) {
            l.onSignUnitSelected(signUnit, card, tokenListener);
        }
    }

    @Override
    public void onCardRemoved() {
        for (SignUnitEventListener l : listeners) {
            l.onCardRemoved();
        }
    }

    /**
     * Closes the sign units; a unit that fails to close is logged.
     */
    public void close() {
        SignUnit2[] units = this.signUnits;
        // The null check allows close before startLogin or a second close.
        for (int i = 0; null != units && i < units.length; ++i) {
            try {
                // A unit that fails to close does not stop closing the rest.
                units[i].closeSignUnit();
            } catch (SignException e) {
                Logger.logException(e);
            }
        }
        // Afterwards requireSelected throws until a new login searches again.
        this.signUnits = null;
        this.selected = null;
    }

    /**
     * @return the card of the selected sign unit
     * @throws StatusException if there is no sign unit or its card is not inserted
     */
    public SmartCard getVerifiedCard() throws StatusException {
        SmartCard card = null == selected ? null : selected.getCard();
        if (null == card) {
            throw new StatusException(MessageCatalog.getMessage(13000089));
        }
        return card;
    }

    /**
     * @return true if the selected sign unit is ready to sign
     */
    public boolean hasActiveCard() {
        return null != selected && selected.isReadyToSign();
    }

    /**
     * @return true if a card is inserted in one of the readers, or a soft key is open
     */
    public boolean isCardPresent() {
        SignUnit2[] units = this.signUnits;
        for (int i = 0; null != units && i < units.length; ++i) {
            if (null != units[i].getCard()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the SecSign ID of the login, null if none was given
     */
    public String readSecSignId() {
        return secSignId;
    }

    /**
     * @return the CA certificates above the authentication certificate of the selected sign unit
     * @throws StatusException if there is no sign unit or its certificates cannot be read
     */
    public BigTypeHolder[] listIssuerCertificates() throws StatusException {
        X509CertImpl[] chain = requireSelected().getCertificateChain();
        // Index 0 is the authentication certificate itself, so a chain of 3 gives 2 issuers; a
        // null or single chain gives none.
        int count = null == chain ? 0 : Math.max(0, chain.length - 1);
        BigTypeHolder[] issuers = new BigTypeHolder[count];
        for (int i = 0; i < count; i++) {
            issuers[i] = new BigTypeHolder(chain[i + 1]);
        }
        return issuers;
    }

    /**
     * @return the reader of the selected sign unit's card, null without one
     */
    public CardReader2 getReader() {
        SmartCard card = null == selected ? null : selected.getCard();
        return null == card ? null : card.getReader();
    }

    /**
     * Searches the card of the selected sign unit again, and lets the session go on with it.
     */
    public void resume() {
        // The card search is restarted only when the selected unit has lost its card.
        if (null != selected && null == selected.getCard()) {
            try {
                selected.startCardSearch();
            } catch (SignException e) {
                Logger.logException(e);
            }
        }
        // The session that owns this client is not told to resume itself.
        if (null != cardSession && cardSession != session) {
            cardSession.resumeCardSession();
        }
    }

    /**
     * @param index index of the sign unit
     * @return the sign unit whose PIN checks the code entered by the user
     * @throws StatusException if there is no sign unit of that index
     */
    public SignUnit2 getCodeHandler(int index) throws StatusException {
        SignUnit2[] units = this.signUnits;
        // Turns a bad index into a StatusException instead of an array index error.
        if (null == units || index < 0 || index >= units.length) {
            throw new StatusException("No sign unit " + index);
        }
        return units[index];
    }

    /**
     * Signs a challenge with the authentication key of the selected sign unit.
     */
    public byte[] signData(byte[] challenge, boolean single) throws StatusException {
        return requireSelected().signAuth(challenge, single);
    }

    public X509CertImpl getAuthCertificate() throws StatusException {
        return requireSelected().getAuthCert();
    }

    public X509CertImpl getEncryptionCertificate() throws StatusException {
        return requireSelected().getDecryptCert();
    }

    /**
     * Decrypts a key with the decryption key of the selected sign unit.
     */
    public byte[] decryptKey(byte[] encryptedKey, boolean single) throws StatusException {
        return requireSelected().decryptData(encryptedKey, single);
    }

    public Random getRandom() {
        return random;
    }

    private SignUnit2 requireSelected() throws StatusException {
        if (null == selected) {
            // Reached before startLogin or sendAuthRequest, or after close.
            throw new StatusException("No card reader or soft key has been searched for the login yet.");
        }
        return selected;
    }
}

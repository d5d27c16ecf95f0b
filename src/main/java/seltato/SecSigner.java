package seltato;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import welroren.common.PropertyUtil;

/**
 * SecSigner device functionality main class.
 * The steps beginning with allocation of an instance:
 * - calling 'isAnySignUnitAvailable' enables a check of
 *   availability/presence of at least one sign unit.
 * - calling 'initSignUnits' enables the initialization of the sign unit.
 * - call 'sign' in order to sign entities.
 * The return values queried here enable then the perform operations with the
 * initialized sign unit.
 * The release of resources should perform with call 'close' at the end.
 */

public class SecSigner implements SignerCallback, SignatureCollector,
        EvidenceView {
    
    /**
     * The wrapped SignerCore instance.
     */
    private SecSignerApp signerCore;
    
    /**
     * Cached reference to the signer's properties instance.
     */
    private ButtonSizes settings;
    
    /**
     * The parent window in which the dialogs will be shown.
     */
    private Window parentWindow;

    /**
     * The optional window listener to the parent window. It exists, if
     * the parent window was given in the constructor.
     */
    private WindowCloseListener windowListener;
    
    /**
     * <code>true</code>, if the parent window was created by this instance.
     */
    private boolean ownsParentWindow;
    
    /**
     * The JPanel to be used in this instance.
     */
    private JPanel panel;
    
    /**
     * Cached answer whether sign units are available.
     */
    private Boolean anyUnitAvailable;
    
    /**
     * The result of the user dialog if empty or cancelled.
     * Non-<code>null</code> if wait_ should terminate.
     */
    private SignResult signResult;
    
    /**
     * The result of the sign dialog.
     */
    private Flag verifyResult;
    
    /**
     * The result of the user's click in the verify dialog.
     */
    private StatusResult verifyOutcome;
    
    /**
     * The synchronization lock during processing of the endpoint.
     */
    private WaitLock waitLock =  new WaitLock();
    
    /**
     * How many Sign instances are currently active.
     */
    private static int activeInstances;
    
    /**
     * Flag that ensures that each instance can be closed only once.
     */
    private boolean closed;
    
    /**
     * Constructor.
     * The release of resources should perform with a call of close()
     * at the end. An exception will be thrown if a second instance
     * is allocated
     * (before the other is closed down).
     * @param pw context informations in which to show dialogs
     * @param pa JPanel where to show user dialog (if applicable)
     * @param pr properties for the module
     * @param ip installations path of SecSigner
     * @exception CodedException
     */
    public SecSigner(Window pw, JPanel pa, Properties pr, String ip)
            throws CodedException {
        // The slot is taken before anything else is allocated, so a second instance fails at once
        // while the first is still open.
        SecSigner.acquireInstanceSlot();
        boolean started = false;
        try {
            Logger.logInfo("SecSignerFacade.<init>"
                    + " pw=" + pw
                    + ", pa=" + pa
                    + ", pr=" + pr
                    + ", ip=" + ip);
            this.parentWindow = pw;
            this.panel = pa;
            if (null == pw) {
                Logger.logInfo("Parent window in SecSigner constructor is null."
                        + " Thus, it has to be supplied in each following method call.");
            }
            Objects.requireNonNull(pr, "properties parameter is null");
            try {
                // The core gets a cloned Properties table, so later changes to the caller's table do
                // not reach it.
                this.signerCore = new SecSignerApp((Properties) pr.clone(), ip, new RandomSource());
            } catch (StatusException x) {
                throw new CodedException(x.getStatus(), x.getMessage(), x);
            }
            this.settings = this.signerCore.getSettings();
            if (null != pw) {
                this.windowListener = new WindowCloseListener();
                pw.addWindowListener(this.windowListener);
            }
            // This runs last because it needs signerCore and settings.
            this.initialize(ip);
            started = true;
        } finally {
            if (!started) {
                if (null != this.windowListener) {
                    pw.removeWindowListener(this.windowListener);
                    this.windowListener = null;
                }
                SecSigner.releaseInstanceSlot();
            }
        }
    }
    
    /**
     * Starts the SecSigner as a program. Its window takes the documents to be signed and the
     * signatures to be verified by drag and drop; the signatures made are saved beside the
     * documents. The arguments are settings as pairs "-name value" (the program runs standalone);
     * the installation path, where SecSigner.jar and the licence file lie, is the working
     * directory (SecSigner.jar may as well be on the class path).
     */
    public static void main(String[] args) throws CodedException, IOException {
        Properties settings = new Properties();
        settings.setProperty("secsigner.standalone", "on");
        for (int i = 0; i + 1 < args.length; i += 2) {
            settings.setProperty(args[i].substring(1), args[i + 1]);
        }
        SecSigner signer = new SecSigner(null, null, settings, ".");
        // The sign units are those of the card readers and soft keys of the settings.
        signer.signerCore.signAll(true);
        // One empty record: the window waits for the documents dropped into it.
        DocumentData[] records = { new DocumentData() };
        VerifyDialogController host = signer.createVerifyHost(null, false);
        // Closing the window ends the program.
        host.getWindow().addWindowListener(signer.new WindowCloseListener());
        try {
            signer.verifyWith(host, records, false, null, false, false, false, false, true);
        } catch (CodedException e) {
            // Closing the window cancels the session.
            Logger.logInfo("SecSigner ends: " + e.getMessage());
        } finally {
            signer.close();
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
        }
    }

    /**
     * Reserves the single SecSigner instance slot, if it is not already taken.
     * @throws CodedException if the SecSigner is not available
     */

    private static synchronized void acquireInstanceSlot() throws CodedException {
        // The class is static synchronized, so the check and the increment happen as one step. At
        // most one instance per class loader is open at any time; close() frees the slot.
        if (0 < SecSigner.activeInstances) {
            throw new CodedException(MessageCatalog.getText(10600025));
        }
        SecSigner.activeInstances += 1;
    }
    
    /**
     * Signals that the SecSigner is available again.
     */
    
    private static synchronized void releaseInstanceSlot() {
        SecSigner.activeInstances -= 1;
    }
    
    /**
     * Throws an exception, if this instance is already closed.
     * @throws CodedException if the instance is closed.
     */

    private final void ensureOpen() throws CodedException {
        if (this.closed) {
            throw new CodedException(MessageCatalog.getText(10600024));
        }
    }
    
    /* ---------------------------------------------------------------------
     * Service methods
     * ---------------------------------------------------------------------
     */
    /**
     * Applies the given properties to the signer and waits for sign units
     * to become available.
     * @param p optional app properties (or <code>null</code>)
     * @param pw context informations in which to show dialogs
     * @param modal modal boolean
     * @exception CodedException
     */
    public final synchronized SignResult initSignUnits(Properties p, Window pw,
            boolean modal) throws CodedException {
        Logger.logInfo("SecSignerFacade.initSignUnits"
                + " ap=" + p
                + ", m=" + modal);
        return this.initSignUnits(p, pw, modal, true);
    }

    /**
     * Applies the given properties to the signer and waits for sign units
     * to become available.
     * @param p optional app properties (or <code>null</code>)
     * @param pw context informations in which to show dialogs
     * @param modal modal boolean
     * @param autoCheck auto check flag passed to the signer
     * @exception CodedException
     */
    public final synchronized SignResult initSignUnits(Properties p, Window pw,
            boolean modal, boolean autoCheck) throws CodedException {
        this.ensureOpen();
        Logger.logInfo("SecSignerFacade.initSignUnits"
                + " ap=" + p
                + ", m=" + modal
                + ", v=" + autoCheck);
        // The result is cleared before the dialog opens, so the wait below cannot return the
        // result of an earlier call.
        this.signResult = null;
        if ((null != p) && !p.isEmpty()) {
            this.signerCore.getSettings().applyProperties(p);
        }
        this.signerCore.setAutoCheck(autoCheck);
        SmartCardDialogFactory dialog = this.createSignUnitHost(pw, modal);
        dialog.showInit(this.signerCore, this);
        
        //wait for OK click
        synchronized (this.waitLock) {
            // This state tells cancel() to finish this wait through onCancel.
            this.waitLock.state = 0;
            // onOk or onCancel set signResult and then notify. The loop re-checks the field, so an
            // interrupt is only logged and the wait goes on.
            while (null == this.signResult) {
                try {
                    this.waitLock.wait();
                } catch (InterruptedException x) {
                    Logger.logInfo("Wait for result finished"
                            + " in initSignUnits");
                }
            }
        }
        
        // The temporary properties are withdrawn only if they were applied above. Passing null is
        // how this class undoes a call to applyProperties.
        if ((null != p) && !p.isEmpty()) {
            this.signerCore.getSettings().applyProperties((Properties) null);
        }
        // This throws if the dialog reported an error; otherwise the result is returned.
        this.signResult.checkError();
        return this.signResult;
    }
    
    /**
     * Answers whether sign units have been initialized.
     * @exception CodedException
     */
    public final boolean isAnySignUnitAvailable() throws CodedException {
        this.ensureOpen();
        Logger.logInfo("SecSignerFacade.isAnySignUnitAvailable");
        return this.signerCore.isReady();
    }
    
    /**
     * Signs the given signature records with the SecSigner dialog.
     * @param sr a list of signature records
     * @param cc certificate chain of encryption certificates
     * @param sk signature key passed from caller
     * @param sc signature certificate passed from caller
     * @param ac certificate chain of authentication certificates
     * @param p context informations in which to show dialogs
     * @param modal modal boolean
     * @param alwaysOnTop always on top boolean
     * @exception CodedException
     */
    public final synchronized void sign(DocumentData[] sr, byte[][] cc,
            byte[] sk, byte[] sc, byte[][] ac, Window p, boolean modal, boolean alwaysOnTop)
            throws CodedException {
        this.ensureOpen();
        Logger.logInfo("SecSignerFacade.sign"
                + " dts=" + (null == sr
                        ? "null"
                        : sr.length + "") + " [sr], "
                + (null == cc
                        ? "null"
                        : cc.length + "") + " [cc], "
                + (null == sk
                        ? "null"
                        : sk.length + "") + " [sk], with"
                + (null == sc
                        ? "null"
                        : sc.length + "") + " [sc], with"
                + (null == ac
                        ? "null"
                        : ac.length + "") + " [ac]");

        // A null array is treated as zero records. All checks in the first loop happen before any
        // dialog is created, so invalid input never opens a window.
        int signatureRecordCount = null == sr ? 0 : sr.length;
        boolean encrypt = null != cc;
        if (encrypt && (!this.settings.isEncryptionEnabled())) {
            throw new CodedException("Encryption is not enabled");
        }
        
        for (int i = 0; i < signatureRecordCount; i++) {
            DocumentData r = sr[i];
            if (null == r) {
                Logger.logVerbose("Signature record[" + i + "] is null");
            } else {
                int format = r.getVersion();
                Logger.logVerbose("Signature record[" + i + "]: SignatureFormatType=" + format);

                // Formats 3 and 4 cannot be combined with encryption certificates. Both cases fail
                // with status 2011.
                if (encrypt) {
                    // encryption is not allowed for format types 3 and 4
                    if (format == 3) {
                        throw new CodedException(2011, MessageCatalog.getText(94000200));
                    }
                    if (format == 4) {
                        throw new CodedException(2011, MessageCatalog.getText(94000201));
                    }
                }
                
                byte[] d = r.getContent();
                boolean hasDocument = null != d;
                // When content bytes are present, they are checked only for formats 3, 4 and 6.
                // Any other format is accepted unchecked.
                if (hasDocument) {
                    if (format == 3) {
                        if (!(StringUtils.isPdf(d))) {
                            throw new CodedException(-1, MessageCatalog.getText(94000204));
                        }
                    } else if (format == 4) {
                        if (!(StringUtils.isXml(d, null))) {
                            throw new CodedException(-1, MessageCatalog.getText(94000205));
                        }
                    } else if (format == 6) {
                        if (!(StringUtils.isTiff(d))) {
                            throw new CodedException(-1, MessageCatalog.getText(94000206));
                        }
                    }
                }

                Logger.logVerbose("Signature record[" + i + "]: document=" + (hasDocument ? d.length + " [bytes]" : "null"));

                Logger.logVerbose("Signature record[" + i + "]: documentFileName=" + r.getDigest());
                Logger.logVerbose("Signature record[" + i + "]: documentFileNameExtension=" + r.getEncoding());
                Logger.logVerbose("Signature record[" + i + "]: documentType=" + r.getSize());
                Logger.logVerbose("Signature record[" + i + "]: charset=" + r.getDescription());
                Logger.logVerbose("Signature record[" + i + "]: includeSignatureIntoPDF=" + r.getVerified());
                Logger.logVerbose("Signature record[" + i + "]: includeSignersCertificate=" + r.getSigned());
                Logger.logVerbose("Signature record[" + i + "]: documentUrl=" + r.getAlgorithm());
                Logger.logVerbose("Signature record[" + i + "]: documentStream is " + ((null == r.getStream()) ? "" : "not ") + "null");
                byte[] s = r.getSignature();
                Logger.logVerbose("Signature record[" + i + "]: signature=" + (null == s ? "null" : s.length + " [bytes]"));
                Logger.logVerbose("Signature record[" + i + "]: signatureFileName=" + r.getContentType());
                Logger.logVerbose("Signature record[" + i + "]: signatureUrl=" + r.getDocumentName());
                byte[] o = r.getHash();
                Logger.logVerbose("Signature record[" + i + "]: oldSignature=" + (null == o ? "null" : o.length + " [bytes]"));
                byte[][] e = r.getChunks();
                Logger.logVerbose("Signature record[" + i + "]: evidenceRecords=" + (null == e ? "null" : e.length + " [byte arrays]"));

                Logger.logVerbose("Signature record[" + i + "]: hashAlgorithm=" + r.getAuthor());
                Logger.logVerbose("Signature record[" + i + "]: pssPadding=" + r.isVisible());
                Logger.logVerbose("Signature record[" + i + "]: professionInfo=" + r.getIssuer());
                Logger.logVerbose("Signature record[" + i + "]: description=" + r.getSubject());
                String ns = r.getLocation();
                Logger.logVerbose("Signature record[" + i + "]: xmlDSigNameSpaceName=" + ns);
                Logger.logVerbose("Signature record[" + i + "]: signatureID=" + r.getTitle());
                Logger.logVerbose("Signature record[" + i + "]: xmlDSigReferenceUri=" + r.getSubtitle());
                String np = r.getReason();
                Logger.logVerbose("Signature record[" + i + "]: xmlDSigNodePath=" + np);
                SignatureStamp[] xt = r.getAttachments();
                Logger.logVerbose("Signature record[" + i + "]: xmlDSigTransformFilter=" + Arrays.toString(xt));
                Logger.logVerbose("Signature record[" + i + "]: pdfAnnotation=" + r.getSealer());
                
                // XML signature settings (namespace, node path or transform filter) are allowed
                // only for format 4. Setting any one of them for another format is rejected.
                if ((null == ns) && (null == np) && (null == xt)) {
                    // no XML signature settings given
                } else {
                    if (format != 4) {
                        throw new CodedException(-1, MessageCatalog.getText(94000203));
                    }
                }
            }
        }
        
        // The record limit applies only when no sign unit is present and archive mode is off.
        // Above the limit, a message is shown and status 15 is thrown. The window used must be a
        // Frame or a Dialog, because of the cast.
        if ((!this.isSignUnitAvailable()) && (!this.signerCore.isSecArchiveMode())) {
            if (signatureRecordCount > this.getSignLimit()) {
                String log = MessageCatalog.getText(90000062);
                Logger.logError(log);
                Window wnd = (null != p) ? p : this.ensureParentWindow(true);
                MessageDialog md = (wnd instanceof Frame)
                        ? new MessageDialog((Frame) wnd, log)
                        : new MessageDialog((Dialog) wnd, log);
                md.setVisible(true);
                throw new CodedException(15, log);
            }
        }
        
        // The dialog receives the arrays returned by these helpers, not the caller's own
        // references.
        byte[][] cc1 = SecSigner.cloneByteArrays(cc);
        byte[] sk1 = ByteUtils.copyBytes(sk);
        byte[] sc1 = ByteUtils.copyBytes(sc);
        byte[][] ac1 = SecSigner.cloneByteArrays(ac);
        // Without a display (a server) no window is shown: the documents are signed without one.
        SignDialogManager dialog = GraphicsEnvironment.isHeadless() ? null : this.createSignHost(p, modal, alwaysOnTop);
        // This is cleared before signing starts, so the commit wait below cannot see a result from
        // an earlier sign or verify call.
        this.verifyResult = null;
        
        // check file name exclude filter
        String excludePattern = this.signerCore.getSettings()
                .getFileNameExcludeFilter();
        FileExtensionFilter exclude = (null == excludePattern)
            ? null
            : new FileExtensionFilter(excludePattern);
        boolean checkNameFilter = (null != exclude);
        // This is true for a record whose content bytes are held in memory. Only the other records
        // get their signature written to a file after signing.
        boolean[] stillHaveStreams = new boolean[signatureRecordCount];
        for (int i = 0; i < signatureRecordCount; i++) {
            DocumentData r = sr[i];
            stillHaveStreams[i] = (null != r) && (null != r.getContent());
            if (checkNameFilter && (null != r)) {
                String filename = r.getDigest();
                if (null == filename) {
                    filename = r.getAlgorithm();
                }
                // A matching name rejects the whole call before signing begins. The name is taken
                // from getDigest first, then getAlgorithm.
                if ((null != filename) && (exclude.matchesName(filename))) {
                    throw new CodedException("File name '" + filename
                            + "' is not accepted by configuration 'welroren.filenamefilter.exclude'.");
                }
            }
        }

        try {
            if (null == dialog) {
                this.signWithoutWindow(sr, cc1, sk1, sc1, ac1);
            } else {
                dialog.startSigning(this.signerCore, this, sr, cc1, sk1, sc1, ac1);
            }
        } catch (IOException x) {
            throw new CodedException(x.getMessage(), x);
        } catch (StatusException x) {
            throw new CodedException(x.getStatus(), x.getMessage(), x);
        }
        
        for (int i = 0; i < signatureRecordCount; i++) {
            if (!stillHaveStreams[i]) {
                DocumentData r = sr[i];
                if (null == r) {
                    continue;
                }
                byte[] s = r.getSignature();
                if (null == s) {
                    continue;
                }
                // Here the name is taken from getAlgorithm first, then getDigest. Records without
                // a signature or without any name are skipped.
                String filename = r.getAlgorithm();
                if (null == filename) {
                    filename = r.getDigest();
                }
                if (null == filename) {
                    continue;
                }

                String target;
                // Formats 3, 4 and 6 append their suffix to the result of stripFileName. Format 5
                // and all other formats append their suffix to the full name, after the existing
                // extension.
                switch (r.getVersion()) {
                case 3:
                  target = PathUtils.stripFileName(filename) + this.settings.getSuffixType3();
                  break;
                case 4:
                  target = PathUtils.stripFileName(filename) + this.settings.getSuffixType4();
                  break;
                case 5:
                  target = filename + this.settings.getSuffixType5();
                  break;
                case 6:
                  target = PathUtils.stripFileName(filename) + this.settings.getSuffixType6();
                  break;
                default:
                  target = filename + this.settings.getDefaultSuffix();
                }

                // A failed write is only logged; the remaining records and the commit wait go on.
                try {
                    SecureFileUtil.writeFile(target, s);
                } catch (Exception x) {
                    Logger.logInfo("Could not write signature to '" + target
                            + "': " + x);
                }
            }
        }
        
        // wait for commit
        synchronized (this.waitLock) {
            // This state tells cancel() to finish this wait through reset, which marks the result
            // as cancelled.
            this.waitLock.state = 1;
            while (null == this.verifyResult) {
                try {
                    this.waitLock.wait();
                } catch (InterruptedException x) {
                    Logger.logInfo("Wait for result finished in sign");
                }
            }
        }
        
        // Streams are closed before the cancel check, so they are closed even when the user
        // cancelled.
        if (this.settings.isDeleteAfterSign()) {
            SecSigner.closeDocumentStreams(sr);
        }
        // A set flag comes from reset, meaning cancelled, and becomes status 602. addSignatures
        // leaves the flag clear and the method returns normally.
        if (this.verifyResult.isEnabled()) {
            throw new CodedException(602, MessageCatalog.getText(94000100));
        }
    }
    
    /**
     * Verifies (and decrypts if given) an array of parameters given in the
     * structure <code>DocumentData</code>. If the encryption certificates
     * supplied in {@code esc} is not <code>null</code>, SecSigner atempts
     * to decrypt the signature containers.
     * If in an array of signature containers, a document element is missing
     * (and given as <code>null</code>), any signature for the missing document
     * will be decrypted from the given signature container and access via the
     * {@code getDocument} method of the signature container.
     * @param sigRe signature records to verify, elements can be null where decrypted
     * @param esc encrypt signature cert (if non-null: decrypt input)
     * @param as Auto saving boolean
     * @param ofd OFD format boolean
     * @param oscpm OSCP mode boolean
     * @param pw context informations in which to show dialogs
     * @param modal modal boolean
     * @return status result  result of verification
     * @exception CodedException
     */
    public final StatusResult verify(DocumentData[] sigRe, byte[][] esc,
            boolean as, boolean ofd, boolean oscpm, Window pw, boolean modal)
            throws CodedException {
        this.ensureOpen();
        Logger.logInfo("SecSignerFacade.verify"
                + " sigReca=" + sigRe
                + ", esc=" + esc
                + ", as=" + as
                + ", ofd=" + ofd
                + ",oscpm=" + oscpm
                + ", m=" + modal);
        // Without a display (a server) the signatures are verified without a window.
        VerifyDialogController vc = GraphicsEnvironment.isHeadless() ? null : this.createVerifyHost(pw, modal);
        return this.verifyWith(vc, sigRe, false, esc, as, ofd, oscpm, false, false);
    }

    /**
     * Enables or disables the random generator of secSigner.
     * @param flag true means that random data are available
     * @exception CodedException
     */
    public final void setCollectRandom(boolean flag) throws CodedException {
        this.ensureOpen();
        Logger.logInfo("SecSignerFacade.setCollectRandom " + flag);
        this.signerCore.setAllowDeprecated(flag);
    }
    
    /**
     * Hands the given byte array to the signer's random generator.
     * @param a a byte array in which to put the bytes
     * @exception CodedException
     */
    public final void feedRandomBytes(byte[] a) throws CodedException {
        this.ensureOpen();
        Logger.logInfo("SecSignerFacade.nextRandomBytes a=" + a);
        try {
            this.signerCore.fillRandom(a);
        } catch (StatusException x) {
            throw new CodedException(x.getStatus(), x.getMessage(), x);
        }
    }
    
    /**
     * Signs a hash value passed using selected authentication key.
     * @param h hash value to sign
     * @exception CodedException
     */
    public final byte[] signWithAuthKey(byte[] h) throws CodedException {
        this.ensureOpen();
        Logger.logInfo("SecSignerFacade.signWithAuthKey of first sign unit"
                + " h=" + HexUtil.toHex(h));
        try {
            // The core gets a clone, so it cannot change the caller's array. A null hash fails
            // with a NullPointerException.
            return this.signerCore.signBytes(h.clone());
        } catch (StatusException x) {
            throw new CodedException(x.getStatus(), x.getMessage(), x);
        }
    }
    
    /**
     * returns the signature cert from active sign unit if exists.
     * The certificate is requested dynamically from SecSigner.
     * @return sign cert or <code>null</code> if no sign unit is active
     * @exception CodedException
     */
    public final byte[] getSigningCert() throws CodedException {
        this.ensureOpen();
        Logger.logInfo("SecSignerFacade.getSigningCert of first sign unit");
        try {
            X509CertImpl c = this.signerCore.getSignCert();
            return (c == null) ? null : c.getEncoded();
        } catch (Exception x) {
            Logger.logException(x);
            throw new CodedException("Cannot get signing cert: " + x);
        }
    }

    /**
     * Returns the auth cert from active sign unit if exists.
     * The certificate is requested dynamically from SecSigner.
     * @return auth cert or <code>null</code> if no sign unit is active
     * @exception CodedException
     */
    public final byte[] getAuthCert() throws CodedException {
        this.ensureOpen();
        Logger.logInfo("SecSignerFacade.getAuthCert of first sign unit");
        try {
            X509CertImpl c = this.signerCore.getCurrentCert();
            return (null == c) ? null : c.getEncoded();
        } catch (Exception x) {
            Logger.logException(x);
            throw new CodedException("Cannot get auth cert: " + x);
        }
    }

    /**
     * Returns the decrypt cert from active sign unit if exists.
     * The certificate is requested dynamically from SecSigner.
     * @return decr cert or <code>null</code> if no sign unit is active
     * @exception CodedException
     */
    public final byte[] getDecryptCert() throws CodedException {
        this.ensureOpen();
        Logger.logInfo("SecSignerFacade.getDecryptCert of first sign unit");
        try {
            X509CertImpl c = this.signerCore.getSealCert();
            return (null == c) ? null : c.getEncoded();
        } catch (Exception x) {
            Logger.logException(x);
            throw new CodedException("Cannot get decrypt cert: " + x);
        }
    }

    /**
     * Returns the attribute certificate with the given index from the
     * active sign unit.
     * @param i index of cert
     * @return certificate
     * @exception CodedException
     */
    public final byte[] getAttributeCert(int i) throws CodedException {
        this.ensureOpen();
        Logger.logInfo("SecSignerFacade.getAttributeCert i=" + i);
        try {
            // Any failure, including an index out of range, is reported as a CodedException.
            return this.signerCore.getEntryAt(i).getEncoded();
        } catch (Exception x) {
            Logger.logException(x);
            throw new CodedException("Cannot get attrib cert: " + x);
        }
    }

    /**
     * Returns the number of attribute certificates.
     * @return number of attribute certificates
     */
    public final int getAttributeCertCount() throws CodedException {
        this.ensureOpen();
        Logger.logInfo("SecSignerFacade.getAttributeCertCount");
        return this.signerCore.getCertificateCount();
    }

    /**
     * Adds an attribute certificate.
     * @param ac certificate
     * @throws CodedException
     */
    public final void addAttributeCert(byte[] ac) throws CodedException {
        this.ensureOpen();
        Logger.logInfo("SecSignerFacade.addAttributeCert + ac=" + ac);
        try {
            // The core gets a clone of the caller's array. A null certificate fails with a
            // NullPointerException.
            this.signerCore.importKey(ac.clone());
        } catch (StatusException x) {
            throw new CodedException(x.getStatus(), x.getMessage(), x);
        }
    }

    /**
     * Changes transport PIN for all active sign units.
     * If not modal dialog is its own frame, else is shown in given frame.
     * @param pw context informations in which to show dialogs
     * @param modal modal boolean
     * @exception CodedException
     */
    public final void changeTransPin(Window pw, boolean modal)
            throws CodedException {
        this.ensureOpen();
        Logger.logInfo("SecSignerFacade.changeTransPin m=" + modal);
        SmartCardDialogFactory dialog = this.createSignUnitHost(pw, modal);
        this.applyPinChange(dialog, 2);
    }
    
    /**
     * Returns version info.
     */
    public final String getVersionHash() throws CodedException {
        this.ensureOpen();
        Logger.logInfo("SecSignerFacade.getVersionHash");
        return SecSignerApp.getProductName();
    }

    /**
     * Returns version info.
     * @throws CodedException
     */
    public final String getVersion() throws CodedException {
        this.ensureOpen();
        Logger.logInfo("SecSignerFacade.getVersion");
        return SecSignerApp.getProductTitle();
    }
    
    public void cancel() {
        Logger.logWarning("SecSigner canceled.");
        // The state is set by whichever method is currently waiting, so cancel resolves exactly
        // that wait: 0 ends initSignUnits or a PIN change, 1 ends sign as cancelled, 2 ends
        // verify. The field is volatile because cancel runs on another thread, such as the AWT
        // thread of the window listener. The value stays after a wait ends, so a later cancel only
        // sets a result field, and the next method clears that field before it waits.
        switch (this.waitLock.state) {
            case 0:
                this.onCancel();
                break;
            case 1:
                this.reset();
                break;
            case 2:
                this.refreshSelection();
                break;
            default:
                String txt = "Cannot cancel SecSigner, because of an unknown wait type: " + this.waitLock.state;
                Logger.logError(txt);
        }
    }
    
    /**
     * Closing dialog and release of connection to smartcard duties.
     */
    public final void close() {
        // close can be called any number of times; only the first call does any work.
        if (this.closed) {
            return;
        }
        Logger.logInfo("SecSignerFacade.close");
        this.closed = true;
        
        // A failure here is ignored, so the listener removal, the shutdown and the slot release
        // below still happen.
        try {
            this.signerCore.closeSigner();
        } catch (Exception x) {
            // ignored
        }
        
        if (null != this.parentWindow) {
            // The listener is removed before a self-created window is disposed, so its
            // windowClosed event does not reach cancel(). For a window this instance created, the
            // listener is null, and AWT ignores a null listener.
            this.parentWindow.removeWindowListener(this.windowListener);
            this.windowListener = null;
            // Only a window created by ensureParentWindow is disposed; the caller's window is left
            // open.
            if (this.ownsParentWindow) {
                Logger.logInfo("Disposing self-created parent window. " + this.parentWindow);
                this.parentWindow.dispose();
            } else {
                Logger.logInfo("Not disposing parent frame of external app.");
            }
        }

        this.signerCore.shutdown();
        this.signerCore = null;
        this.settings = null;
        
        Logger.closeInstance();
        // The slot is freed last, so a new instance can only be built after this one has shut
        // down.
        SecSigner.releaseInstanceSlot();
    }
    
    /**
     * Adds a listener which is interested in removal from the smartcard.
     * @param l removal listener
     * @exception CodedException
     */
    public final void addSmartCardRemovalListener(SmartCardRemovalListener l)
            throws CodedException {
        this.ensureOpen();
        Logger.logInfo("SecSignerFacade.addSmartCardRemovalListener l=" + l);
        this.signerCore.addListener(l);
    }
    
    /* ---------------------------------------------------------------------
     * Common helper methods
     * ---------------------------------------------------------------------
     */
    /**
     * Creates the dialog that controls the sign unit host.
     * @param pw context informations in which to show dialogs
     * @param modal modal boolean
     */
    private final SmartCardDialogFactory createSignUnitHost(Window pw,
            boolean modal) {
        // In panel mode the dialog is shown in the caller's panel. A window is only needed as
        // owner, and a caller window that is no longer displayable is not replaced.
        if (this.hasPanel()) {
            Window wnd = (null != pw) ? pw : this.ensureParentWindow(false);
            this.signerCore.attachWindow(wnd);
            return new SmartCardDialogFactory(wnd, this.panel);
        }
        
        // A modal dialog needs an owner, so a missing or undisplayable parent is replaced by a
        // frame of its own. The owner must be a Frame or a Dialog because of the cast.
        if (modal) {
            Window wnd = (null != pw) ? pw : this.ensureParentWindow(true);
            JDialog dialog = (wnd instanceof Frame)
                    ? new JDialog((Frame) wnd, modal)
                    : new JDialog((Dialog) wnd, modal);
            // The close button does nothing, so the dialog ends only through its own callbacks.
            dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            this.signerCore.attachWindow(dialog);
            return new SmartCardDialogFactory(dialog);
        } else {
            String t = this.settings.getWindowTitle();
            JFrame frame = new JFrame(t);
            frame.toFront();
            frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            this.signerCore.attachWindow(frame);
            return new SmartCardDialogFactory(frame);
        }
    }

    /**
     * Creates the dialog that controls the sign host.
     * @param pw context informations in which to show dialogs
     * @param modal modal boolean
     * @param alwaysOnTop always on top
     */
    private final SignDialogManager createSignHost(Window pw, boolean modal,
            boolean alwaysOnTop) {
        // This follows the same three cases as createSignUnitHost. The always-on-top flag applies
        // only to the modal dialog and to the frame, not to the panel.
        if (this.hasPanel()) {
            Window wnd = (null != pw) ? pw : this.ensureParentWindow(false);
            this.signerCore.attachWindow(wnd);
            return new SignDialogManager(wnd, this.panel);
        }
        
        if (modal) {
            Window wnd = (null != pw) ? pw : this.ensureParentWindow(true);
            JDialog dialog = (wnd instanceof Frame)
                    ? new JDialog((Frame) wnd, modal)
                    : new JDialog((Dialog) wnd, modal);
            dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            dialog.setAlwaysOnTop(alwaysOnTop);
            this.signerCore.attachWindow(dialog);
            return new SignDialogManager(dialog);
        } else {
            String t = this.settings.getWindowTitle();
            JFrame frame = new JFrame(t);
            frame.toFront();
            frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            frame.setAlwaysOnTop(alwaysOnTop);
            
            this.signerCore.attachWindow(frame);
            return new SignDialogManager(frame);
        }
    }
    
    /**
     * Creates the dialog that controls the verify host.
     * @param pw context informations in which to show dialogs
     * @param modal modal boolean
     */
    private final VerifyDialogController createVerifyHost(Window pw,
            boolean modal) {
        // This follows the same three cases as createSignUnitHost, without always-on-top.
        if (this.hasPanel()) {
            Window wnd = (null != pw) ? pw : this.ensureParentWindow(false);
            this.signerCore.attachWindow(wnd);
            return new VerifyDialogController(wnd, this.panel);
        }
        
        if (modal) {
            Window wnd = (null != pw) ? pw : this.ensureParentWindow(true);
            JDialog dialog = (wnd instanceof Frame)
                    ? new JDialog((Frame) wnd, modal)
                    : new JDialog((Dialog) wnd, modal);
            
            dialog.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            
            this.signerCore.attachWindow(dialog);
            return new VerifyDialogController(dialog);
        } else {
            String t = this.settings.getWindowTitle();
            JFrame frame = new JFrame(t);
            frame.toFront();
            frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            
            this.signerCore.attachWindow(frame);
            return new VerifyDialogController(frame);
        }
    }
    
    /**
     * Initializes SecSigner (driver) itself.
     * @param ip installations path of SecSigner
     */
    private final void initialize(String ip) throws CodedException {
        try {
            // If core start-up fails, the signer is closed before the error is thrown.
            this.signerCore.initializeCore();
        } catch (StatusException x) {
            String log = this.signerCore.getText(90000002);
            this.signerCore.closeSigner();
            throw new CodedException(x.getStatus(), log + ": " + x.getMessage(), x);
        }
        Logger.logInfo(this.signerCore.getText(90000001));
        Logger.logInfo("Version: " + this.getVersion()
                + " " + this.getVersionHash());
        
        // random collection as configured
        this.setCollectRandom(this.settings.isCollectRandom());
        this.signerCore.startCatalogDownload();
        this.signerCore.applyCertStack(false);
        
        // check for licence file
        String licfile = this.signerCore.getSettings().getLicenceFilePath();
        if (!StringUtils.isBlank(licfile)) {
            try {
                byte[] lic;
                // A string that is not a URL makes the constructor throw and falls through to the
                // file branch. A valid URL whose download fails also ends in the file branch.
                try {
                    new URL(licfile);
                    Logger.logInfo("Licence file path " + licfile
                            + " is a URL.");
                    lic = new SecureFileUtil().loadUrlResource((URL) null, licfile).getBytes();
                } catch (Exception x) {
                    Logger.logInfo("Licence file path " + licfile
                            + " is not a URL and hence will be regarded as"
                            + " local file in SecSigner's installation path.");
                    File content = new File(licfile);
                    // A relative path is resolved against the installation path when one is given.
                    // An absolute path is used as it is.
                    if (!content.isAbsolute() && (null != ip)) {
                        File basePath = new File(ip);
                        content = new File(basePath, licfile);
                    }
                    
                    lic = FileUtil.readFile(content);
                }
                
                this.loadLicence(lic);
            } catch (Exception x) {
                Logger.logException(x, "Could not use the licence file '"
                        + licfile + "'");
            }
        }
        this.applyTiffSigCreation();
    }
    
    /**
     * Helper method.
     * @return <code>true</code>, if JPanel is not <code>null</code>
     */
    private final boolean hasPanel() {
        return null != this.panel;
    }
    
    /**
     * Helper method.
     * @param sm <code>true</code> to replace a parent window that is no longer displayable
     * @return a non-<code>null</code> window
     */
    private final Window ensureParentWindow(boolean sm) {
        // A caller window is replaced only when sm is true and the window is no longer
        // displayable. A self-created window is never replaced.
        if ((null != this.parentWindow) && (!this.ownsParentWindow)
                && sm && (!this.parentWindow.isDisplayable())) {
            Logger.logInfo("Replacing sWindow " + this.parentWindow);
            this.parentWindow = null;
        }
        if (null == this.parentWindow) {
            // From here on, the window belongs to this instance and close() disposes it.
            this.ownsParentWindow = true;
            this.parentWindow = new JFrame();
        }
        return this.parentWindow;
    }
    
    /**
     * Helper method.
     * @return <code>true</code> if a sign unit is available
     */
    protected final boolean isSignUnitAvailable() {
        // Sign unit availability is read once and cached for the lifetime of the instance.
        if (null == this.anyUnitAvailable) {
            this.anyUnitAvailable = this.settings.hasSignUnits();
        }
        return this.anyUnitAvailable;
    }
    
    /**
     * Helper method.
     * Passes the TIFF signature creation setting on.
     */
    private final void applyTiffSigCreation() {
        ServiceContext2.setTiffSigCreation(this.settings.isTiffSigCreationEnabled());
    }
    
    /**
     * Helper method.
     * @return the maximum number of signature records allowed without a sign unit
     */
    protected final int getSignLimit() {
        return this.settings.getMaxSignCount();
    }
    
    /**
     * Loads and reads the given bytes as licence file.
     * @throws CodedException on error
     */
    public final void loadLicence(byte[] licence) throws CodedException {
        try {
            // make sure that the licence is valid for current time
            LicenceFile lf = new LicenceFile(licence);
            java.util.Date now = new java.util.Date();
            // A licence whose date lies in the future is rejected as not yet valid.
            if (lf.getLicenceDate().after(now)) {
                throw new CodedException("Licence invalid before "
                        + lf.getLicenceDate());
            }
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            
            ZipEntry ze;
            ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(lf.getLicenceXml()));
            JarArchive gfx = null;
            while ((ze = zis.getNextEntry()) != null) {
                if (ze.isDirectory()) {
                    continue;
                }
                int i = ze.getName().lastIndexOf('/');
                // Only entries inside a folder count. For example, "a/secure.properties" gives i =
                // 1 and the name "secure.properties", while a top-level "secure.properties" gives
                // i = -1 and is skipped.
                if (0 >= i) {
                    continue;
                }
                String fn = ze.getName().substring(i + 1);
                if (fn.equalsIgnoreCase("secure.properties")) {
                    Properties p = new Properties();
                    p.load(zis);
                    this.signerCore.getSettings().applyProperties(new PropertyUtil(p));
                } else if (fn.startsWith("lizenz")) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    StreamUtils.copy(zis, baos);
                    this.signerCore.setLicenceData(baos.toByteArray());
                } else if (fn.equalsIgnoreCase("gfx.jar")) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    StreamUtils.copy(zis, baos);
                    gfx = new JarArchive(baos.toByteArray());
                }  else if (fn.equalsIgnoreCase("not-valid-after.txt")) {
                    String da = LineReader.readLine(zis);
                    java.util.Date valid;
                    try {
                        // The date is parsed with yyyy-MM-dd, so it means midnight at the start of
                        // that day. The licence is therefore already refused during the named day.
                        // An empty or unreadable line ends as a ParseException.
                        valid = format.parse(da.trim());
                    } catch (Exception x) {
                        throw new ParseException("Content of " + fn
                                + " is no valid date " + da, 0);
                    }
                    if (valid.before(now)) {
                        throw new CodedException("Licence is not valid after "
                                + valid);
                    }
                }
            }
            zis.close();
            // The graphics archive is registered only after the whole licence archive has been
            // read and every check has passed.
            if (null != gfx) {
                this.signerCore.registerFactory(new ComponentFactory(gfx,
                        this.signerCore.getLicenceBundle()));
            }
        } catch (Exception x) {
            // Every failure, whether a date check, a parse or an IO error, is reported as one
            // "Licence invalid" CodedException.
            throw new CodedException("Licence invalid: " + x.getMessage(), x);
        }
    }

    /**
     * Verifies an array of signature records.
     * @param vc the controller instance
     * @param sr signature records to verify
     * @param keep flag passed to the verify controller
     * @param cc certificates passed to the verify controller
     * @param as auto saving boolean
     * @param ofd OFD format boolean
     * @param oscpm OSCP mode boolean
     * @param tas flag passed to the verify controller
     * @param cs <code>true</code> to save the resulting files
     * @return the result of verification
     */
    private final synchronized StatusResult verifyWith(VerifyDialogController vc,
            DocumentData[] sr, boolean keep, byte[][] cc, boolean as,
            boolean ofd, boolean oscpm, boolean tas, boolean cs)
            throws CodedException {
        // Both results are cleared before the dialog opens, so neither can hold a value from an
        // earlier call.
        this.verifyOutcome = null;
        this.verifyResult = null;
        DocumentData[] sr1 = SecSigner.cloneRecords(sr);
        byte[][] pems1 = SecSigner.cloneByteArrays(cc);
        // The verify controller gets this instance only when auto saving or file saving is asked
        // for; otherwise it gets null.
        SecSigner bootstrap = (as || cs) ? this : null;
        if (null == vc) {
            this.verifyWithoutWindow(bootstrap, sr1, keep, pems1, ofd, oscpm, tas, cs);
        } else {
            vc.startVerification(this.signerCore, this, bootstrap, sr1, keep, pems1, ofd, oscpm, tas, cs);
        }
        
        // wait for button click or commit of signatures
        synchronized (this.waitLock) {
            // This state tells cancel() to finish this wait through refreshSelection.
            this.waitLock.state = 2;
            // Two kinds of result end this wait. selectEntry or refreshSelection set
            // verifyOutcome. addSignatures or reset set verifyResult, when the user signs from
            // inside the verify dialog. The loop re-checks after each wake, so a spurious wakeup
            // or an interrupt does not end the wait early.
            while ((null == this.verifyOutcome) && (null == this.verifyResult)) {
                try {
                    this.waitLock.wait();
                } catch (InterruptedException x) {
                    Logger.logInfo("Wait for result finished in verify_");
                }
            }
        }
        // The dialog worked on the clones. Their state is copied back into the caller's records
        // here, before any result is examined. This also happens when a signature result arrived
        // instead.
        SecSigner.restoreRecords(sr, sr1);
        
        // Once a signature result arrived, verification returns 9 whether it was a commit or a
        // cancel. The only other outcome is -2, for a failed save.
        if (null != this.verifyResult) {
            // a sign result arrived instead of a verify result
            if (cs) {
                DocumentData[] scs = vc.getVerifier().getCertStore();
                int storeSize = (null == scs) ? 0 : scs.length;
                boolean failed = false;
                for (int i = 0; i < storeSize; i++) {
                    DocumentData sc = scs[i];
                    // The updated signature is preferred; the original signature is written only
                    // when no update exists.
                    byte[] s = sc.getUpdatedSignature();
                    if (null == s) {
                        s = sc.getSignature();
                    }
                    String filename = sc.getAlgorithm();
                    try {
                        String target;
                        switch (sc.getVersion()) {
                        case 3:
                          target = PathUtils.stripFileName(filename) + this.settings.getSuffixType3();
                          break;
                        case 4:
                          target = PathUtils.stripFileName(filename) + this.settings.getSuffixType4();
                          break;
                        case 5:
                          target = filename + this.settings.getSuffixType5();
                          break;
                        case 6:
                          target = PathUtils.stripFileName(filename) + this.settings.getSuffixType6();
                          break;
                        default:
                          target = filename + this.settings.getDefaultSuffix();
                        }

                        SecureFileUtil.writeFile(target, s);
                    } catch (IOException x) {
                        Logger.logError("Could not save signature file: " + x);
                        failed = true;
                    }
                }
                if (failed) {
                    return new StatusResult(-2);
                }
            }
            
            return new StatusResult(9);
        }
        
        if (cs) {
            // write documents into files that do not exist yet
            int signatureRecordCount = null == sr ? 0 : sr.length;
            boolean failed = false;
            for (int i = 0; i < signatureRecordCount; i++) {
                // Records without content bytes are skipped. Every element must be non-null here.
                byte[] d = sr[i].getContent();
                if (null == d) {
                    continue;
                }
                String filename = sr[i].getAlgorithm();
                if (null == filename) {
                    filename = sr[i].getDigest();
                    if (null != filename) {
                        // Without a URL-style name, the file name is placed in the folder of the
                        // signature path. The record is skipped if that folder does not exist.
                        String path = sr[i].getDocumentName();
                        File file = (null == path) ? null : new File(path);
                        File dir = (null == file) ? null : file.getParentFile();
                        if ((null != dir) && dir.exists() && dir.isDirectory()) {
                            file = new File(dir, filename);
                        } else {
                            file = null;
                        }
                        filename = (null == file) ? null : file.getAbsolutePath();
                    }
                }
                // Existing files are never overwritten, and records with no usable name are
                // skipped. A failed write is logged and turns the result into -2, but the
                // remaining records are still written.
                if ((null == filename) || (new File(filename)).exists()) {
                    continue;
                }

                try {
                    SecureFileUtil.writeFile(filename, d);
                } catch (IOException x) {
                    Logger.logError("Could not save signature file: " + x);
                    failed = true;
                }
            }
            if (failed) {
                return new StatusResult(-2);
            }
        }
        
        // verifyOutcome is non-null here because the wait ended and verifyResult is null.
        this.verifyOutcome.checkError();
        return this.verifyOutcome;
    }
    
    /**
     * Signs the documents without a window, as the sign dialog does: all of them with the first
     * sign unit of the settings that holds a certificate (the sign units are searched again when
     * none is ready, e.g. after a verification closed them), then hands the signatures over.
     */
    private final void signWithoutWindow(DocumentData[] sr, byte[][] cc, byte[] sk, byte[] sc, byte[][] ac)
            throws StatusException, IOException {
        CardSignUnit unit = this.findReadySignUnit();
        if (null == unit) {
            this.signerCore.signAll(true);
            unit = this.findReadySignUnit();
        }
        if (null == unit) {
            throw new StatusException(MessageCatalog.getMessage(13000089));
        }
        // A task without a progress view: its progress goes to the log.
        SignatureTask task = new SignatureTask(unit, unit.getCardName(), null, null) {
            @Override
            public void updateProgress(int no) {
                Logger.logInfo("Signing document " + no + " with " + getLabel() + ".");
            }
        };
        for (DocumentData document : sr) {
            task.addDocument(document);
        }
        // The signing session signs the sign tasks of the settings.
        this.settings.setSignTasks(new SignatureTask[] { task });
        try {
            SignatureProcessManager process = new SignatureProcessManager(null);
            process.initialize(this.signerCore, this, sr, cc, sk, sc, ac);
            process.encryptAndSubmit();
        } finally {
            this.settings.setSignTasks(null);
        }
    }

    /**
     * @return the first sign unit that holds a certificate, null if there is none
     */
    private final CardSignUnit findReadySignUnit() {
        SignUnit2[] units = this.signerCore.getSignatures();
        for (int i = 0; null != units && i < units.length; i++) {
            if (units[i] instanceof CardSignUnit && units[i].hasCertificates()) {
                return (CardSignUnit) units[i];
            }
        }
        return null;
    }

    /**
     * Verifies the signatures without a window, as the verification dialogs do: the verifier
     * chooses what is to be shown, each signature is validated as its dialog shows it, and the
     * verifier reports the status of all of them.
     */
    private final void verifyWithoutWindow(SecSigner bootstrap, DocumentData[] sr, boolean keep,
            byte[][] cc, boolean ofd, boolean oscpm, boolean tas, boolean cs) {
        SignatureVerifier2 verifier = new SignatureVerifier2(null);
        verifier.initialize(this.signerCore, this, bootstrap, sr, keep, cc, oscpm, tas, cs);
        try {
            verifier.nextDialog(ofd);
            for (int i = 0; i < verifier.getAttempts(); i++) {
                verifier.setProgress(i);
                verifier.buildResult(false, false);
            }
            verifier.cancel();
        } catch (StatusException x) {
            Logger.logException(x);
            verifier.cancelWithRetry();
        }
    }

    /**
     * Changes transport PIN for all active sign units.
     * @param sf sign dialog factory
     * @param mode the mode for changemode of smartcard dialog
     * @exception CodedException
     */
    private final synchronized void applyPinChange(SmartCardDialogFactory sf, int mode)
            throws CodedException {
        this.signResult = null;
        sf.showWithMode(this.signerCore, this, mode);
        
        // wait for commit
        synchronized (this.waitLock) {
            // This state tells cancel() to finish this wait through onCancel.
            this.waitLock.state = 0;
            while (null == this.signResult) {
                try {
                    this.waitLock.wait();
                } catch (InterruptedException x) {
                    Logger.logInfo("Wait for result finished in changePin");
                }
            }
        }
        this.signResult.checkError();
    }
    
    /* ---------------------------------------------------------------------
     * Interface methods
     * ---------------------------------------------------------------------
     */
    @Override
    public final void onCancel() {
        // The result is set before notify, so the waiting loop finds it even if it was not yet
        // waiting when this call came.
        this.signResult = new SignResult();
        synchronized (this.waitLock) {
            this.waitLock.notify();
        }
    }
    
    @Override
    public void onOk(byte[] s, byte[] c, byte[] a) {
        this.signResult = new SignResult(s, c, a);
        synchronized (this.waitLock) {
            this.waitLock.notify();
        }
    }

    @Override
    public final void reset() {
        // A set flag marks signing as cancelled; sign() turns it into status 602.
        this.verifyResult = new Flag(true);
        synchronized (this.waitLock) {
            this.waitLock.notify();
        }
    }

    @Override
    public void addSignatures(List<DocumentData> sr) {
        // A clear flag marks a commit; the list passed in is not used here.
        this.verifyResult = new Flag(false);
        synchronized (this.waitLock) {
            this.waitLock.notify();
        }
    }

    @Override
    public void refreshSelection() {
        this.verifyOutcome = new StatusResult();
        synchronized (this.waitLock) {
            this.waitLock.notify();
        }
    }

    @Override
    public void selectEntry(int sel) {
        this.verifyOutcome = new StatusResult(sel);
        synchronized (this.waitLock) {
            this.waitLock.notify();
        }
    }
    
    /* ---------------------------------------------------------------------
     * Static methods
     * ---------------------------------------------------------------------
     */
    /**
     * Returns the clone of the given <code>DocumentData</code>.
     * @throws CodedException on error
     */
    private final static DocumentData[] cloneRecords(DocumentData[] rc)
            throws CodedException {
        DocumentData[] c = null;
        if (null != rc) {
            c = new DocumentData[rc.length];
            for (int i = 0; i < rc.length; i++) {
                DocumentData r = rc[i];
                // The stream is taken off the original before copy() and then set only on the
                // copy, so both share one stream object. Until restoreRecords assigns the copy
                // back, the original has no stream. Every element is dereferenced, so a null
                // element fails here.
                DocumentSource s = r.getStream();
                r.setStream((DocumentSource) null);
                c[i] = r.copy();
                c[i].setStream(s);
            }
        }
        return c;
    }
    
    /**
     * Clones the array of byte arrays.
     * @param r the read-only array to copy
     * @return the clone of r
     */
    private final static byte[][] cloneByteArrays(byte[][] r) {
        return ByteUtils.copyByteArrays(r);
    }
    
    /**
     * Sets the content of clones into records.
     * @param records modifiable sign records
     * @param clones unmodified clone
     * @exception CodedException
     */
    private final static void restoreRecords(DocumentData[] records, DocumentData[] clones)
            throws CodedException {
        if ((null == records) != (null == clones)) {
            throw new CodedException("SignatureRecord clone is null while"
                    + " original is not null or vice versa.");
        }
        if (null != records) {
            if (records.length != clones.length) {
                throw new CodedException("SignatureRecord clone's length"
                        + " differs from original length.");
            }
            // Each original record takes over the state of its clone, by index. Both arrays must
            // be non-null with equal length, as checked above.
            for (int i = 0; i < records.length; i++) {
                records[i].assignFrom(clones[i]);
            }
        }
    }

    /**
     * Closes the document streams of the given signature records.
     * @param sr signature records
     */
    private final static void closeDocumentStreams(DocumentData[] sr) {
        if (null == sr) {
            return;
        }
        for (int i = 0; i < sr.length; i++) {
            DocumentData r = sr[i];
            DocumentSource ds = (null == r) ? null : r.getStream();
            if (null != ds) {
                try {
                    ds.close();
                } catch (IOException x) {
                    Logger.logVerbose("Could not close document stream for"
                            + " siugnature container " + i + ": " + x);
                }
            }
        }
    }
    
    /**
     * Indicates what the associated SecSigner method awaits.
     */
    class WaitLock {
        
        /**
         * There are three modes.
         * <ul><li><code>0</code> means that {@link #onOk} (or {@link #onCancel}) will be invoked.</li>
         * <li><code>1</code> means that {@link #addSignatures} (or {@link #reset}) will be invoked.</li>
         * <li><code>2</code> means that {@link #selectEntry} (or {@link #refreshSelection}) will be invoked.</li></ul>
         */
        public volatile int state;
    }
    
    /**
     * Event listener for events from surrounding frame of an external application
     * rather than from a self-created dialog of SecSigner itself.
     */
    class WindowCloseListener extends WindowAdapter {

        @Override
        public void windowClosing(WindowEvent e) {
            Logger.logWarning("SecSigner canceled, because the parent window is closing.");
            // Both closing and closed events cancel the current wait. A second cancel only sets a
            // result again.
            cancel();
        }

        @Override
        public void windowClosed(WindowEvent e) {
            Logger.logWarning("SecSigner canceled, because the parent window is closed.");
            cancel();
        }
    }
}

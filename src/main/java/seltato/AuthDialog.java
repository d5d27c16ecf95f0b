package seltato;

import java.awt.BorderLayout;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JProgressBar;

import welroren.secpki.api.SecPKIApiException;
import welroren.secpki.bo.DocumentSig;
import welroren.secpki.bo.ReqSign;
import welroren.secpki.bo.ReqVerifyCertificate;
import welroren.secpki.bo.ReqVerifySignature;
import welroren.secpki.bo.ResVerifyCertificate;
import welroren.secpki.bo.ResVerifySignature;
import welroren.user.bo.Person;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserId;

/**
 * The dialog of the document signing application: it shows its pages ({@link BaseDialog}) one
 * after the other in its window, gives them the settings, the button factory and the signer, and
 * keeps the result the pages hand back. The documents are read as batches, one batch per
 * directory in the folder of the dialog.
 */
public class AuthDialog extends AbstractScreen {

    /** The window the pages are shown in. */
    private final Window window;

    /** The settings of the application. */
    private final AuthConfig config;

    /** Creates the buttons and gives the images of the pages. */
    private final ButtonFactory buttonFactory;

    /** The factory of the message dialogs. */
    private final DialogFactory dialogFactory = new DialogFactory();

    /** The panel of the signature token and the signer. */
    private PanelFactory panelFactory;

    /** The folder whose directories are the batches. */
    private File folder;

    /** The dossiers to be signed, null if none are read. */
    private DirectoryEntry[] dossiers;

    /** Whether the work of the dialog is done. */
    private boolean finished;

    /** The texts put into the messages of the pages, by their index, e.g. the document type. */
    private String[] arguments = new String[0];

    /** The pages by their name, in the order they are shown. */
    private final Map<String, BaseDialog> pages = new LinkedHashMap<>();

    private BaseDialog currentPage;

    /** The batches read last, null before they are read or after they were dropped. */
    private DocumentBatch[] batches;

    /** Index of the batch shown in the viewer. */
    private int batchIndex;

    /** The data of a signature to be compared with its document, null if none is checked. */
    private SignatureData signatureData;

    /** Whether the signature data were found consistent with the document. */
    private boolean consistent;

    /** The page the viewer starts with; negative values select a page, see the viewer. */
    private int initialPage;

    /** The purpose of the signatures. */
    private String signPurpose;

    private final Date startTime = new Date();

    /** How the names of the signature files are formed. */
    private int nameMode;

    private boolean pinCacheEnabled = true;

    /** The directory the attribute certificates are stored in, null if none is kept. */
    private File attributeCertDirectory;

    /** The client of the SecPKI server, made on first use. */
    private SecPKIApi secPkiApi;

    /** The folder the dossiers are scanned in, null until one is chosen. */
    private File scanPath;

    /** Status of the dialog's result: -1 error, -3 fatal, 0 cancel. */
    private int resultStatus;

    /** Message of the dialog's result, may be null. */
    private String resultMessage;

    /** Security ticket of the dialog's result, may be null. */
    private String securityTicket;

    /**
     * @param owner         the window the dialog is shown above, may be null
     * @param config        the settings of the application
     * @param buttonFactory the factory of the buttons of the pages
     */
    public AuthDialog(JFrame owner, AuthConfig config, ButtonFactory buttonFactory) {
        this.window = new JDialog(owner, true);
        ((JDialog) window).getContentPane().setLayout(new BorderLayout());
        this.config = config;
        this.buttonFactory = buttonFactory;
    }

    /**
     * Adds a page; the page is built here.
     *
     * @param name the name of the page
     * @param page the page
     */
    public void addPage(String name, BaseDialog page) {
        page.setDialog(this);
        page.init();
        page.initialize();
        pages.put(name, page);
    }

    /**
     * Shows the page of the given name in place of the current page.
     */
    public void showPage(String name) {
        BaseDialog page = pages.get(name);
        if (null != page) {
            showPage(page);
        }
    }

    private void showPage(BaseDialog page) {
        if (null != currentPage) {
            currentPage.onExit();
            ((JDialog) window).getContentPane().remove(currentPage);
        }
        currentPage = page;
        ((JDialog) window).getContentPane().add(page, BorderLayout.CENTER);
        window.validate();
        window.repaint();
        page.onEnter();
    }

    /**
     * Shows the page added after the current one, if there is one.
     */
    public void showNextPage() {
        List<BaseDialog> list = new ArrayList<>(pages.values());
        int index = list.indexOf(currentPage);
        if (index + 1 < list.size()) {
            showPage(list.get(index + 1));
        }
    }

    /**
     * Shows the page added before the current one, if there is one.
     */
    public void showPreviousPage() {
        List<BaseDialog> list = new ArrayList<>(pages.values());
        int index = list.indexOf(currentPage);
        if (0 < index) {
            showPage(list.get(index - 1));
        }
    }

    /**
     * @return the page shown, null before the first page is shown
     */
    public BaseDialog getCurrentPage() {
        return currentPage;
    }

    /**
     * The views of the dialog are its pages.
     */
    @Override
    public ScreenView createView(String name) {
        return pages.get(name);
    }

    public AuthDialog getConnectionPool() {
        return this;
    }

    /**
     * @return the folder the dossiers are scanned in: the one chosen, else the folder of the
     *         batches; null if there is none
     */
    public File getSavedScanPath() {
        return null != scanPath ? scanPath : folder;
    }

    /**
     * Makes the scan folder the folder of the batches.
     */
    public void storeScanPath() {
        setFolder(scanPath);
    }

    /**
     * Lets the user choose the folder the dossiers are scanned in.
     *
     * @return the folder, null if the user cancelled
     */
    public File chooseScanDirectory() {
        JFileChooser chooser = new JFileChooser(getSavedScanPath());
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (JFileChooser.APPROVE_OPTION != chooser.showOpenDialog(window)) {
            return null;
        }
        scanPath = chooser.getSelectedFile();
        return scanPath;
    }

    /**
     * Scans the folder for dossiers: each directory is one. A signed dossier is ignored; a dossier
     * without documents is flagged and counts as an error.
     *
     * @param dir the folder
     * @return the dossiers to be signed, sorted by name, with the counts of the scan
     * @throws StatusException if the folder cannot be read
     */
    public ScanResult scanDirectory(File dir) throws StatusException {
        scanPath = dir;
        File[] dirs = null == dir ? null : dir.listFiles(File::isDirectory);
        if (null == dirs) {
            throw new StatusException("Cannot read the folder " + dir);
        }
        Arrays.sort(dirs);
        ScanResult result = new ScanResult();
        for (int i = 0; i < dirs.length; i++) {
            DirectoryEntry entry = new DirectoryEntry(dirs[i], true, config.isPrefixNumbered(), dirs[i].getName());
            if (entry.isSigned()) {
                result.addIgnored(i + 1);
                continue;
            }
            File[] files = dirs[i].listFiles(File::isFile);
            long size = 0;
            for (int j = 0; null != files && j < files.length; j++) {
                size += files[j].length();
            }
            entry.setFlagged(null == files || 0 == files.length);
            result.addEntry(entry, size);
        }
        return result;
    }

    /**
     * Reads the documents of the first dossiers and makes them the dossiers to be signed.
     *
     * @param entries the dossiers found
     * @param count   how many of them are signed
     * @param poller  the page that shows the progress
     * @return the dossiers to be signed
     * @throws StatusException if a document cannot be read
     */
    public DirectoryEntry[] signDocuments(DirectoryEntry[] entries, int count, StatusPoller poller)
            throws StatusException {
        DirectoryEntry[] selected = Arrays.copyOf(entries, Math.min(count, entries.length));
        for (int i = 0; i < selected.length; i++) {
            File[] files = selected[i].getFile().listFiles(File::isFile);
            List<DocumentData> documents = new ArrayList<>();
            for (int j = 0; null != files && j < files.length; j++) {
                DocumentData page = new DocumentData();
                try {
                    page.setContent(Files.readAllBytes(files[j].toPath()));
                }
                catch (IOException e) {
                    throw new StatusException("Cannot read the file " + files[j] + ": " + e.getMessage(), e);
                }
                page.setDigest(files[j].getAbsolutePath());
                documents.add(page);
            }
            selected[i].setDocuments(documents.toArray(new DocumentData[0]));
            poller.setProgress(i + 1);
        }
        setDossiers(selected);
        return selected;
    }

    /**
     * Flags the dossiers that have no documents to be signed.
     */
    public void recheckEntries(DirectoryEntry[] entries) {
        for (DirectoryEntry entry : entries) {
            DocumentData[] documents = entry.getDocuments();
            entry.setFlagged(null == documents || 0 == documents.length);
        }
    }

    /**
     * The dialog gives its pages the settings, the factories and the pages themselves; these
     * return the dialog.
     */
    public AuthDialog getEnvironment() {
        return this;
    }

    public AuthDialog getDialogContext() {
        return this;
    }

    public AuthDialog getUiContext() {
        return this;
    }

    public AuthDialog getPageManager() {
        return this;
    }

    public AuthDialog getScreens() {
        return this;
    }

    public AuthDialog getFrameManager() {
        return this;
    }

    public AuthDialog getWindowManager() {
        return this;
    }

    public AuthDialog getApplication() {
        return this;
    }

    public AuthDialog getSettings() {
        return this;
    }

    public AuthDialog getDialogs() {
        return this;
    }

    /**
     * @return the dialog, whose window shows the progress of the pages
     */
    public AuthDialog getProgressDialog() {
        return this;
    }

    public Window getWindow() {
        return window;
    }

    public Window getMainWindow() {
        return window;
    }

    public Window getOwnerWindow() {
        return getWindow();
    }

    public AuthConfig getConfig() {
        return config;
    }

    public AuthConfig getAuthConfig() {
        return config;
    }

    public ButtonFactory getButtonFactory() {
        return buttonFactory;
    }

    public ButtonFactory getButtonStyler() {
        return buttonFactory;
    }

    public ButtonFactory getImageLoader() {
        return buttonFactory;
    }

    public ProcessingContext getProcessingContext() {
        return buttonFactory.getContext();
    }

    public DialogFactory getDialogFactory() {
        return dialogFactory;
    }

    public DialogFactory getMessageDialogs() {
        return dialogFactory;
    }

    public DialogFactory getMessageDialogFactory() {
        return getDialogFactory();
    }

    /**
     * @param panelFactory the panel of the signature token and the signer
     */
    public void setPanelFactory(PanelFactory panelFactory) {
        this.panelFactory = panelFactory;
    }

    public PanelFactory getPanelFactory() {
        return panelFactory;
    }

    public PanelFactory getSignerProvider() {
        return panelFactory;
    }

    /**
     * @param folder the folder whose directories are the batches
     */
    public void setFolder(File folder) {
        this.folder = folder;
    }

    public File getFolder() {
        return folder;
    }

    /**
     * @param arguments the texts put into the messages of the pages, by their index
     */
    public void setArguments(String[] arguments) {
        this.arguments = null == arguments ? new String[0] : arguments;
    }

    /**
     * @return the text of the given index put into the messages, "" if there is none
     */
    public String getArgument(int index) {
        return 0 <= index && index < arguments.length ? arguments[index] : "";
    }

    public String getDocumentTypeName(int index) {
        return getArgument(index);
    }

    public String getLabel(int index) {
        return getArgument(index);
    }

    public String getUnitLabel(int index) {
        return getArgument(index);
    }

    public String getPageTerm(int index) {
        return getArgument(index);
    }

    /**
     * Reads the batches: each directory of the folder is a batch, its files are the documents,
     * sorted by name.
     *
     * @param progressBar shows the directories read, may be null
     * @return the batches, sorted by the name of their directory
     * @throws StatusException if the folder cannot be read
     */
    public DocumentBatch[] loadBatches(JProgressBar progressBar) throws StatusException {
        File[] dirs = null == folder ? null : folder.listFiles(File::isDirectory);
        if (null == dirs) {
            throw new StatusException("Cannot read the folder " + folder);
        }
        Arrays.sort(dirs);
        if (null != progressBar) {
            progressBar.setMaximum(dirs.length);
        }
        DocumentBatch[] result = new DocumentBatch[dirs.length];
        for (int i = 0; i < dirs.length; i++) {
            result[i] = readBatch(dirs[i]);
            if (null != progressBar) {
                progressBar.setValue(i + 1);
            }
        }
        batches = result;
        return result;
    }

    private DocumentBatch readBatch(File dir) throws StatusException {
        File[] files = dir.listFiles(File::isFile);
        if (null == files) {
            throw new StatusException("Cannot read the directory " + dir);
        }
        Arrays.sort(files);
        List<SignedDocument> documents = new ArrayList<>();
        for (File file : files) {
            // Signatures written next to the documents are not documents of the batch.
            if (null != config.getSignatureExtension()
                    && file.getName().toLowerCase().endsWith(config.getSignatureExtension())) {
                continue;
            }
            try {
                documents.add(new SignedDocument(file.getName(), Files.readAllBytes(file.toPath())));
            }
            catch (IOException e) {
                throw new StatusException("Cannot read the file " + file + ": " + e.getMessage());
            }
        }
        DocumentBatch batch = new DocumentBatch(dir.getName(), dir, config);
        batch.setDocuments(documents.toArray(new SignedDocument[0]));
        return batch;
    }

    /**
     * @return the batch shown in the viewer, read with the others if they were not read yet
     */
    public DocumentBatch loadBatch(JProgressBar progressBar) throws StatusException {
        if (null == batches) {
            loadBatches(progressBar);
        }
        if (batchIndex < 0 || batchIndex >= batches.length) {
            throw new StatusException("No batch " + batchIndex);
        }
        return batches[batchIndex];
    }

    /**
     * @param batches the batches; null drops them
     */
    public void setBatches(DocumentBatch[] batches) {
        this.batches = batches;
    }

    /**
     * @param batchIndex index of the batch shown in the viewer
     */
    public void setBatchIndex(int batchIndex) {
        this.batchIndex = batchIndex;
    }

    /**
     * @return the name of the batch shown in the viewer, null if the batches were not read
     */
    public String getFileName() {
        return null == batches || batchIndex >= batches.length ? null : batches[batchIndex].getName();
    }

    /**
     * @param signatureData the data of a signature to be compared with its document
     */
    public void setSignatureData(SignatureData signatureData) {
        this.signatureData = signatureData;
    }

    public SignatureData getSignatureData() {
        return signatureData;
    }

    public void setConsistent(boolean consistent) {
        this.consistent = consistent;
    }

    public boolean isConsistent() {
        return consistent;
    }

    public void setInitialPage(int initialPage) {
        this.initialPage = initialPage;
    }

    public int getInitialPage() {
        return initialPage;
    }

    public void setSignPurpose(String signPurpose) {
        this.signPurpose = signPurpose;
    }

    /**
     * @return the purpose of the signatures
     * @throws StatusException if no purpose was given
     */
    public String getSignPurpose() throws StatusException {
        if (null == signPurpose) {
            throw new StatusException("No purpose of the signatures given");
        }
        return signPurpose;
    }

    public String getSignReason() throws StatusException {
        return getSignPurpose();
    }

    /**
     * @return the time the dialog was opened
     */
    public Date getStartTime() {
        return startTime;
    }

    /**
     * @return the dossiers to be signed, the directories of the folder, null if none are read
     */
    public DirectoryEntry[] getDossiers() {
        return dossiers;
    }

    public void setDossiers(DirectoryEntry[] dossiers) {
        this.dossiers = dossiers;
    }

    /**
     * Enables or disables the window of the dialog, e.g. while the pages are signed.
     */
    public void setActive(boolean active) {
        window.setEnabled(active);
    }

    /**
     * Lays out and shows the window of the dialog again after its pages changed.
     */
    public void refresh() {
        window.validate();
        window.repaint();
    }

    /**
     * Notes that the work of the dialog is done.
     */
    public void markFinished() {
        finished = true;
    }

    /**
     * @return true once the work of the dialog is done
     */
    public boolean isFinished() {
        return finished;
    }

    /**
     * Writes a line to the log of the dialog.
     */
    public void writeLog(String line) {
        Logger.logInfo(line);
    }

    /**
     * Keeps the result of the dialog.
     *
     * @param status         the status code
     * @param message        the message, may be null
     * @param securityTicket the security ticket, may be null
     */
    public void setResult(int status, String message, String securityTicket) {
        this.resultStatus = status;
        this.resultMessage = message;
        this.securityTicket = securityTicket;
    }

    public int getResultStatus() {
        return resultStatus;
    }

    public String getResultMessage() {
        return resultMessage;
    }

    public String getSecurityTicket() {
        return securityTicket;
    }

    /**
     * Signs the documents at the SecPKI server and gives each document its signature.
     *
     * @param docs the documents; the author holds the name of the hash algorithm
     * @throws DetailedException if the server refuses to sign, with its message as the detail
     * @throws StatusException   if the request cannot be sent
     */
    public void signRemotely(DocumentData[] docs) throws DetailedException, StatusException {
        DocumentSig[] sigs = new DocumentSig[docs.length];
        for (int i = 0; i < docs.length; i++) {
            sigs[i] = new DocumentSig();
            sigs[i].setDocument(docs[i].getContent());
            sigs[i].setDescription(docs[i].getDigest());
            sigs[i].setDocHashAlgName(docs[i].getAuthor());
        }
        ReqSign request = new ReqSign();
        request.setDocumentSigs(sigs);
        ExtendedResponse response;
        try {
            response = getSecPkiApi().sign(request);
        }
        catch (SecPKIApiException e) {
            throw new StatusException(e.getStatus(), e.getMessage(), e);
        }
        if (0 != response.getStatusCode()) {
            throw new DetailedException("Signature at SecPKI failed: " + response.getStatusCode(),
                    response.getStatusMsg());
        }
        DocumentSig[] results = response.getResults();
        for (int i = 0; i < docs.length && i < results.length; i++) {
            docs[i].setSignature(results[i].getSignature());
        }
    }

    /**
     * Verifies the signatures of the documents of the batches at the SecPKI server.
     *
     * @param batches               the batches, their documents signed
     * @param checkPermissionToSign whether the server checks the signer's permission to sign
     * @throws StatusException   if the request cannot be sent or the server answers an error
     * @throws SeltaToException  if a signature is not valid
     */
    public void verifySignatures(DocumentBatch[] batches, boolean checkPermissionToSign)
            throws StatusException, SeltaToException {
        List<DocumentSig> sigs = new ArrayList<>();
        for (DocumentBatch batch : batches) {
            for (SignedDocument document : batch.getDocuments()) {
                sigs.add(document.getDocumentSig());
            }
        }
        ReqVerifySignature request = new ReqVerifySignature();
        request.setDocumentSig(sigs.toArray(new DocumentSig[0]));
        request.setCheckPermissionToSign(checkPermissionToSign);
        ResVerifySignature response;
        try {
            response = getSecPkiApi().verifySignature(request);
        }
        catch (SecPKIApiException e) {
            throw new StatusException(e.getStatus(), e.getMessage(), e);
        }
        if (0 != response.getStatusCode()) {
            throw new StatusException(response.getStatusCode(), response.getStatusMsg());
        }
        if (!response.getValid()) {
            throw new SeltaToException("Signature verification at SecPKI failed.");
        }
    }

    /**
     * Verifies the certificate at the SecPKI server.
     *
     * @param cert the certificate
     * @return the answer of the server with the result of the check
     * @throws StatusException if the request cannot be sent
     */
    public ResVerifyCertificate verifyCertificate(X509CertImpl cert) throws StatusException {
        ReqVerifyCertificate request = new ReqVerifyCertificate();
        request.setCertificate(null == cert ? null : cert.getEncoded());
        try {
            return getSecPkiApi().verifyCertificate(request);
        }
        catch (SecPKIApiException e) {
            throw new StatusException(e.getStatus(), e.getMessage(), e);
        }
    }

    /**
     * Adds the user at the SecPKI server with the signature, encryption and authentication
     * certificates of the user id (types 1, 2 and 4) and the name of its person.
     *
     * @param userId the user id with its certificates and person
     * @return the answer of the server
     * @throws StatusException if the request cannot be sent
     */
    public UserPinResponse addUser(UserId userId) throws StatusException {
        UserCertificateRequest2 request = new UserCertificateRequest2();
        request.setGeneratePin(false);
        if (null != userId.getUserCertificates()) {
            for (UserCertificate cert : userId.getUserCertificates()) {
                long type = null == cert.getCertificateTypeId() ? 0L : cert.getCertificateTypeId();
                if (1L == type) {
                    request.setSignatureCertificate(cert.getCertificate());
                }
                else if (2L == type) {
                    request.setEncryptionCertificate(cert.getCertificate());
                }
                else if (4L == type) {
                    request.setAuthenticationCertificate(cert.getCertificate());
                }
            }
        }
        List<NamedPair> attributes = new ArrayList<>();
        attributes.add(new NamedPair("UserStatus", "active"));
        Person person = userId.getPerson();
        if (null != person && !StringUtils.isEmpty(person.getFirstName())) {
            attributes.add(new NamedPair("Vorname", person.getFirstName()));
        }
        if (null != person && !StringUtils.isEmpty(person.getLastName())) {
            attributes.add(new NamedPair("Nachname", person.getLastName()));
        }
        request.setAttributes(attributes.toArray(new NamedPair[0]));
        try {
            return getSecPkiApi().insertUser(request);
        }
        catch (SecPKIApiException e) {
            throw new StatusException(e.getStatus(), e.getMessage(), e);
        }
    }

    /**
     * @return the client of the SecPKI server, made on first use from the SecPKI API properties
     */
    private SecPKIApi getSecPkiApi() throws SecPKIApiException {
        if (null == secPkiApi) {
            secPkiApi = new SecPKIApi();
        }
        return secPkiApi;
    }

    /**
     * Confirms that the documents of the batch shown were viewed as the settings require and
     * shows the next page.
     *
     * @throws StatusException if the batch cannot be read or more documents must be viewed
     */
    public void confirmConsistency() throws StatusException {
        DocumentBatch batch = loadBatch(null);
        if (!batch.isFinished()) {
            // Selects the document to be viewed next.
            batch.getNextIndex();
            throw new StatusException("More documents of " + batch.getName() + " must be viewed");
        }
        consistent = true;
        showNextPage();
    }

    /**
     * Starts the viewing again: the batches are read again, so no document counts as viewed, and
     * the first page is shown.
     *
     * @param owner the window the dialog was shown from
     */
    public void startConfirmation(Window owner) {
        batches = null;
        consistent = false;
        if (null != owner && owner != window) {
            window.setLocationRelativeTo(owner);
        }
        if (!pages.isEmpty()) {
            showPage(pages.values().iterator().next());
        }
    }

    /**
     * Shows the document with the program the system opens files of its type with.
     *
     * @param fileName the name of the document, whose extension gives its type
     * @param data     the document
     * @throws IOException if the document cannot be written or opened
     */
    public void showDocumentExternally(String fileName, byte[] data) throws IOException {
        File dir = Files.createTempDirectory("doc").toFile();
        File file = new File(dir, new File(fileName).getName());
        Files.write(file.toPath(), data);
        file.deleteOnExit();
        dir.deleteOnExit();
        java.awt.Desktop.getDesktop().open(file);
    }

    /**
     * @param attributeCertDirectory the directory the attribute certificates are stored in
     */
    public void setAttributeCertDirectory(File attributeCertDirectory) {
        this.attributeCertDirectory = attributeCertDirectory;
    }

    /**
     * Stores the attribute certificate in the directory of the attribute certificates, named
     * after the serial number of the certificate it belongs to.
     *
     * @throws StatusException if no directory is set or the file cannot be written
     */
    public void storeAttributeCert(AttributeCertificate attrCert) throws StatusException {
        if (null == attributeCertDirectory) {
            throw new StatusException("No directory for the attribute certificates");
        }
        File file = new File(attributeCertDirectory, attrCert.getBaseCertSerialNumber().toString(16) + ".atz");
        try {
            Files.write(file.toPath(), attrCert.getEncoded());
        }
        catch (IOException e) {
            throw new StatusException("Cannot write " + file + ": " + e.getMessage(), e);
        }
    }

    /**
     * @param cert the certificate the attribute certificate belongs to
     * @return the stored attribute certificate of the given certificate, null if there is none
     * @throws StatusException if a stored attribute certificate cannot be read
     */
    public AttributeCertificate findAttributeCert(X509CertImpl cert) throws StatusException {
        if (null == cert || null == attributeCertDirectory) {
            return null;
        }
        File file = new File(attributeCertDirectory, cert.getSerialNumber().toString(16) + ".atz");
        if (!file.isFile()) {
            return null;
        }
        try {
            AttributeCertificate attrCert = new AttributeCertificate(Files.readAllBytes(file.toPath()));
            return cert.getSerialNumber().equals(attrCert.getBaseCertSerialNumber()) ? attrCert : null;
        }
        catch (IOException | java.text.ParseException e) {
            throw new StatusException("Cannot read " + file + ": " + e.getMessage(), e);
        }
    }

    /**
     * @param nameMode how the names of the signature files are formed, see
     *                 {@link SignedFileNames#buildOutputFileName}
     */
    public void setOverwriteMode(int nameMode) {
        this.nameMode = nameMode;
    }

    public int getOverwriteMode() {
        return nameMode;
    }

    public String getSigFileExtension() {
        return config.getSignatureExtension();
    }

    public String getPdfSigFileExtension() {
        return config.getPdfExtension();
    }

    public String getTiffSigFileExtension() {
        return config.getTiffExtension();
    }

    /**
     * @param pinCacheEnabled false while the PIN of the token must be entered for each signature
     */
    public void setPinCacheEnabled(boolean pinCacheEnabled) {
        this.pinCacheEnabled = pinCacheEnabled;
    }

    public boolean isPinCacheEnabled() {
        return pinCacheEnabled;
    }

    /**
     * Writes the check of the archive hashes: one line per document, its description, "=" and
     * "OK" if the hash kept with the document equals the archive hash computed before signing,
     * else "ERROR".
     *
     * @param file         the file to write
     * @param auxData      the hashes kept with the documents, by document
     * @param archiveHashes the archive hashes computed before signing, by document
     * @param descriptions the descriptions of the documents, by document
     * @throws IOException if the file cannot be written
     */
    public void writeHashCheck(File file, List<byte[]> auxData, List<byte[]> archiveHashes,
            List<String> descriptions) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < descriptions.size(); i++) {
            boolean ok = null != auxData.get(i) && Arrays.equals(auxData.get(i), archiveHashes.get(i));
            sb.append(descriptions.get(i)).append('=').append(ok ? "OK" : "ERROR").append(System.lineSeparator());
        }
        Files.write(file.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @return the name of the file without its extension; a dot at the start is kept
     */
    public static String getBaseName(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return 0 < dot ? fileName.substring(0, dot) : fileName;
    }

    public static String stripExtension(String fileName) {
        return getBaseName(fileName);
    }
}

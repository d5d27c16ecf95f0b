/*
 * Prepares, runs and finishes a batch signing job on a white Swing status page. startSigning loads
 * the document batches and turns every page into a DocumentData entry, putting an optional
 * checksum protocol entry ahead of each batch's pages. It then fills in the entry count and
 * estimated duration, and may autostart. startBatchSigning hands the entries either to a local
 * CryptoFacade on a SignerThread or to remote signing on a SignTask, and both start a PostSignTask
 * on success. PostSignTask reloads the batches, copies signatures back by position, optionally
 * verifies them and writes the result files. Configuration flags, pagesToBeSigned and
 * signingStarted are instance fields shared by all these steps.
 */
package seltato;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

public class MassSignPanel extends StatusPage
{
    /**
     * Swapped with defaultCursor while batches load and while PostSignTask runs; showResult and
     * the end of PostSignTask set the default cursor again.
     */
    private Cursor waitCursor    = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
    private Cursor defaultCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
    /**
     * Read from the auth dialog in startSigning, shown in summaryArea and written as the
     * signaturzweck line of every protocol entry.
     */
    private String signPurpose;
    /**
     * Flat array of the entries of all batches in batch order, with each batch's protocol entry
     * (when enabled) ahead of its pages. PostSignTask walks it by index on that assumption.
     * startSigning throws IllegalStateException while it is still set, so it has to be cleared
     * first, which happens at the end of PostSignTask or when no batches were found.
     */
    private DocumentData[] pagesToBeSigned;
    // Whether a signature protocol file is written for each batch.
    private boolean unixNewlines;
    /**
     * When set, PostSignTask replaces each document's signature with its SHA-256 archive hash and
     * names each batch output file name + ".sha256".
     */
    private boolean returnDocHash;
    /**
     * When set, PostSignTask replaces a document's signature with its data hash wherever a data
     * hash exists.
     */
    private boolean returnAugmentedSig;
    /**
     * Enables writing a page's OCSP response next to its output as a .ors file.
     */
    private boolean writeOrsFile;
    /**
     * Configured hash algorithm name; goes into the hashverfahren line of the protocol and into
     * the author field of every page entry.
     */
    private String hashAlgorithm;
    /**
     * Read from configuration in startSigning. After a local signing error it decides whether a
     * dialog is shown and whether a wrong PIN restarts the page or ends in a status page error.
     */
    private boolean canRetry;
    /**
     * When set, SignerThread switches the auth dialog's PIN cache off for the signing call and
     * back on in its finally block.
     */
    private boolean pinCachedDuringSign;
    /**
     * Selects the extra catalog text that showErrorDialog puts into its heading.
     */
    private boolean showDetails;
    /**
     * Guard against a second start; set by startBatchSigning and cleared only by showResult.
     */
    private boolean signingStarted;

    private JLabel titleLabel = new JLabel();
    private JLabel documentLabel = new JLabel();
    private JPanel inputPanel = new JPanel();
    private TitledBorder inputBorder, fileNameBorder, resultBorder;
    private JLabel fileCountLabel = new JLabel();
    private JLabel countLabel = new JLabel();
    private JLabel massSigLabel = new JLabel();
    private JPanel listPanel = new JPanel();
    private ImageButton startButton = new ImageButton();
    private JLabel durationLabel = new JLabel();
    private TitledBorder listBorder;
    private JLabel infoLabel = new JLabel();
    private MultiLineLabel summaryArea = new MultiLineLabel();
    private JLabel elapsedLabel = new JLabel();
    private JLabel signerLabel = new JLabel();
    private JLabel dateLabel = new JLabel();
    private JLabel hashLabel = new JLabel();
    private JLabel statusLabel2 = new JLabel();
    private JProgressBar signProgressBar = new JProgressBar();
    private JProgressBar docProgressBar = new JProgressBar();
    private JPanel resultPanel = new JPanel();
    private JLabel statusText = new JLabel();
    private JLabel resultTitleLabel = new JLabel();

    public MassSignPanel() {
    }

    @Override
    public void initialize() {
        buildLayout();
    }

    /**
     * Takes care of setting up all visual components of the panel.
     */
    private final void buildLayout() {
        // The page stacks its bordered panels vertically. Inside each panel the components are
        // placed with absolute bounds, because those panels use a null layout.
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        super.setCustomLayout(true);

        inputBorder = new TitledBorder(
              BorderFactory.createLineBorder(Color.lightGray,1),
            AbstractScreen. getMessageText(24020001));
        inputBorder.setTitleFont(new Font("Dialog", 0, 14));

        fileNameBorder = new TitledBorder(
                BorderFactory.createLineBorder(Color.lightGray,1),
                getAuthDialog().getDocumentTypeName(0));
        fileNameBorder.setTitleFont(new Font("Dialog", 0, 14));

        listBorder = new TitledBorder(
                BorderFactory.createLineBorder(Color.lightGray,1),
                AbstractScreen.getMessageText(24020003));
        listBorder.setTitleFont(new Font("Dialog", 0, 14));


        resultBorder = new TitledBorder(
              BorderFactory.createLineBorder(Color.lightGray,1),
            AbstractScreen. getMessageText(24020016));
        resultBorder.setTitleFont(new Font("Dialog", 0, 14));

        this.setBackground(Color.white);

        listPanel.add(massSigLabel, null);
        listPanel.add(fileCountLabel, null);
        listPanel.add(durationLabel, null);
        listPanel.add(startButton, null);
        listPanel.add(countLabel, null);
        listPanel.add(summaryArea, null);
        listPanel.add(infoLabel, null);
        listPanel.setBorder(listBorder);
        listPanel.setBackground(Color.white);
        // Minimum, preferred and maximum height are all 165 and the maximum width is unbounded, so
        // BoxLayout stretches the panel sideways but never changes its height; the other two
        // panels follow the same pattern.
        listPanel.setBounds(new Rectangle(7, 41, 795, 165));
        listPanel.setMinimumSize(new Dimension(795, 165));
        listPanel.setPreferredSize(new Dimension(795, 165));
        listPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 165));
        // With a null layout every child must carry its own setBounds, as the labels below do.
        listPanel.setLayout(null);

        this.add(listPanel, null);

        titleLabel.setForeground(Color.black);
        titleLabel.setBorder(null);
        titleLabel.setOpaque(false);
        titleLabel.setRequestFocusEnabled(true);
        titleLabel.setIconTextGap(4);
        titleLabel.setText(AbstractScreen.getMessageText(24020004));
        titleLabel.setBounds(new Rectangle(22, 57, 172, 20));
        titleLabel.setFont(new Font("Dialog", 0, 14));

        documentLabel.setForeground(Color.black);
        documentLabel.setBorder(null);
        documentLabel.setOpaque(false);
        documentLabel.setRequestFocusEnabled(true);
        documentLabel.setIconTextGap(4);
        documentLabel.setText(AbstractScreen.getMessageText(24020006));
        documentLabel.setBounds(new Rectangle(22, 27, 172, 20));
        documentLabel.setFont(new Font("Dialog", 0, 14));

        inputPanel.setLayout(null);
        inputPanel.setMinimumSize(new Dimension(795, 161));
        inputPanel.setPreferredSize(new Dimension(795, 161));
        inputPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 161));
        inputPanel.setBackground(Color.white);
        inputPanel.setBorder(inputBorder);

        fileCountLabel.setForeground(Color.black);
        fileCountLabel.setBorder(null);
        fileCountLabel.setOpaque(false);
        fileCountLabel.setRequestFocusEnabled(true);
        fileCountLabel.setIconTextGap(4);
        fileCountLabel.setText(
                AbstractScreen.formatMessage(
                        24020007,
                        getAuthDialog().getDocumentTypeName(0)
                )
        );
        fileCountLabel.setBounds(new Rectangle(22, 110, 237, 20));
        fileCountLabel.setFont(new Font("Dialog", 0, 14));

        countLabel.setBounds(new Rectangle(270, 110, 200, 20));
        // Placeholder; startSigning replaces it with the number of DocumentData entries, protocol
        // entries included.
        countLabel.setText("...");
        countLabel.setIconTextGap(4);
        countLabel.setRequestFocusEnabled(true);
        countLabel.setOpaque(false);
        countLabel.setBorder(null);
        countLabel.setForeground(Color.black);
        countLabel.setFont(new Font("Dialog", 0, 14));

        massSigLabel.setForeground(Color.black);
        massSigLabel.setBorder(null);
        massSigLabel.setOpaque(false);
        massSigLabel.setRequestFocusEnabled(true);
        massSigLabel.setIconTextGap(4);
        massSigLabel.setText(AbstractScreen.getMessageText(24020008));
        massSigLabel.setBounds(new Rectangle(22, 135, 240, 20));
        massSigLabel.setFont(new Font("Dialog", 0, 14));
        getContext().getEnvironment().getButtonStyler().applyImages(
                "gfx/b_mas_sig_star_off.gif",
                "gfx/b_mas_sig_star_on.gif",
                startButton,
                MessageCatalog.getText(91000106),
                200
        );
        startButton.setLocation(500,135);
        startButton.setText("Massensignatur starten");
        // The listener only acts when the event source is this very button.
        startButton.addActionListener(new StartButtonListener());

        durationLabel.setForeground(Color.black);
        durationLabel.setBorder(null);
        durationLabel.setOpaque(false);
        durationLabel.setRequestFocusEnabled(true);
        durationLabel.setIconTextGap(4);
        // Placeholder for the duration estimate that startSigning computes from the entry count.
        durationLabel.setText("...");
        durationLabel.setBounds(new Rectangle(270, 135, 200, 20));
        durationLabel.setFont(new Font("Dialog", 0, 14));

        infoLabel.setBounds(new Rectangle(22, 18, 234, 20));
        infoLabel.setText(AbstractScreen.getMessageText(24020009));
        infoLabel.setIconTextGap(4);
        infoLabel.setRequestFocusEnabled(true);
        infoLabel.setVerifyInputWhenFocusTarget(true);
        infoLabel.setOpaque(false);
        infoLabel.setBorder(null);
        infoLabel.setForeground(Color.black);
        infoLabel.setFont(new Font("Dialog", 0, 14));

        // Placeholder; startSigning replaces it with the signing purpose.
        summaryArea.setText("..");
        summaryArea.setBounds(new Rectangle(22, 40, 751, 69));
        summaryArea.setFont(new Font("Dialog", 0, 14));

        // The provider's progress panel is optional. When present it sits below the list panel,
        // hidden until local signing starts, and showResult and SignerThread hide it again.
        final JPanel progressPanel = this.getContext().getSignerProvider().getProgressPanel();
        if (null != progressPanel) {
            progressPanel.setVisible(false);
            this.add(Box.createRigidArea(new Dimension(0, 5)));
            this.add(progressPanel, null);
        }

        elapsedLabel.setFont(new Font("Dialog", 0, 14));
        elapsedLabel.setForeground(Color.black);
        elapsedLabel.setBorder(null);
        elapsedLabel.setOpaque(false);
        elapsedLabel.setRequestFocusEnabled(true);
        elapsedLabel.setIconTextGap(4);
        // Filled with the elapsed run time by PostSignTask.
        elapsedLabel.setText(".");
        elapsedLabel.setBounds(new Rectangle(270, 88, 388, 20));

        signerLabel.setFont(new Font("Dialog", 0, 14));
        signerLabel.setBounds(new Rectangle(22, 88, 172, 20));
        signerLabel.setText(AbstractScreen.getMessageText(24020010));
        signerLabel.setIconTextGap(4);
        signerLabel.setRequestFocusEnabled(true);
        signerLabel.setOpaque(false);
        signerLabel.setBorder(null);
        signerLabel.setForeground(Color.black);
        dateLabel.setFont(new Font("Dialog", 0, 14));
        dateLabel.setForeground(Color.black);
        dateLabel.setBorder(null);
        dateLabel.setOpaque(false);
        dateLabel.setToolTipText("");
        dateLabel.setRequestFocusEnabled(true);
        dateLabel.setIconTextGap(4);
        // Filled with the finish date and time by PostSignTask.
        dateLabel.setText(".");
        dateLabel.setBounds(new Rectangle(270, 118, 397, 20));
        hashLabel.setFont(new Font("Dialog", 0, 14));
        hashLabel.setBounds(new Rectangle(22, 118, 172, 20));
        hashLabel.setText(AbstractScreen.getMessageText(24020011));
        hashLabel.setIconTextGap(4);
        hashLabel.setRequestFocusEnabled(true);
        hashLabel.setOpaque(false);
        hashLabel.setBorder(null);
        hashLabel.setForeground(Color.black);
        statusLabel2.setFont(new Font("Dialog", 0, 14));
        statusLabel2.setBounds(new Rectangle(270, 57, 172, 20));
        // PostSignTask sets "OK" here at the end; showResult and the write error paths put a
        // catalog text here instead.
        statusLabel2.setText(".");
        statusLabel2.setIconTextGap(4);
        statusLabel2.setRequestFocusEnabled(true);
        statusLabel2.setOpaque(false);
        statusLabel2.setBorder(null);
        statusLabel2.setForeground(Color.black);

        // signProgressBar and docProgressBar share the same bounds but live in different panels:
        // resultPanel and inputPanel.
        signProgressBar.setBounds(new Rectangle(270, 26, 278, 23));
        // The painted string shows how many signature files have been written so far; PostSignTask
        // sets the maximum to the entry count.
        docProgressBar.setString("0");
        docProgressBar.setStringPainted(true);
        docProgressBar.setBounds(new Rectangle(270, 26, 278, 23));

        // Holds the verification state; startSigning hides it and PostSignTask shows it.
        resultPanel.setLayout(null);
        resultPanel.setMinimumSize(new Dimension(795, 85));
        resultPanel.setPreferredSize(new Dimension(795, 85));
        resultPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 85));
        resultPanel.setBorder(resultBorder);
        resultPanel.setBackground(Color.white);

        statusText.setFont(new Font("Dialog", 0, 14));
        statusText.setForeground(Color.black);
        statusText.setBorder(null);
        statusText.setOpaque(false);
        statusText.setRequestFocusEnabled(true);
        statusText.setIconTextGap(4);
        // PostSignTask replaces this with "OK", an exception message, or a catalog text when
        // verification is off.
        statusText.setText("...");
        statusText.setBounds(new Rectangle(270, 53, 200, 20));

        resultTitleLabel.setForeground(Color.black);
        resultTitleLabel.setBorder(null);
        resultTitleLabel.setOpaque(false);
        resultTitleLabel.setRequestFocusEnabled(true);
        resultTitleLabel.setToolTipText("");
        resultTitleLabel.setIconTextGap(4);
        resultTitleLabel.setText(AbstractScreen.getMessageText(24020004));
        resultTitleLabel.setBounds(new Rectangle(22, 27, 174, 20));
        resultTitleLabel.setFont(new Font("Dialog", 0, 14));

        // The order of adding sets the vertical order: list panel, optional progress panel, result
        // panel, input panel, then glue that pushes the inherited buttonPanel to the bottom.
        this.add(resultPanel, null);
        this.add(inputPanel,  null);

        inputPanel.add(documentLabel, null);
        inputPanel.add(titleLabel, null);
        inputPanel.add(signerLabel, null);
        inputPanel.add(elapsedLabel, null);
        inputPanel.add(hashLabel, null);
        inputPanel.add(dateLabel, null);
        inputPanel.add(statusLabel2, null);
        inputPanel.add(docProgressBar, null);

        resultPanel.add(statusText, null);
        resultPanel.add(signProgressBar, null);
        resultPanel.add(resultTitleLabel, null);
        resultPanel.add(signProgressBar, null);

        this.add(Box.createVerticalGlue());
        this.add(buttonPanel);
    }

    public void startSigning() {
        // The cursor from before the call is restored once the entries are built, before the
        // optional autostart delay.
        Cursor cursorBeforeStart = getCursor();
        setCursor(waitCursor);
        inputPanel.setVisible(false);
        resultPanel.setVisible(false);
        // OK stays disabled until PostSignTask finishes or no batches are found; the early error
        // returns below leave it disabled.
        setOkEnabled(false);
        try {
            signPurpose = getAuthDialog().getSignPurpose();
        } catch (StatusException e) {
            Logger.logException(e);
            showErrorDialog(AbstractScreen.getMessageText(24020012));
            showError(e.getMessage());
            return;
        }
        summaryArea.setText(signPurpose);
        AuthConfig conf = getContext().getEnvironment().getConfig();
        pinCachedDuringSign = conf.isPinCachedDuringSign();
        showDetails = conf.isShowDetails();
        int millisPerDocument = conf.getMillisPerDocument();
        // The protocol flag is stored in unixNewlines. The line ending is chosen separately by
        // isUnixNewline, so with that option off the protocol lines end in "\r\n".
        unixNewlines = conf.isWriteProtocol();
        boolean useUnixNewline = conf.isUnixNewline();
        final String nlStr = useUnixNewline ? "\n" : "\r\n";
        if (unixNewlines) {
            Logger.logInfo("Unix newline: " + useUnixNewline);
        }

        List<DocumentData> dataList = new ArrayList<DocumentData>();
        DocumentBatch[] batches;
        try {
            batches = getAuthDialog().loadBatches((JProgressBar) null);
        } catch (StatusException e) {
            showErrorDialog(AbstractScreen.formatMessage(24040009,
                    getAuthDialog().getDocumentTypeName(0)) + e.getMessage());
            showError(e.getMessage());
            return;
        }
        final String HASH_FUNCTION_INFO = "hashverfahren=";
        hashAlgorithm = conf.getHashAlgorithm();
        boolean visible = conf.isDocumentVisible();
        returnDocHash = conf.isReturnDocHash();
        Logger.logInfo("returndochashinsteadofsig=" + returnDocHash);
        returnAugmentedSig = conf.isReturnAugmentedSig();
        Logger.logInfo("returnAugmentedSigInsteadOfSig=" + returnAugmentedSig);
        writeOrsFile = conf.isWriteOrsFile();
        Logger.logInfo("writeorsfile=" + writeOrsFile);

        // A null result counts as zero batches, which leads to the cancel branch further down.
        int batchCount = batches == null ? 0 : batches.length;
        for (int i = 0; i < batchCount; i++) {
            DocumentBatch batch = batches[i];
            SignedDocument[] documents = batch.getDocuments();
            List<DocumentData> newDataList = new ArrayList<DocumentData>();
            StringBuilder sbCheckSums = null;
            // The protocol header holds the batch's page count, the signing purpose and the hash
            // algorithm as key=value lines; a batch of 3 pages starts with anzahlseiten=3.
            if (unixNewlines) {
                sbCheckSums = new StringBuilder();
                sbCheckSums.append("anzahlseiten="+documents.length + nlStr);
                sbCheckSums.append("signaturzweck="+signPurpose    + nlStr);
                sbCheckSums.append(HASH_FUNCTION_INFO+ hashAlgorithm + nlStr);
            }
            for (int q = 0; q < documents.length; q++) {
                final SignedDocument curPage = documents[q];
                if (unixNewlines) {
                    // Each page adds a line of its description, "=", and the hex SHA-1 of its
                    // bytes.
                    Sha1Digest digest = new Sha1Digest();
                    digest.update(curPage.getDocument());
                    sbCheckSums.append(  curPage.getDescription()
                                       + "="
                                       + HexUtil.toHex(digest.digest())
                                       + nlStr
                    );
                } // if
                // The SHA-256 archive hash is computed for every page whether or not the protocol
                // is on; it feeds returnDocHash and the hash check file.
                Sha256Digest digest = new Sha256Digest();
                digest.update(curPage.getDocument());
                curPage.setArchiveHash(digest.digest());
                DocumentData newDoc = new DocumentData();
                // The DocumentData fields carry other data than their names suggest. Author holds
                // the hash algorithm, digest the last path element of the page description, and
                // algorithm the full description. PostSignTask compares algorithm with the
                // description to check that entries and pages line up.
                newDoc.setAuthor(hashAlgorithm);
                newDoc.setVisible(visible);
                newDoc.setDigest(
                        new File(batch.getFile(), curPage.getDescription()).getName()
                );
                newDoc.setAlgorithm(curPage.getDescription());
                byte[] data = curPage.getDocument();
                newDoc.setContent(data);

                // The document type is detected from the content bytes, not from the file name.
                boolean documentIsPDF    = StringUtils.isPdf(data);
                boolean documentIsTIFF   = StringUtils.isTiff(data);
                boolean sigIncludedIntoPDF  = conf.isSigIncludedIntoPdf();
                boolean sigIncludedIntoTIFF = conf.isSigIncludedIntoTiff();
                Logger.logVerbose(
                        "SASignGivenDocs Document["+q+"]: documentIsPDF = "
                        + documentIsPDF
                );
                Logger.logVerbose(
                        "SASignGivenDocs Document["+q+"]: sigIncludedIntoPDF = "
                        + sigIncludedIntoPDF
                );
                Logger.logVerbose(
                        "SASignGivenDocs Document["+q+"]: sigIncludedIntoTIFF = "
                        + sigIncludedIntoTIFF
                );
                // PDF documents get a PAdES signature, TIFF documents a signature embedded in the TIFF.
                if (documentIsPDF && sigIncludedIntoPDF) {
                    int signatureFormatType = 3;
                    newDoc.setVersion(signatureFormatType);
                    Logger.logVerbose(
                            "SASignGivenDocs Document["+q+"]: "
                                    + "sigRecord.setSignatureFormatType("
                                    + signatureFormatType
                                    + ") PAdES"
                    );
                } else if(documentIsTIFF && sigIncludedIntoTIFF) {
                    int signatureFormatType = 6;
                    newDoc.setVersion(signatureFormatType);
                    Logger.logVerbose(
                            "SASignGivenDocs Document["+q+"]: "
                                + "sigRecord.setSignatureFormatType("
                                + signatureFormatType
                                + ") TIFF-embedded"
                    );
                }
                // A page that matches neither case keeps the default version of a new
                // DocumentData.
                newDataList.add(newDoc);
            }
            if (unixNewlines) {
                // Digest and algorithm are both "signatureprotocol.txt", the content is the
                // protocol text in the platform default charset, and the PROTOCOL mode marks the
                // entry apart from the pages.
                DocumentData newDoc = new DocumentData();
                newDoc.setDigest(
                    new File(
                        batch.getFile(), "signatureprotocol.txt"
                    ).getName()
                );
                newDoc.setAlgorithm(
                    "signatureprotocol.txt"
                );
                newDoc.setContent(sbCheckSums.toString().getBytes());
                newDoc.setSignatureMode(ConfigConstants.PROTOCOL);

                // Inserting at index 0 puts the protocol first within its batch: a 3-page batch
                // yields protocol, p0, p1, p2.
                newDataList.add(0, newDoc);
            }
            dataList.addAll(newDataList);
        }
        if (this.pagesToBeSigned != null) {
            throw new IllegalStateException(
                "pagesToBeSigned already has a value"
            );
        }
        pagesToBeSigned = dataList.toArray(new DocumentData[0]);
        countLabel.setText(Integer.toString(dataList.size()));
        // For example, 1500 ms per document and 40 entries give 60000 ms; divided by 1000 that is
        // 60 s, which formatDuration shows as "1:00" plus the unit text.
        int secsWillElapse = millisPerDocument*dataList.size();
        durationLabel.setText(formatDuration(secsWillElapse / 1000));
        canRetry = conf.isRetryAllowed();
        setCursor(cursorBeforeStart);
        // With no batches the state is cleared, OK is re-enabled and the page leaves through
        // cancel.
        if (batchCount == 0) {
            pagesToBeSigned = null;
            getAuthDialog().setBatches((DocumentBatch[]) null);
            System.gc();
            setCursor(defaultCursor);
            setOkEnabled(true);
            cancel();
        } else {
            // The delay blocks the thread that called startSigning; a value of 3 sleeps 3000 ms.
            // An interrupt or other exception is only logged and the run goes on.
            int secondsUntilAutostart = conf.getAutostartDelay();
            if (secondsUntilAutostart > 0) {
                try {
                    Thread.sleep(1000L * secondsUntilAutostart);
                } catch (Exception ex) {
                    Logger.logError("Could not wait " + secondsUntilAutostart + " s.");
                }
            }
            // Without autostart the run waits for the start button.
            startButton.requestFocus();
            if (conf.isAutostart()) {
                startBatchSigning();
            }
        }
    }

    /**
     * Splits seconds into minutes and zero-padded seconds. For 125, mins is 2 and "5" is padded to
     * "05", giving "2:05 " followed by the unit text. Minutes are neither padded nor capped, so
     * 3725 gives "62:05".
     */
    protected String formatDuration(long ds) {
        long mins = ds / 60;
        String st = Long.toString(ds % 60);
        if (st.length() < 2) {
            st = "0" + st;
        }
        return mins + ":" + st + " " + AbstractScreen.getMessageText(10340013);
    }

    /**
     * When loc is non-null it is the text of a message dialog. When it is null, alt is shown
     * through showErrorDialog. In both cases the progress panel is hidden and the start button, Cancel
     * and the button panel come back.
     */
    private final void showResult(String loc, String alt) {
        // Used by SignerThread and, through handleRemoteError, by SignTask to end a failed run so
        // it can be retried.
        setCursor(defaultCursor);
        if (loc == null) {
            showErrorDialog(alt);
        } else {
            getContext().getPageManager()
              .getDialogFactory()
              .createMessageDialog(getParentWindow(), loc)
              .setVisible(true)
              ;
        }
        statusLabel2.setText(AbstractScreen.getMessageText(24020024));
        final JPanel progressPanel =
            getContext().getSignerProvider().getProgressPanel();
        if (null != progressPanel) {
            progressPanel.setVisible(false);
        }
        // Clearing the flag re-arms startBatchSigning, which signs the same pagesToBeSigned again.
        signingStarted = false;
        startButton.setVisible(true);
        setCancelEnabled(true);
        buttonPanel.setVisible(true);
    }

    /**
     * Handles actions performed by the buttons
     * associated with this panel.
     *
     * @param e ActionEvent describing the action.
     */
    @Override
    public void onAction(ActionEvent e) {
        // Every action routed here cancels the page, whatever its source.
        cancel();
    }

    class StartButtonListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            if (e.getSource() == startButton) {
                startBatchSigning();
            }
        }
    }

    private final void startBatchSigning() {
        // Repeated calls, from the button or from autostart, are ignored until showResult clears
        // the flag.
        if (signingStarted) { return; }
        signingStarted = true;
        startButton.setVisible(false);
        // With zero entries nothing is started, and the start button stays hidden.
        if (0 < pagesToBeSigned.length) {
            PanelFactory panelFactory = getContext().getSignerProvider();
            // Local signing uses the provider's signer and progress panel and hides Cancel and the
            // button panel while the worker runs.
            if (! panelFactory.isRemoteSigning()) {
                CryptoFacade signer = panelFactory.getSigner();
                JPanel progressPanel = panelFactory.getProgressPanel();
                if (null != progressPanel) {
                    progressPanel.setVisible(true);
                }
                startButton.setVisible(false); // Avoid user to start signing twice
                setCancelEnabled(false);
                buttonPanel.setVisible(false);
                // SignerThread extends Thread but is passed as a Runnable to a new Thread, so its
                // run method executes on that new thread.
                new Thread(new SignerThread(pagesToBeSigned, progressPanel, signer, this)).start();
            } else {
                // For remote signing an indeterminate bar at the OK button's bounds in buttonPanel
                // marks activity until SignTask takes it away.
                JProgressBar bar = new JProgressBar();
                bar.setIndeterminate(true);
                bar.setBounds(getOkButton().getBounds());
                buttonPanel.add(bar);
                (new SignTask(pagesToBeSigned, bar, this)).start();
            }
        }
    }

    private final void showErrorDialog(String message) {
        // The heading is catalog message 24020027, filled with the 24020028 text when showDetails
        // is set and with an empty string otherwise. Then follow the 24020015 text and the
        // message, shown in a dialog from the page manager's factory.
        String text = AbstractScreen.formatMessage(24020027,
                showDetails ? AbstractScreen.getMessageText(24020028) : "")
                + AbstractScreen.getMessageText(24020015) + message;
        getContext().getPageManager()
            .getDialogFactory()
            .createMessageDialog(getParentWindow(), text)
            .setVisible(true);
    }

    class SignerThread  extends Thread {
        private DocumentData[] docs;
        private JPanel panel;
        private CryptoFacade signer;
        private MassSignPanel owner;
        /**
         * Written on the worker thread and read later in the invokeLater block.
         */
        boolean wrongPin;

        public SignerThread(DocumentData[] docs, JPanel panel,
                            CryptoFacade signer,
                            MassSignPanel owner) {
            this.docs      = docs;
            this.signer    = signer;
            this.panel     = panel;
            this.owner     = owner;
        }

        @Override
        public void run() {
            if (pinCachedDuringSign) {
                getAuthDialog().setPinCacheEnabled(false);
            }
            try {
                byte[] tspResponse = null;
                byte[] sigFrame = null;
                // Only the entries and the protocol PIN flag carry values; hash functions,
                // signature frame, TSP response and certificates are passed as null.
                byte[][] certificates = (byte[][]) null;
                byte[][] signedHashFunctions = (byte[][]) null;
                boolean doProtocolPin = true;
                // PostSignTask later reads each entry's signature and nonce from these same
                // DocumentData objects.
                signer.sign(docs, signedHashFunctions, sigFrame, tspResponse, certificates, doProtocolPin);
                (new Thread(new PostSignTask(docs, owner))).start();
            } catch (CodedException ex) {
                // Code 602 marks a wrong PIN, and the dialog then shows a catalog text instead of
                // the exception message.
                wrongPin = ex.getCode() == 602;
                Logger.logException(ex);
                // A dialog appears only when retries are allowed. Without retries, only a wrong
                // PIN gets a visible result, through the status page in the finally block.
                if (canRetry) {
                    String url = null;
                    String text = (wrongPin)
                              ? AbstractScreen.getMessageText(24020014)
                              : ex.getMessage();
                    // A null location makes showResult show the text through showErrorDialog.
                    showResult(url, text);
                }
            } finally {
                // The PIN cache is switched back on for every outcome.
                if (pinCachedDuringSign) {
                    getAuthDialog().setPinCacheEnabled(true);
                }
                // The UI reset is queued with invokeLater, so it runs on the event dispatch
                // thread.
                javax.swing.SwingUtilities.invokeLater( new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the event dispatch thread once signing has finished,
                        // successfully or not.
                        if (null != panel) {
                            panel.setVisible(false);
                        }
                        setCancelEnabled(true);
                        buttonPanel.setVisible(true);
                        if (wrongPin) {
                            if (canRetry) {
                                // restart is inherited from the page and begins the page again
                                // after a wrong PIN.
                                restart((ActionEvent) null);
                            } else {
                                ((StatusPage)getContext().getPageManager().getCurrentPage()).showStatus(
                                    -12,
                                    MessageCatalog.getText(13000000)
                                );
                            }
                        } else {
                            primaryButton.requestFocus();

                        }
                    }
                });
            }
        }
    }

    class SignTask extends Thread {
        private DocumentData[] docs;
        private JProgressBar progressBar;
        private MassSignPanel owner;

        public SignTask(DocumentData[] docs, JProgressBar progressBar,
            MassSignPanel owner) {
            this.docs        = docs;
            this.progressBar = progressBar;
            this.owner       = owner;
        }

        @Override
        public void run() {
            try {
                // On success Cancel and the button panel come back before PostSignTask starts on
                // its own thread.
                getAuthDialog().signRemotely(docs);
                setCancelEnabled(true);
                buttonPanel.setVisible(true);
                (new Thread(new PostSignTask(docs, owner))).start();
            } catch (DetailedException ex) {
                Logger.logException(ex);
                handleRemoteError(ex.getMessage(), ex.getDetail());
                return;
            } catch (StatusException ex) {
                Logger.logException(ex);
                // Status 603 is only logged and no dialog is shown; the finally block still shows
                // the start button again.
                if (ex.getStatus() == 603) {
                  Logger.logError("TLS client authentication at the VPS failed, because a wrong PIN for the smart card was entered.");
                } else {
                  handleRemoteError(ex.getMessage(), null);
                }
            } catch (Exception ex) {
                Logger.logException(ex);
                handleRemoteError(ex.getMessage(), null);
            } finally {
                // For every outcome the bar is hidden and removed, and the start button is shown.
                SwingUtilities.invokeLater(
                    new Runnable() {
                      @Override
                      public void run() {
                        progressBar.setVisible(false);
                        remove(progressBar);
                        startButton.setVisible(true);
                      }
                    }
                );
            }
        }
    }

    private final void handleRemoteError(String message, String detail) {
        // Both log lines are written first, with "null" as the detail when there is none.
        Logger.logError("Remote signature error: " + message);
        Logger.logError("Remote signature error message from remote machine: " + detail);
        // This chooses what showResult shows. With no configured error URL, msg is the message and
        // showResult goes through showErrorDialog. With a URL and a detail, the detail becomes the
        // dialog text. With a URL and no detail, the URL string itself is the dialog text.
        String link = getContext().getEnvironment().getConfig().getErrorUrl();
        String msg = null;
        if (null == link) {
            msg = message;
        } else if (detail != null) {
            link = detail;
        }
        showResult(link, msg);
    }

    class ProgressAnimator extends Thread {
        private JProgressBar bar;

        public ProgressAnimator(JProgressBar bar) {
            this.bar = bar;
        }

        @Override
        public void run() {
            if (null != bar) {
                double value = bar.getValue();
                double max   = bar.getMaximum();
                while (value < max) {
                    // Each second the value moves 1/300 of the remaining distance. With max 100
                    // and start 0 the first step gives 0.333, shown as 0 after truncation, and the
                    // second about 0.67.
                    value = value + (max - value) / 300d;
                    bar.setValue((int) value);
                    try {
                        sleep(1000L);
                    } catch (InterruptedException ex){}
                    if (value + 1.0 < bar.getValue()) {
                        // The bar was advanced elsewhere in the meantime; continue from its value.
                        value = bar.getValue();
                    }
                }
            }
        }
    }

    class PostSignTask implements Runnable {
        private DocumentData[] docs;
        private MassSignPanel owner;

        public PostSignTask(DocumentData[] docs, MassSignPanel owner) {
            this.docs  = docs;
            this.owner = owner;
        }

        @Override
        public void run() {
            // Runs on its own thread after signing succeeded. It reloads the batches, copies
            // signatures back, verifies, writes the output-directory copy, applies the
            // replacements, writes the batch files, and finally clears the job state.
            setCursor(waitCursor);
            resultPanel.setVisible(true);
            getBackButton().setVisible(false);
            boolean fatalError = false;

            AuthConfig conf = getContext().getEnvironment().getConfig();
            boolean verifyAfterSign = conf.isVerifyAfterSign();
            boolean checkMandatorInPermissionToSign = conf.isCheckPermissionToSign();
            // The permission check only takes effect inside verifySignatures, so without
            // verifyAfterSign it only produces a warning.
            if (checkMandatorInPermissionToSign) {
                if (!verifyAfterSign) {
                    Logger.logWarning("Ignored the property 'welroren.secarchive.checkpermissiontosign=on' since the property 'welroren.secarchive.verifyaftersign' is 'off'.");
                }
            }

            String SIGNATURE_EXT   = conf.getSignatureExtension();
            String PDF_EXT     = conf.getPdfExtension();
            String TIFF_EXT    = conf.getTiffExtension();
            DocumentBatch[] batches;
            try {
                // The batches are loaded again, and their page order must match the order used in
                // startSigning, because signatures are matched by position.
                batches = getAuthDialog().loadBatches((JProgressBar) null);
            } catch (StatusException e) {
                showErrorDialog(AbstractScreen.formatMessage(24040009,
                        getAuthDialog().getDocumentTypeName(0)) + e.getMessage());
                showError(e.getMessage());
                return;
            }
            // The page content is kept only when verification or the output directory needs it.
            // Otherwise it is released here.
            if (verifyAfterSign || null != conf.getOutputDirectory()) {
                Logger.logInfo("Keeping the documents in memory since they are needed for the configured verification at SecPKI or the output directory.");
            } else {
                Logger.logInfo("Clearing the documents from memory.");
                for (DocumentBatch docBatch : batches) {
                    for (SignedDocument sigDoc : docBatch.getDocuments()) {
                        sigDoc.clearDocument();
                    }
                }
            }
            // k walks docs alongside the pages and skips one protocol entry per batch when the
            // protocol is on. For batches of 2 and 3 pages the pages map to docs[1], docs[2], then
            // docs[4], docs[5], docs[6].
            int k = 0;
            for (DocumentBatch docBatch : batches) {
                SignedDocument[] documents = docBatch.getDocuments();
                if (unixNewlines) {
                    ++k;
                }
                for (SignedDocument document : documents) {
                    DocumentData data = docs[k];
                    final byte[] signature = data.getSignature();
                    // A description mismatch means the reload no longer lines up with the signed
                    // entries, so the run stops with an error before any file is written.
                    if (!data.getAlgorithm().equals(document.getDescription())) {
                        String cmpError = data.getAlgorithm()
                            + "!="
                            + document.getDescription();
                        String fullMsg = AbstractScreen.getMessageText(24020015) + cmpError;
                        showErrorDialog(cmpError);
                        showError(fullMsg);
                        return;
                    }
                    document.setSignature(signature);
                    // The entry's nonce is stored as the document's extension data.
                    document.setExtData(data.getNonce());
                    ++k;
                }
            }

            if (verifyAfterSign) {
                // The bar runs from 0 to 100, and the animator moves it toward 100 while
                // verifySignatures blocks.
                signProgressBar.setMaximum(100);
                signProgressBar.setVisible(true);
                signProgressBar.setValue(0);
                new ProgressAnimator(signProgressBar).start();
                statusText.setText(AbstractScreen.getMessageText(24020005));

                try {
                    getAuthDialog().verifySignatures(batches, checkMandatorInPermissionToSign);
                    statusText.setText("OK");
                } catch (StatusException e) {
                    signProgressBar.setVisible(false);
                    statusText.setText(e.getMessage());
                    Logger.logException(e);
                    showErrorDialog(AbstractScreen.getMessageText(24020017) + e.getMessage());
                    showError(e.getMessage());
                    return;
                } catch (SeltaToException e) {
                    signProgressBar.setVisible(false);
                    fatalError = true;
                    statusText.setText(e.getMessage());
                    Logger.logException(e);
                    showErrorDialog(AbstractScreen.getMessageText(24020025) + e.getMessage());
                    showFatal(e.getMessage());
                }
                // Setting the maximum also ends the ProgressAnimator loop through its jump check.
                // The SeltaToException path falls through to this line as well.
                signProgressBar.setValue(signProgressBar.getMaximum());
            } else {
                statusText.setText(AbstractScreen.getMessageText(24020018));
            }

            String outDir = conf.getOutputDirectory();
            if (null != outDir) {
                File outFolder = new File(outDir);
                // One timestamp per run, shared by the fallback document names and the check file
                // name.
                String nowHour = new SimpleDateFormat("yyyyMMdd-hhmmss").format(new Date());
                try {
                    for (int i = 0; i < batches.length; ++i) {
                        DocumentBatch batch = batches[i];
                        SignedDocument[] documents = batch.getDocuments();
                        for (int j = 0; j < documents.length; j++) {
                            SignedDocument curDoc = documents[j];
                            String description = curDoc.getDescription();
                            if (null == description) {
                                // A page without a description gets a generated name such as
                                // <timestamp>-1-2.tif for batch 1, page 2.
                                description = nowHour+"-"+i+"-"+j+".tif";
                            }
                            String name = new File(description).getName();
                            // The data hash takes precedence over the signature when present.
                            byte[] sig = curDoc.getDataHash();
                            if (null == sig) {
                                sig = curDoc.getSignature();
                            }
                            String documentFileName;
                            // A name that already ends in the signature extension is itself the
                            // signature file name, and the document name is that name without the
                            // extension. Otherwise the signature bytes decide: PDF or TIFF get the
                            // configured extension on the stripped name, and anything else gets
                            // name plus the signature extension, e.g. signature "a.xml"+ext and
                            // document "a.xml".
                            if (name.toLowerCase().endsWith(SIGNATURE_EXT)) {
                                documentFileName = name;
                                name = name.substring(0, name.length() - SIGNATURE_EXT.length());
                            }  else {
                                if (StringUtils.isPdf(sig)) {
                                    documentFileName = PathUtils.stripFileName(name)+PDF_EXT;
                                } else if (StringUtils.isTiff(sig)) {
                                    documentFileName = PathUtils.stripFileName(name) + TIFF_EXT;
                                } else {
                                    documentFileName = name + SIGNATURE_EXT;
                                }
                            }
                            FileOutputStream fos = new FileOutputStream(new File(outFolder, documentFileName));
                            fos.write(sig);
                            fos.flush();
                            fos.close();
                            // The document bytes are still present because an output directory is
                            // configured, so the clearing step above was skipped.
                            byte[] documentBytes = curDoc.getDocument();
                            fos = new FileOutputStream(new File(outFolder, name));
                            fos.write(documentBytes);
                            fos.flush();
                            fos.close();
                        }
                    }

                } catch (Exception e) {
                    Logger.logError("Could not write signature/document data to directory "
                        + outFolder.getAbsolutePath());
                }
                // Write the check sums.
                try {
                    // Three parallel lists with one element per page across all batches, handed to
                    // writeHashCheck for a file named <timestamp>-check.txt.
                    List<byte[]> aux = new ArrayList<byte[]>();
                    List<byte[]> hash = new ArrayList<byte[]>();
                    List<String> docDescr = new ArrayList<String>();
                    for (int i = 0; i < batches.length; ++i) {
                        DocumentBatch batch = batches[i];
                        SignedDocument[] documents = batch.getDocuments();
                        for (int j = 0; j < documents.length; ++j) {
                            SignedDocument curDoc = documents[j];
                            aux.add(curDoc.getAuxData());
                            hash.add(curDoc.getArchiveHash());
                            String description = curDoc.getDescription();
                            String docDescription = null == description ?
                                "Document "+i+"-"+j :
                                description;
                            docDescr.add(docDescription);
                        }
                    }
                    getAuthDialog().writeHashCheck(
                        new File(outFolder, nowHour + "-check.txt"),
                        aux,
                        hash,
                        docDescr
                    );
                } catch (Exception e) {
                    Logger.logError("Could not check hash archive/write results to directory "
                        + outFolder.getAbsolutePath());
                }

            }
            if (returnDocHash) {
                for (DocumentBatch docBatch : batches) {
                    for (SignedDocument document : docBatch.getDocuments()) {
                        document.setSignature(document.getArchiveHash());
                    }
                }
            }
            // This runs after the returnDocHash step, so where both are on, a present data hash
            // overrides the archive hash.
            if (returnAugmentedSig) {
                for (DocumentBatch docBatch : batches) {
                    for (SignedDocument document : docBatch.getDocuments()) {
                        byte[] augSig = document.getDataHash();
                        if (null != augSig) {
                            Logger.logInfo("Replacing the signature for " + document.getDescription() +
                            " with the augmented signature.");
                            document.setSignature(augSig);
                        }
                    }
                }
            }
            inputPanel.setVisible(true);
            // The maximum counts all entries, protocol entries included.
            docProgressBar.setMaximum(docs.length);
            // After a fatal verification error no batch files are written.
            if (!fatalError) {
                int j = 0;
                k = 0;
                for (DocumentBatch docBatch : batches) {
                    File directoryToWrite = docBatch.getFile();

                    // Batches without a directory are skipped entirely.
                    if (null != directoryToWrite) {
                        SignedDocument[] documents = docBatch.getDocuments();
                        // The protocol adds one extra iteration per batch: 3 pages give i = 0..3,
                        // and i = 3 handles the protocol entry.
                        int toSave = documents.length + (unixNewlines ? 1 : 0);
                        for (int i = 0; i < toSave; ++i) {
                            byte[] sig = null;
                            String name;
                            byte[] ocspResponse = null;
                            if (i < documents.length) {
                                final SignedDocument curDoc = documents[i];
                                // The data hash takes precedence here as well, so a signature
                                // replaced by returnDocHash reaches the file only when no data
                                // hash exists.
                                sig = curDoc.getDataHash();
                                if (null == sig) {
                                    sig  = curDoc.getSignature();
                                }
                                name = curDoc.getDescription();
                                ocspResponse = curDoc.getOcspResponse();
                            } else {
                                // The protocol file of the batch.
                                DocumentData data = docs[k];
                                // k points at the batch's protocol entry: it starts at 0, where
                                // the first batch's protocol sits, and then jumps by pages + 1, so
                                // after a 3-page batch it goes from 0 to 4.
                                sig            = data.getSignature();
                                name            = data.getDigest();
                                byte[] content  = data.getContent();
                                try {
                                    // The protocol text itself is written under its own name; its
                                    // signature is then written below like a page's.
                                    FileOutputStream fos =
                                        new FileOutputStream(new File(directoryToWrite, name));
                                    fos.write(content);
                                    fos.close();
                                } catch (Exception e) {
                                    Logger.logException(e);
                                    showErrorDialog(AbstractScreen.getMessageText(24020020) + e.getMessage());
                                    statusLabel2.setText(AbstractScreen.getMessageText(24020024));
                                    showError(e.getMessage());
                                    return;
                                }
                                k += (documents.length + 1);
                            }
                            try {
                                String outFileName;
                                // With returnDocHash the name gets ".sha256"; otherwise the helper
                                // builds the name from the overwrite mode, the PDF/TIFF detection
                                // of the signature bytes and the dialog's three extensions.
                                if (returnDocHash) {
                                    outFileName = name + ".sha256";
                                } else {
                                    outFileName =
                                        SignedFileNames.buildOutputFileName(
                                            name,
                                            getAuthDialog().getOverwriteMode(),
                                            StringUtils.isPdf(sig),
                                            StringUtils.isTiff(sig),
                                            getAuthDialog().getSigFileExtension(),
                                            getAuthDialog().getTiffSigFileExtension(),
                                            getAuthDialog().getPdfSigFileExtension()
                                        );
                                }
                                FileOutputStream fos = new FileOutputStream(new File(directoryToWrite, outFileName));
                                fos.write(sig);
                                fos.close();
                                // j counts the signature files written across all batches and
                                // drives the bar's value and string.
                                docProgressBar.setString(Integer.toString(j + 1));
                                docProgressBar.setValue(j + 1);
                                ++j;
                            } catch (Exception e) {
                                Logger.logException(e);
                                showErrorDialog(AbstractScreen.getMessageText(24020021) + e.getMessage());
                                statusLabel2.setText(AbstractScreen.getMessageText(24020024));
                                showError(e.getMessage());
                                return;
                            }
                            String outFileNamePlain = AuthDialog.getBaseName(name);
                            // The .ors name comes from the base name of the entry and is only used
                            // for pages that have an OCSP response.
                            if (null != ocspResponse && writeOrsFile) {
                                try {
                                    outFileNamePlain += ".ors";
                                    FileOutputStream fos = new FileOutputStream(new File(directoryToWrite, outFileNamePlain));
                                    fos.write(ocspResponse);
                                    fos.close();
                                } catch (Exception e) {
                                    Logger.logException(e);
                                    showErrorDialog(AbstractScreen.getMessageText(24020026) + e.getMessage());
                                    statusLabel2.setText(AbstractScreen.getMessageText(24020024));
                                    showError(e.getMessage());
                                    return;
                                }
                            }
                        }
                    }
                }
                // The bar is set full at the end whatever j reached.
                docProgressBar.setString(Integer.toString(docs.length));
                docProgressBar.setValue(docs.length);
            }
            // For example, a start time 95000 ms ago gives 95 s, shown as "1:35" plus the unit
            // text.
            long c = getAuthDialog().getStartTime().getTime();
            long now = System.currentTimeMillis();
            // Short date style with long time style in the default locale.
            DateFormat gdf =
                DateFormat.getDateTimeInstance(DateFormat.SHORT,
                                               DateFormat.LONG);
            elapsedLabel.setText(owner.formatDuration((now - c) / 1000));
            dateLabel.setText(
                gdf.format(new Date())
            );


            docProgressBar.setValue(docs.length);
            statusLabel2.setText("OK");
            // Clearing pagesToBeSigned and the batches frees memory and lets startSigning pass its
            // guard on the next run.
            pagesToBeSigned = null;
            getAuthDialog().setBatches((DocumentBatch[]) null);
            System.gc();
            setCursor(defaultCursor);
            setOkEnabled(true);
            getOkButton().requestFocus();
            // When configured, the page closes itself through cancel after a successful run.
            if (conf.isCloseAfterSign()) {
                cancel();
            }
        }
    }
}

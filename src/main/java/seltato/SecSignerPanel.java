/*
 * Drives the signing page for the loaded dossiers. refreshDossiers builds one flat list per run:
 * for each dossier, a generated signature protocol (file names with their SHA-256 hashes) followed
 * by its pages, with page content optionally swapped for file streams. The sign button, or
 * auto-sign, calls startSigning, which hands that list to a SignThread off the event dispatch
 * thread; it signs everything in one call and closes the streams. SignatureWriter then runs on the
 * event thread and writes the protocol files and .pkcs7 signatures, a log line and the summary.
 * The fields pages, openStreams, signedCount and totalDossiers are set by refreshDossiers and must
 * exist before startSigning runs.
 */
package seltato;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * Auftragsseite: Signieren der Dossiers
 */
public class SecSignerPanel extends StatusPage {

	/**
	 * Shown while the pages are prepared and while signatures are written; SignatureWriter resets
	 * to defaultCursor at its end.
	 */
	private Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
	private Cursor defaultCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

	/** Signaturzweck, wie er im Signaturprotokoll eingetragen wird */
	private String signReason;

	/** Sämtliche Seiten der Dossiers, die signiert werden sollen */
	private DocumentData[] pages;

	/** Geöffnete InputStreams, die geschlossen werden sollen */
	private List<InputStream> openStreams;

	/** Anzahl der bereits signierten Dossiers */
	private int signedCount;
	/** Gesamtzahl der Dossiers */
	private int totalDossiers;

	/** Flag: Während des Signierens anhalten ? */
	private boolean suspendWhileSigning;

	/** Flag: Zusätzlicher Hinweis in der Fehlermeldung ? */
	private boolean extraWarning;

	// Layout
	private JLabel captionLabel = new JLabel();
	private JLabel captionValueLabel = new JLabel();
	private JLabel headerLabel = new JLabel();
	private JPanel summaryPanel = new JPanel();
	private TitledBorder summaryBorder;
	private JLabel folderValueLabel = new JLabel();
	private JLabel folderTitleLabel = new JLabel();
	private JPanel dossierPanel = new JPanel();
	private TitledBorder dossierBorder;
	private JLabel countValueLabel = new JLabel();
	private JLabel countTitleLabel = new JLabel();
	private JLabel pageCountTitleLabel = new JLabel();
	private JLabel pageCountValueLabel = new JLabel();
	private JLabel timeTitleLabel = new JLabel();
	private JPanel signPanel = new JPanel();
	private ImageButton signButton = new ImageButton();
	private JLabel timeValueLabel = new JLabel();
	private TitledBorder signBorder;
	private JLabel reasonTitleLabel = new JLabel();
	private InfoLabel reasonField = new InfoLabel();
	private JProgressBar progressBar = new JProgressBar();
	private JLabel durationLabel = new JLabel();
	private JLabel logTitleLabel = new JLabel();
	private JLabel finishedLabel = new JLabel();
	private JLabel finishedTitleLabel = new JLabel();

	/**
	 * Konfiguriert das Layout und die Kind-Elemente der Komponente.
	 */
	@Override
	public void initialize() {
		super.initialize();
		buildLayout();
	}

	/**
	 * Konfiguration der grafischen Komponenten und ihrer Eigenschaften.
	 */
	private final void buildLayout() {
		// One font shared by the border titles and most labels.
		Font nameFont = new java.awt.Font("Dialog", 0, 14); //$NON-NLS-1$
		summaryBorder = new TitledBorder(
				BorderFactory.createLineBorder(Color.lightGray, 1),
				MessageCatalog.getMessageText(24080000));
		summaryBorder.setTitleFont(nameFont);
		dossierBorder = new TitledBorder(
				BorderFactory.createLineBorder(Color.lightGray, 1),
				MessageCatalog.getMessageText(24080000));
		dossierBorder.setTitleFont(nameFont);
		signBorder = new TitledBorder(
				BorderFactory.createLineBorder(Color.lightGray, 1),
				MessageCatalog.getMessageText(24020003));
		signBorder.setTitleFont(nameFont);

		// Null layout: every child is placed with absolute setBounds coordinates, so moving one
		// component means adjusting the others by hand.
		setLayout(null);
		setBackground(Color.white);
		setSize(838, 768);
		captionLabel.setForeground(java.awt.Color.black);
		captionLabel.setBorder(null);
		captionLabel.setOpaque(false);
		captionLabel.setRequestFocusEnabled(true);
		captionLabel.setIconTextGap(4);
		captionLabel.setText(MessageCatalog.getMessageText(24080002) + ":");
		captionLabel.setBounds(22, 57, 172, 20);
		captionLabel.setFont(nameFont);
		captionValueLabel.setBounds(270, 57, 200, 20);
		captionValueLabel.setText(MessageCatalog.getMessageText(24080003));
		captionValueLabel.setIconTextGap(4);
		captionValueLabel.setRequestFocusEnabled(true);
		captionValueLabel.setToolTipText("");
		captionValueLabel.setOpaque(false);
		captionValueLabel.setBorder(null);
		captionValueLabel.setForeground(java.awt.Color.black);
		captionValueLabel.setFont(nameFont);
		headerLabel.setForeground(java.awt.Color.black);
		headerLabel.setBorder(null);
		headerLabel.setOpaque(false);
		headerLabel.setRequestFocusEnabled(true);
		headerLabel.setIconTextGap(4);
		headerLabel.setText(MessageCatalog.getMessageText(24080004) + ":");
		headerLabel.setBounds(22, 27, 172, 20);
		headerLabel.setFont(nameFont);
		summaryPanel.setLayout(null);
		summaryPanel.setBounds(7, 400, 795, 181);
		summaryPanel.setBackground(Color.white);
		summaryPanel.setBorder(summaryBorder);
		folderValueLabel.setBounds(270, 17, 510, 20);
		folderValueLabel.setText("...");
		folderValueLabel.setIconTextGap(4);
		folderValueLabel.setRequestFocusEnabled(true);
		folderValueLabel.setOpaque(false);
		folderValueLabel.setBorder(null);
		folderValueLabel.setForeground(java.awt.Color.black);
		folderValueLabel.setFont(nameFont);
		folderTitleLabel.setForeground(java.awt.Color.black);
		folderTitleLabel.setBorder(null);
		folderTitleLabel.setOpaque(false);
		folderTitleLabel.setRequestFocusEnabled(true);
		folderTitleLabel.setIconTextGap(4);
		folderTitleLabel.setText(MessageCatalog.getMessageText(24070003) + ":");
		folderTitleLabel.setBounds(13, 17, 174, 20);
		folderTitleLabel.setFont(nameFont);
		dossierPanel.setBackground(Color.white);
		dossierPanel.setBorder(dossierBorder);
		dossierPanel.setBounds(7, 37, 795, 80);
		dossierPanel.setLayout(null);
		countValueLabel.setForeground(java.awt.Color.black);
		countValueLabel.setBorder(null);
		countValueLabel.setOpaque(false);
		countValueLabel.setRequestFocusEnabled(true);
		countValueLabel.setIconTextGap(4);
		countValueLabel.setText("...");
		countValueLabel.setBounds(270, 36, 200, 20);
		countValueLabel.setFont(nameFont);
		countTitleLabel.setBounds(13, 36, 174, 20);
		countTitleLabel.setText(MessageCatalog.getMessageText(24080005) + ":");
		countTitleLabel.setIconTextGap(4);
		countTitleLabel.setRequestFocusEnabled(true);
		countTitleLabel.setOpaque(false);
		countTitleLabel.setBorder(null);
		countTitleLabel.setForeground(java.awt.Color.black);
		countTitleLabel.setFont(nameFont);
		pageCountTitleLabel.setForeground(java.awt.Color.black);
		pageCountTitleLabel.setBorder(null);
		pageCountTitleLabel.setOpaque(false);
		pageCountTitleLabel.setRequestFocusEnabled(true);
		pageCountTitleLabel.setIconTextGap(4);
		// The title takes its page term from the auth dialog, so it depends on that dialog being
		// available when the layout is built.
		pageCountTitleLabel.setText(MessageCatalog.formatMessage(24010007, getAuthDialog().getPageTerm(0)) + ": ");
		pageCountTitleLabel.setBounds(13, 55, 174, 20);
		pageCountTitleLabel.setFont(nameFont);
		pageCountValueLabel.setBounds(270, 55, 200, 20);
		pageCountValueLabel.setText("...");
		pageCountValueLabel.setIconTextGap(4);
		pageCountValueLabel.setRequestFocusEnabled(true);
		pageCountValueLabel.setOpaque(false);
		pageCountValueLabel.setBorder(null);
		pageCountValueLabel.setForeground(java.awt.Color.black);
		pageCountValueLabel.setFont(new java.awt.Font("Dialog", 0, 14));
		timeTitleLabel.setForeground(java.awt.Color.black);
		timeTitleLabel.setBorder(null);
		timeTitleLabel.setOpaque(false);
		timeTitleLabel.setRequestFocusEnabled(true);
		timeTitleLabel.setIconTextGap(4);
		timeTitleLabel.setText(MessageCatalog.getMessageText(24080006) + ":");
		timeTitleLabel.setBounds(14, 95, 234, 20);
		timeTitleLabel.setFont(nameFont);
		signPanel.setBorder(signBorder);
		signPanel.setBackground(Color.white);
		signPanel.setBounds(7, 122, 795, 139);
		signPanel.setLayout(null);
		getContext().getSettings().getImageLoader().initButton(
				"gfx/b_mas_sig_star_off.gif",
				"gfx/b_mas_sig_star_on.gif",
				signButton,
				MessageCatalog.getText(91000106),
				200);
		signButton.setLocation(500, 95);
		signButton.addActionListener(new SignButtonListener());
		timeValueLabel.setForeground(java.awt.Color.black);
		timeValueLabel.setBorder(null);
		timeValueLabel.setText("...");
		timeValueLabel.setBounds(270, 95, 200, 20);
		timeValueLabel.setFont(nameFont);
		reasonTitleLabel.setBounds(13, 17, 234, 20);
		reasonTitleLabel.setText(MessageCatalog.getMessageText(24020009) + ":");
		reasonTitleLabel.setIconTextGap(4);
		reasonTitleLabel.setRequestFocusEnabled(true);
		reasonTitleLabel.setOpaque(false);
		reasonTitleLabel.setBorder(null);
		reasonTitleLabel.setForeground(java.awt.Color.black);
		reasonTitleLabel.setFont(nameFont);
		reasonField.setText("..");
		reasonField.setBounds(13, 36, 751, 50);
		reasonField.setFont(nameFont);

		// The signer panel from the panel factory is added hidden here; startSigning fetches the
		// signer panel from the factory and shows it, and SignThread hides it again when signing
		// ends.
		JPanel authPanel = getContext().getPanelFactory().getSignerPanel();
		authPanel.setBackground(Color.WHITE);
		authPanel.setVisible(false);
		authPanel.setBounds(0, 227, 795, 458);
		authPanel.setLayout(null);
		add(authPanel, null);

		// The bar's text shows how many signature files have been written; its maximum is set by
		// SignatureWriter to the number of entries.
		progressBar.setString("0");
		progressBar.setStringPainted(true);
		progressBar.setBounds(270, 27, 278, 23);

		durationLabel.setFont(nameFont);
		durationLabel.setForeground(java.awt.Color.black);
		durationLabel.setBorder(null);
		durationLabel.setOpaque(false);
		durationLabel.setToolTipText("");
		durationLabel.setRequestFocusEnabled(true);
		durationLabel.setIconTextGap(4);
		durationLabel.setText(".");
		durationLabel.setBounds(270, 88, 388, 20);
		logTitleLabel.setFont(nameFont);
		logTitleLabel.setBounds(22, 88, 172, 20);
		logTitleLabel.setText(MessageCatalog.getMessageText(24020010));
		logTitleLabel.setIconTextGap(4);
		logTitleLabel.setRequestFocusEnabled(true);
		logTitleLabel.setOpaque(false);
		logTitleLabel.setBorder(null);
		logTitleLabel.setForeground(java.awt.Color.black);
		finishedLabel.setFont(nameFont);
		finishedLabel.setForeground(java.awt.Color.black);
		finishedLabel.setBorder(null);
		finishedLabel.setOpaque(false);
		finishedLabel.setToolTipText("");
		finishedLabel.setRequestFocusEnabled(true);
		finishedLabel.setIconTextGap(4);
		finishedLabel.setText(".");
		finishedLabel.setBounds(270, 118, 397, 20);
		finishedTitleLabel.setFont(nameFont);
		finishedTitleLabel.setBounds(22, 118, 172, 20);
		finishedTitleLabel.setText(MessageCatalog.getMessageText(24020011));
		finishedTitleLabel.setIconTextGap(4);
		finishedTitleLabel.setRequestFocusEnabled(true);
		finishedTitleLabel.setOpaque(false);
		finishedTitleLabel.setBorder(null);
		finishedTitleLabel.setForeground(java.awt.Color.black);
		dossierPanel.add(folderTitleLabel, null);
		dossierPanel.add(folderValueLabel, null);
		dossierPanel.add(countTitleLabel, null);
		dossierPanel.add(countValueLabel, null);
		dossierPanel.add(pageCountTitleLabel, null);
		dossierPanel.add(pageCountValueLabel, null);
		add(signPanel, null);
		getContext().getSettings().refresh();
		signPanel.add(reasonField, null);
		signPanel.add(reasonTitleLabel, null);
		signPanel.add(signButton, null);
		signPanel.add(timeValueLabel, null);
		signPanel.add(timeTitleLabel, null);
		add(summaryPanel, null);
		add(dossierPanel, null);

		summaryPanel.add(headerLabel, null);
		summaryPanel.add(captionLabel, null);
		summaryPanel.add(captionValueLabel, null);
		summaryPanel.add(progressBar, null);
		summaryPanel.add(logTitleLabel, null);
		summaryPanel.add(durationLabel, null);
		summaryPanel.add(finishedTitleLabel, null);
		summaryPanel.add(finishedLabel, null);

	}

	/**
	 * Bereitet die Seiten der Dossiers samt Signaturprotokoll zum Signieren vor.
	 */
	@Override
	public void refreshDossiers() {
		// The previous cursor is kept so it can be restored once preparation completes.
		Cursor oldCursor = getCursor();
		setCursor(waitCursor);
		// The summary stays hidden until SignatureWriter shows it after signing; navigation is
		// re-enabled only at the end of SignatureWriter.
		summaryPanel.setVisible(false);
		setNavigationEnabled(false);
		backButton.setBounds(28, 690, 200, 20);
		nextButton.setBounds(595, 690, 200, 20);
		AuthConfig config = getContext().getSettings().getConfig();
		// In stream mode the back button is hidden here; SignThread later sets its enabled state
		// from the same stream-mode setting.
		backButton.setVisible(!config.isStreamMode());
		this.suspendWhileSigning = config.isSuspendWhileSigning();
		this.extraWarning = config.isExtraWarning();
		// Estimated milliseconds per page, used for the time estimate shown in timeValueLabel.
		int d = config.getMillisPerPage();
		boolean unix = config.isUnixNewline();
		// Line separator for the generated protocol text, chosen by configuration.
		final String ln = unix ? "\n" : "\r\n";
		Logger.logInfo("Unix newline: " + unix);
		folderValueLabel.setText(getAuthDialog().getFolder().getAbsolutePath());
		countValueLabel.setText(Integer.toString(getAuthDialog().getDossiers().length));
		try {
			signReason = getAuthDialog().getSignReason();
		} catch (StatusException e) {
			Logger.logException(e);
			getContext().getDialogs().getMessageDialogs().createDialog(getOwnerWindow(), MessageCatalog.getMessageText(24020012)).setVisible(true);
			showError(e.getMessage());
			return;
		}
		reasonField.setText(signReason);
		String user = config.getAuthor();
		boolean visiblePage = config.isVisibleSignature();
		// Only in stream mode is openStreams created; otherwise it stays null and SignThread skips
		// closing streams.
		boolean keepOnDisk = config.isStreamMode();
		if (keepOnDisk)
			openStreams = new ArrayList<InputStream>();
		List<DocumentData> l = new ArrayList<DocumentData>();
		DirectoryEntry[] dossiers = getAuthDialog().getDossiers();
		int total = 0;
		// Reset on every refresh; signedCount counts dossiers already marked signed and later
		// appears in the duration label and the log line.
		signedCount = 0;
		totalDossiers = dossiers.length;
		for (int i = 0; i < dossiers.length; i++) {
			Logger.logVerbose("Preparing dossier " + i + " for signing.");
			DirectoryEntry f = dossiers[i];
			if (f.isSigned()) {
				signedCount++;
			}
			String id = f.getFile().getName();
			DocumentData[] fPages = dossiers[i].getDocuments();
			int c = fPages.length;
			total += c;
			// Protocol text as key=value lines: folder name, page count, signing reason and hash
			// method, then one line per page mapping its file name to the hex SHA-256 of its
			// content; a dossier with 2 pages yields 4 header lines plus 2 hash lines.
			StringBuilder sb = new StringBuilder();
			sb.append("vorgangsnummer=" + id + ln);
			sb.append("anzahlseiten=" + c + ln);
			sb.append("signaturzweck=" + signReason + ln);
			sb.append("hashverfahren=SHA-256" + ln);
			for (int j = 0; j < c; j++) {
				Logger.logVerbose("Preparing page " + j + " dossier " + i + " for signing.");
				DocumentData page = fPages[j];
				// The page's getDigest value is used as its file path; only the file name part
				// goes into the protocol line.
				String fPageDigest = page.getDigest();
				File fPage = new File(fPageDigest);
				// The hash is taken from the in-memory content before that content may be replaced
				// by a stream further down, which sets it to null.
				Sha256Digest d256 = new Sha256Digest();
				d256.update(page.getContent());
				sb.append(fPage.getName() + "=" + HexUtil.toHex(d256.digest()) + ln);
				page.setAuthor(user);
				page.setVisible(visiblePage);
				// Seiteninhalt wird bei Bedarf durch einen Stream auf die Datei ersetzt
				if (keepOnDisk && page.isStreamNull() && null != fPageDigest && new File(fPageDigest).exists()) {
					try {
						Logger.logVerbose("Replacing document '" + fPageDigest + "' with stream.");
						FileInputStream fis = new FileInputStream(fPageDigest);
						// Recorded so SignThread can close the stream after signEnvelope has read
						// it.
						openStreams.add(fis);
						page.setInputStream(fis);
						page.setContent((byte[]) null);
					} catch (FileNotFoundException e) {
						Logger.logError("Could not replace document '" + fPageDigest + "' with stream: " + e);
					}
				}
			}
			Logger.logVerbose("Adding signature protocoll for signing.");
			// The protocol becomes its own entry whose path is signaturprotokoll.txt in the
			// dossier folder; SignatureWriter recognizes it by that file name and writes its
			// content to disk next to its signature.
			DocumentData p = new DocumentData();
			p.setDigest(new File(f.getFile(), "signaturprotokoll.txt").getAbsolutePath());
			p.setAlgorithm(id + "_signaturprotokoll.txt");
			p.setContent(sb.toString().getBytes());
			p.setSignatureMode(ConfigConstants.DEFAULT_SIGNATURE_MODE);
			p.setAuthor(user);
			p.setVisible(visiblePage);
			// Each dossier contributes its protocol followed by its pages, so pages ends up with
			// total plus the number of dossiers entries; e.g. 3 dossiers with 2 pages each give
			// total 6 and 9 entries.
			l.add(p);
			l.addAll(Arrays.asList(fPages));
		}
		pageCountValueLabel.setText(Integer.toString(total));
		pages = l.toArray(new DocumentData[0]);
		// Estimated seconds are d * total / 1000 in integer arithmetic; with d = 1500 and total =
		// 6 this gives 9 seconds, shown as "0:09".
		timeValueLabel.setText(formatDuration(d * total / 1000));
		setCursor(oldCursor);
		signButton.requestFocus();
		// With auto-sign, signing starts right after preparation without a button press.
		if (config.isAutoSign()) {
			startSigning();
		}
	}

	/**
	 * Formatiert eine Zeitangabe in Sekunden als Minuten und Sekunden. Die Formatierung erfolgt im Format "m:ss", gefolgt von der Einheit.
	 *
	 * @param seconds
	 *            Sekundenbetrag
	 * @return Formatierte Zeitangabe
	 */
	protected String formatDuration(long seconds) {
		// Example: 125 seconds gives m = 2 and s = "5", padded to "05", so "2:05" followed by the
		// unit text.
		long m = seconds / 60L;
		String s = Long.toString(seconds % 60L);

		if (s.length() < 2) {
			s = "0" + s;
		}

		return Long.toString(m) + ":" + s + " " + MessageCatalog.getMessageText(10340013);
	}

	/**
	 * Startet das Signieren der vorbereiteten Seiten in einem eigenen Thread.
	 */
	private final void startSigning() {
		Logger.logVerbose("Start signing...");
		// The back button is disabled and the sign button hidden during signing; the sign panel
		// shrinks to 100 pixels so the signer panel fits below it, and SignThread restores 139
		// afterwards.
		backButton.setEnabled(false);
		signButton.setVisible(false);
		signPanel.setBounds(7, 122, 795, 100);
		PanelFactory f = getContext().getPanelFactory();
		JPanel authPanel = f.getSignerPanel();
		authPanel.setVisible(true);
		// Without prepared pages nothing is started and the method only logs.
		int l = (null == pages) ? 0 : pages.length;
		Logger.logVerbose("There are " + l + " pages to be signed");
		if (l > 0) {
			CryptoFacade signer = f.getSigner();
			Runtime runtime = Runtime.getRuntime();
			Logger.logInfo("System: total memory    : " + runtime.totalMemory() / 1024000L + " MB");
			Logger.logInfo("System: free memory     : " + runtime.freeMemory() / 1024000L + " MB");
			Logger.logInfo("System: max java memory : " + runtime.maxMemory() / 1024000L + " MB");
			Logger.logInfo("Starting sign thread");
			// Signing runs on its own thread so the event dispatch thread stays free; all UI
			// changes from that thread are posted with invokeLater.
			Thread t = new Thread(new SignThread(pages, authPanel, signer, this));
			t.start();
		} else {
			Logger.logInfo("There are no pages to be signed");
		}
	}

	/**
	 * Reaktion auf den Signier-Button.
	 */
	final void onSignButtonPressed() {
		startSigning();
	}

	class SignButtonListener implements ActionListener {
		/**
		 * Invoked when an action occurs.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			// Only events from signButton start signing.
			if (e.getSource().equals(signButton))
				onSignButtonPressed();
		}
	}

	/**
	 * Signs all entries in one signEnvelope call, closes the page streams, then hands writing over
	 * to SignatureWriter on the event dispatch thread.
	 */
	class SignThread extends Thread {
		private DocumentData[] pages;
		private JPanel panel;
		private CryptoFacade signer;
		private SecSignerPanel owner;

		public SignThread(DocumentData[] pages, JPanel panel, CryptoFacade signer, SecSignerPanel owner) {
			this.pages = pages;
			this.signer = signer;
			this.panel = panel;
			this.owner = owner;
		}

		@Override
		public void run() {
			Logger.logVerbose("Sign thread has started.");
			// When configured, the auth dialog is deactivated for the duration of signing and
			// reactivated in the finally block.
			if (suspendWhileSigning)
				getAuthDialog().setActive(false);
			try {
				Logger.logVerbose("Sign thread calls SecSigner.");
				byte[] seal = null;
				byte[] logo = null;
				byte[][] preText = (byte[][]) null;
				byte[][] postText = (byte[][]) null;
				// A single call signs every entry, protocols included; SignatureWriter later reads
				// each result through getSignature.
				signer.signEnvelope(pages, preText, seal, logo, postText, true);
				// The streams are closed only after signEnvelope has read them; a failed close is
				// logged and not counted, and the list is dropped afterwards.
				if (null != openStreams) {
					int n = 0;
					for (InputStream out : openStreams) {
						try {
							out.close();
							n++;
						} catch (IOException e) {
							Logger.logError("Could not close input stream: " + e);
						}
					}
					openStreams = null;
					Logger.logInfo("Closed " + n + " input streams after signing.");
				}
				Logger.logInfo("Start writing signatures to file system.");
				// Writing touches Swing components, so it is queued on the event dispatch thread;
				// it is reached only when signEnvelope did not throw.
				SwingUtilities.invokeLater(new SignatureWriter(pages, owner));
			} catch (CodedException e) {
				Logger.logException(e);
				// Error code 602 is shown with a catalog message; any other code shows the
				// exception's own message.
				boolean inner = e.getErrorCode() == 602;
				String msg = inner ? MessageCatalog.getMessageText(24020014) : e.getMessage();
				Logger.logVerbose("Detailed message will be shon in separate dialog: " + msg);
				// Signieren wurde abgebrochen
				SwingUtilities.invokeLater(() -> {
					setCursor(defaultCursor);
					signButton.setVisible(true);
					String m = MessageCatalog.formatMessage(24020027, extraWarning ? MessageCatalog.getMessageText(24020028) : "");
					m += MessageCatalog.getMessageText(24020015) + msg;
					getContext().getDialogs().getMessageDialogs().createDialog(getOwnerWindow(), m).setVisible(true);
					Logger.logVerbose("Detailed message has been confirmed by user.");
					captionValueLabel.setText(MessageCatalog.getMessageText(24020024));
				});
			} finally {
				// Runs on success and failure alike; the hide task is queued after the writer or
				// error task, and since invokeLater runs tasks in posting order, the signer panel
				// is hidden only after those have finished.
				backButton.setEnabled(getContext().getSettings().getConfig().isStreamMode());
				if (suspendWhileSigning)
					getAuthDialog().setActive(true);
				Logger.logVerbose("Hide SecSigner panel.");
				SwingUtilities.invokeLater(() -> {
					signPanel.setBounds(7, 122, 795, 139);
					panel.setVisible(false);
					Logger.logVerbose("SecSigner panel has been hidden.");
				});
			}
		}
	}

	class SignatureWriter implements Runnable {
		private DocumentData[] pages;
		private SecSignerPanel owner;

		public SignatureWriter(DocumentData[] pages, SecSignerPanel owner) {
			this.pages = pages;
			this.owner = owner;
		}

		@Override
		public void run() {
			// Runs on the event dispatch thread; shows the summary and hides the info panel while
			// the files are written.
			setCursor(waitCursor);
			summaryPanel.setVisible(true);
			getInfoPanel().setVisible(false);
			AuthConfig config = getContext().getSettings().getConfig();
			// The maximum counts every entry, protocols included, matching the i + 1 steps set
			// below.
			progressBar.setMaximum(pages.length);
			boolean error = false;
			for (int i = 0; i < pages.length; i++) {
				DocumentData page = pages[i];
				byte[] sigData = page.getSignature();
				String s = page.getDigest();
				File fFile = new File(s);
				// A protocol entry first has its text written to its own path; a failure there
				// shows a dialog, marks the error and stops the loop, so no later file is written.
				if ("signaturprotokoll.txt".equals(fFile.getName())) {
					try {
						FileOutputStream fos = new FileOutputStream(fFile);
						fos.write(page.getContent());
						fos.close();
					} catch (Exception e) {
						Logger.logException(e);
						String m = e.getMessage();
						getContext().getDialogs().getMessageDialogs()
								.createDialog(getOwnerWindow(), MessageCatalog.getMessageText(24020020) + ((null == m) ? "" + e : m))
								.setVisible(true);
						captionValueLabel.setText("Fehler");
						error = true;
						break;
					}
				}
				// The signature path is the result of AuthDialog.stripExtension on the entry path
				// with ".pkcs7" appended.
				s = AuthDialog.stripExtension(s) + ".pkcs7";
				boolean simul = config.isWriteViaTemp();
				String ss = null;
				// With write-via-temp, the signature goes to the path plus ".temp" first and is
				// then moved to its final name.
				if (simul) {
					// Zunächst in eine temporäre Datei schreiben und danach verschieben
					ss = s + ".temp";
				}
				try {
					FileOutputStream fos = new FileOutputStream(simul ? ss : s);
					fos.write(sigData);
					fos.close();
					if (simul) {
						SecureFileUtil.moveFile(new File(ss), new File(s));
					}
					// Progress advances only after the file is written and, if needed, moved.
					progressBar.setString(Integer.toString(i + 1));
					progressBar.setValue(i + 1);
				} catch (Exception e) {
					Logger.logException(e);
					String m = e.getMessage();
					getContext().getDialogs().getMessageDialogs()
							.createDialog(getOwnerWindow(), MessageCatalog.getMessageText(24020021) + ((null == m) ? "" + e : m))
							.setVisible(true);
					captionValueLabel.setText(MessageCatalog.getMessageText(24020024));
					error = true;
					break;
				}
			}
			if (!error) {
				captionValueLabel.setText("OK");
			}
			// The duration runs from the auth dialog's start time to now, in whole seconds; 125
			// seconds shows as "2:05" plus the unit.
			Date start = getAuthDialog().getStartTime();
			long keyStart = start.getTime();
			long keyStop = System.currentTimeMillis();
			durationLabel.setText(owner.formatDuration((keyStop - keyStart) / 1000L) + ", " + MessageCatalog.formatMessage(24080007, "" + signedCount));
			SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss z");
			finishedLabel.setText(df.format(new Date()));
			getAuthDialog().markFinished();
			SimpleDateFormat day = new SimpleDateFormat("dd.MM.yyyy");
			SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss");
			// Log line with semicolon-separated fields: start day, start time, end time, duration
			// in seconds, dossier count, number of signed entries including protocols, and count
			// of dossiers already signed before this run.
			StringBuilder dLogEntry = new StringBuilder();
			dLogEntry.append(day.format(start));
			dLogEntry.append(';');
			dLogEntry.append(time.format(start));
			dLogEntry.append(';');
			dLogEntry.append(time.format(new Date()));
			dLogEntry.append(';');
			dLogEntry.append((keyStop - keyStart) / 1000L);
			dLogEntry.append(";");
			dLogEntry.append(totalDossiers);
			dLogEntry.append(';');
			dLogEntry.append(pages.length);
			dLogEntry.append(';');
			dLogEntry.append(signedCount);
			String l = dLogEntry.toString();
			getAuthDialog().writeLog(l);
			// References to the entries and dossiers are dropped so their contents can be
			// garbage-collected, then the cursor, navigation and focus are restored for the next
			// step.
			SecSignerPanel.this.pages = null;
			getAuthDialog().setDossiers(null);
			System.gc();
			setCursor(defaultCursor);
			setNavigationEnabled(true);
			getFocusTarget().requestFocus();
		}
	}
}

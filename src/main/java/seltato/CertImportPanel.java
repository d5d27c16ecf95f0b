/*
 * Reads a signed certificate batch file, shows how its trust-center configuration differs from the
 * database, and then imports chosen CA certificates while removing old ones. The read button runs
 * loadCertBatchFile, which checks the PKCS#7 signature and signer, stores the parsed trust
 * centers, new certificates and id ranges in fields, and has buildDiffHtml render the differences.
 * When differences exist, the apply button appears and confirmApplyConfig must succeed before
 * enableImport runs; otherwise buildDiffHtml calls enableImport directly. enableImport fills the
 * two checkable tables through compareWithDatabase and enables the import button, and
 * confirmImport starts an ImportWorker thread that hands the rows to the controller.
 */
package seltato;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

import welroren.secpki.bo.TrustedCA;
import welroren.secpki.bo.TrustedCACertListElement;
import welroren.secpki.bo.TrustedCACerts;

/**
 * Wizard panel that keeps the parsed batch state in its fields between button clicks, so each
 * later step depends on an earlier successful load.
 */
public class CertImportPanel extends WideLayoutPanel {

  /**
   * current configuration of trust centers according to the
   * certificate batch file.
   */
  private TrustedCA[] trustedCAs;

  /**
   * trusted ca certificates (in particular: newly issued)
   */
  private TrustedCACerts[] newCertBatches;

  /**
   * trusted ca certificates that must be deleted from the
   * database. 
   */
  private TrustedCACerts[] removedCerts;


  /**
   * Certificate ID ranges read from the certificate batch file.
   */
  private Integer[][] idRanges;

  /**
   * Name of the selected batch file.
   */
  private String batchFileName;
  
  /**
   * Contents of the selected batch file.
   */
  private byte[] batchFileData;


  /**
   * Bounds of the certificate id range from the application context; loading sets them only when
   * the context returns at least two values, and while minCertId is null only the fixed ids in
   * isInIdRange count as in range.
   */
  private Integer minCertId;
  private Integer maxCertId;



  private ImageButton readCertsButton = new ImageButton();
  private ImageButton applyButton = new ImageButton();
  private JLabel legendLabel = new JLabel();
  private ImageButton importButton = new ImageButton();
  private JLabel headerLabel = new JLabel();
  private ImageLabel arrowIcon = new ImageLabel();
  private JLabel statusLabel = new JLabel();
  private ImageButton showCertButton = new ImageButton();
  private ImageButton checkAllButton = new ImageButton();
  private JScrollPane diffScrollPane = new JScrollPane();
  private JTextPane diffPane = new JTextPane();
  /**
   * Checkable table of database certificates missing from the batch; ImportWorker sends every row
   * of it, checked or not.
   */
  private HeaderLabel removedCertsTable = new HeaderLabel("listOfNewCertsBatch");
  /**
   * Checkable table of new batch certificates; only its selected rows are imported.
   */
  private HeaderLabel newCertsTable = new HeaderLabel("listOfNewCertsBatch");
  private JLabel removedCertsHint = new JLabel();
  private JLabel newCertsHint = new JLabel();

  @Override
  public void initialize() {
   super.initialize();
   layoutPanel();
 }

  private final void layoutPanel()
  {
    // With a null layout every component is placed by absolute setBounds coordinates, so moving
    // one means adjusting its neighbours by hand.
    setLayout(null);
    this.setBackground(new Color(241,245,245));
    Cursor lhandCur = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);

    Font boldFont = new java.awt.Font("Dialog", Font.BOLD, 12);
    Font plainFont = new java.awt.Font("Dialog", Font.PLAIN, 12);

    // header pane for title
    headerPanel.setBounds(615, 0, 200, 24);

    readCertsButton.setText("CA Zertifikat einlesen");
    readCertsButton.setContentAreaFilled(true);
    readCertsButton.setOpaque(true);
    readCertsButton.setCursor(lhandCur);
    add(readCertsButton);
    readCertsButton.setBounds(15, 30, 170, 16);
    // These legend colours match the markup that buildDiffHtml writes: green for uploaded CAs
    // unknown to the database, grey italic for database CAs missing from the upload.
    legendLabel.setText("<html>Bedeutung der Farben: <font color=\"009000\">Eintrag ist neu.</font> <font color=\"909090\"><i>Eintrag wird gel&ouml;scht.</i></font></html>");
    legendLabel.setBounds(175,28,600,20);
    add(legendLabel);

    diffPane.setEditable(false);
    diffPane.setEditorKit(new FilteringHtmlEditorKit(false));
    diffPane.setContentType("text/html");
    // Read-only pane that shows the HTML text built by buildDiffHtml.
    diffScrollPane.setViewportView(diffPane);
    diffScrollPane.setBounds(15, 51, 890, 170);
    add(diffScrollPane);

    // The apply button has no text, only icons; onShown hides it and buildDiffHtml shows it again
    // when it finds differences.
    applyButton.setBounds(15, 225, 170, 16);
    applyButton.setCursor(lhandCur);
    add(applyButton);

    importButton.setText("Import CA Zertifikate");
    importButton.setContentAreaFilled(true);
    importButton.setOpaque(true);
    importButton.setCursor(lhandCur);
    // onShown disables this button; enableImport and the end of ImportWorker enable it.
    importButton.setBounds(480, 715, 136, 16);
    add(importButton);

    headerLabel.setText("Import eines signierten Zertifikatstapels mit automatischer Zuordnung zu den Trustcentern");
    headerLabel.setForeground(Color.black);
    headerLabel.setFont(boldFont);
    headerLabel.setBounds(15, 0, 600, 24);
    add(headerLabel);

    add(arrowIcon);
    arrowIcon.setBounds(0,6,13,11);

    // status label
    statusLabel.setText("Es wurden noch keine Zertifikate gesucht ...");
    add(statusLabel);
    statusLabel.setBackground(new java.awt.Color(204,204,204));
    statusLabel.setForeground(Color.black);
    statusLabel.setFont(plainFont);
    statusLabel.setBounds(15, 684, 480, 24);

    showCertButton.setText("CA Zertifikat anzeigen");
    showCertButton.setContentAreaFilled(true);
    showCertButton.setOpaque(true);
    showCertButton.setCursor(lhandCur);
    add(showCertButton);
    showCertButton.setBounds(336, 715, 130, 16);

    checkAllButton.setText("Alle auswählen");
    checkAllButton.setContentAreaFilled(true);
    checkAllButton.setOpaque(true);
    checkAllButton.setCursor(lhandCur);
    add(checkAllButton);
    checkAllButton.setBounds(120, 715, 80, 20);

    removedCertsHint.setText("<html>Zertifikate, die in der Datenbank vorhanden sind, aber nicht im Zertifikatsstapel. Die <font color=\"FF0000\">rot markierten</font> werden gel&ouml;scht, die <font color=\"005000\">gr&uuml;n markierten</font> bleiben.</html>");
    removedCertsHint.setFont(boldFont);
    removedCertsHint.setBounds(15, 240, 890, 40);
    add(removedCertsHint);

    removedCertsTable.setBackground(Color.white);
    removedCertsTable.setBounds(15, 275, 890, 120);    
    // If initTable throws, the exception is logged and layoutPanel returns at once, so the later
    // tables, icon paths and action listeners are not set up.
    try {      
      removedCertsTable.initTable(getModel().getUiConfig().getTableModel(),
				  TrustedCACertListElement.class,
				  (Frame)getOwnerWindow(),
				  true);
    } catch(StatusException ex) {
      Logger.logException(ex);
      Logger.logInfo("removeCertsTable init: " + ex.getMessage());
      return;
    }
    removedCertsTable.setCheckable(true);
    add(removedCertsTable);

    newCertsHint.setText("<html>Neue Zertifikate aus dem Zertifikatsstapel. Die <font color=\"005000\">gr&uuml;n markierten</font> werden importiert.</html>");
    newCertsHint.setFont(boldFont);
    newCertsHint.setBounds(15, 400, 890, 20);
    add(newCertsHint);

    newCertsTable.setBackground(Color.white);
    newCertsTable.setBounds(15, 420, 890, 262);
    try {      
      newCertsTable.initTable(getModel().getUiConfig().getTableModel(),
			      TrustedCACertListElement.class,
			      (Frame)getOwnerWindow(),
			      true);
    } catch(StatusException ex) {
      Logger.logException(ex);
      Logger.logInfo("newCertsTable init: " + ex.getMessage());
      return;
    }

    
    newCertsTable.setCheckable(true);
    add(newCertsTable);
    // Every image component receives the shared processing context and then its normal and
    // rollover icon paths.
    ProcessingContext processCtx = getModel().getUiConfig().getProcessingContext();

    arrowIcon.setContext(processCtx);
    arrowIcon.setIconPath("gfx/pfeil.gif");

    readCertsButton.setContext(processCtx);
    readCertsButton.setIconPath("gfx/b_zertifikate_einlesen_off.gif");
    readCertsButton.setRolloverIconPath("gfx/b_zertifikate_einlesen_on.gif");

    applyButton.setContext(processCtx);
    applyButton.setIconPath("gfx/b_aenderungen_uebernehmen_off.gif");
    applyButton.setRolloverIconPath("gfx/b_aenderungen_uebernehmen_on.gif");

    importButton.setContext(processCtx);
    importButton.setIconPath("gfx/b_zertifikate_importieren_off.gif");
    importButton.setRolloverIconPath("gfx/b_zertifikate_importieren_on.gif");

    showCertButton.setContext(processCtx);
    showCertButton.setIconPath("gfx/b_zertifikat_anzeigen_off.gif");
    showCertButton.setRolloverIconPath("gfx/b_zertifikat_anzeigen_on.gif");

    checkAllButton.setContext(processCtx);
    checkAllButton.setIconPath("gfx/b_check_all_off.gif");
    checkAllButton.setRolloverIconPath("gfx/b_check_all_on.gif");

    // finally add the action handler
    ActionHandler actionHandler = new ActionHandler();
    readCertsButton.addActionListener(actionHandler);
    importButton.addActionListener(actionHandler);
    showCertButton.addActionListener(actionHandler);
    checkAllButton.addActionListener(actionHandler);
    applyButton.addActionListener(actionHandler);
  }

  @Override
  public void onShown()
  {
    // move next button to correct position
    // (x, y, width, height)
    nextButton.setBounds(416, 715, 71, 16);

    // move back to correct position
    backButton.setBounds(15, 715, 71, 16);

    // disable import button and hide apply button
    importButton.setEnabled(false);
    // Resets the flow on every showing: import waits for enableImport, and apply waits for
    // buildDiffHtml to find differences.
    applyButton.setVisible(false);

    // cancel may be used
    getCancelButton().setEnabled(true);
    // initially, focus the "Zertifikate einlesen" button
    readCertsButton.requestFocus();
  }

  @Override
  public boolean canLeave() { return true; }

  public ImportController getController()
  {
    // Casts the inherited model; a model of another type throws ClassCastException here.
    return (ImportController)super.getModel();
  }



  // helper methods ------------------------------------------------

  private final void fillCertTables(List<TrustedCACertListElement> certsToImport, List<TrustedCACertListElement> certsToRemove)
  {
    // Replaces the rows of the new table and reports their count, for example three rows give "Der
    // Zertifikatsstapel enthält 3 neue Zertifikate."
    newCertsTable.clearRows();
    newCertsTable.setRows(certsToImport);
    if (!certsToImport.isEmpty()) {
      newCertsTable.scrollToRow(0);
      statusLabel.setText("Der Zertifikatsstapel enthält " + certsToImport.size() + " neue Zertifikate.");
    } else {
      statusLabel.setText("Der Zertifikatsstapel enthält keine neuen Zertifikate.");
    }

    // Sets all given rows, then passes each row whose id is non-null and inside isInIdRange to
    // addRow; with range 100 to 200, a row with id 150 is passed and a row with id 300 is not.
    removedCertsTable.clearRows();
    removedCertsTable.setRows(certsToRemove);
    if (! certsToRemove.isEmpty()) {
      removedCertsTable.scrollToRow(0);
      for (TrustedCACertListElement certElem : certsToRemove) {
	Long id = certElem.getId();
	if (null != id && isInIdRange(id)) {
	  removedCertsTable.addRow(certElem);
	}
      }
    }
  }

  /**
   * Runs the import on its own thread, so this method returns at once; ImportWorker disables the
   * buttons itself while it works.
   */
  private final void startImport()
  {
    // start the (asynchronous) import thread.
    new ImportWorker().start();
  }

  /* asks for confirmation, then starts the import */
  final void  confirmImport()
  {
    // Counts only checked rows of the new table but every row of the removal table, so removal
    // rows alone are enough to proceed.
    int numImported = newCertsTable.getSelectedRows().size();
    int numDeleted = removedCertsTable.getAllRows().size();
    if (numImported > 0 || numDeleted > 0) {
      MessageDialog msgDialog =
	new MessageDialog((Frame)getOwnerWindow(),
			  "Zertifikate importieren.",
			  "Sollen alle markierten Zertifikate importiert und dem jeweiligen Trustcenter zugeordnet werden?",
			  null, null, true);
      msgDialog.setVisible(true);
      // Only a confirmed dialog starts the import; declining leaves tables and fields untouched.
      if (msgDialog.isConfirmed()) {
	// start the (asynchronous) import thread.
	startImport();	
      }
      
    } else {
      new MessageDialog((Frame)getOwnerWindow(), "Bitte markieren Sie mindestens ein Zertifikat. Danke.").setVisible(true);
    }
  }

  final void  confirmApplyConfig()
  {
    MessageDialog msgDialog =
      new MessageDialog((Frame)getOwnerWindow(),
			"Konfigurationsänderungen übernehmen.",
			"Sollen die Änderungen der Trustcenter-Konfiguration in die Datenbank übernommen werden?",
			null, null, true);
    msgDialog.setVisible(true);
    if (msgDialog.isConfirmed()) {
      // confirmed: let the controller apply the config.
      if (getController().applyConfig(this.trustedCAs, idRanges)) {
	enableImport();
      }
    }
  }

  private final void enableImport()
  {
    // Comparing first fills both tables before the import button becomes usable.
    compareWithDatabase();
    importButton.setEnabled(true);
    applyButton.setVisible(false);
  }

  private final void compareWithDatabase()
  {
    TrustedCACertsPairResponse curr = null;
    try {
      // Any exception shows a dialog and returns, leaving the fields and tables as they were.
      curr = getController().compareCerts(newCertBatches, idRanges);
    } catch (Exception e) {
      new MessageDialog((Frame)getOwnerWindow(),
			"Die neue Liste der Zertifikate konnte nicht mit den Zertifikaten in der Datenbank verglichen werden.").setVisible(true);      
      return;
    }

    // Overwrites the parsed batch list with only the certificates the comparison reports as new,
    // so a later comparison starts from this reduced list.
    this.newCertBatches = curr.getPrimaryCaCerts();
    Logger.logInfo(this.newCertBatches.length + " certificates from the list are new to SecPKI.");
    this.removedCerts = curr.getSecondaryCaCerts();
    Logger.logInfo(this.removedCerts.length + " certificates were found in SecPKI, but not in the certificate stack. They shall be removed.");

    // A non-null label names a batch entry that could not be read; it is reported, and processing
    // goes on with the returned lists.
    if (null != curr.getLabel()) {
      
      new MessageDialog((Frame)getOwnerWindow(),
			"Mindestens ein Zertifikat aus dem Stapel konnte nicht gelesen werden. Es wurde aus der Liste entfernt: "
			+ curr.getLabel()).show();
    }


    // List to be imported consists of all new cert batches
    List<TrustedCACertListElement> certsToImport = new ArrayList<TrustedCACertListElement>();
    // Entries that fail to convert are logged and skipped, so a table can hold fewer rows than the
    // counts logged above.
    for (TrustedCACerts certs : this.newCertBatches) {
      try {
	certsToImport.add(toListElement(certs));
      } catch (Exception exc) {
	// skip that entry
	Logger.logException(exc);
      }
    }
    List<TrustedCACertListElement> certsToDelete = new ArrayList<TrustedCACertListElement>();
    for (TrustedCACerts certs : this.removedCerts) {
      try {
	certsToDelete.add(toListElement(certs));
      } catch (Exception exc) {
	// skip that entry
	Logger.logException(exc);
      }
    }
    fillCertTables(certsToImport, certsToDelete);
  }


  /**
   * Parses the DER data of one entry and copies issuer, subject, validity, serial number and
   * certificate into a table row, together with the trust center name and the source entry.
   */
  private static TrustedCACertListElement toListElement(TrustedCACerts certs)
    throws ParseException, IOException
  {
    TrustedCACertListElement rv = new TrustedCACertListElement();
    X509CertImpl curr = new X509CertImpl(certs.getCertData());
    byte[] currEnc = curr.getEncoded();
    rv.setIssuerName(curr.getIssuer().getName());
    rv.setSubjectName(curr.getSubject().getName());
    rv.setNotBefore(curr.getNotBefore());
    rv.setNotAfter(curr.getNotAfter());
    rv.setSerialNumber(curr.getSerialNumber());
    // Self-signed is decided only by issuer and subject names being equal; no signature is
    // checked.
    rv.setSelfSigned(curr.getIssuer().equals(curr.getSubject()));
    rv.setCertificate(curr);
    rv.setTrustCenterName(certs.getTrustCenter());
    rv.setSourceCerts(certs);

    // The fingerprint is the hex SHA-1 of the re-encoded parsed certificate, not of the raw input
    // bytes.
    Sha1Digest sha = new Sha1Digest();
    sha.update(currEnc);
    rv.setFingerprint(HexUtil.toHex(sha.digest()));
    return rv;
  }
  
  /**
   * Compares database and uploaded CAs by id; a null database list counts as empty, so every
   * uploaded CA is then shown as new.
   */
  private final void buildDiffHtml(List<TrustedCA> dbCAs,
				   Collection<TrustedCA> uploadCAs)
  {
    Map<Long, TrustedCA> idMap = new HashMap<Long, TrustedCA>();
    
    if (null != dbCAs) {
      for (TrustedCA ca : dbCAs) {
	idMap.put(ca.getId(), ca);
      }
    }
    StringBuilder buf = new StringBuilder();
    buf.append("<html>");
    boolean different = false;
    // Example: database ids 1 and 2, upload ids 2 and 3. Id 2 is found and diffed, id 3 is shown
    // green as new, and id 1 stays in the map and is later shown grey as removed.
    for (TrustedCA uploadCA : uploadCAs) {
      Long id = uploadCA.getId();
      TrustedCA ex = idMap.get(id);
      if (ex != null) {
	StringBuilder diff = ex.diffWith(uploadCA);
	if (diff.length() > 0) {
	  // Differences of CAs whose id lies inside the id range are neither listed nor counted.
	  if (!isInIdRange(id)) {
	    buf.append("<font color=\"000000\" size=\"+1\">" + ex.getName() + "</font> ID " + id + "<br>");
	    buf.append(diff).append("<br>");
	    different = true;
	  }
	}
	// Removing each matched id leaves only database CAs absent from the upload for the removal
	// loop below.
	idMap.remove(id);
      } else {
	buf.append("<font color=\"009000\" size=\"+1\">" + uploadCA.getName() + "</font> ID " + id + "<br><br>");
	different = true;
      }
    }
    // The remaining ones are shown as removed
    for (Map.Entry<Long, TrustedCA> entry : idMap.entrySet()) {
      TrustedCA ca = entry.getValue();
      buf.append("<i><font color=\"909090\"><font size=\"+1\">" + ca.getName() + "</font> ID " + entry.getKey() + "</font></i><br><br>");
      different = true;
    }
    // Differences require the user to apply them first; without differences the import is enabled
    // right away.
    if (different) {
      applyButton.setVisible(true);
      buf.append("<br><font size=\"+1\">Bitte <i>&Auml;nderungen &uuml;bernehmen</i> klicken, um die &Auml;nderungen der Trustcenterkonfiguration zu &uuml;bernehmen.</font>");
    } else {
      buf.append("<font size=\"+1\">Trustcenterkonfiguration bleibt unver&auml;ndert.<br>Bitte mit dem Einlesen der Zertifikate fortfahren.</font>");

      enableImport();
    }
    buf.append("</html>");
    diffPane.setText(buf.toString());
  }

  
  // --- callbacks   


  private final void loadCertBatchFile()
  {
    // Shows a wait cursor and blocks the navigation and read buttons while loading; both are
    // restored after the try block, on success and on error.
    Cursor initialCursor = getCursor();
    this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

    showCertButton.setEnabled(false);
    readCertsButton.setEnabled(false);
    getBackButton().setEnabled(false);
    getCancelButton().setEnabled(false);
    try {
      FileChooser fileChooser = getController().getDialogFactory().getFileChooserFactory().createFileChooser
	(getController().getDialogFactory().getDefaultDirectory(),
	 "Signierte Zertifikatsliste wählen.",
	 0,
	 "*.pkcs7");
      
      fileChooser.showDialog();
      
      // batchFileName is overwritten even when the chooser is cancelled; a null name skips loading
      // and keeps the other fields.
      this.batchFileName = fileChooser.getSelectedFileName();
      if (null != this.batchFileName) {
	File batchFile = new File(fileChooser.getSelectedDirectory(), this.batchFileName);
	this.batchFileData = FileUtil.readFile(batchFile);
	ArchiveSignedData pkcs7 = new ArchiveSignedData(this.batchFileData);
	
	// Check the signature made with the first certificate in there.
	X509CertImpl signerCert = pkcs7.getCertificateAt(0);
	
	if (!pkcs7.verifyAtTime(0, null, null, true, false, null)) {
	  
	  // Each ParseException thrown here is caught below and shown to the user with its message.
	  throw new ParseException("The signature of the certificate batch file is damaged.", 0);
	}
	
	byte[] entry = null;
	String signer = signerCert.getSubject().getName();
	
	// The signer certificate must pass SignatureVerifier3.matchesTrustedCertificate; otherwise the
	// error message names the signer's subject.
	boolean signerOk = SignatureVerifier3.matchesTrustedCertificate(signerCert);
	
	if (!signerOk) {
	  throw new ParseException("The certificate batch was not signed by an authorized ExampleCorp employee. Signer is "
				   + signer, 0);
	}
	
	// fetch the signed content.
	 entry = pkcs7.getSignedContent();
	// The batch content must be embedded in the signed data; without it nothing can be parsed.
	if (entry == null) {
	  throw new ParseException("The certificate batch signature does not contain the certificate batch. SecSigner includeTbsData=on required.", 0);		
	}
	
	// Retrieve the id range for the current context.
	Integer[] idRange = ((ApplicationContext)getModel().getAppContext()).getCertIdRange();
	// With fewer than two values the previous minCertId and maxCertId stay in place.
	if (idRange != null && idRange.length > 1) {
	  minCertId = idRange[0];
	  maxCertId = idRange[1];
	}
	
	CertBatch content = new CertBatch(entry);
	
	this.trustedCAs = TrustCenterDetail.parseList(content.getTrustCenterCerts());
	
	// removedCerts is cleared here and filled again only by compareWithDatabase.
	this.removedCerts = null;
	this.newCertBatches = TrustCenterDetail.parseCertsList(content.getNewCertsData());
	this.idRanges = content.getIdRanges();
  	// The diff is built only for a non-null response with status 0; otherwise no diff is shown and
  	// the import button keeps its state.
  	TrustedCAListResponse response = ((ApplicationContext)getModel().getAppContext()).fetchTrustedCAs(false);
	if (response != null && 0 == response.getStatusCode()) {
	  buildDiffHtml(response.getTrustedCAs(), Arrays.asList(this.trustedCAs));
	}
      }
    } catch (Exception exc) {
      // Fields assigned before the failing step keep their new values.
      Logger.logException(exc);
      new MessageDialog((Frame)getOwnerWindow(),
			"Die Liste der Zertifikate konnte nicht gelesen werden: " + exc.getMessage()).setVisible(true);
    }
    showCertButton.setEnabled(true);
    readCertsButton.setEnabled(true);
    getBackButton().setEnabled(true);
    getCancelButton().setEnabled(true);
    setCursor(initialCursor);

  }


  /**
   * Inclusive range check: with minCertId 100 and maxCertId 200, ids 100 and 200 are in range and
   * 201 is not; with minCertId null only the three fixed ids return true.
   */
  private final boolean isInIdRange(long id)
  {
    // ids 502, 503 and 504 always count as in range
    if (id == 502 || id == 503 || id == 504) { return true; }
    return ((null != minCertId
	     && id >= minCertId
	     && id <= maxCertId));
    
  }
	
  /* shows the certificate of the selected new entry */
  final void showCertDetails()
  {
    // Only the selected row of the new table can be shown; the removal table is not consulted.
    TrustedCACertListElement activeRecord =
      (TrustedCACertListElement)newCertsTable.getSelectedElement();
    if (activeRecord != null) {
      X509CertImpl crt = activeRecord.getCertificate();
      if (crt != null) {
	// Shows the certificate's string form inside a pre block so its line breaks are kept.
	new MessageDialog((Frame)getOwnerWindow(), "Detailansicht des Zertifikates", "<pre>" + crt + "</pre>").setVisible(true);
      }
    } else {
      new MessageDialog((Frame)getOwnerWindow(), "Bitte wählen Sie ein Zertifikat aus.").setVisible(true);
    }    
  }

  final void checkAllNew()
  {
    // Selecting all rows of the new table marks every new certificate for import.
    newCertsTable.selectAll();
  }
 
  // inner class -----------------------------
  class ImportWorker extends Thread
  {
    public ImportWorker()
    {
      super();
    }

  
    @Override
    public void run()
    {
      Cursor initialCursor = getCursor();
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      
      showCertButton.setEnabled(false);
      importButton.setEnabled(false);
      readCertsButton.setEnabled(false);
      getBackButton().setEnabled(false);
      getCancelButton().setEnabled(false);
      
      // get certificates to import
      List<TrustedCACertListElement> newCertsListToSend = newCertsTable.getSelectedRows();
      List<TrustedCACerts> newCertData = new ArrayList<TrustedCACerts>();
      for (TrustedCACertListElement tcl : newCertsListToSend) {
	newCertData.add(tcl.getCerts());
      }

      // Certificates found in SecPKI but not in the batch.
      List<TrustedCACertListElement> existingCertsListToDelete = removedCertsTable.getAllRows();
      TrustedCACerts[] removedCertData = new TrustedCACerts[existingCertsListToDelete.size()];
      int idx = 0;
      for (TrustedCACertListElement tcl : existingCertsListToDelete) {
	TrustedCACerts ca = tcl.getCerts();
	removedCertData[idx++] = ca;
      }

      try {
	// The batch file name and raw bytes from the last load are sent with the certificate lists.
	ImportResponse response = getController().importCerts(newCertData, removedCertData, batchFileName, batchFileData);
	
	
	// A null response or a non-zero status shows no dialog at all.
	if (response != null && response.getStatusCode() == 0) { // success				
	  
	  String msg;
	  // A missing trust center takes precedence over already present certificates when both flags
	  // are set.
	  if (response.isMissingTrustCenter()) {
	    msg= "Es wurden nicht alle Zertifikate dem jeweiligen Trustcenter zugeordnet. "
	      +"Mindestens ein Zertifikat gehört zu einem Trustcenter, welches in der Datenbank nicht existiert.";
	  } else if (response.isAlreadyPresent()) {
	    msg = "Es wurden nicht alle Zertifikate dem jeweiligen Trustcenter zugeordnet. Einige existieren bereits in der Datenbank.";
	  } else {
	    msg = "Die Zertifikate wurden dem jeweiligen Trustcenter zugeordnet.";
	  }
	  new MessageDialog((Frame)getOwnerWindow(), msg).setVisible(true);
	} 
	
      } catch (Exception exc) {
	// Import errors are shown but not logged; the buttons and cursor are restored afterwards in
	// both cases.
	new MessageDialog((Frame)getOwnerWindow(),
			  "Die Liste der Zertifikate konnte nicht importiert werden: " + exc.getMessage()).setVisible(true);
      }

      showCertButton.setEnabled(true);
      importButton.setEnabled(true);
      readCertsButton.setEnabled(true);
      getBackButton().setEnabled(true);
      getCancelButton().setEnabled(true);
      setCursor(initialCursor);
    }
  }

  // A single ActionListener performs all UI actions.
  class ActionHandler implements ActionListener
  {
    @Override
    public void actionPerformed(ActionEvent evt)
    {
      // Sources are compared by identity; an event from any other component is ignored.
      Object src = evt.getSource();
      if (src == readCertsButton) {
	
	loadCertBatchFile();

      } else if (src == importButton) {
	
	confirmImport();	

      } else if (src == showCertButton) {
	
	showCertDetails();

      } else if (src == checkAllButton) {
	checkAllNew();

      } else if (src == applyButton) {

	confirmApplyConfig();
      }
    }
  }
  

}

/*
 * Shows the signing results and offers a save button that writes the signed output, and an
 * optional report, to files the user picks. collectSignatures builds the document list, splitting
 * each signed PDF or XML document into one entry per signer. fillSignatureInfo fills the signer
 * name, signer description and key type for each document index. updateControls chooses between
 * the warning and signature views and places the save button, and saveSignedFiles does the writing
 * on the event thread when the button is clicked.
 */
package seltato;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Panel to display signature results and allow the user to save them.
 *
 */
public class SignatureSavePanel extends SignaturePanelBase
{
  /**
   * Application settings
   */
  private ButtonSizes settings;

  /**
   * Save button
   */
  private ImageButton saveButton;

  public SignatureSavePanel()
  {
    super(35);
  }

  @Override
  public void initialize()
  {
    app = super.getMainWindow().getApplication();
    settings = app.getSettings();
    super.initialize();
  }

  @Override
  protected void buildControls()
  {
    super.buildControls();
    
    // The save button goes to x 445 in the footer, and the inherited action button moves to x 273.
    saveButton = uiFactory.createButton("gfx/b_dokument_speichern_off.gif", //$NON-NLS-1$
      "gfx/b_dokument_speichern_on.gif", localize(91000009), 71); //$NON-NLS-1$
    saveButton.setText(localize(10030002));
    saveButton.setLocation(445, 8);
    footerPanel.add(saveButton);
    actionButton.setLocation(273, 8);

    SaveButtonListener l = new SaveButtonListener();
    saveButton.addActionListener(l);
    saveButton.setMnemonic('S');
    orderEnabled = false;
  }

  @Override
  public void refreshView()
  {
    // Refresh

    super.refreshView();

    updateLayout();
  }

  @Override
  public void updateControls()
  {
    super.updateControls();

    headingLabel.setText(localize(10240006));

    // Hidden unless the settings enable saving; the placement below depends on which view is
    // shown.
    saveButton.setVisible(settings.isSaveEnabled());
    // With warnings but no signature data, the save button moves to x 15; with warnings and
    // signature data, the whole footer is hidden.
    if (getWarningPanel().isVisible())
    {

      showContent(getWarningPanel());
      if (!getSignaturePanel().isVisible())
      {
        // Move the save button to the left if there is no signature data
        saveButton.setLocation(15, 8);
      }
      else
      {
        footerPanel.setVisible(false);
      }
    }
    else
    {
      showContent(getSignaturePanel());
    }
  }

  /**
   * Override: Add signed signature files to signature list.
   */
  @Override
  protected void collectSignatures()
  {
    // Access document model
    DocumentData[] documents = getSigningContext().getDocuments();

    // Entries follow document order, and a document with more than one signer gives several
    // entries.
    ArrayList<HttpResponse> docs = new ArrayList<HttpResponse>();

    for (DocumentData document : documents)
    { // Process all documents
      String filename = null;

      // A failed document becomes an entry holding the localized error text, encoded as UTF-8,
      // under the document's name.
      if (null != document.getError())
      {
        // Process
        docs.add(new HttpResponse(localize(10280029).getBytes(StandardCharsets.UTF_8),
          "UTF-8", document.getName()));
      }
      else
      {
        byte[] data = document.getContent();
        byte[] signedData = document.getSignedData();

        // Only signed data judged to be PDF or XML, with the help of the document description, is
        // split per signer.
        if (StringUtils.isPdf(
          signedData) || StringUtils.isXml(signedData, document.getDescription()))
        {

          filename = document.getName();
          // The name falls back to the file name, then to a single space.
          if (null == filename || filename.isEmpty())
            filename = document.getFileName();
          if (null == filename)
            filename = " ";

          try
          {
            // The profile is parsed from each document's own signed bytes.
            Profile p = ProfileParser.parse(signedData, document.getDescription(), false);

            // Each signer gives its own container, named from the file name, a localized word and
            // the 1-based signer number, so two signers give entries ending in 1 and 2. Zero
            // signers keep the whole signed data as one entry.
            int cnt = p.getSignerCount();
            if (cnt > 0)
            {
              byte[] sigdata = null;
              for (int i = 0; i < cnt; i++)
              {
                sigdata = p.getEncodedContainer(i);
                docs.add(new HttpResponse(sigdata, document.getDescription(),
                  filename + " " + localize(10400002) + " " + (i + 1)));
              }
            }
            else
            {
              docs.add(new HttpResponse(signedData, document.getDescription(), filename));
            }
          }
          catch (Exception e)
          {
            // If parsing fails, the unsigned original content is listed instead.
            Logger.logException(e, "error creating pdf or xml signature object");
            docs.add(new HttpResponse(data, document.getDescription(),
              filename));
          }

        }
        else
        {
          // Other formats list the original content, not the signed data, under the document name.
          docs.add(new HttpResponse(data, document.getDescription(),
            document.getName()));
        }
      }
    }

    HttpResponse[] des = docs.toArray(new HttpResponse[] {});
    documentList.setDocuments(des, false);
    // The selection is set from the context's getMaxAttempts value, used here as a list index.
    documentList.setSelectedIndex(getSigningContext().getMaxAttempts());
  }

  /**
   * Override: Fill lists with signature information.
   * 
   * @param si List of signer names
   * @param ti List of certificate information
   * @param vi List of key types
   * @param smm List of signature data
   */
  @Override
  protected void fillSignatureInfo(String[] si, String[] ti, String[] vi,
    byte[][] smm)
  {
    // Fills slot i of each array for every document index, so each array needs at least
    // getDocumentCount entries. A failure leaves that slot as it was.
    int count = getDocumentCount();
    int selected = getSigningContext().getMaxAttempts();

    // Get signature information from profiles
    for (int i = 0; i < count; i++)
    {
      try
      {
        // Get chosen signature
        int r = 0;
        // The selected document uses the context's status as its signer index; every other
        // document uses signer 0.
        if (i == selected)
          r = getSigningContext().getStatus();

        // The profile is read from the context after setProgress(i), once for each document.
        getSigningContext().setProgress(i);
        Profile sp = getSigningContext().getProfile();
        if (null != sp)
        {
          smm[i] = sp.getSignatureBytes(r);
          X509CertImpl sc = sp.getCertificateAt(r);
          if (null != sc)
          {
            // Users
            si[i] = sc.getSubjectCommonName();

            // Certificates
            ti[i] = sp.getSignerInfo(r).getDescription();

            // Key Type
            vi[i] = null == sc.getEcPublicKey() ? "rsa" : "ecdsa"; //$NON-NLS-1$ //$NON-NLS-2$
          }
        }
      }
      catch (Exception e)
      {}
    }
  }

  /**
   * Override: Nothing to do.
   */
  @Override
  protected void onSelect(int q)
  {}

  /**
   * Saves all signed files independently
   */
  private final void saveSignedFiles()
  {
    // Disable buttons
    saveButton.setEnabled(false);
    // Shared by both writes, so the finally block closes whichever stream was opened last.
    FileOutputStream fos = null;
    try
    {
      byte[] sigBytes;
      // Build filename for signature
      byte[] se = getSigningContext().getCertificateData();

      Profile sp = getSigningContext().getProfile();

      // Document name
      String n = getSigningContext().getDocumentName();
      // The name falls back from the context's document name to the profile's first document name,
      // then to the default name with its extension replaced by one guessed from the certificate
      // data.
      if (null == n)
        n = sp.getDocumentName(0);
      if (null == n)
      {
        n = settings.getDefaultFileName();
        if (null != n)
          n = PathUtils.replaceExtension(n,
            SignatureProcessManager.guessFileExtension(null, null, se));
      }

      // Serialized before the file dialog, so a failure here shows the error without asking for a
      // file.
      sigBytes = sp.save();

      String sigName = app.selectSaveFile(se, null, n);

      // A null name, when no file was chosen, skips both the signed file and the report.
      if (sigName != null)
      {
        String targetFilename = null;
        // XML and PDF results are saved from the chosen name's stripped file name plus "-signed"
        // and its extension. Other results get ".pkcs7" appended, so "doc" becomes "doc.pkcs7".
        if (sp instanceof XmlSignatureVerifier
          || sp instanceof PdfSignatureDocument)
        {
          String ext = PathUtils.getExtension(sigName);
          if (ext == null)
            ext = "";
          targetFilename = PathUtils.stripFileName(sigName)
            + "-signed" + ext;
        }
        else
        {
          targetFilename = sigName + ".pkcs7";
        }

        fos = app.createOutputStream(targetFilename);
        fos.write(sigBytes);
        fos.close();
      }

      byte[] r = getSigningContext().getReportData();
      // The report goes to the chosen name plus the configured report extension, and only when
      // report data exists.
      if (null != r && null != sigName)
      {
        String e = settings.getReportExtension();
        fos = app.createOutputStream(sigName + e);
        fos.write(r);
        fos.close();
      }
    }
    catch (Exception e)
    { // Inform user of error
      app.getDialogFactory().createMessageDialog(
        getParentWindow(), localize(
          90000006) + e.getMessage()).setVisible(
            true);
    }
    finally
    {
      try
      {
        if (fos != null)
          fos.close();
      }
      catch (Exception e)
      {}
    }

    // Re-enable buttons
    saveButton.setEnabled(true);
    // Returns to the signature view after every attempt, whether it succeeded or failed.
    showContent(getSignaturePanel());
  }

  /**
   * Listener for button actions.
   */
  class SaveButtonListener implements ActionListener
  {
    @Override
    public void actionPerformed(ActionEvent ae)
    {
      // Only clicks on the save button trigger saving.
      if (ae.getSource() == saveButton)
        saveSignedFiles();
    }
  }
}

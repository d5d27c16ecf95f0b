package seltato;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows the signed document of the current signature: a text document in the dialog, any
 * document with the application of the system through the button of the footer.
 */
public class VerifySignatureOnlyDialog extends SignerDialogBase
{
  private static final long serialVersionUID = 1L;

  private JLabel titleLabel = new JLabel();
  private ImageLabel titleArrow = new ImageLabel();

  /**
   * The document, if it is a text
   */
  private JTextArea documentArea = new JTextArea();

  /**
   * Shows the document outside the signer
   */
  private ImageButton showButton;

  public VerifySignatureOnlyDialog()
  {
    super(30, 40);
  }

  @Override
  public void initialize()
  {
    super.initialize();

    titleArrow.setImageLoader(uiFactory.getImageLoader());
    titleArrow.setImage("gfx/pfeil.gif");
    titleArrow.setBounds(0, 10, 13, 11);
    headerPanel.add(titleArrow);

    titleLabel.setFont(labelFont);
    titleLabel.setForeground(textColor);
    // Starts at x 15, just right of the arrow, which is 13 wide from x 0.
    titleLabel.setBounds(15, 5, 485, 20);
    headerPanel.add(titleLabel);

    documentArea.setEditable(false);
    documentArea.setFont(listFont);
    tablePanel.add(new JScrollPane(documentArea), BorderLayout.CENTER);

    showButton = uiFactory.createButton(localize(10270013), 160);
    showButton.setLocation(340, 8);
    showButton.addActionListener(new ShowListener());
    footerPanel.add(showButton);
  }

  private final SignatureVerifier2 getVerifier()
  {
    // Throws ClassCastException when the input data is not a SignatureVerifier2.
    return (SignatureVerifier2) getInputData();
  }

  /**
   * @return the file name of the document, else the name of the signature
   */
  private final String getDocumentName()
  {
    SignatureVerifier2 verifier = getVerifier();
    String name = verifier.getSubjectName();
    // Falls back to the issuer name when there is no subject name. Both may be null.
    return null != name ? name : verifier.getIssuerName();
  }

  @Override
  public void updateControls()
  {
    SignatureVerifier2 verifier = getVerifier();
    byte[] content = null == verifier ? null : verifier.getCertificateData();
    // getDocumentName dereferences the verifier, so it is called only when there is one.
    String name = null == verifier ? null : getDocumentName();
    titleLabel.setText(name);
    // Only a text is shown in the dialog; the text stays empty for other documents.
    boolean text = null != content && StringUtils.isText(content, name);
    // Text is decoded as UTF-8.
    documentArea.setText(text ? new String(content, StandardCharsets.UTF_8) : ""); //$NON-NLS-1$
    // Puts the caret at the start, so the view opens at the top of the document.
    documentArea.setCaretPosition(0);
    // The button is enabled only with content, which also means there is a verifier.
    showButton.setEnabled(null != content);
  }

  /**
   * Shows the document with the application of the system.
   */
  class ShowListener implements ActionListener
  {
    @Override
    public void actionPerformed(ActionEvent ae)
    {
      // Reached only through the button, so verifier and content are non-null as of the last
      // updateControls.
      SignatureVerifier2 verifier = getVerifier();
      byte[] content = verifier.getCertificateData();
      try
      {
        verifier.saveFile(getDocumentName(), MimeTypeDetector.detect(content), content);
      }
      catch (IOException e)
      {
        // A failed save is logged and shown in a message, and the dialog stays open.
        Logger.logException(e);
        getMainWindow().getApplication().getDialogFactory().createMessageDialog(
          getParentWindow(), e.getMessage()).setVisible(true);
      }
    }
  }
}

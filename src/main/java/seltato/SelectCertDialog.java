package seltato;

import java.awt.GridLayout;
import java.text.ParseException;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Lists the certificates of the current signer and shows the selected one below the list. The
 * selected certificate becomes the certificate of the signer for the verifier.
 */
public class SelectCertDialog extends SignerDialogBase
{
  private static final long serialVersionUID = 1L;

  private JLabel titleLabel = new JLabel();
  private ImageLabel titleArrow = new ImageLabel();
  private JList<String> certList = new JList<String>();
  private JTextArea displayArea = new JTextArea();

  /**
   * The certificates listed
   */
  private X509CertImpl[] certificates;

  public SelectCertDialog()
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
    titleLabel.setText(localize(10270014));
    titleLabel.setBounds(15, 5, 485, 20);
    headerPanel.add(titleLabel);

    certList.setFont(listFont);
    displayArea.setEditable(false);
    displayArea.setFont(listFont);

    // Two equal rows, with the list on top and the selected certificate below.
    JPanel listPanel = new JPanel(new GridLayout(2, 1));
    listPanel.add(new JScrollPane(certList));
    listPanel.add(new JScrollPane(displayArea));
    tablePanel.add(listPanel);

    certList.addListSelectionListener(new SelectionListener());
  }

  /**
   * The input data of this dialog must be a SignatureVerifier2; any other type fails the cast.
   */
  private final SignatureVerifier2 getVerifier()
  {
    return (SignatureVerifier2) getInputData();
  }

  @Override
  public void updateControls()
  {
    SignatureVerifier2 verifier = getVerifier();
    // The list is cleared first, so a failed parse leaves no certificates from the previous signer
    // behind.
    certificates = null;
    try
    {
      Profile profile = null == verifier ? null : verifier.getProfile();
      if (null != profile)
        certificates = profile.getCertificates(verifier.getStatus());
    }
    catch (ParseException e)
    {
      Logger.logException(e);
      displayArea.setText(e.getMessage());
    }
    // There are no entries when there is no verifier, no profile, or the certificates could not be
    // parsed.
    int count = null == certificates ? 0 : certificates.length;
    String[] names = new String[count];
    for (int i = 0; i < count; i++)
      names[i] = certificates[i].getSubject().toDisplayString();
    certList.setListData(names);
    // Selecting the first entry fires the listener, which makes that certificate the signer
    // certificate of the verifier.
    if (count > 0)
      certList.setSelectedIndex(0);
  }

  /**
   * Shows the selected certificate and makes it the certificate of the signer.
   */
  private final void showSelectedCertificate()
  {
    int index = certList.getSelectedIndex();
    // The selection is cleared when new list data is set, so the index can be -1 here; such events
    // change nothing.
    if (index < 0 || null == certificates || index >= certificates.length)
      return;
    X509CertImpl cert = certificates[index];
    // The certificate is set before its text is built, so it stays chosen even when it cannot be
    // shown.
    getVerifier().setSignerCertificate(cert);
    try
    {
      displayArea.setText(cert.toIndentedString("", false)); //$NON-NLS-1$
    }
    catch (ParseException e)
    {
      Logger.logException(e);
      displayArea.setText(e.getMessage());
    }
    // Long certificates are shown from their start.
    displayArea.setCaretPosition(0);
  }

  /**
   * Listener for changes of the selected certificate.
   */
  class SelectionListener implements ListSelectionListener
  {
    @Override
    public void valueChanged(ListSelectionEvent e)
    {
      // Events arrive while the selection is still changing; only the final one sets the
      // certificate.
      if (!e.getValueIsAdjusting())
        showSelectedCertificate();
    }
  }
}

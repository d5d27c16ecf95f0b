package seltato;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigInteger;
import java.text.ParseException;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shown for an enveloped (encrypted) signature, which has to be decrypted before it can be
 * verified: lists the recipients the document is encrypted for, and its button hands the document
 * to the signing process, which decrypts it with the key of the user.
 */
public class DecryptDialog extends SignerDialogBase
{
  private static final long serialVersionUID = 1L;

  private ImageLabel titleArrow = new ImageLabel();
  private InfoLabel titleLabel = new InfoLabel();

  /**
   * The recipients of the envelope, one a line
   */
  private JTextArea recipientArea = new JTextArea();

  private ImageButton decryptButton;

  public DecryptDialog()
  {
    super(30, 40);
  }

  @Override
  public void initialize()
  {
    // The base dialog is set up first, because the steps below add to its panels and use its
    // fonts, colours and factory.
    super.initialize();

    titleArrow.setImageLoader(uiFactory.getImageLoader());
    titleArrow.setImage("gfx/pfeil.gif");
    titleArrow.setBounds(0, 10, 13, 11);
    headerPanel.add(titleArrow);

    titleLabel.setFont(labelFont);
    titleLabel.setForeground(textColor);
    titleLabel.setBounds(15, 5, 485, 20);
    headerPanel.add(titleLabel);

    recipientArea.setEditable(false);
    recipientArea.setFont(listFont);
    tablePanel.add(new JScrollPane(recipientArea), BorderLayout.CENTER);

    decryptButton = uiFactory.createOkButton(71);
    decryptButton.setLocation(445, 8);
    decryptButton.addActionListener(new DecryptListener());
    footerPanel.add(decryptButton);
  }

  @Override
  public void updateControls()
  {
    // The input data has to be a SignatureVerifier2; any other type fails this cast with a
    // ClassCastException.
    SignatureVerifier2 verifier = (SignatureVerifier2) getInputData();
    // Without a verifier the title is cleared.
    titleLabel.setText(null == verifier ? null : verifier.getSubjectName());
    StringBuilder text = new StringBuilder();
    EnvelopedData envelope = null;
    try
    {
      // If the envelope cannot be parsed, it stays null: the parse message takes the place of the
      // recipient list, and the button stays disabled.
      envelope = null == verifier ? null : verifier.getEnvelope();
    }
    catch (ParseException e)
    {
      Logger.logException(e);
      text.append(e.getMessage());
    }
    if (null != envelope)
    {
      for (int i = 0; i < envelope.getRecipientCount(); i++)
      {
        DistinguishedName issuer = envelope.getRecipientIssuer(i);
        BigInteger serial = envelope.getRecipientSerial(i);
        // Issuer and serial may each be missing; a recipient with neither still gets a line of its
        // own, so there is one line per recipient.
        if (null != issuer)
          text.append(issuer.toDisplayString());
        if (null != serial)
          text.append(" SN=").append(serial); //$NON-NLS-1$
        text.append('\n');
      }
    }
    recipientArea.setText(text.toString());
    // Decryption can only be started once the envelope could be read.
    decryptButton.setEnabled(null != envelope);
  }

  /**
   * Starts the decryption through the controller; a failure to start it is shown.
   */
  class DecryptListener implements ActionListener
  {
    @Override
    public void actionPerformed(ActionEvent ae)
    {
      BaseDialogController controller = getController();
      // Only a verify controller can decrypt; with any other controller, or none, the click does
      // nothing.
      if (!(controller instanceof VerifyDialogController))
        return;
      // A failure to start is logged and also shown in an error dialog over this window, so the
      // user sees why nothing happened.
      try
      {
        ((VerifyDialogController) controller).refreshResult(true);
      }
      catch (StatusException e)
      {
        Logger.logException(e);
        controller.getApplication().getDialogFactory().createErrorDialog(
          getParentWindow(), e.getMessage()).setVisible(true);
      }
    }
  }
}

package seltato;

import java.awt.BorderLayout;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows the revocation state of the signers of the current signature: each signer, with the time
 * its certificate was revoked where the signature records one.
 */
public class OcspDialog extends SignerDialogBase {

  private static final long serialVersionUID = 1L;

  private final JTextArea revocationArea = new JTextArea();

  public OcspDialog() {
    // The numbers are passed to SignerDialogBase as they stand.
    super(30, 40);
  }

  @Override
  public void initialize() {
    super.initialize();
    revocationArea.setEditable(false);
    revocationArea.setFont(listFont);
    revocationArea.setForeground(textColor);
    tablePanel.add(new JScrollPane(revocationArea), BorderLayout.CENTER);
  }

  @Override
  public void updateControls() {
    StringBuilder text = new StringBuilder();
    try {
      // Without input data or a profile the loop never runs and the area is emptied.
      Profile profile = null == getInputData() ? null : getInputData().getProfile();
      for (int i = 0; null != profile && i < profile.getSignerCount(); i++) {
        text.append(profile.getSignerName(i));
        Date revoked = profile.getRevocationTime(i);
        if (null != revoked) {
          // The time is shown in the default locale and time zone.
          text.append(": ").append(DateFormat.getDateTimeInstance().format(revoked));
        }
        text.append('\n');
      }
    }
    catch (Exception e) {
      // An unparsable signature shows no signers.
      Logger.logException(e);
    }
    // The area is set even after a failure, so it never keeps the text of an earlier signature.
    revocationArea.setText(text.toString());
  }
}

package seltato;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Adds RFC 3161 time stamps to the signatures of the session: it shows the address of the time
 * stamp service, requests the time stamps with the button of the footer and shows the result;
 * when all succeeded the next dialog follows. Where saving is possible, a second button saves the
 * signatures.
 */
public class TimeStampDialog extends SignerDialogBase {

  private static final long serialVersionUID = 1L;

  /** Address of the time stamp service, null if none is selected. */
  private final String wsdlUrl;

  /** Whether the time-stamped signatures can be saved here. */
  private final boolean savePossible;

  private final JLabel urlLabel = new JLabel();

  private final JTextArea resultArea = new JTextArea();

  private ImageButton saveButton;

  /**
   * @param wsdlUrl      address of the time stamp service, null if none is selected
   * @param savePossible whether the time-stamped signatures can be saved here
   */
  public TimeStampDialog(String wsdlUrl, boolean savePossible) {
    super(30, 40);
    this.wsdlUrl = wsdlUrl;
    this.savePossible = savePossible;
  }

  @Override
  public void initialize() {
    super.initialize();
    urlLabel.setFont(labelFont);
    urlLabel.setForeground(textColor);
    urlLabel.setBounds(15, 5, 485, 20);
    // With no service selected the label stays empty, and canStartSigning() keeps signing
    // disabled.
    urlLabel.setText(wsdlUrl);
    headerPanel.add(urlLabel);
    resultArea.setEditable(false);
    resultArea.setFont(listFont);
    tablePanel.add(new JScrollPane(resultArea), BorderLayout.CENTER);
    saveButton = uiFactory.createButton("gfx/b_dokument_speichern_off.gif",
        "gfx/b_dokument_speichern_on.gif", localize(91000009), 71);
    // The save button is placed on the row of the sign button, so the base initialize() must have
    // created that button first.
    saveButton.setLocation(273, signButton.getY());
    // The button is always created and added; it is only hidden when saving is not possible here.
    saveButton.setVisible(savePossible);
    saveButton.addActionListener(new SaveButtonListener());
    footerPanel.add(saveButton);
  }

  @Override
  public boolean canStartSigning() {
    // Both a selected service and a process manager as input are required. startSigning() casts
    // the input to that type.
    return null != wsdlUrl && getInputData() instanceof SignatureProcessManager;
  }

  /**
   * Requests the time stamps; when all succeeded the next dialog follows, else the result stays
   * shown.
   */
  @Override
  protected void startSigning() {
    List<LogMessage> messages = new ArrayList<LogMessage>();
    String status;
    try {
      status = ((SignatureProcessManager) getInputData()).requestTimestamps(messages);
    }
    catch (Exception e) {
      Logger.logException(e);
      status = e.getMessage();
    }
    resultArea.setText(status);
    // Only the exact status "OK" leads on to the next dialog; any other text stays shown in the
    // result area.
    if ("OK".equals(status)) {
      super.startSigning();
    }
  }

  class SaveButtonListener implements ActionListener {
    @Override
    public void actionPerformed(ActionEvent e) {
      if (getInputData() instanceof SignatureProcessManager) {
        ((SignatureProcessManager) getInputData()).saveSignedFiles(getParentWindow());
      }
    }
  }
}

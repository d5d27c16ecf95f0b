/*
 * Validates the evidence records held by the signing context and shows one tab per validated
 * record, with a colored message line in the footer. updateControls parses every record from its
 * bytes and passes them all in one call to EvidenceRecord.validate. The call also receives the
 * model's signature data, status, certificate bytes and serial number, plus the application trust
 * store. An EvidenceRecordTab is built for each non-null result, and each tab's init receives this
 * panel. Through EvidenceMessageView, showMessage colors and sets the footer text, which
 * updateAccessibleName later reads from the tooltip.
 */
package seltato;

import java.awt.Color;
import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;

/**
 * Displays one or more evidence records for a PDF document.
 *
 */
public class EvidenceRecordPanel extends SignerDialogBase
  implements EvidenceMessageView
{
  /**
   * Application instance
   */
  private SecSignerApp app;

  /**
   * Title label
   */
  private JLabel titleLabel = new JLabel();

  /**
   * Validation result message label
   */
  private JLabel messageLabel = new JLabel();

  /**
   * Arrow indicator for the title
   */
  private ImageLabel titleArrow = new ImageLabel();

  /**
   * Arrow indicator for the message
   */
  private ImageLabel messageArrow = new ImageLabel();

  /**
   * Evidence record tabs
   */
  private JTabbedPane recordTabs = new JTabbedPane();

  public EvidenceRecordPanel()
  {
    super(30, 90);
  }

  @Override
  public void initialize()
  {
    super.initialize();
    app = getMainWindow().getApplication();

    // Title
    titleLabel.setBounds(15, 5, 400, 20);
    titleLabel.setText(localize(10360001));
    headerPanel.add(titleLabel);

    titleArrow.setBounds(0, 10, 13, 11);
    headerPanel.add(titleArrow);

    messageArrow.setBounds(0, 76, 13, 11);
    headerPanel.add(messageArrow);

    // Message
    messageLabel.setBounds(15, 0, 500, 60);
    // The message label sits in the footer, while its arrow sits in the header.
    footerPanel.add(messageLabel);

    // Tabs framed by a 15-pixel gap on the left and 10 on the right.
    contentBox.add(Box.createRigidArea(new Dimension(15, 0)));
    contentBox.add(recordTabs);
    contentBox.add(Box.createRigidArea(new Dimension(10, 0)));

    ProcessingContext pc = uiFactory.getImageLoader();

    titleArrow.setImageLoader(pc);
    titleArrow.setImage("gfx/pfeil.gif");

    messageArrow.setImageLoader(pc);
    messageArrow.setImage("gfx/pfeil.gif");

    // Set colors
    titleLabel.setForeground(textColor);
    messageLabel.setForeground(textColor);
  }

  @Override
  public void refreshView()
  {
    updateLayout();
  }

  @Override
  public void updateControls()
  {
    // Resets the color left by an earlier error; the tabs are rebuilt from scratch on every call.
    messageLabel.setForeground(Color.black);
    recordTabs.removeAll();
    SigningContext model = getModel();
    byte[][] ers = model.getSignatures();
    // No records, including a null array, means no validation and no tabs.
    int erc = null == ers ? 0 : ers.length;
    if (erc > 0)
    {
      byte[] records = model.getSignatureData();
      int status = model.getStatus();
      byte[] rootCertbytes = model.getCertificateData();
      byte[] serialNumber = model.getSerialNumber();
      CertChainValidator2 trustStore = app.getTrustStore();
      try
      {
        // Load provided evidence records
        EvidenceRecord[] er = new EvidenceRecord[erc];
        // A record that fails to parse throws into the outer catch, so no tabs are shown.
        for (int e = 0; e < erc; e++)
        {
          er[e] = new EvidenceRecord(
            new ByteArrayInputStream(ers[e]));
        }

        // Validate
        EvidenceRecordResult[] evidenceResults = EvidenceRecord.validate(er,
          records, status, null, rootCertbytes, null,
          serialNumber, trustStore, 0, new ArrayList<>());

        // Process tabs
        int tab = 0;
        if (null != evidenceResults)
        {
          for (int n = 0; n < erc; n++)
          {
            if (null == evidenceResults[n])
              continue;

            try
            { // Create new tab
              ProcessingContext pc = uiFactory.getImageLoader();
              EvidenceRecordTab panel = new EvidenceRecordTab();
              panel.init(this, er[n], evidenceResults[n],
                pc);

              // Tabs are numbered from 1 by the record's position, not by the count of tabs, so if
              // the first record gives no result the tabs read 2, 3. The tooltip shows the result
              // description as HTML.
              recordTabs.addTab(
                localize(10250043) + " " + (n + 1), null, panel,
                "<html>" + evidenceResults[n].getDescription() + "</html>"); //$NON-NLS-1$ //$NON-NLS-2$
              tab++;
            }
            catch (Exception e)
            { // Allow validation errors for single evidence records
              // as long as some other record gets validated

              if (tab > 0 || n + 1 < erc)
              {
                Logger.logInfo(
                  "Evidence record " + n + " may not be relevant: " + e.getMessage());
              }
              else
              {
                throw e;
              }
            }
          }
        }
      }
      catch (Exception e)
      {
        Logger.logException(e);

        // Show error message
        String message = e.getMessage();
        app.getDialogFactory().createMessageDialog(getParentWindow(), message).setVisible(true);
        messageLabel.setText(message);

        messageLabel.setForeground(Color.red);
        Logger.logInfo(message);

        return;
      }
    }

    updateAccessibleName();
  }

  /**
   * The title text followed by the message tooltip, which showMessage keeps as the plain message
   * without html tags.
   */
  private final void updateAccessibleName()
  {
    StringBuilder acc = new StringBuilder();
    if (titleLabel.isVisible())
      acc.append(titleLabel.getText());
    if (messageLabel.isVisible())
      acc.append(messageLabel.getToolTipText());

    mainPanel.getAccessibleContext().setAccessibleName(acc.toString());
  }

  private final SigningContext getModel()
  {
    return super.getInputData();
  }

  /**
   * A success colors the text dark green and a failure red. The label text is wrapped in html,
   * while the tooltip keeps the raw message.
   */
  @Override
  public void showMessage(String message, boolean isSuccessMessage)
  {
    if (isSuccessMessage)
    {
      messageLabel.setForeground(new Color(0, 90, 0));
    }
    else
    {
      messageLabel.setForeground(Color.red);
    }
    messageLabel.setText("<html>" //$NON-NLS-1$
      + message + "</html>"); //$NON-NLS-1$
    messageLabel.setToolTipText(message);
  }

}

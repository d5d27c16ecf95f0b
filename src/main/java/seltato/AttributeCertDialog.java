package seltato;

import java.awt.BorderLayout;

import javax.swing.JList;
import javax.swing.JScrollPane;

/**
 * Shows the attributes of the signer's attribute certificate, the roles and restrictions the
 * signature is made with.
 */
public class AttributeCertDialog extends SignerDialogBase {

  private static final long serialVersionUID = 1L;

  private final JList<String> attributeList = new JList<String>();

  public AttributeCertDialog() {
    super(30, 40);
  }

  @Override
  public void initialize() {
    super.initialize();
    attributeList.setFont(listFont);
    tablePanel.add(new JScrollPane(attributeList), BorderLayout.CENTER);
  }

  @Override
  public void updateControls() {
    String[] attributes = null;
    // Without a main window or application the list is shown empty.
    SecSignerApp app = null == getMainWindow() ? null : getMainWindow().getApplication();
    try {
      AttributeCertificate certificate = null == app ? null : app.getKeyInfo();
      if (null != certificate) {
        attributes = ArchiveSignedData.extractAttributes(certificate);
      }
    }
    catch (Exception e) {
      // Without a readable attribute certificate the list stays empty.
      Logger.logException(e);
    }
    // An empty array clears entries shown before, when there is no certificate or reading failed.
    attributeList.setListData(null == attributes ? new String[0] : attributes);
  }
}

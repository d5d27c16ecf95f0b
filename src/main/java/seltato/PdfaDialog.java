package seltato;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Checks whether the signed PDF document meets the PDF/A requirements the signer can test (see
 * {@link PdfDocument2#checkPdfA(List)}) and lists the findings.
 */
public class PdfaDialog extends SignerDialogBase
{
  private static final long serialVersionUID = 1L;

  private JLabel titleLabel = new JLabel();
  private ImageLabel titleArrow = new ImageLabel();
  private ImageLabel statusIcon = new ImageLabel();

  /**
   * The findings of the check, one a line
   */
  private JTextArea findingsArea = new JTextArea();

  public PdfaDialog()
  {
    super(30, 40);
  }

  @Override
  public void initialize()
  {
    super.initialize();

    titleLabel.setBounds(15, 5, 450, 20);
    titleLabel.setFont(labelFont);
    titleLabel.setForeground(textColor);
    titleLabel.setText(localize(10000015));
    headerPanel.add(titleLabel);

    ProcessingContext pc = uiFactory.getImageLoader();
    titleArrow.setImageLoader(pc);
    titleArrow.setImage("gfx/pfeil.gif");
    titleArrow.setBounds(0, 10, 13, 11);
    headerPanel.add(titleArrow);

    statusIcon.setImageLoader(pc);
    statusIcon.setImage("gfx/i_waiting.gif");
    statusIcon.setBounds(470, 7, 16, 16);
    headerPanel.add(statusIcon);

    findingsArea.setEditable(false);
    findingsArea.setFont(listFont);
    findingsArea.setLineWrap(true);
    findingsArea.setWrapStyleWord(true);
    tablePanel.add(new JScrollPane(findingsArea), BorderLayout.CENTER);
  }

  /**
   * Runs the check on the signature data of the verifier, which is the PDF document.
   */
  @Override
  public void updateControls()
  {
    SigningContext model = getInputData();
    // Without input data there is no document, and the dialog shows the invalid icon.
    byte[] pdf = null == model ? null : model.getSignatureData();
    List<ErrorInfo> findings = new ArrayList<>();
    StringBuilder text = new StringBuilder();
    boolean valid = false;
    // Bytes that are not a PDF are not checked; the list stays empty and the result is invalid.
    if (null != pdf && StringUtils.isPdf(pdf))
    {
      PdfDocument2 document = null;
      try
      {
        document = new PdfDocument2(pdf);
        // If reading or the check throws, valid stays false.
        valid = document.checkPdfA(findings);
      }
      catch (Exception e)
      {
        // A document that cannot be read fails the check with the reason.
        Logger.logException(e);
        text.append(e.getMessage()).append('\n');
      }
      finally
      {
        // Reset runs whether the check passed, failed or threw.
        if (null != document)
          document.reset();
      }
    }
    // Findings gathered before an exception are still listed after its message.
    for (ErrorInfo finding : findings)
      text.append(finding.getDescription()).append('\n');
    findingsArea.setText(text.toString());
    // Moves the caret back so the list shows its first line after an update.
    findingsArea.setCaretPosition(0);
    statusIcon.setImage(valid ? "gfx/i_gueltig.gif" : "gfx/i_nicht_gueltig.gif");
    // The findings are part of the accessible name, so a screen reader announces the result
    // together with the title.
    titleLabel.getAccessibleContext().setAccessibleName(titleLabel.getText() + text);
  }
}

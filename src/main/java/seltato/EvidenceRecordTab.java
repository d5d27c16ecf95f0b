package seltato;

import java.awt.BorderLayout;
import java.text.ParseException;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Tab of one evidence record: its validation result with a status icon above, its structure as
 * text below.
 */
public class EvidenceRecordTab extends JPanel
{
  private static final long serialVersionUID = 1L;

  /**
   * Status icon with the description of the result
   */
  private ImageLabel resultLabel = new ImageLabel();

  /**
   * Structure of the record
   */
  private JTextArea recordArea = new JTextArea();

  public EvidenceRecordTab()
  {
    super(new BorderLayout());
  }

  /**
   * Shows the record and its result, and passes the result on to the view.
   *
   * @param view shows the result message
   * @param record the evidence record
   * @param result the result of its validation
   * @param images source of the status icons
   * @throws ParseException if the record cannot be shown
   */
  public void init(EvidenceMessageView view, EvidenceRecord record,
    EvidenceRecordResult result, ProcessingContext images)
    throws ParseException
  {
    resultLabel.setImageLoader(images);
    resultLabel.setImage(result.isValid() ? "gfx/i_gueltig.gif" : "gfx/i_nicht_gueltig.gif");
    // The html wrapping makes the label render the HTML line breaks a description may hold; the
    // text is not escaped.
    resultLabel.setText("<html>" + result.getDescription() + "</html>"); //$NON-NLS-1$ //$NON-NLS-2$
    // Each call adds the label and the scroll pane again, so init is meant to run once per tab.
    add(resultLabel, BorderLayout.NORTH);

    recordArea.setEditable(false);
    recordArea.setText(record.toIndentedString("", false)); //$NON-NLS-1$
    // Shows the start of long records.
    recordArea.setCaretPosition(0);
    add(new JScrollPane(recordArea), BorderLayout.CENTER);

    // The view gets the same description as the label, but without the html wrapping.
    view.showMessage(result.getDescription(), result.isValid());
  }
}

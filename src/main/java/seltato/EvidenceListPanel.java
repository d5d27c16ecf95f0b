/*
 * Shows the outcome of checking the current signing context. The header holds a status icon and
 * status text, the middle holds a list of entry titles above a text area with the selected entry's
 * details, and the footer holds a button that opens the evidence dialog. initialize builds the
 * fixed-position header, the two-row content and the listeners once. updateControls then runs on
 * each refresh: it sets the button's visibility and fallback texts from the model and calls
 * loadEntries. loadEntries turns the result code into a status text and icon and fills the list,
 * and selection changes go through showSelectedEntry to fill the text area.
 */
package seltato;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class EvidenceListPanel extends SignerDialogBase
{

  private SecSignerApp app;
  /**
   * Titles and detail texts from the last loaded result, matched by index. Either may be null, or
   * the two may differ in length, and showSelectedEntry handles both cases.
   */
  private List<String> entryTitles;
  private List<String> entryContents;

  private InfoLabel titleLabel = new InfoLabel();
  private JLabel statusLabel = new JLabel();
  private JScrollPane listScrollPane = new JScrollPane();
  private JList<String> entryList = new JList<String>();
  private InfoLabel messageLabel = new InfoLabel();
  private ImageLabel titleArrow = new ImageLabel();
  private ImageLabel messageArrow = new ImageLabel();
  private ImageLabel statusIcon = new ImageLabel();
  private JTextArea displayArea = new JTextArea();
  private JScrollPane displayScrollPane = new JScrollPane();
  /**
   * Created by the factory in buildLayout, so it is null until initialize has run.
   */
  private ImageButton evidenceButton;

  public EvidenceListPanel(int height, int scale)
  {
    super(height, scale);
  }

  @Override
  public void initialize()
  {
    // Build layout
    buildLayout();
  }

  /**
   * Runs the base initialize first, then adds header parts at absolute pixel positions, builds the
   * content area, sets the starting texts and images and attaches the listeners. Each call adds
   * another pair of listeners.
   */
  private final void buildLayout()
  {
    super.initialize();

    app = getMainWindow().getApplication();

    // Evidence record button
    evidenceButton = uiFactory.createButton((String) null, (String) null,
      localize(10250043), 100);

    // Icon
    statusIcon.setBounds(189, 16, 16, 16);
    headerPanel.add(statusIcon);

    // Title
    titleLabel.setLayout(null);
    titleLabel.setFont(labelFont);

    titleLabel.setBounds(15, 17, 170, 20);
    headerPanel.add(titleLabel);

    titleArrow.setBounds(0, 19, 13, 11);
    headerPanel.add(titleArrow);

    // Message
    statusLabel.setFont(labelFont);
    statusLabel.setBounds(210, 14, 250, 20);
    headerPanel.add(statusLabel);

    // Message
    messageLabel.setFont(labelFont);
    messageLabel.setBounds(15, 43, 491, 24);
    headerPanel.add(messageLabel);

    messageArrow.setBounds(0, 46, 13, 11);
    headerPanel.add(messageArrow);

    // List of entries (certificates)
    listScrollPane.getViewport().add(entryList);

    // Show content of selected entry in text area
    displayScrollPane.getViewport().add(displayArea, null);

    // Two equal rows: the entry list on top and the detail text below.
    JPanel listPanel = new JPanel();
    listPanel.setLayout(new GridLayout(2, 1));
    listPanel.add(listScrollPane);
    listPanel.add(displayScrollPane);

    setContentPanel(listPanel);

    // Set button properties
    evidenceButton.setVisible(false);
    evidenceButton.setLocation(270, 10);
    footerPanel.add(evidenceButton);

    // Texts
    titleLabel.setText(localize(10250001));
    // Starting texts. updateControls replaces both when the model has no profile, and loadEntries
    // replaces the status text from the result code.
    statusLabel.setText(formatMessage(10250018, localize(10250031)));
    messageLabel.setText(formatMessage(10250014, localize(10250031)));

    ProcessingContext pc = uiFactory.getImageLoader();

    titleArrow.setImageLoader(pc);
    titleArrow.setImage("gfx/pfeil.gif");

    messageArrow.setImageLoader(pc);
    messageArrow.setImage("gfx/pfeil.gif");

    statusIcon.setImageLoader(pc);
    // Starting icon, kept until loadEntries picks one from the result code.
    statusIcon.setImage("gfx/i_waiting.gif");

    // Set colors
    titleLabel.setForeground(textColor);
    statusLabel.setForeground(textColor);
    messageLabel.setForeground(textColor);

    // Add button listener
    EvidenceButtonListener l = new EvidenceButtonListener();
    evidenceButton.addActionListener(l);

    // Add selection listener
    entryList.addListSelectionListener(new SelectionListener());
  }

  /**
   * Replaces whatever contentBox held instead of adding to it, and frames the content with a
   * 15-pixel gap on the left and 25 on the right. validate lays the box out again after its
   * children change.
   */
  private final void setContentPanel(final Component content)
  {
    contentBox.removeAll();
    contentBox.add(Box.createRigidArea(new Dimension(15, 0)));
    contentBox.add(content);
    contentBox.add(Box.createRigidArea(new Dimension(25, 0)));
    contentBox.validate();
  }

  @Override
  public void refreshView()
  {
    updateLayout();
  }

  @Override
  public void updateControls()
  {
    // Get certificate data from input data
    SigningContext model = getModel();

    // Activate evidence record button only if record(s) were specified
    evidenceButton.setVisible(null != model.getSignatures());

    try
    {
      Profile profile = model.getProfile();
      // Without a profile, both labels get the same format messages as at build time, filled with
      // a different localized argument.
      if (null == profile)
      {
        // Texts
        statusLabel.setText(formatMessage(10250018,
          localize(10250032)));
        messageLabel.setText(formatMessage(10250014,
          localize(10250032)));
      }
    }
    catch (Exception e)
    {
      // Logging
      Logger.logException(e);

      // Show error message
      app.getDialogFactory().createMessageDialog(
        getParentWindow(), localize(
          90000018) + e.getMessage()).setVisible(
            true);

      setContentPanel(mainPanel);
    }

    // Load entries
    loadEntries();

    // Rebuilt after loadEntries so that it carries the new status text.
    updateAccessibleName();
  }

  /**
   * Joins the visible title and status texts with no separator as the accessible name of
   * mainPanel; for example, title "A" and status "B" give "AB".
   */
  private final void updateAccessibleName()
  {
    StringBuilder acc = new StringBuilder();
    if (titleLabel.isVisible())
      acc.append(titleLabel.getText());
    if (statusLabel.isVisible())
      acc.append(statusLabel.getText());

    mainPanel.getAccessibleContext().setAccessibleName(acc.toString());
  }

  private final SigningContext getModel()
  {
    return super.getInputData();
  }

  /**
   * Builds a result from the model, maps its code to a status text and icon, fills the list with
   * the entry titles and selects the first one. Any exception is only logged, so whatever was set
   * before it stays in place.
   */
  private final void loadEntries()
  {
    try
    {
      SignatureResult result = getModel().buildResult(true,
        false);

      // Get certificate data
      int status = result.getResult();
      entryTitles = result.getEntries();
      entryContents = result.getDetails();

      // Show status information
      statusIcon.setImage("gfx/i_nicht_gueltig.gif");

      String statusText;
      switch (status)
      {
        case -2:
          statusText = localize(10250017);
          break;

        case 1:
          statusText = localize(10250015);
          statusIcon.setImage("gfx/i_gueltig.gif");
          break;

        case 2:
          statusText = localize(10250016);
          break;

        case 3:
          statusText = localize(10250023);
          break;

        case 4:
          statusText = localize(10250028);
          statusIcon.setImage("gfx/i_gueltig.gif");
          break;

        case 5:
          statusText = localize(10250029);
          break;

        case 11:
          statusText = localize(10250044);
          statusIcon.setImage("gfx/i_gueltig.gif");
          break;

        case 12:
          statusText = localize(10250046);
          break;

        case 13:
          statusIcon.setImage("gfx/i_gueltig.gif");
          statusText = localize(10250048);
          break;

        case 14:
          statusText = localize(10250049);
          break;

        default:
          statusText = localize(10250033);
          break;
      }

      statusLabel.setText(statusText);

      // Entries
      List<String> entries = new ArrayList<String>();
      if (null != entryTitles)
      {
        for (String e : entryTitles)
        {
          // Wrapping each title in html tags makes the list render any markup the title contains.
          entries.add("<html>" + e + "</html>"); //$NON-NLS-1$ //$NON-NLS-2$
        }
      }

      entryList.removeAll();
      entryList.setListData(entries.toArray(
        new String[entries.size()]));
      entryList.setFont(listFont);

      // Select first entry
      entryList.setSelectedIndex(0);

      // Refreshes the text area directly instead of relying on a selection event having fired.
      showSelectedEntry();
    }
    catch (Exception e)
    {
      // Logging only
      Logger.logException(e);
      Logger.logInfo(e.toString());
    }
  }

  /**
   * Shows the content of the selected entry in the display area.
   */
  private final void showSelectedEntry()
  { // Clear display area
    // Cleared first, so an entry without content, or no selection at all, leaves the area empty.
    displayArea.setText(""); //$NON-NLS-1$
    displayArea.setFont(listFont);

    // Get selected index
    int r = entryList.getSelectedIndex();

    String content = null;
    // A localized placeholder is shown when no details were loaded or the index is past their end;
    // for example, three titles with two details make entry 2 show the placeholder.
    if (r >= 0)
    { // Entry selected

      // Get entry content
      if (null == entryContents || r >= entryContents.size())
      { // Can't show content - no information available
        content = localize(90000035);
      }
      else
      {
        content = entryContents.get(r);
      }
    }
    else
    { // Show default content
      // With no selection, as after an empty list, the content area is swapped for mainPanel.
      setContentPanel(mainPanel);
    }

    // Show result
    if (null != content)
    {
      displayArea.setText(content);
      // Moves the caret to the start so long content is shown from its top.
      displayArea.setCaretPosition(0);
    }
  }

  /**
   * Runs when the footer button is clicked and passes the evidence dialog's name to the inherited
   * openDialog.
   */
  private final void openEvidenceDialog()
  {
    openDialog("DlgEvidence"); //$NON-NLS-1$
  }

  /**
   * Listener for button actions.
   */
  class EvidenceButtonListener implements ActionListener
  {
    @Override
    public void actionPerformed(ActionEvent ae)
    {
      // Checks the source so that only the evidence button triggers the dialog.
      if (ae.getSource() == evidenceButton)
      {
        openEvidenceDialog();
      }
    }
  }

  /**
   * Listener for changes of the selected entry.
   */
  class SelectionListener implements ListSelectionListener
  {
    @Override
    public void valueChanged(ListSelectionEvent e)
    {
      // Also runs for intermediate events while the selection is adjusting; each repeat redraws
      // the same content.
      showSelectedEntry();
    }
  }
}

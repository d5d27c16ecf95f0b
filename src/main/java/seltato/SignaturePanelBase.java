package seltato;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

/**
 * Base of the panels that show the signatures of the signing session: the list of the signature
 * files, a table of the signers (name, certificate, key type) and a warning for the documents
 * that failed. The subclass fills the list and the table ({@link #collectSignatures()},
 * {@link #fillSignatureInfo(String[], String[], String[], byte[][])}).
 */
public abstract class SignaturePanelBase extends SignerDialogBase
{
  private static final long serialVersionUID = 1L;

  /**
   * Application instance, set by the subclass before the panel is built
   */
  protected SecSignerApp app;

  /**
   * Heading above the list
   */
  protected JLabel headingLabel;

  /**
   * The signature files of the session
   */
  protected DocumentList documentList;

  /**
   * Shows the selected signature file
   */
  protected ImageButton actionButton;

  /**
   * Whether the signature files are listed sorted by name; else in the order of the documents
   */
  protected boolean orderEnabled = true;

  private JPanel signaturePanel;
  private JPanel warningPanel;
  private JTextArea warningArea;
  private DefaultTableModel signatureModel;
  private JPanel contentPanel;

  /**
   * @param headerHeight height of the header in pixels
   */
  protected SignaturePanelBase(int headerHeight)
  {
    super(headerHeight, 40);
  }

  @Override
  public void initialize()
  {
    super.initialize();
    // buildControls adds to headerPanel, tablePanel and footerPanel, so it runs after the base
    // initialization.
    buildControls();
  }

  /**
   * Builds the heading, the list, the signer table, the warning and the action button.
   */
  protected void buildControls()
  {
    headingLabel = new JLabel();
    headingLabel.setFont(labelFont);
    headingLabel.setForeground(textColor);
    headingLabel.setBounds(15, 8, 485, 20);
    headerPanel.add(headingLabel);

    documentList = new DocumentList();
    documentList.addListSelectionListener(new SelectionListener());
    JScrollPane listScroll = new JScrollPane(documentList);
    // A width of 0 leaves the width to the BorderLayout; only the height of 90 pixels is set.
    listScroll.setPreferredSize(new Dimension(0, 90));

    // There are three columns, filled in the order signer name, certificate information and key
    // type.
    signatureModel = new DefaultTableModel(0, 3);
    JTable signatureTable = new JTable(signatureModel);
    // The table only displays rows: with no header and disabled, its rows cannot be selected or
    // edited.
    signatureTable.setTableHeader(null);
    signatureTable.setEnabled(false);
    signaturePanel = new JPanel(new BorderLayout());
    signaturePanel.add(new JScrollPane(signatureTable), BorderLayout.CENTER);

    warningArea = new JTextArea();
    warningArea.setEditable(false);
    warningArea.setLineWrap(true);
    warningArea.setWrapStyleWord(true);
    warningPanel = new JPanel(new BorderLayout());
    warningPanel.add(new JScrollPane(warningArea), BorderLayout.CENTER);
    // Hidden until updateControls finds a document with an error.
    warningPanel.setVisible(false);

    contentPanel = new JPanel(new BorderLayout());
    contentPanel.setOpaque(false);
    contentPanel.add(signaturePanel, BorderLayout.CENTER);

    tablePanel.add(listScroll, BorderLayout.NORTH);
    tablePanel.add(contentPanel, BorderLayout.CENTER);

    actionButton = uiFactory.createButton(localize(91000049), 103);
    actionButton.setLocation(445, 8);
    actionButton.addActionListener(new ActionButtonListener());
    footerPanel.add(actionButton);
  }

  @Override
  public void refreshView()
  {
    collectSignatures();
    super.refreshView();
  }

  /**
   * Fills the signer table and shows the warning for the documents that failed.
   */
  @Override
  public void updateControls()
  {
    // All four arrays are sized to the document count. With no signature process the count is 0
    // and the table ends empty.
    int count = getDocumentCount();
    String[] si = new String[count];
    String[] ti = new String[count];
    String[] vi = new String[count];
    // The signature data is filled but not shown in the table.
    byte[][] smm = new byte[count][];
    fillSignatureInfo(si, ti, vi, smm);

    signatureModel.setRowCount(0);
    for (int i = 0; i < count; i++)
    {
      // A null name means the document has no signer and gets no row. Table rows therefore need
      // not line up with document indexes.
      if (null != si[i])
        signatureModel.addRow(new Object[] { si[i], ti[i], vi[i] });
    }
    // The table is hidden when no document has a signer.
    signaturePanel.setVisible(signatureModel.getRowCount() > 0);

    StringBuilder warnings = new StringBuilder();
    SignatureProcessManager context = getSigningContext();
    DocumentData[] documents = null == context ? null : context.getDocuments();
    // Each failing document's error gets its own line. No process or no documents gives no
    // warning.
    for (int i = 0; null != documents && i < documents.length; i++)
    {
      if (null != documents[i].getError())
        warnings.append(documents[i].getError()).append('\n');
    }
    warningArea.setText(warnings.toString());
    warningPanel.setVisible(warnings.length() > 0);
    // Enabled only while the list has files; showSelected still returns when nothing is selected.
    actionButton.setEnabled(documentList.getModel().getSize() > 0);
  }

  /**
   * Shows the given panel below the list, in place of the one shown before.
   */
  protected void showContent(Component content)
  {
    // The content panel holds one component at a time. revalidate and repaint are needed because
    // the tree changes after the panel is shown.
    contentPanel.removeAll();
    contentPanel.add(content, BorderLayout.CENTER);
    contentPanel.revalidate();
    contentPanel.repaint();
  }

  protected JPanel getWarningPanel()
  {
    return warningPanel;
  }

  protected JPanel getSignaturePanel()
  {
    return signaturePanel;
  }

  /**
   * @return the signature process of the session, null if the panel shows none
   */
  protected SignatureProcessManager getSigningContext()
  {
    SigningContext model = getInputData();
    // Input data of any other kind counts as no session, so callers get null instead of a
    // ClassCastException.
    return model instanceof SignatureProcessManager ? (SignatureProcessManager) model : null;
  }

  /**
   * @return the number of documents of the session
   */
  protected int getDocumentCount()
  {
    SignatureProcessManager context = getSigningContext();
    DocumentData[] documents = null == context ? null : context.getDocuments();
    return null == documents ? 0 : documents.length;
  }

  /**
   * Fills the list of the signature files.
   */
  protected abstract void collectSignatures();

  /**
   * Fills the signer information, one entry per document.
   *
   * @param si signer names
   * @param ti certificate information
   * @param vi key types
   * @param smm signature data
   */
  protected abstract void fillSignatureInfo(String[] si, String[] ti, String[] vi,
    byte[][] smm);

  /**
   * Called when a signature file was selected in the list.
   *
   * @param q index of the selected file
   */
  protected abstract void onSelect(int q);

  /**
   * Shows the selected signature file.
   */
  private final void showSelected()
  {
    // Does nothing when no file is selected or there is no session.
    HttpResponse selected = documentList.getSelectedValue();
    SignatureProcessManager context = getSigningContext();
    if (null == selected || null == context)
      return;
    try
    {
      context.saveFile(selected.getFileName(), selected.getContentType(), selected.getContent());
    }
    catch (Exception e)
    {
      // A failed save is logged and shown to the user, not thrown on the event thread.
      Logger.logException(e);
      app.getDialogFactory().createMessageDialog(getParentWindow(), e.getMessage()).setVisible(true);
    }
  }

  /**
   * List of signature files, shown by their names.
   */
  protected class DocumentList extends JList<HttpResponse>
  {
    private static final long serialVersionUID = 1L;

    DocumentList()
    {
      setCellRenderer(new DefaultListCellRenderer()
      {
        private static final long serialVersionUID = 1L;

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index,
          boolean isSelected, boolean cellHasFocus)
        {
          Object text = value instanceof HttpResponse ? ((HttpResponse) value).getFileName() : value;
          return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
        }
      });
    }

    /**
     * @param documents the signature files
     * @param append true to add them to the files listed, false to list only them
     */
    public void setDocuments(HttpResponse[] documents, boolean append)
    {
      java.util.List<HttpResponse> all = new java.util.ArrayList<HttpResponse>();
      // With append false the loop never runs, so only the new files are listed.
      for (int i = 0; append && i < getModel().getSize(); i++)
        all.add(getModel().getElementAt(i));
      // A null array adds nothing. With append false the list then becomes empty.
      if (null != documents)
        all.addAll(java.util.Arrays.asList(documents));
      // Sorting ignores case and puts null names first: "a.p7s", "B.p7s", "c.p7s" stay in that
      // order. Unsorted, appended files follow the files already listed.
      if (orderEnabled)
        all.sort(java.util.Comparator.comparing(HttpResponse::getFileName,
          java.util.Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER)));
      // setListData replaces the model, which clears the selection.
      setListData(all.toArray(new HttpResponse[0]));
    }
  }

  class SelectionListener implements ListSelectionListener
  {
    @Override
    public void valueChanged(ListSelectionEvent e)
    {
      // Skips the intermediate events of a drag, and the event with index -1 that an emptied
      // selection gives.
      if (!e.getValueIsAdjusting() && documentList.getSelectedIndex() >= 0)
        onSelect(documentList.getSelectedIndex());
    }
  }

  class ActionButtonListener implements ActionListener
  {
    @Override
    public void actionPerformed(ActionEvent ae)
    {
      // Only the action button triggers the save.
      if (ae.getSource() == actionButton)
        showSelected();
    }
  }
}

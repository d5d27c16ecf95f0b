package seltato;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Asks for the signed document when the signature does not contain it: the document is dropped
 * onto the dialog or chosen with a click on it, and is given to the verifier as signed content.
 * The button of the footer goes on to the verification once a document is loaded.
 */
public class InitVerifierDialog extends SignerDialogBase
{
  private static final long serialVersionUID = 1L;

  private JLabel titleLabel = new JLabel();
  private ImageLabel titleArrow = new ImageLabel();
  private ImageLabel statusIcon = new ImageLabel();

  /**
   * Shows the path of the loaded document
   */
  private JTextArea documentArea = new JTextArea();

  /**
   * Path of the loaded document, null before one was loaded
   */
  private String documentPath;

  public InitVerifierDialog()
  {
    super(30, 40);
  }

  @Override
  public void initialize()
  {
    super.initialize();

    titleLabel.setBounds(15, 5, 485, 20);
    titleLabel.setFont(labelFont);
    titleLabel.setForeground(textColor);
    titleLabel.setText(localize(10270010));
    headerPanel.add(titleLabel);

    ProcessingContext pc = uiFactory.getImageLoader();
    titleArrow.setImageLoader(pc);
    titleArrow.setImage("gfx/pfeil.gif");
    titleArrow.setBounds(0, 10, 13, 11);
    headerPanel.add(titleArrow);

    statusIcon.setImageLoader(pc);
    statusIcon.setBounds(0, 10, 16, 16);
    footerPanel.add(statusIcon);

    documentArea.setEditable(false);
    documentArea.setFont(listFont);
    documentArea.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    documentArea.addMouseListener(new ChooseListener());
    JScrollPane scrollPane = new JScrollPane(documentArea);
    // Drops onto the empty area are accepted too.
    new DropTarget(scrollPane, new DropHandler());
    new DropTarget(documentArea, new DropHandler());
    tablePanel.add(scrollPane, BorderLayout.CENTER);
  }

  @Override
  public void updateControls()
  {
    documentArea.setText(null == documentPath ? "" : documentPath); //$NON-NLS-1$
    statusIcon.setImage(null == documentPath ? "gfx/i_waiting.gif" : "gfx/i_gueltig.gif");
    // The footer button may be absent, so it is only touched when present, and enabled only once a
    // document is loaded.
    if (null != signButton)
      signButton.setEnabled(null != documentPath);
    titleLabel.getAccessibleContext().setAccessibleName(titleLabel.getText() + documentArea.getText());
  }

  /**
   * Goes on only when the document was loaded.
   */
  @Override
  public boolean canStartSigning()
  {
    return null != documentPath && super.canStartSigning();
  }

  /**
   * Reads the document and gives it to the verifier. A file that cannot be read is reported and
   * leaves the document loaded before.
   */
  private final void loadDocument(File file)
  {
    try
    {
      byte[] data = FileUtil.readFile(file);
      ((SignatureVerifier2) getInputData()).setSignedContent(data);
      // Set only after the content was handed over, so a failed read leaves both the path and the
      // content of the earlier document.
      documentPath = file.getAbsolutePath();
      Logger.logTrace("Signed content read from '" + documentPath + "'.");
    }
    catch (IOException e)
    {
      Logger.logException(e);
      getMainWindow().getApplication().getDialogFactory().createMessageDialog(
        getParentWindow(), e.getMessage()).setVisible(true);
    }
    // Called on success and on failure alike; after a failure the earlier document stays shown.
    updateLayout();
  }

  /**
   * Opens a file chooser on a click on the document area.
   */
  class ChooseListener extends MouseAdapter
  {
    @Override
    public void mouseClicked(MouseEvent e)
    {
      JFileChooser chooser = new JFileChooser();
      chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      // Opens the chooser on the loaded document, so choosing again starts in its folder.
      if (null != documentPath)
        chooser.setSelectedFile(new File(documentPath));
      if (JFileChooser.APPROVE_OPTION == chooser.showOpenDialog(InitVerifierDialog.this))
        loadDocument(chooser.getSelectedFile());
    }
  }

  /**
   * Loads the first file dropped onto the dialog.
   */
  class DropHandler extends DropTargetAdapter
  {
    @Override
    public void drop(DropTargetDropEvent dtde)
    {
      try
      {
        // The drop must be accepted before getTransferData may be called.
        dtde.acceptDrop(DnDConstants.ACTION_COPY);
        @SuppressWarnings("unchecked")
        List<File> files = (List<File>) dtde.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
        // Completed before loading, so the drag has ended before loadDocument can open its modal
        // message dialog.
        dtde.dropComplete(true);
        // Only the first file is used; an empty list changes nothing.
        if (!files.isEmpty())
          loadDocument(files.get(0));
      }
      catch (Exception e)
      {
        // A drop of something other than files is ignored.
        Logger.logException(e);
        // Tells the drag source that the drop failed.
        dtde.dropComplete(false);
      }
    }
  }
}

/*
 * A Swing dialog that gathers files to sign or verify in a one-column table, lets the user pick a
 * signature format, and hands the result to the signer model. Files enter only by drag and drop:
 * FileDropHandler filters them, may reset the format choice, probes each one with
 * loadSignatureData(file, false) to decide whether to reveal the verify button, and appends it to
 * DocumentTableModel. The Delete key removes the selected rows. The verify path (openVerifyDialog)
 * fully loads the first file recognized as a signature, copies its data into the signer model and
 * opens the next dialog through DialogOpenerThread and VerifyDialogTask. The sign path
 * (startSigning) turns every listed file into a DocumentData record. initView must run before any
 * handler fires, because it creates the model, combo and verify button they all use.
 */
package seltato;

import java.awt.Color;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * This class controls the behavior of the file (documents to be signed) selection dialog and
 * the displayed content of the table of (Java) files selected for signing.  
 */
public class SignatureDialog extends SignerDialogBase {
   private ImageLabel arrowIcon;
   private JLabel headerLabel;
   /**
    * Created in initView together with documentModel; the key handler reads its selected rows as
    * model indices because no row sorter is installed.
    */
   private JTable documentTable;
   private DocumentTableModel documentModel;
   /**
    * The position of each entry matters: the drop handler tests indices 2 and 4, and startSigning
    * maps indices 0 to 4 to format codes.
    */
   private JComboBox<String> formatCombo;
   private JLabel formatLabel;
   /**
    * Hidden when created; the drop handler makes it visible once a dropped file is recognized as a
    * signature.
    */
   private ImageButton verifyButton;
   
   public SignatureDialog() {
      super(30, 60);
   }
   
   /** Table model providing the (Java) files of the selected documents. */
   private class DocumentTableModel extends AbstractTableModel {
      private LinkedList<File> files;

      public DocumentTableModel() {
         files = new LinkedList<File>();
      }

      @Override
      public String getColumnName(int index) {
         return "";
      }

      @Override
      public int getColumnCount() {
         return 1;
      }

      @Override
      public int getRowCount() {
         return null == files ? 0 : files.size();
      }

      @Override
      public Object getValueAt(int row, int column) {
         // A row at or past the list size yields an empty string instead of an exception.
         return null != files && row < files.size() ? files.get(row).getAbsolutePath() : "";
      }

      /**
       * Adds the specified file to this model and fires the appropriate event ({@link #fireTableDataChanged()}).
       * @param file The file to be added.
       */
      public void addFile(File file) {
         files.add(file);
         // fireTableDataChanged makes the JTable re-read every row, not just the new one.
         this.fireTableDataChanged();
      }
      
      /**
       * Removing from the LinkedList shifts every later index down by one, so callers that remove
       * several rows must go from the highest index to the lowest.
       */
      public void removeRow(int rowIndex) {
         files.remove(rowIndex);
         this.fireTableDataChanged();
      }
      
      /**
       * Compares absolute paths ignoring case, so "/tmp/A.PDF" and "/tmp/a.pdf" count as the same
       * file.
       */
      public boolean containsFile(String filePath) {
         if (null == files) {
            return false;
         }
         for (File file : files) {
            if (file.getAbsolutePath().equalsIgnoreCase(filePath)) {
               return true;
            }
         }
         
         return false;
      }
      
      public Iterator<File> fileIterator() {
         return files.iterator();
      }
      
      /**
       * Returns the model's own list, not a copy; changing it directly fires no table event.
       */
      public List<File> getFiles() {
          return files;
      }
      
      public boolean isEmpty() {
         return files.isEmpty();
      }
      
      public int size() {
         return files.size();
      }
   }   // class DocumentTableModel
   
   /** Event listener (handler) for dropping files into the table area */
   private class FileDropHandler implements DropTargetListener {
      @Override
      public void dragEnter(DropTargetDragEvent event) {
         // Nothing to be done..
      }

      @Override
      public void dragExit(DropTargetEvent event) {
         // Nothing to be done..
      }

      @Override
      public void dragOver(DropTargetDragEvent event) {
         // Nothing to be done..
      }

      @Override
      public void drop(DropTargetDropEvent event) {
         Logger.logInfo("Something has been dropped into SecSigner's dialog.");
         try {
            Transferable transferable = event.getTransferable();
            DataFlavor flavors[] = transferable.getTransferDataFlavors();
            boolean handled = false;
            // Stops at the first Java file-list flavor; the other flavors are skipped.
            for (int ii = 0; !handled && ii < flavors.length; ii++) {
               DataFlavor dataFlavor = flavors[ii];
               if (dataFlavor.isFlavorJavaFileListType()) {
                  Logger.logInfo("Accepting the dropped items.");
                  // The drop is accepted before getTransferData reads the file list.
                  event.acceptDrop(event.getDropAction());   // OK to perform the event's action.
                  // The file-list flavor delivers a java.util.List of File, hence the unchecked
                  // cast.
                  List<File> files = (List<File>) transferable.getTransferData(dataFlavor);
                  for (File file : files) {
                     String path = file.getAbsolutePath();
                     Logger.logInfo("Dropped item's path:" + path);
                     // Directories and paths already in the table are skipped without a message.
                     if (file.isFile() && !documentModel.containsFile(path)) {
                        String extension = PathUtils.getExtension(file.getName());
                        // && binds tighter than ||, so the combo is reset to index 0 when index 2
                        // is selected and the file is not ".pdf", or index 4 is selected and the
                        // file is not ".xml". Example: index 2 with "report.docx" switches to
                        // index 0.
                        if (formatCombo.getSelectedIndex() == 2 && !extension.equalsIgnoreCase(".pdf")
                            || formatCombo.getSelectedIndex() == 4 && !extension.equalsIgnoreCase(".xml")) {
                           Logger.logInfo("Dropped file does not match selected signature format " + formatCombo.getSelectedIndex() + " (" + formatCombo.getSelectedItem() + ")");
                           formatCombo.setSelectedIndex(0);
                        }
                        // With loadData false the call only classifies the file; a non-null result
                        // is enough to show the verify button.
                        DocumentData signatureData = loadSignatureData(file, false);
                        if (null != signatureData) {
                           verifyButton.setVisible(true);
                        }
                        documentModel.addFile(file);
                     }
                  }
                  // Completion is reported once the whole list has been processed, even if every
                  // file was skipped.
                  event.dropComplete(true);      // Returns the transaction status.
                  handled = true;
               }
            }
            // Reached when no offered flavor is a Java file list; the event is only logged here.
            if (!handled) {
               Logger.logError("Dropped item cannot be recognized as a file.");
            }
         }
         catch (Throwable t) {
            // Any failure, including I/O or parse errors from loadSignatureData, ends in
            // rejectDrop. Files added before the failure stay in the table.
            t.printStackTrace();
            event.rejectDrop();
         }
      }
      
      @Override
      public void dropActionChanged(DropTargetDragEvent event) {
         // Nothing to be done..
      }
   }   // class FileDropHandler
   
   /** Event handler for the verify button */
   private class VerifyActionHandler implements ActionListener {

      @Override
      public void actionPerformed(ActionEvent actionEvent) {
         // Reacts only when the event comes from the verify button.
         if (actionEvent.getSource() == verifyButton) {
            openVerifyDialog();
         }
      }
      
   }   // class VerifyActionHandler


   /** Event handler for the document (files) table */
   private class DocumentKeyHandler extends KeyAdapter {
      /**
       * Delete removes all selected rows; Tab moves focus to the format combo.
       */
      @Override
      public void keyPressed(KeyEvent event) {
         if (event.getKeyCode() == KeyEvent.VK_DELETE) {
            int selectedRows[] = documentTable.getSelectedRows();
            int rowCount = null == selectedRows ? 0 : selectedRows.length;
            if (rowCount > 0) {
               // Walks the selection from last to first. getSelectedRows is ascending, so for
               // selection {1, 3} row 3 is removed first and row 1 still points at the right file;
               // going the other way, the old row 3 would have shifted to 2.
               for (int ii = rowCount - 1; ii >= 0; ii--) {
                  documentModel.removeRow(selectedRows[ii]);
               }
            }
         }
         else if (event.getKeyCode() == KeyEvent.VK_TAB) {
            Logger.logInfo("Tab key pressed in the documents table.");
            formatCombo.requestFocus();
         }
      }
   }   // class DocumentKeyHandler
   
   /**
    * Waits a moment, then opens the next dialog on the event dispatch thread.
    */
   private class DialogOpenerThread extends Thread {
      /**
       * Sleeps 100 ms on its own thread, then queues VerifyDialogTask on the event dispatch
       * thread. An interrupt only shortens the wait; the dialog is still requested.
       */
      @Override
      public void run() {
         try {
            sleep(100L);
         }
         catch (InterruptedException ie) {
            Logger.logWarning("Could not wait before invoking the verify-signature-dialog: " + ie.getMessage());
            Logger.logException(ie);
         }
         SwingUtilities.invokeLater(new VerifyDialogTask());
      }
   }   // class DialogOpenerThread

   /**
    * Opens the dialog following this one.
    */
   private class VerifyDialogTask implements Runnable {
      @Override
      public void run() {
         // Asks the signer model for the next dialog, passing true, and shows it. Failures are
         // logged and not passed on.
         try {
            showDialog(getSignerModel().nextDialog(true));
         }
         catch (Exception e) {
            Logger.logWarning("Could not invoke the verify-signature-dialog: " + e.getMessage());
            Logger.logException(e);
         }
      }
   }   // class VerifyDialogTask


   /**
    * Tries to create valid signing data from the specified file.
    * 
    * @param selectedFile The file selected by the user, or dropped into the table of documents.
    * @param loadData Whether the file's data (and the signed content) should be loaded into the signing data.
    * @return The signing data if the file specified a "valid" signature file, or <code>null</code>, otherwise.
    * @throws IOException
    * @throws ParseException
    * @throws FileNotFoundException
    */
   private final DocumentData loadSignatureData(File selectedFile, boolean loadData) throws IOException, ParseException, FileNotFoundException {
      // Returns null for a null file or a directory. It then classifies the file by name,
      // otherwise by a PDF or XML content probe. For a recognized signature with loadData true, it
      // fills DocumentData and may look for a separate content file.
      if (null == selectedFile) {
         return null;
      }
      if (selectedFile.isDirectory()) {
         return null;
      }
      ButtonSizes buttonSizes = getSignerModel().getHandler().getButtonSizes();
      String postfix = buttonSizes.getSignedSuffix().toLowerCase();
      String postfix2 = buttonSizes.getEncryptedSuffix().toLowerCase();
      String fileName = selectedFile.getName().toLowerCase();
      // Every name check works on lowercased names, and both configured suffixes are lowercased
      // too. For example, "Contract-Signed.PDF" becomes "contract-signed.pdf" and matches.
      boolean knownSignature = PathUtils.isPkcs7File(fileName) || fileName.endsWith("-signed.pdf") || fileName.endsWith(postfix) || fileName.endsWith("-signed.xml") ||
                               fileName.endsWith(postfix2) || fileName.endsWith("encrypted");
      DocumentData documentData = null;
      byte[] data = null;
      if (!knownSignature) {   // not a signature file. Maybe it's a PDF file ...
         // Only names ending in "pdf" or "xml" are read here; for any other name data stays null
         // when it reaches the probes below.
         if (fileName.endsWith("pdf") || fileName.endsWith("xml")) {
            data = FileUtil.readBytes(selectedFile);
         }
         
         // A PDF counts as a signature only if the parser reports at least one signer; a
         // ParseException leaves the flag false.
         if (StringUtils.looksLikePdf(data)) {
            try {
               PdfSignatureDocument pdfDoc = new PdfSignatureDocument(data);
               knownSignature = pdfDoc.getSignerCount() > 0;
               pdfDoc.close();
            }
            catch (ParseException pe) {
               // Never mind => keep the signature flag false.
            }
         }
         else if (StringUtils.looksLikeText(data, "UTF-8")) {
            try {
               // Content that looks like UTF-8 text is parsed as XML and counts as a signature
               // only if it holds at least one signature.
               XmlSignatureVerifier xsv = new XmlSignatureVerifier(data);
               knownSignature = xsv.getSignatureCount() > 0;
               xsv.close();
            }
            catch (ParseException pe) {
               // Never mind => keep the signature flag false.
            }
         }
      }
      if (knownSignature) {   // Can we be sure that this file contains a signature?
         documentData = new DocumentData();
         // The drop handler's probe stops here and gets an empty DocumentData as a marker, so the
         // file is not read a second time.
         if (!loadData) {
            return documentData;
         }
         // data already holds the bytes when the content probe read them; it is null only when the
         // name alone matched.
         if (null == data) {
            data = FileUtil.readBytes(selectedFile);
         }
         documentData.setSignature(data);
         String filePath = selectedFile.getAbsolutePath();
         // The content type gets the file-name part of the path and the document name gets the
         // full path; openVerifyDialog later reads both back.
         documentData.setContentType(PathUtils.getFileName(filePath));
         documentData.setDocumentName(filePath);
         // Since the user has selected the signature file, try to find the original digest file containing the content.
         if (!StringUtils.looksLikePdf(data) && !StringUtils.looksLikeText(data, null)) {

            // The search below runs only for data that looks neither like a PDF nor like text,
            // that is, for a binary wrapper.
            boolean notFound = false;
            ArchiveSignedData asd = null;
            try {
               asd = new ArchiveSignedData(data);
               // If the signature itself suffices, no other file is needed ...
               notFound = !asd.hasCertificates();
            }
            catch (Exception e) {
               // Never mind, it's not a PKCS#7 signature wrapper! No digest file is searched then.
            }
            // notFound is true here only when the bytes parsed as ArchiveSignedData and carry no
            // certificates, so asd is non-null inside this block. A parse failure skips the search
            // entirely.
            if (notFound) {
               // Looks as if we have some signature file. Try to find the digest file ...
               int ccPos = filePath.lastIndexOf('.');
               File digestFile = null;
               notFound = true;
               // Strips the last extension: "/docs/report.txt.p7s" gives "/docs/report.txt". A dot
               // at index 0 is not used.
               if (ccPos > 0) {
                  String baseName = filePath.substring(0, ccPos);
                  if (null != baseName) {
                     digestFile = new File(baseName);
                     if (digestFile.exists()) {
                        // An existing path matches only if it is not a directory.
                        notFound = digestFile.isDirectory();
                     }
                     else {   // No single match for the base part alone, so let us search for "<base>.<ext>"
                        digestFile = null;
                        File parent = selectedFile.getParentFile();
                        File directory[] = null == parent ? null : parent.listFiles();
                        // ccPos is reused as the directory length. It is zero when there is no
                        // parent or listFiles returns null, so the loop does not run.
                        ccPos = null == directory ? 0 : directory.length;
                        String selSigned = selectedFile.getName();
                        String selBase = PathUtils.stripFileName(selSigned);
                        for (int ii = 0; ii < ccPos; ii++) {
                           File candidate = directory[ii];
                           if (candidate.isFile()) {
                              String candidateName = candidate.getName();
                              // A sibling qualifies if it is not the selected file, does not end
                              // in ".tsr" or ".ors", and gives the same stripFileName result
                              // ignoring case. A second qualifying file clears the match and stops
                              // the scan, so two candidates mean no content file.
                              if (!selSigned.equalsIgnoreCase(candidateName) && !candidateName.endsWith(".tsr") && !candidateName.endsWith(".ors") &&
                                  selBase.equalsIgnoreCase(PathUtils.stripFileName(candidateName))) {
                                 if (null != digestFile) {
                                    notFound = true;
                                    digestFile = null;   // must not be ambiguous!
                                    break;
                                 }
                                 // We have a possible match ..
                                 digestFile = candidate;
                                 notFound = false;
                              }
                           }
                        }
                     }
                  }
               }
               
               if (notFound) {
                  // The last fallback takes the wrapper's first encoded content name and resolves
                  // it in the selected file's directory; it must exist and be a regular file.
                  String encFileName = asd.getEncodedContentName(0);
                  if (null != encFileName) {
                     digestFile = new File(selectedFile.getParentFile(), encFileName);
                     notFound = !digestFile.exists() || !digestFile.isFile();
                  }
               }
               
               if (!notFound) {
                  byte bContent[] = null;
                  FileInputStream fis = null;
                  // Files under 10,000,000 bytes are read into bContent; larger ones are kept as
                  // an open FileInputStream, which this method does not close. Example: a 12 MB
                  // file takes the stream branch. Exactly one of content and stream is non-null.
                  if (digestFile.length() < 10000000L) {
                     Logger.logInfo("Reading signed file into buffer");
                     bContent = FileUtil.readBytes(digestFile);
                  }
                  else {   // A long binary object, which should be processed as a stream !
                     Logger.logInfo("Keeping stream from signed file");
                     fis = new FileInputStream(digestFile);
                  }
                  documentData.setContent(bContent);
                  documentData.setInputStream(fis);
                  // As in startSigning's records, the digest gets the file name and the algorithm
                  // gets the absolute path.
                  documentData.setDigest(digestFile.getName());
                  documentData.setAlgorithm(digestFile.getAbsolutePath());
               }
            }
         }
      }   // Can we be sure that this file contains a signature?
      
      return documentData;
   }   // loadSignatureData(File, boolean)


   /**
    * This function opens the verification dialog for a selected signature file.
    */
   private final void openVerifyDialog() {

      // Needs at least one listed file and a signer model that is not data-only.
      if (!canStartSigning()) {
         return;
      }

      if (documentModel.size() > 1) {
      }
      // Files are tried in table order and the first one that yields signature data wins; later
      // rows are ignored. An exception for one file is logged and the next file is tried.
      for (File selectedFile : documentModel.getFiles()) {
         if (selectedFile.isFile()) {
            try {
               DocumentData documentData = loadSignatureData(selectedFile, true);
               if (documentData != null) {      // Valid signing data created?
                  // Prepare the signing model to display a signature ...
                  getSignerModel().loadSignature(documentData.getSignature());
                  getSignerModel().setDisplayName(documentData.getContentType());
                  getSignerModel().setSignatureDate(documentData.getDocumentName());
                  getSignerModel().setSignedContent(documentData.getContent());
                  getSignerModel().setSignatureTitle(documentData.getDigest());
                  getSignerModel().setSignerName(documentData.getAlgorithm());
                  // Wait a moment before opening the next dialog ...
                  new DialogOpenerThread().start();
                  return;
               }   // We've created some valid signing data.
            }
            catch (Exception e) {
               Logger.logException(e);
            }
         }   // Is it a file (not a directory)?
      }
   }   // openVerifyDialog()

   @Override
   public void initView() {
      // The base setup runs first; the inherited panels, signButton, fonts and colors are used
      // below.
      super.initView();
      
      ProcessingContext context = dialogBuilder.getContext();
      arrowIcon = new ImageLabel();
      arrowIcon.setContext(context);
      arrowIcon.setImage("gfx/pfeil.gif");
      arrowIcon.setBounds(0, 8, 13, 11);
      headerPanel.add(arrowIcon);
      
      headerLabel = new JLabel(formatText(10600015, getText(10600023) + " "));
      headerLabel.setBounds(15, 4, 485, 20);
      headerLabel.setForeground(foreground);
      headerLabel.setBackground(background);
      headerLabel.setFont(labelFont);
      headerPanel.add(headerLabel);
      
      // The model is created before the table that wraps it; the drop and key handlers reach both
      // through these fields.
      documentModel = new DocumentTableModel();
      documentTable = new JTable(documentModel);
      documentTable.addKeyListener(new DocumentKeyHandler());
      documentTable.setFillsViewportHeight(true);
      javax.swing.JScrollPane scrollPane = new JScrollPane(documentTable);
      scrollPane.setBackground(Color.WHITE);
      scrollPane.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 0, 5, 10), BorderFactory.createLineBorder(Color.BLACK)));
      // The DropTarget is attached to the scroll pane, so a drop anywhere in the table area
      // reaches FileDropHandler; its constructor ties it to the component, so no reference is
      // kept.
      new DropTarget(scrollPane, new FileDropHandler());
      tablePanel.add(scrollPane);
      
      int startx = 0;      
      // The format row is laid out 30 px above the sign button's y position.
      int starty = signButton.getY();

      formatLabel = new JLabel(MessageCatalog.getMessage(10600002) + ":");
      formatLabel.setHorizontalAlignment(SwingConstants.RIGHT);
      formatLabel.setForeground(foreground);
      formatLabel.setBackground(background);
      formatLabel.setFont(labelFont);
      formatLabel.setBounds(startx, starty - 30, 95, 20);
      controlPanel.add(formatLabel);

      ButtonSizes signedBuildProperties = getSignerModel().getHandler().getButtonSizes();
      String pkcs7TypeLabel = MessageCatalog.getMessage(10600016) + " (" + signedBuildProperties.getPdfName() + ")";
      String csTypeLabel = MessageCatalog.getMessage(10600017) + " (" + signedBuildProperties.getXmlName() + ")";
      String xhtmlTypeLabel = MessageCatalog.getMessage(10600018);
      String refTypeLabel = MessageCatalog.getMessage(10600019) + " (" + signedBuildProperties.getP7Name() + ")";
      String xmlTypeLabel = MessageCatalog.getMessage(10600020);
      // Reordering this array changes the meaning of the indices tested in the drop handler and
      // mapped in startSigning.
      String formatTypes[] = { pkcs7TypeLabel, csTypeLabel, xhtmlTypeLabel, refTypeLabel, xmlTypeLabel };   // The 'type' indices are hard-coded in SignatureDialog#startSigning !!!
      int defaultIndex = signedBuildProperties.getDefaultFormatIndex();
      formatCombo = new JComboBox<String>(formatTypes);
      formatCombo.setSelectedIndex(0);
      formatCombo.setBounds(startx + 140, starty - 30, 265, 24);
      // The configured default replaces index 0; JComboBox throws IllegalArgumentException for an
      // index outside -1 to 4.
      formatCombo.setSelectedIndex(defaultIndex);
      controlPanel.add(formatCombo);
      
      dialogBuilder.configureButton(signButton, getText(91000028), 71);
      signButton.setToolTipText(MessageCatalog.getMessage(10600022));
      signButton.setMnemonic('S');
      
      verifyButton = dialogBuilder.createButton(getText(91000053), 103);
      verifyButton.setToolTipText(MessageCatalog.getMessage(91000053));
      verifyButton.setMnemonic('V');
      // Placed 150 px left of the sign button, on the same row.
      verifyButton.setLocation(signButton.getX() - 150, signButton.getY());
      verifyButton.setVisible(false);
      verifyButton.addActionListener(new VerifyActionHandler());
      controlPanel.add(verifyButton);
   }
   
   private final SignatureVerifier2 getSignerModel() {
      // The base input data must be a SignatureVerifier2; any other type throws ClassCastException
      // here.
      return (SignatureVerifier2) super.getInputData();
   }

   @Override
   public boolean canStartSigning() {
      return !documentModel.isEmpty() && !getSignerModel().isDataOnly();
   }

   @Override
   protected void startSigning() {
      if (canStartSigning()) {
         // The same iterator order is used in both loops, so data[ii] and documentData[ii] always
         // describe the same file.
         int documentCount = documentModel.size();
         boolean loadException = false;
         byte data[][] = new byte[documentCount][];
         try {
            Iterator<File> files = documentModel.fileIterator();
            int ii = 0;
            while (files.hasNext()) {
               File f = files.next();
               data[ii++] = FileUtil.readBytes(f);
            }
            
         }
         catch (Exception e) {
            Logger.logException(e);
            loadException = true;
         }
         catch (OutOfMemoryError e) {
            Logger.logException(e);
            getController().getDialogs().getWarnings().createMessageWindow(getParentWindow(), getText(10600027) + e.getMessage()).setVisible(true);
            loadException = true;
         }
         try {   
            int destinationFormat;
            int formatTypeIndex = formatCombo.getSelectedIndex();
            // Maps index 0 to code 0, 1 to 5, 2 to 3, 3 to 0 and 4 to 4. Indices 0 and 3 share
            // code 0 and are told apart only by isRsFormat, which is passed to refreshResult.
            switch (formatTypeIndex) {   // see formatTypes !!
               case 0:
                  destinationFormat = 0;
                  break;
               case 1:
                  destinationFormat = 5;
                  break;
               case 2:
                  destinationFormat = 3;
                  break;
               case 3:
                  destinationFormat = 0;
                  break;
               case 4:
                  destinationFormat = 4;
                  break;
               default:   // Can't occur !
                  String errMsg = "Invalid signature format type index " + formatTypeIndex;
                  Logger.logError(errMsg);
                  getController().getDialogs().getWarnings().createMessageWindow(getParentWindow(), errMsg).setVisible(true);
                  return;
            }
            boolean isRsFormat = formatTypeIndex == 3;
            DocumentData documentData[] = new DocumentData[documentCount];
            Iterator<File> files = documentModel.fileIterator();
            int ii = 0;
            while (files.hasNext()) {
               File file = files.next();
               documentData[ii] = new DocumentData();
               if (loadException) { // Read the data from disc ...
                  FileInputStream fis = new FileInputStream(file);
                  documentData[ii].setInputStream(fis);   // Doesn't load the data at this point.
               }
               else
                  documentData[ii].setContent(data[ii]);
               documentData[ii].setAlgorithm(file.getAbsolutePath());
               documentData[ii].setDigest(file.getName());
               // Code 3 (index 2) needs every file to look like a PDF and code 4 (index 4) needs
               // text. The first file that fails shows a warning and returns before any record
               // reaches the signer model.
               if (destinationFormat == 3 && !StringUtils.looksLikePdf(data[ii])) {
                  String errMsg = getText(10600030);
                  Logger.logError(errMsg);
                  getController().getDialogs().getWarnings().createMessageWindow(getParentWindow(), errMsg).setVisible(true);
                  return;
               }

               if (destinationFormat == 4 && !StringUtils.looksLikeText(data[ii], null)) {
                  String errMsg = getText(10600031);
                  Logger.logError(errMsg);
                  getController().getDialogs().getWarnings().createMessageWindow(getParentWindow(), errMsg).setVisible(true);
                  return;
               }
               
               // The version carries the destination format code; every record gets the same
               // XPATH_EXCLUDE_ALL_SIGS mode.
               documentData[ii].setVersion(destinationFormat);
               documentData[ii].setSignatureMode(SignatureFormat.SignatureFormatType.XPATH_EXCLUDE_ALL_SIGS);
               ii++;
            }
            // The records reach the signer model only after all files have passed. A controller
            // that is not a VerifyDialogController throws here, and that exception is logged by
            // the catch below.
            getSignerModel().setSignatureRecords(documentData);
            ((VerifyDialogController) getController()).refreshResult(isRsFormat);
         }
         catch (Exception e) {
            Logger.logException(e);         
         }         
      }
   }   // startSigning()

}

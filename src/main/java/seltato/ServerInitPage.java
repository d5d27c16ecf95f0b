/*
 * Page that loads an initialization script, lists its lines as pending jobs in a table and runs
 * them on a background thread. The init button opens a file chooser and fills the shared entries
 * list; the import button, shown afterwards, starts InitWorker, which passes entries to the main
 * application's runInitScript. On a zero status code the worker swaps in a read-only result table,
 * replaces entries with the returned records, reports success and error counts and leaves only the
 * OK button. OK and cancel both lead to the admin screen.
 */
package seltato;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class ServerInitPage extends WideLayoutPanel {

  /**
   * Job records shown in the task table; filled by loadScript and replaced by the records returned
   * after a successful run.
   */
  private List<JobStatusRecord> entries = new ArrayList<JobStatusRecord>();
  /**
   * Static, so the last chosen script directory is shared by every instance of this page and
   * reused as the chooser's starting directory.
   */
  private static String lastScriptPath;
  ImageLabel arrow = new ImageLabel();
  JLabel title = new JLabel();
  InfoLabel description = new InfoLabel();
  ImageButton okButton = new ImageButton();
  ImageButton cancelButton = new ImageButton();
  ImageButton initButton = new ImageButton();
  JPanel listPanel = new JPanel();
  ImageButton importButton = new ImageButton();
  private HeaderLabel taskTable = new HeaderLabel("listOfTasks");

  public ServerInitPage() {
  }

  @Override
  public void initComponents() {
    super.initComponents();
    setLayout(null);
    this.setBackground( new Color( 241, 245, 245 ) );
    this.setSize( 630, 507 );

    //---- arrow ----
    this.add( arrow );
    arrow.setBounds( 0, 36, 13, 11 );

    //---- title ----
    title.setText("SecPKI Server per Skript initialisieren:");
    this.add( title );
    title.setForeground(Color.black);
    title.setFont(new Font("Dialog", Font.BOLD, 12));
    title.setBounds(15, 30, 400, 24);

    //---- description ----
    description.setText("Zur einfacheren Einrichtung k\u00f6nnen Sie einen SecPKI Server per Skript konfigurieren.");
    description.setLayout(null);
    this.add( description );
    description.setForeground(Color.black);
    description.setFont(new Font("Dialog", Font.PLAIN, 12));
    description.setBounds(15, 60, 470, 24);

    //---- cancelButton ----
    this.add( cancelButton );
    cancelButton.setText("Abbruch");
    cancelButton.setActionCommand("Abbrechen");
    cancelButton.setContentAreaFilled(true);
    cancelButton.setOpaque(true);
    cancelButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    cancelButton.setBackground(new Color(32, 40, 96));
    cancelButton.setForeground(Color.black);
    cancelButton.setFont(new Font("Dialog", Font.BOLD, 12));
    cancelButton.setBounds(544, 467, 50, 20 );

    //---- okButton ----
    this.add( okButton );
    okButton.setText("OK");
    okButton.setActionCommand("Zug\u00e4nge aktualisieren");
    okButton.setContentAreaFilled(true);
    okButton.setOpaque(true);
    okButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    okButton.setBackground(new Color(32, 40, 96));
    okButton.setForeground(Color.black);
    okButton.setFont(new Font("Dialog", Font.BOLD, 12));
    okButton.setBounds(564, 467, 50, 20 );
    // OK stays hidden until a script run succeeds; the worker then shows it in place of import and
    // cancel.
    okButton.setVisible(false);

    //---- initButton ----
    this.add( initButton );
    initButton.setText("Initialisieren");
    initButton.setActionCommand("Zug\u00e4nge aktualisieren");
    initButton.setContentAreaFilled(true);
    initButton.setOpaque(true);
    initButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    initButton.setBackground(new Color(32, 40, 96));
    initButton.setForeground(Color.black);
    initButton.setFont(new Font("Dialog", Font.BOLD, 12));
    initButton.setBounds(492, 60, 50, 20 );

    //======== listPanel ========
    listPanel.setLayout(null);
    this.add( listPanel );
    listPanel.setBackground( Color.white );
    listPanel.setBounds( 15, 96, 595, 360 );

    //---- importButton ----
    this.add( importButton );
    importButton.setText("Initialisieren");
    importButton.setActionCommand("Zug\u00e4nge aktualisieren");
    importButton.setContentAreaFilled(true);
    importButton.setOpaque(true);
    importButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    importButton.setBackground(new Color(32, 40, 96));
    importButton.setForeground(Color.black);
    importButton.setFont(new Font("Dialog", Font.BOLD, 12));
    importButton.setBounds( 436, 467, 50, 20 );
    // Import becomes visible only after a script file has been read without an I/O error.
    importButton.setVisible(false);
    
    // The table fills the whole list panel, 595 by 360 pixels.
    taskTable.setBounds(0, 0, listPanel.getBounds().width, listPanel.getBounds().height);
    try {
      taskTable.initTable(getApplication().getSignatureService().getGeneralOptions(), JobStatusRecord.class, (Frame) ServerInitPage.this.getParentWindow());
    } catch (StatusException e) {
      Logger.logException(e);
      Logger.logInfo("SecTable init: " + e.getMessage());
      // If the table cannot be set up the method returns here, so no button images are loaded and
      // no listeners are attached.
      return;
    }
    listPanel.add(taskTable);

    okButton.setResourceLoader(getApplication().getSignatureService().getResourceLoader());
    okButton.setImage("gfx/b_ok_off.gif");
    okButton.setRolloverImage("gfx/b_ok_on.gif");
    cancelButton.setResourceLoader(getApplication().getSignatureService().getResourceLoader());
    cancelButton.setImage("gfx/b_abbrechen_off.gif");
    cancelButton.setRolloverImage("gfx/b_abbrechen_on.gif");
    initButton.setResourceLoader(getApplication().getSignatureService().getResourceLoader());
    initButton.setImage("gfx/b_init_off.gif");
    initButton.setRolloverImage("gfx/b_init_on.gif");
    importButton.setResourceLoader(getApplication().getSignatureService().getResourceLoader());
    importButton.setImage("gfx/b_import_off.gif");
    importButton.setRolloverImage("gfx/b_import_on.gif");
    arrow.setResourceLoader(getApplication().getSignatureService().getResourceLoader());
    arrow.setImage("gfx/pfeil.gif");
    
    // One listener serves all four buttons and dispatches on the event source.
    ButtonListener btnListener = new ButtonListener();
    okButton.addActionListener(btnListener);
    cancelButton.addActionListener(btnListener);
    initButton.addActionListener(btnListener);
    importButton.addActionListener(btnListener);
  }

  @Override
  public void refreshContent() {
    // nothing to refresh on this page
  }
  
  public MainApp getMainApp() {
    // Casts the application, so it must be a MainApp when the script is run.
    return (MainApp) super.getApplication();
  }

  /**
   * Switches to the screen registered under admin and asks it to show the main info page message.
   */
  final void openMainInfo(ActionEvent event) {
    (getApplication().getContext()).findScreen("admin").showMessage(
        "PKIMainInfoPage");
  }
  
  final void loadScript(ActionEvent event) {
    // The current cursor is saved and restored at the end, after the wait cursor covers the
    // chooser and the file reading.
    Cursor c = ServerInitPage.this.getCursor();
    ServerInitPage.this.setCursor(Cursor
        .getPredefinedCursor(Cursor.WAIT_CURSOR));

    FileChooser fc = getApplication().getRepository().getFileChooserFactory().createFileChooser(getApplication()
        .getRepository().getMainFrame(),
        "Init-Skript wählen.", 0,
        "*.txt");
    fc.setDirectory(lastScriptPath);
    fc.showDialog();
    // When the chooser is cancelled no file is read and the existing entries are simply shown
    // again below.
    if (fc.getSelectedFile() != null) {
      lastScriptPath = fc.getDirectory();
      try (
        BufferedReader importStream = new BufferedReader(new InputStreamReader(getApplication().getSignatureService().openInputStream(fc.getSelectedFile().getAbsolutePath())));
      ) {
        // Entries are cleared only once a file is chosen; an I/O error part way leaves the lines
        // read so far in the list.
        entries.clear();
        String line;
        while( (line = importStream.readLine()) != null ) {
          line = line.trim();
          // Lines are trimmed first, so an indented comment such as '  # note' is skipped and '
          // job a  ' becomes the job name 'job a'.
          if (line.startsWith("#") || line.isEmpty())
            continue;
          
          JobStatusRecord record = new JobStatusRecord();
          record.setJobName(line);
          // Every job starts as not done; the records returned by a run carry the final state.
          record.setDone(Boolean.FALSE);
          entries.add(record);
        }
        importButton.setVisible(true);
      } catch (IOException e) {
        MessageDialog md = new MessageDialog((Frame)getParentWindow(), "Fehler beim Einlesen der Initialisierungsdatei : " + e);
        md.setVisible(true);
        Logger.logException(e);
      }
    }
    // The table is rebuilt from entries on every path, including cancel and read failure.
    taskTable.clearRows();
    taskTable.setRows(entries);
    ServerInitPage.this.setCursor(c);
  }
  
  final void startInit(ActionEvent event) {
    // A separate thread keeps the event thread free while the script runs; the worker posts its UI
    // changes back with invokeLater.
    InitWorker worker = new InitWorker();
    worker.setPriority(Thread.NORM_PRIORITY);
    worker.start();
  }
  
  class InitWorker extends Thread {
    
    @Override
    public void run() {
      Cursor c = ServerInitPage.this.getCursor();
      // The wait cursor is set on the event thread; the cursor read just above is restored at the
      // end.
      SwingUtilities.invokeLater(() -> ServerInitPage.this.setCursor(Cursor
          .getPredefinedCursor(Cursor.WAIT_CURSOR)));
      // Runs on the worker thread; the result is used only after runInitScript returns.
      TaskResult tr = getMainApp().runInitScript(entries);
      // The page and its dialog change on the event thread once the script has run.
      SwingUtilities.invokeLater(() -> {
        // Only a non-null result with status code 0 updates the table and shows a dialog;
        // otherwise only the cursor is restored.
        if ( null != tr && tr.getStatusCode() == 0 ) {
          // update entries
          listPanel.remove(taskTable);
          taskTable = null;
          // A new table with a different header key and the extra true argument replaces the old
          // one and is made read-only below.
          taskTable = new HeaderLabel("listOfTasksDone");
          taskTable.setBounds(0, 0, listPanel.getBounds().width, listPanel.getBounds().height);
          try {
            taskTable.initTable(getApplication().getSignatureService().getGeneralOptions(), JobStatusRecord.class, (Frame) ServerInitPage.this.getParentWindow(), true);
          } catch (StatusException e) {
            Logger.logException(e);
            Logger.logInfo("SecTable init: " + e.getMessage());
            return;
          }
          taskTable.setEditable(false);
          listPanel.add(taskTable);
          // The run's records replace the loaded entries, so entries now hold the results.
          entries = tr.getEntries();
          taskTable.setRows(entries);
          int cSuc = 0;
          int cErr = 0;
          if (null != entries) {
            for (Iterator<JobStatusRecord> it = entries.iterator();it.hasNext();) {
              JobStatusRecord record = it.next();
              Boolean done = record.isDone();
              // A done value that is FALSE or null counts as an error; for example 3 records with
              // 2 TRUE give cSuc 2 and cErr 1, which selects the error message.
              if (Boolean.TRUE.equals(done))
                cSuc++;
              else
                cErr++;
            }
          }
          // With no errors the message gives only the success count; otherwise it gives the error
          // count and adds the success count only when it is above zero.
          MessageDialog md = new MessageDialog((Frame)getParentWindow(), cErr == 0 ? "Der SecPKIServer erfolgreich initialisiert: " + cSuc + " Anweisungen." : cErr + " Fehler bei der Initialisierung des SecPKIServers. " + (0 == cSuc ? "" : cSuc + " Anweisungen wurden erfolgreich durchgeführt."));
          md.setVisible(true);
          importButton.setVisible(false);
          cancelButton.setVisible(false);
          okButton.setVisible(true);
        }
        ServerInitPage.this.setCursor(c);
      });
    }
    
  }
  
  class ButtonListener implements ActionListener {

    @Override
    public void actionPerformed(ActionEvent event) {
      Object src = event.getSource();
      // OK and cancel both return to the admin screen; init loads a script and import runs it.
      if (src == okButton)
        openMainInfo(event);
      else if (src == cancelButton)
        openMainInfo(event);
      else if (src == initButton)
        loadScript(event);
      else if (src == importButton)
        startInit(event);
    }
    
  }
  
}

/*
 * Drives a status page that watches a scan folder, shows the numbers from the latest scan and
 * hands a batch of entries to signing. loadDossier fills the count combo from config and settles
 * on a folder, trying the saved one first and otherwise a chooser loop. It then runs refreshStats
 * and starts a StatusRefreshThread with the configured poll interval. refreshStats turns a
 * ScanResult into label texts, row visibility and a light image, and it switches the refresher on
 * or off by comparing the number of entries with the selected count. The choose-document button
 * stops auto refresh and starts ScanThread, which signs, rechecks the entries and then calls
 * finishPage or showPage.
 */
package seltato;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.TitledBorder;

/**
  * Page in the AuthDialog control one dossier's signing process.
  */
public class StatusPoller extends StatusPage {

  /** the scan being worked with */
  private ScanResult scan;

  /** path being polled */
  private File scanFile;

  /** wait cursor */
  private Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);

  /** default cursor */
  private Cursor defaultCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

  /** thread to auto refresh */
  private StatusRefreshThread autoRefresher;

  /** flag, whether refreshing is on */
  private boolean autoRefreshing;

  /** formatter for large number formats */
  private NumberFormat numberFormat = NumberFormat.getInstance();

  /**
   * The caption and value labels below are placed with absolute bounds in jbInit. Value labels
   * start with placeholder text and are filled by refreshStats.
   */
  private JLabel pathCaption = new JLabel();
  private JLabel pathValue = new JLabel();
  private JPanel jPanel1 = new JPanel();
  private TitledBorder scanBorder;
  private TitledBorder resultBorder;
  private TitledBorder actionBorder;
  private JLabel dateValue = new JLabel();
  private JLabel dateCaption = new JLabel();
  private JPanel resultPanel = new JPanel();
  private JPanel actionPanel = new JPanel();
  /**
   * Holds the dossier counts parsed in loadDossier. Its selection is the count used by
   * refreshStats and ScanThread.
   */
  private JComboBox<Integer> countBox = new JComboBox<>();
  private JLabel countCaption = new JLabel();
  private ImageButton setBaselineButton;
  private ImageButton updateButton;
  private ImageButton chooseDocButton;
  private JLabel totalCaption = new JLabel();
  private JLabel totalValue = new JLabel();
  private JLabel okCaption = new JLabel();
  private JLabel okValue = new JLabel();
  private JLabel fileCountCaption = new JLabel();
  private JLabel fileCountValue = new JLabel();
  private JLabel errorCaption = new JLabel();
  private JLabel errorValue = new JLabel();
  private JProgressBar progressBar = new JProgressBar();
  private JLabel flaggedCaption = new JLabel();
  /**
   * Shows one of several gif images that refreshStats picks. jbInit starts it on the ampel_aus
   * image.
   */
  private ImageLabel trafficLight = new ImageLabel();
  private JLabel markedCountValue = new JLabel();
  private JLabel markedCountTitle = new JLabel();
  private JLabel flaggedValue = new JLabel();
  private JLabel sizeCaption = new JLabel();
  private JLabel sizeValue = new JLabel();
  private JLabel lastCaption = new JLabel();
  private JLabel lastValue = new JLabel();
  private JLabel idsValue = new JLabel();
  private JLabel idsCaption = new JLabel();

  /**
    * Init page.
    */
  @Override
  public void init() {
    // Grouping is switched on before the labels are built so sizeValue shows separators, e.g.
    // 1234567 becomes 1,234,567 in an English locale.
    numberFormat.setGroupingUsed(true);
    jbInit();
  }

  /**
    * Init page.
    */
  private final void jbInit() {
    // The buttons below and the light's image source at the end of this method both come from this
    // one factory.
    ButtonFactory fab = getApplication().getConnectionPool().getButtonFactory();
    // The three titled borders are built before super.init() runs. The action border's title, like
    // sizeCaption's text, is formatted with label 3 from the AuthDialog.
    scanBorder = new TitledBorder(BorderFactory.createLineBorder(Color.lightGray,1),AbstractScreen.getMessageText(24070000));
    scanBorder.setTitleFont(new Font("Dialog", 0, 14));
    resultBorder = new TitledBorder(BorderFactory.createLineBorder(Color.lightGray,1),AbstractScreen.getMessageText(24070001));
    resultBorder.setTitleFont(new Font("Dialog", 0, 14));
    actionBorder = new TitledBorder(BorderFactory.createLineBorder(Color.lightGray,1),AbstractScreen.formatMessage(24070002,getAuthDialog().getLabel(3)));
    actionBorder.setTitleFont(new Font("Dialog", 0, 14));
    super.init();
    // With a null layout every component is placed by its own setBounds or setLocation call below,
    // so moving or resizing one means editing those rectangles. The page itself is fixed at 838 by
    // 768.
    this.setLayout(null);
    this.setBackground(Color.white);
    this.setSize(new Dimension(838, 768));
    pathCaption.setForeground(Color.black);
    pathCaption.setBorder(null);
    pathCaption.setOpaque(false);
    pathCaption.setRequestFocusEnabled(true);
    pathCaption.setIconTextGap(4);
    pathCaption.setText(AbstractScreen.getMessageText(24070003));
    pathCaption.setBounds(new Rectangle(21, 29, 174, 20));
    pathCaption.setFont(new Font("Dialog", 0, 14));
    pathValue.setBounds(new Rectangle(220, 29, 558, 20));
    pathValue.setText("...");
    pathValue.setIconTextGap(4);
    pathValue.setRequestFocusEnabled(true);
    pathValue.setOpaque(false);
    pathValue.setBorder(null);
    pathValue.setForeground(Color.black);
    pathValue.setFont(new Font("Dialog", 0, 14));
    jPanel1.setBackground(Color.white);
    jPanel1.setBorder(scanBorder);
    jPanel1.setBounds(new Rectangle(17, 70, 782, 95));
    jPanel1.setLayout(null);
    dateValue.setForeground(Color.black);
    dateValue.setBorder(null);
    dateValue.setOpaque(false);
    dateValue.setRequestFocusEnabled(true);
    dateValue.setIconTextGap(4);
    dateValue.setText("...");
    dateValue.setBounds(new Rectangle(545, 22, 233, 20));
    dateValue.setFont(new Font("Dialog", 0, 14));
    dateCaption.setBounds(new Rectangle(431, 22, 98, 20));
    dateCaption.setText(AbstractScreen.getMessageText(24070004));
    dateCaption.setIconTextGap(4);
    dateCaption.setRequestFocusEnabled(true);
    dateCaption.setOpaque(false);
    dateCaption.setBorder(null);
    dateCaption.setForeground(Color.black);
    dateCaption.setFont(new Font("Dialog", 0, 14));
    resultPanel.setLayout(null);
    resultPanel.setBounds(new Rectangle(17, 177, 784, 169));
    resultPanel.setBorder(resultBorder);
    resultPanel.setBackground(Color.white);
    actionPanel.setLayout(null);
    actionPanel.setBounds(new Rectangle(17, 362, 784, 180));
    actionPanel.setBorder(actionBorder);
    actionPanel.setBackground(Color.white);
    countBox.setBounds(new Rectangle(220, 55, 137, 23));
    countBox.addItemListener(new ItemChangeListener());
    countCaption.setForeground(Color.black);
    countCaption.setBorder(null);
    countCaption.setOpaque(false);
    countCaption.setRequestFocusEnabled(true);
    countCaption.setToolTipText("");
    countCaption.setIconTextGap(4);
    countCaption.setText(AbstractScreen.getMessageText(24070005));
    countCaption.setBounds(new Rectangle(21, 55, 199, 20));
    countCaption.setFont(new Font("Dialog", 0, 14));
    // Buttons are created at width 200 and only positioned with setLocation. Their action commands
    // are set, but ButtonListener dispatches on the event source and not on the command.
    setBaselineButton = fab.createButton("gfx/b_basis_aendern_off.gif",
                               "gfx/b_basis_aendern_on.gif",
                               MessageCatalog.getTooltip(91000101),
                               200);
    setBaselineButton.setLocation(220, 58);
    setBaselineButton.setActionCommand(AbstractScreen.getMessageText(91000101));
    updateButton = fab.createButton("gfx/b_stat_aktu_off.gif",
                               "gfx/b_stat_aktu_on.gif",
                               MessageCatalog.getTooltip(91000102),
                               200);
    updateButton.setLocation(220, 24);
    updateButton.setActionCommand(AbstractScreen.getMessageText(24070006));
    chooseDocButton = fab.createButton("gfx/b_dok_auswaehlen_off.gif",
                               "gfx/b_dok_auswaehlen_on.gif",
                               MessageCatalog.formatTooltip(91000103,getAuthDialog().getLabel(7)),
                               200);
    chooseDocButton.setLocation(220, 143);
    chooseDocButton.setActionCommand(AbstractScreen.getMessageText(91000106));
    totalCaption.setForeground(Color.black);
    totalCaption.setBorder(null);
    totalCaption.setOpaque(false);
    totalCaption.setRequestFocusEnabled(true);
    totalCaption.setIconTextGap(4);
    totalCaption.setText(AbstractScreen.getMessageText(24070007));
    totalCaption.setBounds(new Rectangle(21, 50, 172, 20));
    totalCaption.setFont(new Font("Dialog", 0, 14));
    totalValue.setBounds(new Rectangle(220, 50, 200, 20));
    totalValue.setText(AbstractScreen.getMessageText(24070008));
    totalValue.setIconTextGap(4);
    totalValue.setRequestFocusEnabled(true);
    totalValue.setOpaque(false);
    totalValue.setBorder(null);
    totalValue.setForeground(Color.black);
    totalValue.setFont(new Font("Dialog", 0, 14));
    okCaption.setForeground(Color.black);
    okCaption.setBorder(null);
    okCaption.setOpaque(false);
    okCaption.setRequestFocusEnabled(true);
    okCaption.setIconTextGap(4);
    okCaption.setText(AbstractScreen.getMessageText(24070009));
    okCaption.setBounds(new Rectangle(21, 93, 172, 20));
    okCaption.setFont(new Font("Dialog", 0, 14));
    okValue.setBounds(new Rectangle(220, 92, 200, 20));
    okValue.setText(AbstractScreen.getMessageText(24070008));
    okValue.setIconTextGap(4);
    okValue.setRequestFocusEnabled(true);
    okValue.setOpaque(false);
    okValue.setBorder(null);
    okValue.setForeground(Color.black);
    okValue.setFont(new Font("Dialog", 0, 14));
    fileCountCaption.setForeground(Color.black);
    fileCountCaption.setBorder(null);
    fileCountCaption.setOpaque(false);
    fileCountCaption.setRequestFocusEnabled(true);
    fileCountCaption.setIconTextGap(4);
    fileCountCaption.setText(AbstractScreen.getMessageText(24070010));
    fileCountCaption.setBounds(new Rectangle(19, 25, 172, 20));
    fileCountCaption.setFont(new Font("Dialog", 0, 14));
    fileCountValue.setBounds(new Rectangle(218, 25, 200, 20));
    fileCountValue.setText(AbstractScreen.getMessageText(24070008));
    fileCountValue.setIconTextGap(4);
    fileCountValue.setRequestFocusEnabled(true);
    fileCountValue.setOpaque(false);
    fileCountValue.setBorder(null);
    fileCountValue.setForeground(Color.black);
    fileCountValue.setFont(new Font("Dialog", 0, 14));
    errorCaption.setForeground(Color.black);
    errorCaption.setBorder(null);
    errorCaption.setOpaque(false);
    errorCaption.setRequestFocusEnabled(true);
    errorCaption.setIconTextGap(4);
    errorCaption.setText(AbstractScreen.getMessageText(24070011));
    errorCaption.setBounds(new Rectangle(21, 72, 172, 20));
    errorCaption.setFont(new Font("Dialog", 0, 14));
    errorValue.setBounds(new Rectangle(220, 71, 200, 20));
    errorValue.setText(AbstractScreen.getMessageText(24070008));
    errorValue.setIconTextGap(4);
    errorValue.setRequestFocusEnabled(true);
    errorValue.setOpaque(false);
    errorValue.setBorder(null);
    errorValue.setForeground(Color.black);
    errorValue.setFont(new Font("Dialog", 0, 14));
    // The bar starts with the text 0 and is hidden by loadDossier. ScanThread sets its maximum and
    // shows it, and setProgress updates value and text together.
    progressBar.setString("0");
    progressBar.setStringPainted(true);
    progressBar.setBounds(new Rectangle(451, 143, 278, 23));

    flaggedCaption.setFont(new Font("Dialog", 0, 14));
    flaggedCaption.setBounds(new Rectangle(21, 113, 172, 20));
    flaggedCaption.setText(AbstractScreen.getMessageText(24070012));
    flaggedCaption.setIconTextGap(4);
    flaggedCaption.setRequestFocusEnabled(true);
    flaggedCaption.setOpaque(false);
    flaggedCaption.setBorder(null);
    flaggedCaption.setForeground(Color.black);
    trafficLight.setText("...");
    trafficLight.setBounds(new Rectangle(530, 19, 45, 115));
    // The 100 point font shows the marked count large beside the light. refreshStats hides it and
    // its title when nothing is marked.
    markedCountValue.setFont(new Font("Dialog", 0, 100));
    markedCountValue.setText("0");
    markedCountValue.setBounds(new Rectangle(594, 41, 176, 94));
    markedCountTitle.setFont(new Font("Dialog", 0, 14));
    markedCountTitle.setAlignmentX(0.0F);
    markedCountTitle.setPreferredSize(new Dimension(68, 16));
    markedCountTitle.setText(AbstractScreen.getMessageText(24070012));
    markedCountTitle.setBounds(new Rectangle(594, 14, 170, 18));
    flaggedValue.setFont(new Font("Dialog", 0, 14));
    flaggedValue.setForeground(Color.black);
    flaggedValue.setBorder(null);
    flaggedValue.setOpaque(false);
    flaggedValue.setRequestFocusEnabled(true);
    flaggedValue.setIconTextGap(4);
    flaggedValue.setText(AbstractScreen.getMessageText(24070008));
    flaggedValue.setBounds(new Rectangle(220, 113, 200, 20));
    sizeCaption.setFont(new Font("Dialog", 0, 14));
    sizeCaption.setBounds(new Rectangle(431, 92, 197, 20));
    sizeCaption.setText(AbstractScreen.formatMessage(24070013,getAuthDialog().getLabel(3)));
    sizeCaption.setIconTextGap(4);
    sizeCaption.setRequestFocusEnabled(true);
    sizeCaption.setOpaque(false);
    sizeCaption.setBorder(null);
    sizeCaption.setForeground(Color.black);
    sizeValue.setFont(new Font("Dialog", 0, 14));
    sizeValue.setForeground(Color.black);
    sizeValue.setBorder(null);
    sizeValue.setOpaque(false);
    sizeValue.setRequestFocusEnabled(true);
    sizeValue.setIconTextGap(4);
    sizeValue.setText(AbstractScreen.getMessageText(24070008));
    sizeValue.setBounds(new Rectangle(627, 92, 153, 20));
    lastCaption.setFont(new Font("Dialog", 0, 14));
    lastCaption.setBounds(new Rectangle(21, 134, 172, 20));
    lastCaption.setText(AbstractScreen.getMessageText(24070014));
    lastCaption.setIconTextGap(4);
    lastCaption.setRequestFocusEnabled(true);
    lastCaption.setOpaque(false);
    lastCaption.setBorder(null);
    lastCaption.setForeground(Color.black);
    lastValue.setFont(new Font("Dialog", 0, 14));
    lastValue.setForeground(Color.black);
    lastValue.setBorder(null);
    lastValue.setOpaque(false);
    lastValue.setRequestFocusEnabled(true);
    lastValue.setIconTextGap(4);
    lastValue.setText(AbstractScreen.getMessageText(24070008));
    lastValue.setBounds(new Rectangle(220, 133, 200, 20));
    idsValue.setBounds(new Rectangle(627, 133, 152, 20));
    idsValue.setText(AbstractScreen.getMessageText(24070008));
    idsValue.setIconTextGap(4);
    idsValue.setRequestFocusEnabled(true);
    idsValue.setOpaque(false);
    idsValue.setBorder(null);
    idsValue.setForeground(Color.black);
    idsValue.setFont(new Font("Dialog", 0, 14));
    idsCaption.setForeground(Color.black);
    idsCaption.setBorder(null);
    idsCaption.setOpaque(false);
    idsCaption.setRequestFocusEnabled(true);
    idsCaption.setIconTextGap(4);
    idsCaption.setText(AbstractScreen.getMessageText(24070015));
    idsCaption.setBounds(new Rectangle(431, 133, 196, 20));
    idsCaption.setFont(new Font("Dialog", 0, 14));
    // Components are attached only after all bounds are set. setBaselineButton sits in the scan
    // panel next to the path, updateButton in the result panel and chooseDocButton in the action
    // panel.
    this.add(jPanel1, null);
    jPanel1.add(pathCaption, null);
    jPanel1.add(pathValue, null);
    jPanel1.add(setBaselineButton, null);
    actionPanel.add(progressBar, null);
    actionPanel.add(markedCountValue, null);
    actionPanel.add(markedCountTitle, null);
    actionPanel.add(countCaption, null);
    actionPanel.add(countBox, null);
    actionPanel.add(chooseDocButton, null);
    actionPanel.add(trafficLight, null);
    actionPanel.add(fileCountCaption, null);
    actionPanel.add(fileCountValue, null);
    this.add(resultPanel, null);
    resultPanel.add(updateButton, null);
    resultPanel.add(totalCaption, null);
    resultPanel.add(totalValue, null);
    resultPanel.add(okCaption, null);
    resultPanel.add(okValue, null);
    resultPanel.add(flaggedValue, null);
    resultPanel.add(flaggedCaption, null);
    resultPanel.add(dateCaption, null);
    resultPanel.add(dateValue, null);
    resultPanel.add(errorValue, null);
    resultPanel.add(errorCaption, null);
    resultPanel.add(sizeCaption, null);
    resultPanel.add(lastCaption, null);
    resultPanel.add(lastValue, null);
    resultPanel.add(idsCaption, null);
    resultPanel.add(idsValue, null);
    resultPanel.add(sizeValue, null);
    this.add(actionPanel, null);
    trafficLight.setImageSource(fab.getImageSource());
    trafficLight.setImage("gfx/ampel_aus.gif");
    // One ButtonListener serves all three buttons and tells them apart by event source.
    ButtonListener bl = new ButtonListener();
    setBaselineButton.addActionListener(bl);
    updateButton.addActionListener(bl);
    chooseDocButton.addActionListener(bl);
  }

 /**
   * Show the page: read the count options, determine the scan path and start polling.
   */
  @Override
  public void loadDossier() {
    // Result and action panels stay hidden until a refreshStats call succeeds and shows them, so
    // without a usable folder only the path area is visible. The ignored-id rows start hidden too.
    resultPanel.setVisible(false);
    actionPanel.setVisible(false);
    progressBar.setVisible(false);
    idsValue.setVisible(false);
    idsCaption.setVisible(false);
    lastValue.setVisible(false);
    lastCaption.setVisible(false);
    resetPage();
    AuthConfig cfg = getApplication().getConnectionPool().getConfig();
    int dccfg = cfg.getDossierCount();
    String co = cfg.getDossierCountOptions();
    // Options are split on comma, semicolon or space and parsed with Integer.decode, so hex and
    // leading-zero octal forms work too: "10;25, 0x32" gives items 10, 25 and 50. A token that
    // fails to parse is logged and skipped. Adding the first item to an empty combo selects it, so
    // a configured count that is not among the options leaves the first option selected.
    StringTokenizer st = new StringTokenizer(co,",; ");
    while(st.hasMoreTokens()) {
      String t = st.nextToken();
      try {
        Integer n = Integer.decode(t);
        countBox.addItem(n);
        // The configured count becomes the selection only if it appears among the options. Each
        // selection change fires ItemChangeListener, which refreshes only while autoRefreshing is
        // set.
        if(dccfg==n.intValue()) {
          countBox.setSelectedItem(n);
        }
      } catch(Exception e) {
        Logger.logInfo("dossiercountoption " + t + " is no number");
      }
    }
    // A saved path is tried first: it is stored, shown and scanned. If any of that throws, the
    // error is reported and scanFile is cleared so the chooser loop below takes over.
    scanFile = getAuthDialog().getSavedScanPath();
    if(null!=scanFile) {
      try {
        getAuthDialog().storeScanPath();
        pathValue.setText(scanFile.getAbsolutePath());
        refreshStats();
      } catch(Exception e) {
        Logger.logException(e);
        getAuthDialog().getWindowManager().getDialogFactory().createMessageDialog(getAuthDialog().getWindowManager().getMainWindow(),
                                                         AbstractScreen.getMessageText(24070016)+e).setVisible(true);
        scanFile = null;
      }
    }
    // The loop asks again for as long as chooseScanPath throws, and it reports each failure in a
    // dialog. A cancel shows the message both in a dialog and through showError, then returns
    // before the refresher is created, so the page does not poll.
    if(null==scanFile) {
      boolean ok = false;
      while(!ok) {
        try {
          if(chooseScanPath()) {
            ok = true;
          } else {
            String mt = AbstractScreen.getMessageText(24070017);
            getAuthDialog().getWindowManager().getDialogFactory().createMessageDialog(getAuthDialog().getWindowManager().getMainWindow(),
                                                             mt).setVisible(true);
            showError(mt);
            return;
          }
        } catch(Exception e)    {
          Logger.logException(e);
          getAuthDialog().getWindowManager().getDialogFactory().createMessageDialog(getAuthDialog().getWindowManager().getMainWindow(),
                                                           AbstractScreen.getMessageText(24070016)+e).setVisible(true);
        }
      }
    }
    // The configured interval is in seconds, so 30 becomes 30000 milliseconds. autoRefreshing
    // starts false, so on a first load the item events fired while the combo was filled above did
    // not trigger refreshes.
    int millis = cfg.getPollInterval()*1000;
    autoRefresher = new StatusRefreshThread(this,millis,getAuthDialog());
    autoRefresher.start();
    autoRefreshing = true;
  }

  /**
    * Scan the folder, fill labels and update the button and the traffic light.
    */
  protected synchronized void refreshStats() throws StatusException {
    // Synchronized on the page, so overlapping callers from the button, combo and refresher paths
    // run their scans and label updates one after another.
    setCursor(waitCursor);
    try {
      // If the directory scan fails, the cursor is reset before the exception passes to the
      // caller, and scan keeps its previous value.
      scan = getAuthDialog().scanDirectory(scanFile);
    } catch(StatusException se) {
       setCursor(defaultCursor);
      throw se;
    }
    DirectoryEntry[] filenames = scan.getEntries();
    int count = filenames.length;
    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss",Locale.US);
    dateValue.setText(sdf.format(scan.getScanDate()));
    // The total is the ok count plus the error count, while fileCountValue shows the length of the
    // entries array, so the two numbers can differ: 8 ok and 2 errors give a total of 10 whatever
    // the array length is.
    totalValue.setText(Integer.toString(scan.getOkCount()+scan.getErrorCount()));
    fileCountValue.setText(Integer.toString(count));
    okValue.setText(Integer.toString(scan.getOkCount()));
    errorValue.setText(Integer.toString(scan.getErrorCount()));
    sizeValue.setText(numberFormat.format(scan.getTotalSize()));
    int ignored  = scan.getIgnoredCount();
    boolean hasIgnored = 0<ignored;
    // Each ignored id is followed by a space, so ids 3 and 7 give "3 7 ". When there are none, the
    // old texts are kept but all four rows are hidden.
    if(hasIgnored) {
      lastValue.setText(Integer.toString(ignored));
      StringBuilder sb = new StringBuilder();
      for(Integer n : scan.getIgnoredIds()) {
        sb.append(n);
        sb.append(' ');
      }
      idsValue.setText(sb.toString());
    }
    idsValue.setVisible(hasIgnored);
    idsCaption.setVisible(hasIgnored);
    lastValue.setVisible(hasIgnored);
    lastCaption.setVisible(hasIgnored);
    resultPanel.setVisible(true);
    actionPanel.setVisible(true);
    // flagged counts every flagged entry, while marked counts only the flagged entries among the
    // first selected positions. With selected 2 and flags true, false, true, flagged is 2 and
    // marked is 1.
    int selected = selectedCount();
    int flagged = 0;
    int marked = 0;
    for(int i=0; i<filenames.length; i++) {
      if(filenames[i].isFlagged()) {
        flagged++;
        if(i<selected) {
          marked++;
        }
      }
    }
    flaggedValue.setText(Integer.toString(flagged));
    markedCountValue.setText(Integer.toString(marked));
    boolean hasMarked = marked>0;
    markedCountValue.setVisible(hasMarked);
    markedCountTitle.setVisible(hasMarked);
    String light;
    // Three cases pick the light image and whether the refresher is active. With no entries the
    // choose button is hidden and polling stays on. With fewer entries than the selected count,
    // e.g. 10 against 25, the button shows and polling stays on. Otherwise the button shows and
    // polling is paused, with a different image when marked entries exist. The null checks are
    // needed because the first refresh in loadDossier runs before autoRefresher exists.
    if(count==0) {
     chooseDocButton.setVisible(false);
     chooseDocButton.requestFocus();
     light = "gfx/ampel_rot.gif";
     if(null!=autoRefresher) {
       autoRefresher.setActive(true);
     }
    } else if(count<selected) {
      chooseDocButton.setVisible(true);
      chooseDocButton.requestFocus();
      light = "gfx/ampel_gelb.gif";
      if(null!=autoRefresher) {
        autoRefresher.setActive(true);
      }
    } else {
     chooseDocButton.setVisible(true);
     if(hasMarked) {
       light = "gfx/ampel_gelbblinkend.gif";
     } else {
       light = "gfx/ampel_gruen.gif";
     }
     if(null!=autoRefresher) {
       autoRefresher.setActive(false);
     }
    }
    trafficLight.setImage(light);
    setCursor(defaultCursor);
  }

  /**
    * Determine how many docs to be signed
    */
  private final int selectedCount() {
    // With no selection, as when no option parsed, the count falls back to 25 and this is logged.
    Integer n = (Integer)countBox.getSelectedItem();
    if(null==n) {
      Logger.logInfo("no dossier count selected");
      return 25;
    }
    return n.intValue();
  }

  /**
    * Entry point for forced refresh
    */
  final void updateStats() {
    // Used by the update button. Any failure, including a scan error, is logged and shown in a
    // dialog instead of being thrown into the event handler.
    try {
      refreshStats();
    } catch(Exception e) {
       Logger.logException(e);
       getAuthDialog().getWindowManager().getDialogFactory().createMessageDialog(getAuthDialog().getWindowManager().getMainWindow(),
                                                           AbstractScreen.getMessageText(24070016)+e).setVisible(true);
    }
  }

  /**
    * Generate the signatures.
    */
  private final void startScanThread() {
    // The page is passed as owner, and ScanThread hands it to signDocuments along with the
    // entries.
    ScanThread st = new ScanThread(StatusPoller.this);
    st.start();
  }

  /**
    * Update the progress bar value.
    * @param n number of processed documents
    */
  protected void setProgress(int n) {
    // Value and text are kept equal, so the bar shows the processed count rather than a
    // percentage. The maximum set by ScanThread bounds the fill.
    progressBar.setValue(n);
    progressBar.setString(Integer.toString(n));
  }

  /**
   * Handles the baseline button: it opens the chooser and refreshes. A cancel just returns, and
   * failures are logged and shown in a dialog. The boolean result is not used here.
   */
  final void setBaselineFolder() {
    try {
      chooseScanPath();
    } catch(Exception e) {
      Logger.logException(e);
      getAuthDialog().getWindowManager().getDialogFactory().createMessageDialog(getAuthDialog().getWindowManager().getMainWindow(),
                                                       AbstractScreen.getMessageText(24070016)+e).setVisible(true);
    }
  }

  /**
    * Choose a folder to scan for.
    */
  private final boolean chooseScanPath() throws StatusException {
    // The baseline button is disabled while the chooser is open and enabled again after a cancel
    // or after the refresh, whether it completes or fails.
    setBaselineButton.setEnabled(false);
    File path = getAuthDialog().chooseScanDirectory();
    // A null path means the chooser was cancelled. scanFile and the shown path stay as they were,
    // and false tells loadDossier to stop.
    if (null==path) {
      Logger.logInfo("no scanner path chosen");
      setBaselineButton.setEnabled(true);
      return false;
    }
    // scanFile is replaced before storeScanPath and refreshStats run, so a refresh failure still
    // leaves the new path set and shown while the exception goes to the caller.
    scanFile = path;
    getAuthDialog().storeScanPath();
    pathValue.setText(scanFile.getAbsolutePath());
    try {
      refreshStats();
    } finally {
      setBaselineButton.setEnabled(true);
    }
    return true;
  }

  /**
    * Entry point for signing all fresh documents.
    */
  final void chooseDocument() {
    // autoRefreshing is cleared first, so a combo change arriving now does nothing. The refresher
    // is then shut down and dropped, and only loadDossier creates a new one.
    autoRefreshing = false;
    if(null!=autoRefresher) {
      autoRefresher.shutdown();
      autoRefresher = null;
    }
     startScanThread();
  }

  /**
    * Perform a polling run.
    */
  final void refreshIfRunning() {
    // This is the gate for combo changes. It refreshes only between the start of the refresher in
    // loadDossier and chooseDocument clearing the flag.
    if(autoRefreshing) {
      try {
        refreshStats();
      } catch(Exception e) {
        Logger.logException(e);
        getAuthDialog().getWindowManager().getDialogFactory().createMessageDialog(getAuthDialog().getWindowManager().getMainWindow(),
                                                         AbstractScreen.getMessageText(24070016)+e).setVisible(true);
      }
    }
  }

  /**
   * Dispatches by comparing the event source with each button, so the action commands set in
   * jbInit play no part here.
   */
  class ButtonListener implements ActionListener {
    @Override
    public void actionPerformed(ActionEvent e) {
      Object om = e.getSource();
      if(om.equals(updateButton)) {
        updateStats();
      } else if(om.equals(setBaselineButton)) {
        setBaselineFolder();
      } else if(om.equals(chooseDocButton)) {
        chooseDocument();
      }
    }
  }

  /**
   * A JComboBox fires one event for the deselected item and one for the selected item, so a single
   * change in the combo can run refreshIfRunning twice.
   */
  class ItemChangeListener implements ItemListener {
    @Override
    public void itemStateChanged(ItemEvent e) {
      Object src = e.getSource();
      if(src.equals(countBox)) {
        refreshIfRunning();
      }
    }
  }

  /**
    * Thread signing the selected documents.
    */
  class ScanThread extends Thread {

    /**
     * owner is the same page as the enclosing instance and is the object handed to signDocuments.
     */
    private StatusPoller owner;

    public ScanThread(StatusPoller owner) {
      this.owner = owner;
    }

    @Override
    public void run() {
       // The selected count is read once at the start, so a later combo change does not alter this
       // run.
       StatusPoller.this.setCursor(waitCursor);
       int count = selectedCount();
       DirectoryEntry[] oldfn = scan.getEntries();
       // The length is capped at the selected count, e.g. 25 selected with 10 entries gives 10,
       // which is also the progress maximum.
       int len = Math.min(count,oldfn.length);
       progressBar.setMaximum(len);
       progressBar.setVisible(true);
       boolean unsigned = false;
       boolean success = true;
       try {
         // The returned entries are rechecked, and any entry still flagged afterwards sets
         // unsigned.
         DirectoryEntry[] filenames = getAuthDialog().signDocuments(oldfn,len,owner);
         // recheck unsigned
         getAuthDialog().recheckEntries(filenames);
         for (DirectoryEntry fn : filenames) {
           if (fn.isFlagged()) {
             unsigned = true;
             break;
           }
         }
       } catch(StatusException se) {
           // On a signing failure the message, formatted with label 0, is shown in a dialog and
           // through showError. The thread then returns before any page switch.
           Logger.logException(se);
           String mt = AbstractScreen.formatMessage(24070018,getAuthDialog().getLabel(0));
           getAuthDialog().getWindowManager().getDialogFactory().createMessageDialog(getAuthDialog().getWindowManager().getMainWindow(),
                                                           mt+se).setVisible(true);
            showError(mt);
            return;
       }
       setCursor(defaultCursor);
       if(success) {
         // The scan is dropped before the page changes. finishPage runs when a rechecked entry is
         // still flagged, otherwise the page moves to "Sign".
         scan = null;
         System.gc();
         if(unsigned) {
          finishPage();
        } else {
         showPage("Sign");
        }
      }
    }
  }
}

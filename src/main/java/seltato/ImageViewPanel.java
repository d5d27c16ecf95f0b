/*
 * Shows one document in an embedded page viewer, with a side panel for zoom, page navigation and
 * two verdict buttons. The document is either the selected entry of a loaded batch or one built
 * from signature data. loadDocument reads the configuration and resolves the start page, then
 * buildUi places the widgets at fixed bounds and wires the inner listener classes, which route
 * their events back to the panel's methods. onActivate displays the document on the Swing event
 * thread. showPage loads the document into the viewer on its first call and records each page seen
 * in pagesViewed, which markConsistent later checks against the first-page and last-page
 * requirements. Each navigation method keeps currentPage, the page field, the thumbnail selection
 * and the viewer in step.
 */
package seltato;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.text.DecimalFormat;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Panel for the viewing of documents
 */
public class ImageViewPanel extends StatusPage {
  /**
   * When false, showDocument hides the zoom and navigation controls and hands the document to the
   * additional dialog to show outside this panel.
   */
  private boolean internalViewer;
  private boolean showThumbnails;
  /**
   * Rotation passed to Base64Encoder.rotateImage for every TIFF page; zero skips the rotation
   * loop.
   */
  private int rotation;
  /**
   * One flag per page, set by showPage for the page on screen. It is created lazily with pageCount
   * entries, so it stays null until the first successful showPage.
   */
  private boolean[] pagesViewed;
  private boolean requireFirstPage;
  private boolean requireLastPage;
  private String documentName;
  private SignedDocument document;
  private JSplitPane splitPane;
  private DocumentPageView pageView;
  private ThumbnailPanel thumbnailPanel;
  /**
   * A value of -1 means the page count is not yet known. setPageCount only accepts a count while
   * this sentinel is present, so the first loaded document fixes it.
   */
  private int pageCount = -1;
  /**
   * Zero-based index of the page on screen; the page field shows this value plus one.
   */
  private int currentPage;
  /**
   * Index of the document within the loaded batch; showDocument uses it for the "Nr_" file name
   * prefix.
   */
  private int selectedIndex;
  /**
   * Zero-based start page after loadDocument has resolved the special negative codes and clamped
   * other values.
   */
  private int initialPage;
  private boolean prefixNumbered;
  private String statusText = "";
  private boolean showWarning;
  private boolean logMessages;
  private ImageButton inconsistentButton = new ImageButton();
  private ImageButton consistentButton = new ImageButton();
  private JPanel sidePanel = new JPanel();
  private JLabel zoomLabel = new JLabel();
  private JComboBox<String> zoomBox = new JComboBox<>();
  private ImageButton zoomInButton = new ImageButton();
  private ImageButton zoomOutButton = new ImageButton();
  private JPanel pageNavPanel = new JPanel();
  private ImageButton previousButton = new ImageButton();
  private ImageButton nextButton = new ImageButton();
  private ImageButton firstButton = new ImageButton();
  private ImageButton lastButton = new ImageButton();
  private JTextField pageField = new JTextField();
  private JLabel ofLabel = new JLabel();
  private JLabel pageLabel = new JLabel();
  private JLabel pageCountLabel = new JLabel();
  private JLabel documentNameLabel = new JLabel();
  private JLabel fileNameLabel = new JLabel();
  private JLabel statusLabel3 = new JLabel();
  private JLabel zoomPercentLabel = new JLabel();
  /**
   * Placed inside pageNavPanel at its own origin, so it moves with that panel.
   */
  private JLabel pageRangeLabel = new JLabel();

  /**
   * Inits object instance
   *
   */
  @Override
  public void loadDocument() {
    // Without signature data the document comes from the host's batch; with signature data a
    // document is built from its algorithm and digest.
    AuthDialog dialog = getHost();
    SignatureData sigData = dialog.getSignatureData();

    if (null == sigData) {
      this.documentName = dialog.getFileName();

      // Retrieve the document to be viewed
      DocumentBatch batch;

      try {
        // On failure the method returns before buildUi, leaving document null, and onActivate's
        // null check then skips all display.
        batch = dialog.loadBatch((JProgressBar) null);
      } catch (StatusException ex) {
        Logger.logInfo("viewSelBatch");
        Logger.logException(ex);

        return;
      }

      this.selectedIndex = batch.getIndex();
      this.document = batch.getDocuments()[this.selectedIndex];
    } else {
      String algorithm = sigData.getAlgorithm();
      byte[] signature = sigData.getDigest();
      this.document = new SignedDocument(algorithm, signature);
    }

    // The value from getSortOrder serves as the page count for resolving the start page below.
    int count = this.document.getSortOrder();

    AuthConfig config = this.getHost().getDialogContext().getAuthConfig();

    this.internalViewer = config.isInternalViewer();
    this.rotation = config.getRotation();

    this.showThumbnails = config.isShowThumbnails();
    this.requireFirstPage = config.isRequireFirstPage();
    this.requireLastPage = config.isRequireLastPage();

    this.initialPage = this.getAdditionalDialog().getInitialPage();

    // Negative codes pick the start page. -1 gives a random page in [0, count), -2 the last page
    // of the count above, and -3 one less than the configured total page count. Any other value is
    // clamped to [0, count-1]; for example, 7 with count 5 gives 4, and -5 gives 0.
    switch (this.initialPage) {
      case -1:
        this.initialPage = (int) (Math.random() * count);

        break;

      case -2:
        this.initialPage = count - 1;

        break;

      case -3:
        this.initialPage = config.getTotalPages() - 1;

        break;

      default:
        this.initialPage = Math.max(0, Math.min(count - 1, this.initialPage));
    }

    this.prefixNumbered = config.isPrefixNumbered();

    // An empty-status configuration shows a fixed message; otherwise the message is formatted with
    // argument 3 of the additional dialog.
    this.statusText = config.isEmptyStatus() ? AbstractScreen
        .getMessageText(24050009)
        : AbstractScreen.formatMessage(24050006,
            this.getAdditionalDialog().getArgument(3));
    this.buildUi();
  }

  private final void buildUi() {
    // The superclass setup runs before any widget is added here, so its layout work comes first.
    super.loadDocument();

    Font font = new Font("Dialog", Font.BOLD, 12);
    Cursor predefinedCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
    ButtonFactory buttonFactory = this.getHost().getDialogContext()
        .getButtonFactory();

    this.setLayout(new BorderLayout());
    // A null layout means every side panel child must have explicit bounds or a location, as set
    // below.
    this.sidePanel.setLayout(null);

    this.pageView = new DocumentPageView(buttonFactory);
    this.pageView.setShowSidebar(false);
    this.pageView.setShowToolbar(false);
    this.pageView.setShowPageNav(false);

    AuthConfig config = this.getHost().getDialogContext()
        .getAuthConfig();

    this.pageView.configure(config);
    this.showWarning = config.isShowWarning();
    this.logMessages = config.isLogMessages();
    this.pageRangeLabel.setBounds(new Rectangle(0, 11, 220, 24));
    this.pageRangeLabel
        .setText(AbstractScreen.getMessageText(24050007));
    this.pageRangeLabel.setFont(font);
    this.statusLabel3.setFont(font);
    this.statusLabel3.setBounds(new Rectangle(10, 118, 220, 24));
    this.statusLabel3.setText(this.statusText);
    this.fileNameLabel.setBounds(new Rectangle(10, 143, 220, 24));
    this.fileNameLabel.setFont(font);
    this.zoomPercentLabel.setFont(font);
    this.zoomPercentLabel.setBounds(new Rectangle(10, 39, 220, 24));
    this.zoomPercentLabel
        .setText(AbstractScreen.getMessageText(24050005));
    this.documentNameLabel.setBounds(new Rectangle(10, 64, 220, 24));
    this.documentNameLabel.setFont(font);
    this.pageNavPanel.setLayout(null);

    this.pageNavPanel.setBounds(new Rectangle(10, 287, 220, 101));
    // Stays hidden until setPageCount finds more than one page.
    this.pageNavPanel.setVisible(false);
    this.firstButton.setCursor(predefinedCursor);
    this.firstButton.setBounds(new Rectangle(35, 64, 20, 20));
    this.lastButton.setCursor(predefinedCursor);

    this.pageNavPanel.add(this.pageField);
    this.pageNavPanel.add(this.pageLabel);
    this.pageNavPanel.add(this.ofLabel);
    this.pageNavPanel.add(this.pageCountLabel);
    this.pageNavPanel.add(this.nextButton);
    this.pageNavPanel.add(this.firstButton);
    this.pageNavPanel.add(this.previousButton);
    this.pageNavPanel.add(this.lastButton);
    this.pageNavPanel.add(this.pageRangeLabel);
    this.zoomLabel
        .setText(AbstractScreen.getMessageText(24050001));
    this.zoomLabel.setForeground(Color.black);
    this.zoomLabel.setFont(font);
    // Vertical positions of the zoom row shift up by twice the inherited textOffset.
    this.zoomLabel.setBounds(10, 491 - (2 * this.textOffset), 80, 24);
    this.zoomBox.setBounds(95, 491 - (2 * this.textOffset), 115, 24);

    // Configured scale factors per file type. A positive value is a fraction such as 0.75 for 75%,
    // zero selects the fit-width entry, and other values leave the default automatic entry
    // selected.
    float pdfScale = config.getImageScaleFactor(".pdf");
    float tifScale = config.getImageScaleFactor(".tif");

    String scaleText = AbstractScreen.getMessageText(10040011);

    // The initial combo text depends on the document type. For example, a PDF with pdfScale 0.75
    // selects "75.0%", built the same way as the list entry so the two strings match.
    if (StringUtils.isPdf(this.document.getDocument())) {
      if (pdfScale > 0.0F) {
        scaleText = "" + (pdfScale * 100.0F) + "%";
      } else if (pdfScale == 0.0F) {
        scaleText = AbstractScreen.getMessageText(24050010);
      }
    } else {
      if (tifScale > 0.0F) {
        scaleText = "" + (tifScale * 100.0F) + "%";
      } else if (tifScale == 0.0F) {
        scaleText = AbstractScreen.getMessageText(24050010);
      }
    }

    // Equal scales would produce two identical entries, so the TIFF value is dropped by making it
    // negative, which never passes the greater-than tests below.
    if (pdfScale == tifScale)
      tifScale = -1.0F;

    float[] commonScales = new float[] {2.0F, 1.0F, 0.5F, 0.33F, 0.25F, 0.2F, 0.0F};
    int length = commonScales.length;

    // Insert the configured scales in descending order among the common ones
    for (int i = 0; i < length; ++i) {
      if ((tifScale > commonScales[i])
          && ((i == 0) || (commonScales[i - 1] > tifScale))) {
        this.zoomBox.addItem("" + (tifScale * 100.0F) + "%");
      }

      if ((pdfScale > commonScales[i])
          && ((i == 0) || (commonScales[i - 1] > pdfScale))) {
        this.zoomBox.addItem("" + (pdfScale * 100.0F) + "%");
      }

      if (commonScales[i] > 0.0F) {
        this.zoomBox.addItem("" + (commonScales[i] * 100.0F) + "%");
      }
    }

    // The last two entries must stay in this order: onScaleChanged maps the second to last to
    // fit-width and the last to automatic by position.
    this.zoomBox.addItem(AbstractScreen.getMessageText(24050010));
    this.zoomBox.addItem(AbstractScreen.getMessageText(10040011));
    // The box is editable, so users may type a percentage, and zoomIn or zoomOut may select text
    // that is not in the list.
    this.zoomBox.setEditable(true);
    this.zoomBox.setSelectedItem(scaleText);
    this.zoomOutButton.setCursor(predefinedCursor);
    this.zoomOutButton.setLocation(120 - (2 * this.textOffset),
        526 - (2 * this.textOffset));
    this.zoomInButton.setCursor(predefinedCursor);
    this.zoomInButton.setLocation(169 - this.textOffset, 526 - (2 * this.textOffset));
    this.inconsistentButton.setBounds(10, 600 - this.textOffset, 200, 24);
    this.inconsistentButton.setCursor(predefinedCursor);
    this.sidePanel.add(this.inconsistentButton);
    this.consistentButton.setBounds(10, 670, 200, 24);
    this.consistentButton.setCursor(predefinedCursor);
    this.sidePanel.add(this.consistentButton);
    this.sidePanel.setPreferredSize(new Dimension(230, 700));
    this.sidePanel.setBackground(Color.white);
    this.sidePanel.add(this.documentNameLabel);
    this.sidePanel.add(this.zoomPercentLabel, null);
    this.sidePanel.add(this.statusLabel3, null);
    this.sidePanel.add(this.fileNameLabel);
    this.sidePanel.add(this.zoomBox);
    this.sidePanel.add(this.zoomLabel);
    this.sidePanel.add(this.zoomOutButton);
    this.sidePanel.add(this.zoomInButton);
    this.sidePanel.add(this.pageNavPanel);
    this.add(this.sidePanel, BorderLayout.EAST);
    this.lastButton.setBounds(new Rectangle(104, 64, 20, 20));
    this.previousButton.setCursor(predefinedCursor);
    this.previousButton.setBounds(new Rectangle(55, 64, 15, 20));
    this.nextButton.setCursor(predefinedCursor);
    this.pageField.setBounds(new Rectangle(61, 36, 30, 20));
    this.nextButton.setBounds(new Rectangle(84, 64, 20, 20));

    if (this.showThumbnails) {
      this.thumbnailPanel = new ThumbnailPanel();
      this.thumbnailPanel.setBaseColor(new Color(0, 48, 99));
      this.thumbnailPanel.setPreferredSize(new Dimension(110, 300));
      this.thumbnailPanel.setMinimumSize(new Dimension(110, 300));
      this.thumbnailPanel.setMaximumSize(new Dimension(110, 300));

      // The page view takes the left side and the thumbnails the right side. showPage and the
      // resize listener keep the right side about 130 pixels wide.
      this.splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
          this.pageView, this.thumbnailPanel);
      this.splitPane.setContinuousLayout(false);
      this.splitPane.setOneTouchExpandable(false);
      this.add(this.splitPane, BorderLayout.CENTER);
    } else {
      this.add(this.pageView, BorderLayout.CENTER);
    }

    this.ofLabel.setBounds(new Rectangle(101, 34, 25, 24));
    this.ofLabel.setFont(font);
    this.ofLabel.setForeground(Color.black);
    this.ofLabel.setText(AbstractScreen.getMessageText(10400004));
    this.pageLabel.setBounds(new Rectangle(0, 34, 55, 24));
    this.pageLabel.setFont(font);
    this.pageLabel.setForeground(Color.black);
    this.pageLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    this.pageLabel.setText(AbstractScreen.getMessageText(10400008));
    this.pageCountLabel.setBounds(new Rectangle(131, 34, 40, 24));
    this.pageCountLabel.setFont(font);
    this.pageCountLabel.setForeground(Color.black);
    this.pageCountLabel.setText("1");

    ProcessingContext processingContext = this.getHost().getDialogContext()
        .getProcessingContext();

    Color okDialogDlgBgColor = config.getOkDialogDlgBgColor();
    this.setBackground(okDialogDlgBgColor);
    this.sidePanel.setBackground(okDialogDlgBgColor);
    this.pageNavPanel.setBackground(okDialogDlgBgColor);
    this.zoomBox.setBackground(okDialogDlgBgColor);

    // Both verdict buttons are 200 pixels wide and use texts from the message catalog; the zoom
    // buttons widen with textOffset.
    buttonFactory.setupImageButton("gfx/b_ueber_einst_off.gif",
        "gfx/b_ueber_einst_on.gif", this.consistentButton, MessageCatalog.getString(91000105),
        200);
    buttonFactory.setupImageButton("gfx/b_keine_ueber_einst_off.gif",
        "gfx/b_keine_ueber_einst_on.gif", this.inconsistentButton, MessageCatalog.getString(91000104),
        200);
    buttonFactory.setupImageButton("gfx/b_minus_off.gif", "gfx/b_minus_on.gif",
        this.zoomOutButton, "-", 40 + this.textOffset);
    buttonFactory.setupImageButton("gfx/b_plus_off.gif", "gfx/b_plus_on.gif",
        this.zoomInButton, "+", 40 + this.textOffset);
    this.firstButton.setContext(processingContext);
    this.firstButton.setIcon("gfx/scroll_to_begin.gif");
    this.firstButton
        .setDisabledIcon("gfx/scroll_to_begin_disabled.gif");
    this.previousButton.setContext(processingContext);
    this.previousButton.setIcon("gfx/scroll_left.gif");
    this.previousButton
        .setDisabledIcon("gfx/scroll_left_disabled.gif");
    this.nextButton.setContext(processingContext);
    this.nextButton.setIcon("gfx/scroll_right.gif");
    this.nextButton
        .setDisabledIcon("gfx/scroll_right_disabled.gif");
    this.lastButton.setContext(processingContext);
    this.lastButton.setIcon("gfx/scroll_to_end.gif");
    this.lastButton
        .setDisabledIcon("gfx/scroll_to_end_disabled.gif");

    // One shared listener serves all eight buttons and tells them apart by event source.
    ImageViewPanel.ButtonActionListener buttonListener =
        new ImageViewPanel.ButtonActionListener();
    this.inconsistentButton.addActionListener(buttonListener);
    this.consistentButton.addActionListener(buttonListener);
    ImageViewPanel.PageKeyListener keyListener = new ImageViewPanel.PageKeyListener();
    this.pageField.addKeyListener(keyListener);
    // The consistent button also gets the key listener, so viewer keys keep working while it has
    // focus.
    this.consistentButton.addKeyListener(keyListener);
    this.previousButton.addActionListener(buttonListener);
    this.nextButton.addActionListener(buttonListener);
    this.lastButton.addActionListener(buttonListener);
    this.firstButton.addActionListener(buttonListener);
    this.zoomOutButton.addActionListener(buttonListener);
    this.zoomInButton.addActionListener(buttonListener);

    ImageViewPanel.ScaleItemListener scaleListener =
        new ImageViewPanel.ScaleItemListener();
    this.zoomBox.addItemListener(scaleListener);

    ImageViewPanel.ThumbnailClickListener thumbnailListener =
        new ImageViewPanel.ThumbnailClickListener();
    ImageViewPanel.ResizeListener resizeListener =
        new ImageViewPanel.ResizeListener();
    this.pageView.addKeyListener(keyListener);
    // Resizing the viewer reapplies the selected scale, which matters for the fit-width and
    // automatic entries.
    this.pageView.addComponentListener(resizeListener);

    if (this.showThumbnails) {
      this.splitPane.addComponentListener(resizeListener);
      this.thumbnailPanel.addMouseListener(thumbnailListener);
    }
  }

  @Override
  public void onDeactivate() {
    // Hides the verdict buttons until the next activation shows the document again.
    this.inconsistentButton.setVisible(false);
    this.consistentButton.setVisible(false);
    this.resetState();
    this.clearStatus();
  }

  @Override
  public void onActivate() {
    // Deferred to the event thread so display runs after activation has finished.
    SwingUtilities.invokeLater(() -> {
      if (null == this.document) {
        return;
      }

      // Display the document
      this.showDocument();
      this.inconsistentButton.setVisible(true);
      this.consistentButton.setVisible(true);

      // Jump to the initial page
      if ((this.initialPage > 0) && (this.initialPage < this.pageCount)) {
        this.currentPage = this.initialPage;
        this.pageField.setText(String.valueOf(this.currentPage + 1));
        this.showPage();

        if (null != this.thumbnailPanel) {
          this.thumbnailPanel.selectIndex(this.currentPage);
        }
      }
    });
  }

  /**
   * The last entry selects automatic scale and the second to last fit-width. Any other text has
   * its percent sign removed and is parsed, so "75.0%" gives 0.75. Unparsable text falls back to
   * 100%, and a scale that ViewScale rejects falls back to the default scale. The consistent
   * button is shown after every call, including deselect events.
   */
  final void onScaleChanged(ItemEvent event) {
    if (event.getStateChange() == ItemEvent.SELECTED) {
      if (this.zoomBox.getSelectedIndex() == this.zoomBox.getItemCount() - 1) {
        this.pageView.setScale(ViewScale.automatic());
      } else if (this.zoomBox.getSelectedIndex() == this.zoomBox.getItemCount() - 2) {
        this.pageView.setScale(ViewScale.fitWidth());
      } else {
        String text = this.zoomBox.getSelectedItem().toString()
            .replace('%', ' ');
        float percent = 100.0F;

        try {
          percent = Float.parseFloat(text.trim());
        } catch (NumberFormatException ex) {
          Logger.logException(ex);
        }

        try {
          this.pageView.setScale(ViewScale.of(percent / 100.0F));
        } catch (StatusException ex) {
          Logger.logException(ex);
          this.pageView.setScale(ViewScale.defaultScale());
        }
      }
    }

    this.showComponent(this.consistentButton);
  }

  final void onPageFieldKey(KeyEvent event) {
    int keyCode = event.getKeyCode();

    // Tab, F5 and Enter commit the typed page. The one-based number is clamped to the page range,
    // so "0" gives page 1 and "9" of 5 pages gives page 5. A non-number restores the current page.
    if ((keyCode == KeyEvent.VK_TAB) || (keyCode == KeyEvent.VK_F5) ||
        (keyCode == KeyEvent.VK_ENTER)) {
      try {
        int i = Integer.parseInt(this.pageField.getText().trim()) - 1;

        if (i < 0) {
          i = 0;
        } else if (i >= this.pageCount) {
          i = this.pageCount - 1;
        }

        this.currentPage = i;
        this.pageView.goToPage(this.currentPage);
        this.showPage();
      } catch (NumberFormatException ex) {
        this.pageField.setText(String.valueOf(this.currentPage + 1));
        Logger.logException(ex);
      }

      // Rewrites the field with the clamped page so that out-of-range input shows the page
      // actually displayed.
      this.pageField.setText(String.valueOf(this.currentPage + 1));
    }
  }

  /**
   * Up and Page Up scroll one block up, and Down and Page Down one block down. Left and right
   * arrows step pages, numpad 8 and 2 jump to the first and last page, and minus and plus zoom.
   * Page moves need more than one page.
   */
  final void onViewerKey(KeyEvent event) {
    switch (event.getKeyCode()) {
      case KeyEvent.VK_PAGE_UP: // fall through
      case KeyEvent.VK_UP: {
        JScrollBar vsc = this.pageView.getVerticalScrollBar();

        if (vsc != null) {
          vsc.setValue(vsc.getValue() - vsc.getBlockIncrement());
        }

        break;
      }

      case KeyEvent.VK_PAGE_DOWN: // fall through
      case KeyEvent.VK_DOWN: {
        JScrollBar vscrollbar = this.pageView.getVerticalScrollBar();

        if (vscrollbar != null) {
          vscrollbar.setValue(vscrollbar.getValue() + vscrollbar.getBlockIncrement());
        }

        break;
      }

      case KeyEvent.VK_LEFT: //fall through
      case KeyEvent.VK_NUMPAD4: //fall through
      case KeyEvent.VK_KP_LEFT:

        if (this.pageCount > 1) {
          this.goToPreviousPage();
        }

        break;

      case KeyEvent.VK_RIGHT: // fall through
      case KeyEvent.VK_NUMPAD6: // fall through
      case KeyEvent.VK_KP_RIGHT:

        if (this.pageCount > 1) {
          this.goToNextPage();
        }

        break;

      case KeyEvent.VK_MINUS: // fall through
      case KeyEvent.VK_SUBTRACT:
        this.zoomOut();

        break;

      case KeyEvent.VK_NUMPAD2: // fall through
      case KeyEvent.VK_KP_DOWN:
        if (pageCount > 1) {
          this.goToLastPage();
        }

        break;

      case KeyEvent.VK_NUMPAD8: // fall through
      case KeyEvent.VK_KP_UP:
        if (pageCount > 1) {
          this.goToFirstPage();
        }

        break;

      case KeyEvent.VK_ADD: // fall through
      case KeyEvent.VK_PLUS:
        this.zoomIn();

        break;

      default:
        break;
    }
  }

  final void goToLastPage() {
    this.currentPage = this.pageCount - 1;
    this.pageField.setText(String.valueOf(this.currentPage + 1));
    if (null != thumbnailPanel) {
      this.thumbnailPanel.selectIndex(this.currentPage);
    }
    this.pageView.goToPage(this.currentPage);
    this.showPage();
  }

  final void goToFirstPage() {
    this.currentPage = 0;
    this.pageField.setText(String.valueOf(this.currentPage + 1));
    if (null != this.thumbnailPanel) {
      this.thumbnailPanel.selectIndex(this.currentPage);
    }
    this.pageView.goToPage(this.currentPage);
    this.showPage();
  }

  /**
   * Multiplies the factor by 1.1 and rounds to two decimals, so 1.0 becomes 1.1 and the box shows
   * "110%". A factor above 3.95 stops further zooming in, though a step that crosses 3.95 is still
   * applied before the button is disabled. A rejected factor falls back to the default scale and
   * shows "100%".
   */
  final void zoomIn() {
    float scaleFactor = this.pageView.getScale().getFactor();

    if (scaleFactor > 3.95D) {
      return;
    }

    scaleFactor = (float) (scaleFactor * 1.1D);

    if (scaleFactor > 3.95D) {
      this.zoomInButton.setEnabled(false);
    }

    if (scaleFactor > 0.005D) {
      this.zoomOutButton.setEnabled(true);
    }

    scaleFactor = Math.round((scaleFactor * 100.0F)) / 100.0F;

    try {
      this.pageView.setScale(ViewScale.of(scaleFactor));
    } catch (StatusException ex) {
      Logger.logException(ex);
      scaleFactor = 1.0F;
      this.pageView.setScale(ViewScale.defaultScale());
    }

    DecimalFormat format = new DecimalFormat();
    format.setMaximumFractionDigits(0);
    // Selecting the text raises the combo's item event, which passes through onScaleChanged and
    // parses the same percentage again.
    this.zoomBox.setSelectedItem(format.format((scaleFactor * 100.0F))
        + "%");
  }

  /**
   * Divides the factor by 1.1 and rounds to two decimals, so 1.0 becomes 0.91 and the box shows
   * "91%". Below 0.005 it stops and disables the zoom-out button. A rejected factor falls back to
   * the default scale.
   */
  final void zoomOut() {
    float scaleFactor = this.pageView.getScale().getFactor();

    if (scaleFactor < 0.005D) {
      return;
    }

    scaleFactor = (float) (scaleFactor / 1.1D);

    if (scaleFactor < 3.95D) {
      this.zoomInButton.setEnabled(true);
    }

    if (scaleFactor < 0.005D) {
      this.zoomOutButton.setEnabled(false);
    }

    scaleFactor = Math.round((scaleFactor * 100.0F)) / 100.0F;

    try {
      this.pageView.setScale(ViewScale.of(scaleFactor));
    } catch (StatusException ex) {
      Logger.logException(ex);
      scaleFactor = 1.0F;
      this.pageView.setScale(ViewScale.defaultScale());
    }

    DecimalFormat format = new DecimalFormat();
    format.setMaximumFractionDigits(0);
    this.zoomBox.setSelectedItem(format.format((scaleFactor * 100.0F))
        + "%");
  }

  /**
   * Does nothing on the first page; otherwise it moves back one page and updates the field, the
   * thumbnails and the viewer.
   */
  final void goToPreviousPage() {
    if (this.currentPage > 0) {
      this.currentPage--;
      this.pageField.setText(String.valueOf(this.currentPage + 1));

      if (null != this.thumbnailPanel) {
        this.thumbnailPanel.selectIndex(this.currentPage);
      }

      this.pageView.goToPage(this.currentPage);
      this.showPage();
    }
  }

  /**
   * Does nothing on the last page; otherwise it moves forward one page and updates the field, the
   * thumbnails and the viewer.
   */
  final void goToNextPage() {
    if (this.currentPage < (this.pageCount - 1)) {
      this.currentPage++;
      this.pageField.setText(String.valueOf(this.currentPage + 1));

      if (null != this.thumbnailPanel) {
        this.thumbnailPanel.selectIndex(this.currentPage);
      }

      this.pageView.goToPage(this.currentPage);
      this.showPage();
    }
  }

  private final void showDocument() {
    String documentLocation = this.document.getDescription();
    File file = new File(documentLocation);
    String shortencedFileName = file.getName();

    // With prefixNumbered on and selectedIndex 2, a file "scan.tif" is labelled "Nr_3_scan.tif".
    String fileName = ((this.prefixNumbered) ? ("Nr_" + (this.selectedIndex + 1) + "_") : "") +
        shortencedFileName;
    Logger.logInfo("showDocument with file name \"" + fileName + "\"");

    // Set document and file names
    this.documentNameLabel.setText(this.documentName);
    this.fileNameLabel.setText(fileName);

    // Argument 1 of the additional dialog goes into the error message if display fails.
    String errorArg = this.getAdditionalDialog().getArgument(1);

    try {
      if (this.internalViewer) {
        this.showPage();
      } else {
        Logger.logInfo("Cannot show document in internal viewer. Let the browser do it.");

        // The external path hides the zoom and navigation controls, since the internal viewer is
        // not used.
        this.pageNavPanel.setVisible(false);
        this.zoomBox.setVisible(false);
        this.zoomLabel.setVisible(false);
        this.zoomOutButton.setVisible(false);
        this.zoomInButton.setVisible(false);

        // Let the additional dialog show the document outside this panel
        this.getAdditionalDialog().showDocumentExternally(fileName, this.document.getDocument());
        this.showComponent(this.consistentButton);
      }
    } catch (Exception ex) {
      Logger.logException(ex, "error showing the document in showImage()");
      this.showDocumentError(errorArg, ex);
    } catch (OutOfMemoryError ex) {
      Logger.logException(ex, "error showing the document in showImage()");
      this.showDocumentError(errorArg, ex);
    }
  }

  /**
   * Tells the user that the document cannot be shown. After a failure only the inconsistent
   * action is left on the side panel.
   */
  private final void showDocumentError(String errorArg, Throwable ex) {
    this.getHost().getUiContext().getDialogFactory().createMessageDialog(this.getOwnerWindow(),
        AbstractScreen.formatMessage(24010008, errorArg) +
            ex + AbstractScreen.getMessageText(24010017)).setVisible(true);
    // Removing the consistent button leaves the inconsistent verdict as the only action.
    this.sidePanel.remove(this.consistentButton);
    this.showComponent(this.inconsistentButton);
  }

  /**
   * Called for every page change. The first call loads the document into the viewer, because the
   * loaded page count is still zero. Later calls only keep the split layout and record the page as
   * viewed.
   */
  private final void showPage() {
    try {

      if ((this.showThumbnails) && (!this.thumbnailPanel.isEmpty())) {
        // Keeps the thumbnail side at 130 pixels past the divider. For example, width 1000, right
        // inset 0 and divider size 5 give 865.
        int dividerLocation = this.splitPane.getSize().width -
            this.splitPane.getInsets().right -
            this.splitPane.getDividerSize() - 130;
        this.splitPane.setDividerLocation(dividerLocation);
        this.pageView.setPreferredSize(new Dimension(dividerLocation -
            this.splitPane.getInsets().left, this.pageView.getHeight()));
        this.pageView.setBounds(0, 0, dividerLocation -
            this.splitPane.getInsets().left, this.pageView.getHeight());
      }

      if (this.pageView.getLoadedPageCount() == 0) {
        byte[] doc = this.document.getDocument();
        String documentType;

        // Type detection order: PDF first, then text that decodes as UTF-8 (treated as "xml"), and
        // anything else as TIFF. The type string is used below to look up the configured scale.
        if (StringUtils.isPdf(doc)) {
          documentType = "pdf";

          PdfDocument pdfDocument = new PdfDocument(doc);

          if (this.getHost().getDialogContext().getAuthConfig()
              .isValidatePdf()) {
            boolean isPdfValid = false;
            boolean isPdfBroken = false;

            if (!pdfDocument.validate(null, false, isPdfValid, isPdfBroken)) {
              int messageId = 10240010;

              if (!isPdfValid && isPdfBroken) {
                messageId = 10240010;
              } else if (!isPdfValid && !isPdfBroken) {
                messageId = 10240011;
              } else if (isPdfValid && isPdfBroken) {
                messageId = 10240012;
              } else if (isPdfValid && !isPdfBroken) {
                messageId = 10240013;
              }

              String message = MessageCatalog.getString(messageId);
              this.getHost().getUiContext().getDialogFactory()
                  .createMessageDialog(this.getOwnerWindow(), message)
                  .setVisible(true);
            }
          }

          this.pageView.setDocument(pdfDocument);
          // Every branch starts the viewer at the resolved initial page.
          this.pageView.goToPage(this.initialPage);

          if ((this.showThumbnails) && (!this.thumbnailPanel.isEmpty())) {
            this.thumbnailPanel.setDocument(pdfDocument);
          }
        } else if (StringUtils.isTextEncoded(doc, "UTF-8")) {
          documentType = "xml";
          this.pageView.setDocument(new HttpResponse(doc, null));
          this.pageView.goToPage(this.initialPage);
        } else {
          documentType = "tiff";

          TiffImage image = new TiffImage();
          image.load(doc);

          if (this.rotation != 0) {
            // Each TIFF page is replaced by its rotated copy before the image goes to the viewer
            // and the thumbnails.
            for (int shticha = 0; shticha < image.getPageCount(); ++shticha) {
              image.setPage(shticha, Base64Encoder.rotateImage(image
                  .getPage(shticha), this.rotation));
            }
          }

          this.pageView.setDocument(image);
          this.pageView.goToPage(this.initialPage);

          if ((this.showThumbnails) && (!this.thumbnailPanel.isEmpty())) {
            this.thumbnailPanel.setDocument(image);
          }
        }

        // The count is taken from the viewer after loading; setPageCount ignores it once a count
        // is set.
        this.setPageCount(this.pageView.getPageCount());
        AuthConfig config = this.getHost().getDialogContext()
            .getAuthConfig();

        ViewScale scale = this.pageView.getScale();

        // The box is updated from the viewer's scale only when both the viewer's factor and the
        // configured factor for this type are positive.
        if ((scale.getFactor() > 0.0F) &&
            (config.getImageScaleFactor(documentType) > 0.0F)) {
          DecimalFormat format = new DecimalFormat();
          format.setMaximumFractionDigits(0);
          this.zoomBox.setSelectedItem(format.format((scale.getFactor() * 100.0F))
              + "%");
        }
      }

      // Created only once the page count is known, so its length matches the loaded document.
      if (this.pagesViewed == null) {
        this.pagesViewed = new boolean[this.pageCount];
      }

      // Records the page on screen for the first-page and last-page checks in markConsistent.
      this.pagesViewed[this.currentPage] = true;
      this.showComponent(this.consistentButton);
    } catch (Exception ex) {
      Logger.logException(ex);
      this.showDocumentError(this.getAdditionalDialog().getArgument(1), ex);
    } catch (OutOfMemoryError ex) {
      Logger.logException(ex, "error showing the document in paintImage()");
      this.showDocumentError(this.getAdditionalDialog().getArgument(1), ex);
    }
  }

  /**
   * Only the first call takes effect. It sets the count label, resets the field to page 1, and
   * shows navigation only for documents with more than one page.
   */
  private final void setPageCount(int count) {
    if (-1 == this.pageCount) {
      this.pageCount = count;
      this.pageNavPanel.setVisible(count > 1);
      this.pageCountLabel.setText(String.valueOf(this.pageCount));
      this.pageField.setText("1");
    }
  }

  /**
   * Nothing happens unless the user confirms. With signature data the host is marked not
   * consistent. Otherwise an error message is built, shown when logMessages is on, and then either
   * ends the dialog with code -11 in strict mode or starts the host's confirmation flow.
   */
  private final void markInconsistent() {
    var dialog = this.getHost();

    MessageDialog msgDialog =
        dialog.getUiContext().getDialogFactory().createConfirmDialog(this.getOwnerWindow(),
            AbstractScreen.formatMessage(24050008, dialog.getArgument(2)));
    msgDialog.setVisible(true);

    if (msgDialog.isConfirmed()) {
      if (null != this.thumbnailPanel) {
        this.thumbnailPanel.clearThumbnails();
      }

      SignatureData sigData = dialog.getSignatureData();

      if (null != sigData) {
        Logger.logError("'" + sigData.getAlgorithm() + "' is NOT consistent with image");
        dialog.setConsistent(false);
        this.markSource("Sample");
      } else {
        String info = AbstractScreen.formatMessage(
            24010001, this.document.getDescription());
        // The warning text is included only when showWarning is set; the document description
        // follows at the end.
        String errMsg = AbstractScreen.formatMessage(
            24020027,
            this.showWarning ? AbstractScreen.getMessageText(24020028) :
                                   "") + AbstractScreen.getMessageText(24020015) +
            info;

        if (this.logMessages) {
          dialog.getUiContext().getDialogFactory().createMessageDialog(this.getOwnerWindow(), errMsg)
              .setVisible(true);
        }

        String param = dialog.getFileName();

        if (dialog.getDialogContext().getAuthConfig().isStrictMode()) {
          this.finish(-11, errMsg, param);
        } else {
          dialog.startConfirmation(this.getOwnerWindow());
        }
      }
    }
  }

  /**
   * With signature data the host is simply marked consistent. Otherwise the viewed pages are
   * counted: [true, false, true] gives 2 pages read, with first and last both seen. If pagesViewed
   * was never created, one page counts as read and both ends count as seen.
   */
  private final void markConsistent() {
    if (null != this.thumbnailPanel) {
      this.thumbnailPanel.clearThumbnails();
    }

    var dialog = this.getHost();
    SignatureData sigData = dialog.getSignatureData();

    if (null != sigData) {
      Logger.logTrace("'" + sigData.getAlgorithm() + "' is consistent with image");
      dialog.setConsistent(true);
      this.markSource("Sample");
    } else {
      int pagesRead = 0;
      boolean isFirstPageReq = true;
      boolean isLastPageReq = true;

      if (null != this.pagesViewed) {
        for (var b : this.pagesViewed) {
          if (b) {
            ++pagesRead;
          }
        }

        isFirstPageReq = this.pagesViewed[0];
        isLastPageReq = this.pagesViewed[this.pagesViewed.length - 1];
      } else {
        pagesRead = 1;
      }

      // The number of pages read is stored on the document before the requirement checks, so it is
      // set even when a check blocks the verdict.
      this.document.setPriority(pagesRead);

      // The first-page requirement is checked before the last-page one, and only one message is
      // shown per click.
      if (this.requireFirstPage && !isFirstPageReq) {
        this.getHost().getUiContext().getDialogFactory()
            .createMessageDialog(this.getOwnerWindow(), AbstractScreen.getMessageText(24040014))
            .setVisible(true);
      } else if (this.requireLastPage && !isLastPageReq) {
        this.getHost().getUiContext().getDialogFactory()
            .createMessageDialog(this.getOwnerWindow(), AbstractScreen.getMessageText(24040015))
            .setVisible(true);
      } else {
        // The document is marked selected before confirmConsistency runs; a StatusException from
        // it is shown in a dialog and passed to showError.
        this.document.markSelected();

        try {
          dialog.confirmConsistency();
        } catch (StatusException ex) {
          this.getHost().getUiContext().getDialogFactory()
              .createMessageDialog(
                  this.getOwnerWindow(), AbstractScreen.formatMessage(
                      24040009, this.getAdditionalDialog().getArgument(0)) +
                      ex.getMessage())
              .setVisible(true);
          this.showError(ex.getMessage());
        }
      }
    }
  }

  @Override
  public void dispose() {
    // The children are detached from the split pane before disposal, and the fields are nulled so
    // a second dispose call skips them.
    if (null != this.thumbnailPanel) {
      if (null != this.splitPane) {
        if (null != this.pageView) {
          this.splitPane.remove(this.pageView);
        }

        this.splitPane.remove(this.thumbnailPanel);
      }

      this.thumbnailPanel.dispose();
      this.thumbnailPanel = null;
    }

    if (null != this.pageView) {
      // The viewer's status provider, if any, is reset before the viewer itself is disposed.
      CardStatusProvider statusProvider = this.pageView.getStatusProvider();

      if (null != statusProvider) {
        statusProvider.reset();
      }

      this.pageView.dispose();
      this.pageView = null;
    }

    // Requests a garbage collection after releasing the document views.
    System.gc();
  }

  /**
   * Clicking a thumbnail moves to its page. No selection (-1) and the current page are ignored, so
   * a click does not reload the same page.
   */
  class ThumbnailClickListener extends MouseAdapter {
    @Override
    public void mouseClicked(MouseEvent event) {
      if (event.getSource() == ImageViewPanel.this.thumbnailPanel) {
        int pageIndex = ImageViewPanel.this.thumbnailPanel.getSelectedIndex();

        if ((pageIndex != -1) && (pageIndex != ImageViewPanel.this.currentPage)) {
          ImageViewPanel.this.currentPage = pageIndex;
          ImageViewPanel.this.pageField.setText(String.valueOf(ImageViewPanel.this.currentPage + 1));
          ImageViewPanel.this.pageView.goToPage(ImageViewPanel.this.currentPage);
          ImageViewPanel.this.showPage();
        }
      }
    }

    @Override
    public void mouseDragged(MouseEvent event) {
    }

    @Override
    public void mouseMoved(MouseEvent event) {
    }
  }

  /**
   * Routes each button to its action by comparing the event source with the panel's buttons; any
   * other source is ignored.
   */
  class ButtonActionListener implements ActionListener {
    @Override
    public void actionPerformed(ActionEvent event) {
      Object source = event.getSource();

      if (source == ImageViewPanel.this.inconsistentButton) {
        ImageViewPanel.this.markInconsistent();
      } else if (source == ImageViewPanel.this.consistentButton) {
        ImageViewPanel.this.markConsistent();
      } else if (source == ImageViewPanel.this.previousButton) {
        ImageViewPanel.this.goToPreviousPage();
      } else if (source == ImageViewPanel.this.nextButton) {
        ImageViewPanel.this.goToNextPage();
      } else if (source == ImageViewPanel.this.lastButton) {
        ImageViewPanel.this.goToLastPage();
      } else if (source == ImageViewPanel.this.firstButton) {
        ImageViewPanel.this.goToFirstPage();
      } else if (source == ImageViewPanel.this.zoomInButton) {
        ImageViewPanel.this.zoomIn();
      } else if (source == ImageViewPanel.this.zoomOutButton) {
        ImageViewPanel.this.zoomOut();
      }
    }
  }

  /**
   * A viewer resize reapplies the combo's current item through a synthetic SELECTED event, so
   * fit-width and automatic are recomputed for the new size. A split pane resize restores the
   * 130-pixel thumbnail strip.
   */
  class ResizeListener extends ComponentAdapter {
    @Override
    public void componentResized(ComponentEvent event) {
      if (event.getSource() == ImageViewPanel.this.pageView) {
        var scaleEvent = new ItemEvent(
            ImageViewPanel.this.zoomBox, 0,
            ImageViewPanel.this.zoomBox.getSelectedItem(),
            ItemEvent.SELECTED);
        ImageViewPanel.this.onScaleChanged(scaleEvent);
      } else if (event.getSource() == ImageViewPanel.this.splitPane) {
        ImageViewPanel.this.splitPane.setDividerLocation(
            ImageViewPanel.this.splitPane.getSize().width -
                ImageViewPanel.this.splitPane.getInsets().right -
                ImageViewPanel.this.splitPane.getDividerSize() - 130);
      }
    }
  }

  /**
   * Acts on key release: page field keys commit a page number, while keys on the viewer or the
   * consistent button go to the viewer key handling.
   */
  class PageKeyListener extends KeyAdapter {
    @Override
    public void keyReleased(KeyEvent event) {
      Object source = event.getSource();

      if (source == ImageViewPanel.this.pageField) {
        ImageViewPanel.this.onPageFieldKey(event);
      } else if ((source == ImageViewPanel.this.pageView) ||
          (source == ImageViewPanel.this.consistentButton)) {
        ImageViewPanel.this.onViewerKey(event);
      }
    }
  }

  /**
   * Forwards only the zoom box's item events to onScaleChanged.
   */
  class ScaleItemListener implements ItemListener {
    @Override
    public void itemStateChanged(ItemEvent event) {
      if (event.getSource() == ImageViewPanel.this.zoomBox) {
        ImageViewPanel.this.onScaleChanged(event);
      }
    }
  }
}

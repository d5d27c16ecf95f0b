/*
 * Builds the left strip of the authentication dialog with absolute positioning and styles it from
 * the session. The session supplies the window options (colors, sizes, visibility flags), the
 * resource archive and the component factory. initLayout adds each optional graphic only when the
 * archive holds its image. It then creates the SecSign field, the product label and the license
 * label. A click on the license label shows the archive's license text. Components registered
 * through addToGroup are recolored by onPageIdChanged, which AuthDialogBase.syncLeftPanel calls
 * with the active panel's page id when this panel is a page panel.
 */
package seltato;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class AuthSelectPanel extends DialogPanelBase {
   
   // Bereich für die Logindaten
   protected JPanel leftPanel = new JPanel();
   private JPanel spacerPanel = new JPanel();
   
   private JPanel leftStripPanel = new JPanel();
   private ImageLabel topLineLabel = new ImageLabel();
   // Bereich innerhalb des Hauptfensters
   private JPanel bottomPanel = new JPanel();
   // Objekte für den unteren Bereich
   
   private ImageLabel bottomLabel = new ImageLabel();
   private ImageLabel untLabel = new ImageLabel();
   private ImageLabel bogenLabel = new ImageLabel();
   private ImageLabel bogenUntLabel = new ImageLabel();
   // Bereich innerhalb des Hauptfensters
   private JPanel rightPanel = new JPanel();
   private ImageLabel spacerLabel = new ImageLabel();
   private ImageLabel secSignField;
   
   /**
    * Label, über das die Lizenzinformationen angezeigt werden
    */
   protected ImageLabel licenseLabel;
   
   /**
    * Label mit dem Produktnamen
    */
   private JLabel infoLabel;
   
   private ImageLabel copyrightLabel = new ImageLabel();
   
   private ImageLabel logoLabel = new ImageLabel();
   
   /** Liste aller Gruppen */
   private List groups = new ArrayList();
   
   /** Farbe für enabled Gruppenmitglieder */
   protected Color activeColor = new Color(156, 207, 255);
   
   /** Farbe für disabled Gruppenmitglieder */
   protected Color inactiveColor = Color.lightGray;
   
   /**
    * Baut das Layout des Auswahlpanels auf
    */
   public void initLayout() {
      
      // With a null layout nothing is sized automatically, so each child below gets explicit
      // bounds or a location.
      setLayout(null);
      
      leftPanel.setLayout(null);
      // Starts at y 72 so it sits directly under the header strip: bottomLabel is placed at 47
      // with height 25, and 47 + 25 = 72.
      leftPanel.setBounds(0, 72, 166, 322);
      add(leftPanel);
      
      // All three come from the same session object, so options, images and styled components stay
      // consistent with each other.
      SeltaToOptions windowOptions = getProcMgr().getSecMgr().getWindow();
      JarArchive archive = getProcMgr().getSecMgr().getResourceArchive();
      ComponentFactory factory = getProcMgr().getSecMgr().getComponentFactory();
      
      int top = 0;
      int left = 0;
      Cursor cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
      
      // Hintergrund grau
      final Color COLOR_BACKGROUND = windowOptions.getSelectBackground();
      setBackground(COLOR_BACKGROUND);
      
      final Color COLOR_SELECT_PANEL_BG = windowOptions.getSelectPanelBackground();
      leftPanel.setBackground(COLOR_SELECT_PANEL_BG);
      
      // links vom Apfel
      if (windowOptions.isSelectDialogPanelSpacerShow()) {
         
         Color color = windowOptions.getSelectDialogPanelSpacerColor();
         spacerPanel.setBackground(color);
         spacerPanel.setBounds(0, 0, 15, 327);
         spacerPanel.setLayout(null);
         leftPanel.add(spacerPanel);
      }
      
      // obere abgerundete Ecke
      if (null != archive.getEntry("gfx/dBogOb.gif")) {
         
         int bogenHeight = windowOptions.getDialogBogenObenHeight();
         
         bogenLabel.setArchive(archive);
         bogenLabel.loadImage("gfx/dBogOb.gif");
         bogenLabel.setForeground(Color.white);
         // x 166 places the rounded corner just right of the 166-wide left panel.
         bogenLabel.setBounds(166, top, 40, bogenHeight);
         add(bogenLabel);
      }
      
      if (null != archive.getEntry("gfx/selecttopline.gif")) {
         topLineLabel.setArchive(archive);
         topLineLabel.loadImage("gfx/selecttopline.gif");
         // leftPanel.getWidth() already returns 166 here only because its bounds were set earlier;
         // moving this before that call would give width 0.
         topLineLabel.setBounds(left, top, leftPanel.getWidth(), 5);
         add(topLineLabel);
      }
      
      if (null != archive.getEntry("gfx/authLogo.gif")) {
         
         int logoLeft = windowOptions.getSelectLogoLeft();
         int width = windowOptions.getSelectLogoWidth();
         int logoHeight = windowOptions.getSelectLogoHeight();
         logoLabel.setCursor(cursor);
         logoLabel.setArchive(archive);
         logoLabel.loadImage("gfx/authLogo.gif");
         logoLabel.setForeground(Color.white);
         logoLabel.setBounds(logoLeft, top, width, logoHeight);
         add(logoLabel);
      }
      
      if (null != archive.getEntry("gfx/selectspacerleft.gif")) {
         spacerLabel.setArchive(archive);
         spacerLabel.loadImage("gfx/selectspacerleft.gif");
         spacerLabel.setBounds(left, top, 15, 47);
         add(spacerLabel);
      }
      
      // vertikaler Balken kurz vor den grauen Logindaten
      if (windowOptions.isSelectLeftPanelShow()) {
         
         Color color = windowOptions.getSelectLeftPanelColor();
         int height = windowOptions.getSelectLeftPanelHeight();
         
         rightPanel.setBackground(color);
         rightPanel.setBounds(0, 0, 15, height);
         rightPanel.setLayout(null);
         add(rightPanel);
      }
      
      // Unlike the other graphics, this header image is loaded without checking the archive first.
      bottomLabel.setArchive(archive);
      bottomLabel.loadImage("gfx/nOb.gif");
      bottomLabel.setForeground(Color.white);
      bottomLabel.setBounds(left, top + 47, 166, 25);
      add(bottomLabel);
      
      // From here, y values are relative to leftPanel, because the login components are added to
      // it. For example, 240 is absolute y 72 + 240 = 312.
      top = 240;
      
      // Without the info image, two factory fields are stacked. The info text is at 240 and the
      // SecSign ID field at 240 + 28 = 268; each is 28 high. With the image, a single 36-high
      // image label at 240 replaces both.
      if (null == archive.getEntry("gfx/selectSecSignInfo.gif")) {
         int height = 28;
         // This local variable shadows the infoLabel field; the field itself is only assigned
         // further down.
         ImageLabel infoLabel = factory.createField(0, MessageCatalog.getMessage(93070043), 166, height);
         
         infoLabel.setBounds(0, top, 166, height);
         leftPanel.add(infoLabel);
         
         int fieldHeight = 28;
         secSignField = factory.createField(2, "SecSign ID", 166, fieldHeight);
         secSignField.setBounds(0, top + height, 166, fieldHeight);
         secSignField.setActive(true);
      } else {
         // Die Logindaten werden innerhalb eines Labels dargestellt,
         // das mit einem Image hinterlegt ist
         secSignField = new ImageLabel();
         secSignField.setBounds(0, top, 166, 36);
         secSignField.setArchive(archive);
         secSignField.loadImage("gfx/selectSecSignInfo.gif");
      }
      
      secSignField.setCursor(cursor);
      leftPanel.add(secSignField);
      
      infoLabel = new JLabel();
      factory.styleLabel(infoLabel, VersionInfo.getProductName());
      infoLabel.setForeground(Color.WHITE);
      // Inserting at index 0 puts the product name on top in the Swing z-order, so overlapping
      // images cannot hide it. It sits at x 25, y 240 + 60 = 300.
      leftPanel.add(infoLabel, 0);
      infoLabel.setBounds(25, top + 60, 139, 16);
      
      // The bottom panel is added to this panel, not to leftPanel, so its top coordinate is
      // absolute.
      if (windowOptions.isSelectBottomPanelShow()) {
         
         Color bottomPanelColor = windowOptions.getSelectBottomPanelColor();
         int outTop = windowOptions.getSelectBottomPanelTop();
         int height = windowOptions.getSelectBottomPanelHeight();
         
         bottomPanel.setBackground(bottomPanelColor);
         bottomPanel.setBounds(0, outTop, 166, height);
         bottomPanel.setLayout(null);
         add(bottomPanel);
      }
      
      if (null != archive.getEntry("gfx/nUnt.gif")) {
         
         untLabel.setArchive(archive);
         untLabel.loadImage("gfx/nUnt.gif");
         untLabel.setForeground(Color.white);
         untLabel.setBounds(0, 416, 166, 17);
         add(untLabel);
      }
      
      // untere abgerundete Ecke
      if (null != archive.getEntry("gfx/dBogUnt.gif")) {
         
         bogenUntLabel.setArchive(archive);
         bogenUntLabel.loadImage("gfx/dBogUnt.gif");
         bogenUntLabel.setForeground(Color.white);
         bogenUntLabel.setBounds(166, 425, 40, 38);
         add(bogenUntLabel);
      }
      
      left = 0;
      // öffnet License-Infos
      licenseLabel = factory.createImageLabel("gfx/nLiz.gif", null, null, 3, MessageCatalog.getMessage(91000044), 166,
               22);
      licenseLabel.setLocation(left, 394);
      add(licenseLabel);
      
      // Copyright-Label
      copyrightLabel.setArchive(archive);
      copyrightLabel.loadImage("gfx/copyright.gif");
      copyrightLabel.setCursor(cursor);
      copyrightLabel.setBounds(0, 433, 166, 12);
      add(copyrightLabel);
      
      // Only the license label gets this listener.
      LicenseClickListener licenseClickListener = new LicenseClickListener();
      licenseLabel.addMouseListener(licenseClickListener);
      
      // Calls onEnter so the freshly added components are painted immediately.
      onEnter();
   }
   
   /**
    * Method onEnter
    */
   @Override
   public void onEnter() {
      
      repaint();
      // Toolkit.sync flushes pending drawing so the repaint becomes visible at once.
      getToolkit().sync();
   }
   
   /**
    * Methode um ein Label in eine bestimmte Gruppe zu einem Label hinzuzufügen
    * 
    * @param groupNum
    *           Int, selektiert den Index der Gruppe, in die die
    * @param label
    *           Dazuzufügende Label
    */
   public void addToGroup(int groupNum, Component label) {
      
      // At most one group is appended per call, so new indices must be used in order. With two
      // groups, addToGroup(2, c) creates group 2; addToGroup(3, c) would append only one list, and
      // get(3) would throw IndexOutOfBoundsException.
      if (groups.size() < groupNum + 1)
         groups.add(new ArrayList());
      
      ((List) groups.get(groupNum)).add(label);
   }
   
   /**
    * Methode um den derzeitigen Index einer Gruppe zu setzen
    * 
    * @param pageId
    *           Int, Index der zu setzenden Gruppe
    */
   @Override
   public void onPageIdChanged(int pageId) {
      
      // Every member of every group is recolored, so exactly one group ends up active. A pageId
      // outside the group range leaves all of them inactive.
      for (int j = 0; j < groups.size(); j++) {
         
         List group = (List) groups.get(j);
         
         for (Component jLabel : (Iterable<Component>) group) {
            
            if (j == pageId) {
               jLabel.setForeground(activeColor);
               if (jLabel instanceof ImageLabel)
                  ((ImageLabel) jLabel).setActive(true);
            } else {
               jLabel.setForeground(inactiveColor);
               if (jLabel instanceof ImageLabel)
                  ((ImageLabel) jLabel).setActive(false);
            }
            
            jLabel.repaint();
         }
      }
   }
   
   /**
    * Reads the license text from the resource archive as UTF-8 and shows it under message 10140001
    * without detail text.
    */
   final void onLicenseClick(MouseEvent e) {
      
      getProcMgr();
      JarArchive archive = getProcMgr().getSecMgr().getResourceArchive();
      byte[] data = archive.getEntry("signature/lizenz.txt");
      String information = new String(data, StandardCharsets.UTF_8);
      
      String name = getProcMgr().getCurrentName();
      // Skips the license view when the current panel's name contains "Info", for example after
      // AuthDialogBase.showInfo has set it to "Info".
      if (!name.contains("Info"))
         showMessage(getProcMgr().getSecMgr().getMessageText(10140001), information, null);
   }
   
   class LicenseClickListener extends MouseAdapter {
      
      LicenseClickListener() {
      }
      
      @Override
      public void mouseReleased(MouseEvent e) {
         // Checks the event source so the handler reacts only to releases on the license label.
         if (e.getSource() == licenseLabel) {
            onLicenseClick(e);
         }
      }
   }
   
}

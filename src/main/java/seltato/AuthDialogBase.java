package seltato;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.lang.reflect.Method;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Basisklasse für den Dialog. FileName: AuthDialogBase.java
 */
public abstract class AuthDialogBase {
   
   // --- Konstanten für Erstellung des Dialogs
   // ---
   
   /** Defaultbreite des dargestellten Dialogfensters */
   private int width = 750;
   
   /** Defaultlänge des dargestellten Dialogfensters */
   private int height = 490;
   
   /** Attribut um anzuzeigen, welches Panel links angezeigt wird */
   private DialogPanelBase leftPanel;
   
   /** Breite des linken Panels bei der Defaulteinstellung */
   private int leftWidth = 206;
   
   /** Höhe des linken Panels bei der Defaulteinstellung */
   private int leftHeight = height;
   
   private DialogPanelBase contentPanel;
   
   /** Breite des rechten Panels bei der Defaulteinstellung */
   private int contentWidth = width - leftWidth;
   
   /** Höhe des rechten Panels bei der Defaulteinstellung */
   private int contentHeight = leftHeight;
   
   /** Referenz auf den SecurityManager */
   private AuthenticationSession secMgr;
   
   /**
    * Aktuell angezeigter Dialogpanel
    */
   private String currentName;
   
   /**
    * Each constructor sets exactly one of frame and dialog, and window refers to that same object.
    */
   private JFrame frame;
   private JDialog dialog;
   private JPanel rootPanel;
   private Window window;
   
   /**
    * Konstruktor, welcher aufgerufen wird, wenn der Defaultdialog am Desktop
    * angezeigt werden soll
    *
    * @param frame
    */
   protected AuthDialogBase(JFrame frame) {
      
      this.frame = frame;
      this.window = frame;
   }
   
   /**
    * Konstruktor, welcher aufgerufen wird, wenn der Dialog modal über einer
    * Anwendung dargestellt werden soll
    *
    * @param dialog
    */
   protected AuthDialogBase(JDialog dialog) {
      
      this.dialog = dialog;
      this.window = dialog;
   }
   
   /**
    * Initialisieren des Dialogfensters
    *
    * @param secMgr Referenz auf den SecurityManager
    */
   public void initialize(AuthenticationSession secMgr) throws StatusException {
      
      if (null == secMgr)
         throw new StatusException("SecMgr not defined");
      
      this.secMgr = secMgr;
      
      // rootPanel is checked first, so when it is set the frame or dialog is not touched.
      // removeAll drops panels added by an earlier call.
      if (null != rootPanel) {
         rootPanel.setLayout(new BorderLayout());
         rootPanel.removeAll();
         Dimension dim = new Dimension(width, height);
         rootPanel.setMinimumSize(dim);
         rootPanel.setPreferredSize(dim);
      } else if (null != frame) {
         frame.getContentPane().setLayout(new BorderLayout());
         frame.getContentPane().removeAll();
         frame.getContentPane().setBackground(Color.white);
         frame.setSize(width, height);
         frame.setResizable(false);
         setMinimumSizeIfSupported(frame, new Dimension(width, height));
      } else if (null != dialog) {
         dialog.getContentPane().setLayout(new BorderLayout());
         dialog.getContentPane().removeAll();
         dialog.getContentPane().setBackground(Color.white);
         dialog.setSize(width, height);
         dialog.setResizable(false);
         setMinimumSizeIfSupported(dialog, new Dimension(width, height));
      }
   }
   
   
   /**
    * Failures are logged and ignored, so the window keeps its setSize size without a minimum.
    * getMethod throws instead of returning null when the method is absent.
    */
   private static void setMinimumSizeIfSupported(Component component, Dimension dimension) {
      
      try {
         Method method = component.getClass().getMethod("setMinimumSize", new Class[] {Dimension.class});
         if (null != method)
            method.invoke(component, new Object[] {dimension});
      } catch (Exception exception) {
         Logger.logInfo("Cannot set minimum size of dialog. Only available in JDK 1.5 or newer." + exception);
      }
   }
   
   /**
    * Liefert die Referenz des Window zurück damit auf das Fenster zugegriffen
    * werden kann.
    * @return Dialogfenster, Window
    */
   public Window getWindow() {
      if (null != dialog)
         return dialog;
      else if (null != frame)
         return frame;
      
      // Only reached when neither frame nor dialog exists, for example after disposeWindow.
      if (null != secMgr)
         secMgr.onWindowRequested();
      
      return null;
   }
   
   /**
    * Anzeigen des Dialogfensters
    */
   public void showWindow() {
      if (frame != null || dialog != null) {
         // auf der Mitte des Bildschirms positionieren
         Dimension frameDim = window.getSize();
         Dimension bildDim = window.getToolkit().getScreenSize();
         
         // Centers the window, for example screen 1367x768 and window 750x490 gives (308.5 rounded
         // to 309, 139). The result is negative if the window is larger than the screen.
         int locx = (int) Math.round((bildDim.width - frameDim.width) / 2.0);
         int locy = (int) Math.round((bildDim.height - frameDim.height) / 2.0);
         
         window.setLocation(locx, locy);
         window.show();
      }
   }
   
   /**
    * Schließt das Dialogfenster, wenn es angezeigt wird
    */
   public void disposeWindow() {
      // The references are cleared, so a later showWindow does nothing and getWindow returns null.
      if (null != frame) {
         frame.dispose();
         frame = null;
         window = null;
      } else if (null != dialog) {
         dialog.dispose();
         dialog = null;
         window = null;
      }
   }
   
   /**
    * Zeigt den DialogPanel mit Hilfe des Namens an
    * @param name Name des DialogPanels
    */
   public void showPanel(String name) {
      // currentName is set only after createPanel returns, so an exception there leaves the
      // previous name.
      DialogPanelBase panel = createPanel(name);
      currentName = name;
      activatePanel(panel);
   }
   
   /**
    * Zeigt den übergebenen DialogPanel an
    * @param panel Der anzuzeigende DialogPanel
    */
   public void activatePanel(DialogPanelBase panel) {
      // The content panel is entered before focus and left-panel sync, so its parent page and page
      // id are read after its onEnter.
      setContentPanel(panel);
      
      panel.requestFocus();
      syncLeftPanel(panel);
   }
   
   /* Zeigt den DialogPanel für die Info-Anzeige an */
   public void showInfo(String title, String text, String detail) {
      // createPanel("Info") must return an InfoPanel, or this cast throws ClassCastException.
      InfoPanel panel = (InfoPanel) createPanel("Info");
      panel.updateTitle(title);
      currentName = "Info";
      activatePanel(panel);
      // Texts are set after activation. The detail text comes last because a null detail resets
      // the area to the info text.
      panel.setInfoText(text);
      panel.setDetailText(detail);
   }
   
   /**
    * Erzeugt einen Panel anhand des Namens
    * @param name Name des DialogPanels
    */
   public abstract DialogPanelBase createPanel(String name);
   
   /**
    * A panel without a parent page removes the current left panel.
    */
   public void syncLeftPanel(DialogPanelBase panel) {
      DialogPanelBase pagePanel = panel.getParentPage();
      setLeftPanel(pagePanel);
      if (null != pagePanel)
         pagePanel.onPageIdChanged(panel.getPageId());
   }
   
   /**
    * Setzt einen DialogPanel als aktuellen Mittelteil des Fensters
    * Der Titel wird dementsprechend geändert
    * @param newPanel Der zu setzende DialogPanel
    */
   public void setContentPanel(DialogPanelBase newPanel) {
      // The old panel gets onExit before it is hidden and removed. A null newPanel leaves the
      // center empty.
      if (null != contentPanel) {
         contentPanel.onExit();
         contentPanel.setVisible(false);
         if (null != frame)
            frame.getContentPane().remove(contentPanel);
         else if (null != dialog)
            dialog.getContentPane().remove(contentPanel);
         else if (null != rootPanel)
            rootPanel.remove(contentPanel);
      }
      
      contentPanel = newPanel;
      
      if (null != contentPanel) {
         contentPanel.setMinimumSize(new Dimension(contentWidth, contentHeight));
         if (null != frame)
            frame.getContentPane().add(contentPanel, BorderLayout.CENTER);
         else if (null != dialog)
            dialog.getContentPane().add(contentPanel, BorderLayout.CENTER);
         else if (null != rootPanel)
            rootPanel.add(contentPanel, BorderLayout.CENTER);
         // onEnter runs only after the panel is added to its container.
         contentPanel.onEnter();
         contentPanel.setVisible(true);
         contentPanel.repaint();
         // The title is set only for a frame or dialog.
         if (null != frame)
            frame.setTitle(contentPanel.getTitle());
         else if (null != dialog)
            dialog.setTitle(contentPanel.getTitle());
         else if (null != rootPanel) {
         }
      }
   }
   
   /**
    * Setzt einen DialogPanel als aktuellen linken Teil des Fensters
    * @param newPanel Der zu setzende DialogPanel
    */
   public void setLeftPanel(DialogPanelBase newPanel) {
      
      if (null != leftPanel) {
         leftPanel.setVisible(false);
         if (null != frame)
            frame.getContentPane().remove(leftPanel);
         else if (null != dialog)
            dialog.getContentPane().remove(leftPanel);
         else if (null != rootPanel)
            rootPanel.remove(leftPanel);
      }
      
      leftPanel = newPanel;
      
      if (null != leftPanel) {
         // BorderLayout.WEST uses the preferred width, here 206 x 490.
         leftPanel.setPreferredSize(new Dimension(leftWidth, leftHeight));
         if (null != frame)
            frame.getContentPane().add(leftPanel, BorderLayout.WEST);
         else if (null != dialog)
            dialog.getContentPane().add(leftPanel, BorderLayout.WEST);
         else if (null != rootPanel)
            rootPanel.add(leftPanel, BorderLayout.WEST);
         leftPanel.onEnter();
         // Hiding and then showing gives a hidden-to-shown change even when the same panel was
         // visible before.
         leftPanel.setVisible(false);
         leftPanel.setVisible(true);
      }
   }
   
   /**
    * Liefert den Namen des DialogPanels, welcher derzeit angezeigt wird
    * @return aktueller Name des DialogPanels
    */
   protected String getCurrentName() {
      return currentName;
   }
   
   /**
    * Liefert einen Pointer auf den aktuellen SecMgr zurück
    * @return Pointer auf den SecurityManager
    */
   public AuthenticationSession getSecMgr() {
      return secMgr;
   }
   
   /**
    * Diese Methode ist dazu gedacht, den Dialog zurückzusetzen und zum
    * Anfang des Dialogs zurückzugehen
    */
   public abstract void refresh();
   
}

/*
 * Shows a heading and read-only text in a scroll pane, with an optional button that switches to
 * detail text. AuthDialogBase.showInfo sets the title, activates the panel, and then calls
 * setInfoText followed by setDetailText. That order matters because setDetailText(null) writes the
 * info text back and keeps the button hidden. A click on the button runs hideDetails, which
 * replaces the text with the detail text and hides the button.
 */
package seltato;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class InfoPanel extends AuthDialogPanel {
   
   private JScrollPane scrollPane = new JScrollPane();
   
   private JTextArea textArea = new JTextArea();
   
   private InfoLabel headingLabel = new InfoLabel();
   
   private ImageButton detailsButton = new ImageButton();
   
   private String infoText;
   
   private String detailText;
   
   /**
    * Method buildLayout
    */
   @Override
   public void buildLayout() {
      
      super.buildLayout();
      buildUi();
   }
   
   private final void buildUi() {
      
      setLayout(null);
      setSize(584, 450);
      
      AuthenticationSession authSession = getProcMgr().getSecMgr();
      
      Font font = new Font("Dialog", Font.BOLD, 12);
      
      headingLabel.setFont(font);
      headingLabel.setBounds(15, 65, 535, 24);
      add(headingLabel);
      // The heading is linked to the inherited backButton, which also receives focus whenever the
      // text changes.
      headingLabel.setLabelFor(backButton);
      
      scrollPane.setBounds(15, 90, 500, 310);
      add(scrollPane);
      scrollPane.getViewport().add(textArea, null);
      textArea.setEditable(false);
      
      // The factory button replaces the one created in the field initializer before it is added.
      detailsButton = authSession.getComponentFactory().createImageButton("gfx/b_details_off.gif", "gfx/b_details_on.gif",
               getText(91000008), 71);
      detailsButton.setLabel(authSession.getMessageText(93140001));
      detailsButton.setBounds(240, 405, 96, 24);
      // Stays hidden until setDetailText receives a non-null text.
      detailsButton.setVisible(false);
      detailsButton.setMnemonic('D');
      add(detailsButton);
      
      DetailsButtonListener detailsButtonListener = new DetailsButtonListener();
      detailsButton.addActionListener(detailsButtonListener);
   }
   
   final void hideDetails() {
      
      detailsButton.setVisible(false);
      textArea.setText(detailText);
      // Moving the caret to 0 scrolls the new text back to its beginning.
      textArea.setCaretPosition(0);
      backButton.requestFocus();
   }
   
   /**
    * Method updateTitle
    * 
    * @param title
    */
   @Override
   public void updateTitle(String title) {
      
      super.updateTitle(title);
      headingLabel.setText(title);
   }
   
   /**
    * Set the info text. It is shown first when entering the panel.
    * 
    * @param text
    */
   public void setInfoText(String text) {
      
      this.infoText = text;
      textArea.setText(text);
      textArea.setCaretPosition(0);
      backButton.requestFocus();
   }
   
   /**
    * Set the detail text (optional).
    * 
    * <p>
    * If not null, the user can show the detail text by pressing the visible button "Details".
    * </p>
    * 
    * @param text
    *           The details text or <tt>null</tt>.
    */
   public void setDetailText(String text) {
      
      this.detailText = text;
      // A non-null text, even an empty one, makes the button visible.
      detailsButton.setVisible(null != text);
      
      // With no details, the info text is written back so the area never shows stale detail text.
      if (text == null) {
         textArea.setText(infoText);
         textArea.setCaretPosition(0);
      }
   }
   
   class DetailsButtonListener implements ActionListener {
      
      DetailsButtonListener() {
      }
      
      /**
       * Method actionPerformed
       * 
       * @param e
       */
      @Override
      public void actionPerformed(ActionEvent e) {
         
         if (e.getSource() == detailsButton) {
            hideDetails();
         }
      }
   }
}

/*
 * Fills the whole 550 by 457 panel with one ListPanel, built from the session passed twice, the
 * inherited fonts and the inherited background color.
 */
package seltato;

public class SettingsPanel extends AuthDialogPanel {
   
   /**
    * Method buildLayout
    */
   @Override
   public void buildLayout() {
      
      super.buildLayout();
      setLayout(null);
      setSize(550, 457);
      ListPanel listPanel = new ListPanel(this, getProcMgr().getSecMgr(), getProcMgr().getSecMgr(), plainFont, boldFont, true);
      listPanel.setBounds(0, 0, 550, 457);
      listPanel.setBackground(backgroundColor);
      add(listPanel);
   }
   
}

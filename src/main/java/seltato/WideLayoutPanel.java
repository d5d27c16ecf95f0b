/*
 * A BaseDialog whose layout, after the base pass, puts the status label at the bottom and both
 * buttons on a fixed row above it.
 */
package seltato;

public class WideLayoutPanel extends BaseDialog {
    
    @Override
    public void layoutComponents() {
        super.layoutComponents();
        
        statusLabel.setBounds(15,505,450,16);
        getRightButton().setBounds(536,467,74,18);
        getLeftButton().setBounds(15,467,74,18);
    }

    public void buildLayout() {
        // buildLayout only reruns layoutComponents, applying the same fixed bounds again.
        layoutComponents();
    }
}

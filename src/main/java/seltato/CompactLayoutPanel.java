/*
 * A BaseDialog that, after the base layout, places both buttons 74×18 on one row at y 382, the
 * left at x 15 and the right at x 406.
 */
package seltato;

public class CompactLayoutPanel extends BaseDialog {
    
    @Override
    public void layoutComponents() {
        super.layoutComponents();
        getRightButton().setBounds(406,382,74,18);
        getLeftButton().setBounds(15,382,74,18);
    }
    
}

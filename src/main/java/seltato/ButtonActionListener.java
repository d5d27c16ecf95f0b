/*
 * Forwards each action event it receives to the handleAction method of the target dialog.
 */
package seltato;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ButtonActionListener implements ActionListener {
    SecurityDialog target;

    @Override
    public void actionPerformed(ActionEvent e) {
        target.handleAction();
    }
}

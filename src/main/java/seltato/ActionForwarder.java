/*
 * Passes each action event on to target.dispatchAction and ignores the event itself, so target
 * must be set before any event arrives.
 */
package seltato;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ActionForwarder implements ActionListener {
    
    SecurityDialog target;

    @Override
    public void actionPerformed(ActionEvent e) {
        target.dispatchAction();
    }

}

/*
 * Passes the load button's action events to AttributeCertPanel.chooseFile, which is package
 * visible for this listener.
 */
package seltato;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ChooseFileListener implements ActionListener {

    private AttributeCertPanel owner;

    ChooseFileListener(AttributeCertPanel owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        owner.chooseFile(ev);
    }
}

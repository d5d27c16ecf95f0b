/*
 * Ends the whole process with status zero when the watched window starts closing.
 */
package seltato;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ComponentRegistry$1 extends WindowAdapter {
    @Override
    public void windowClosing(WindowEvent event) {
        System.exit(0);
    }
}

package seltato;

import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * A label whose text wraps at word boundaries over as many lines as its bounds hold.
 */
public class MultiLineLabel extends JTextArea {

    private static final long serialVersionUID = 1L;

    public MultiLineLabel() {
        setEditable(false);
        // Not focusable, so keyboard focus skips it as it skips a JLabel.
        setFocusable(false);
        setLineWrap(true);
        setWrapStyleWord(true);
        setOpaque(false);
        setBorder(null);
        // A text area's own font would differ from the labels around it.
        setFont(UIManager.getFont("Label.font"));
    }
}

package seltato;

import java.awt.Color;

/**
 * Color constants for the UI.
 * 
 */
public interface UiColors {
    
    static final Color lightBackground = new Color(241,245,245);  // F1F5F5
    
    /**
     * borderColor and accentColor are applied to every HeaderLabel.
     */
    static final Color borderColor = new Color(209, 221, 223);
    
    static final Color accentColor = new Color(104,143,149);
}

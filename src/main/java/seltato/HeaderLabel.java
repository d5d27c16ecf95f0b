/*
 * A StyledComponent that shows the given text in black, with the border and accent colors from
 * UiColors.
 */
package seltato;

import java.awt.Color;

public class HeaderLabel extends StyledComponent {
    
    public HeaderLabel(String _text) {
        super(_text);
        
        setBorderColor(UiColors.borderColor);
        setForegroundColor(Color.black);
        setAccentColor(UiColors.accentColor);
    }
    
}

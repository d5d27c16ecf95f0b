/*
 * Sets up the main window. It applies the system look and feel and a fixed colour scheme before
 * the base frame builds itself, then places the frame at the top left, 200 wide and 1024 high,
 * with maximum bounds starting at x 200 and sized 1080 by 1024.
 */
package seltato;

import java.awt.Color;

import javax.swing.JFrame;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class StyledMainFrame extends BaseMainFrame {

    public StyledMainFrame(SecPkiContextProvider beanProvider, JFrame parentFrame) {
        // The base frame receives the given provider and parent plus a new RandomSource.
        super(beanProvider, new RandomSource(), parentFrame);
    }

    @Override
    public void initialize() {
        // This runs before super.initialize so that the components created there pick up the
        // UIManager defaults set here.
        applyLookAndFeel();
        super.initialize();

        int originX = 0;
        int originY = 0;
        int width = 200;
        int height = 1024;

        this.setMaxBounds(200, 0, 1080, 1024);
        this.setBounds(originX, originY, width, height);
    }

    public static void applyLookAndFeel() {
        try {
            // If the system look and feel cannot be loaded, the current one stays and the colour
            // overrides below still apply.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (UnsupportedLookAndFeelException | ClassNotFoundException | InstantiationException | IllegalAccessException ignored) {
            // Keep the default look and feel
        }

        UIManager.put("Panel.background", UiColors.lightBackground);
        UIManager.put("Button.background", UiColors.borderColor);
        UIManager.put("Button.foreground", Color.black);
        UIManager.put("ScrollPane.background", UiColors.lightBackground);
        UIManager.put("Viewport.background", UiColors.lightBackground);
        UIManager.put("ScrollBar.background", UiColors.lightBackground);
        UIManager.put("ScrollBar.track", UiColors.borderColor);
        UIManager.put("ScrollBar.thumb", UiColors.accentColor);
        UIManager.put("CheckBox.background", UiColors.lightBackground);
        UIManager.put("RadioButton.background", UiColors.lightBackground);
    }
}

package seltato;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;

import javax.swing.JFrame;

/**
 * Main window of the Swing client. It shows one view at a time in its content pane and owns the
 * dialogs of the application.
 */
public class BaseMainFrame extends JFrame implements Repository {

    private final JFrame parentFrame;
    private final FileChooserFactory fileChooserFactory = new FileChooserFactory();

    /**
     * The context provider and the listener are those of the application; the frame itself keeps
     * only the parent frame.
     */
    public BaseMainFrame(SecPkiContextProvider beanProvider, ApplicationListener listener, JFrame parentFrame) {
        this.parentFrame = parentFrame;
    }

    /**
     * Sets up the window; it is placed over the parent frame, if there is one.
     */
    public void initialize() {
        // Closing disposes the frame instead of just hiding it.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        getContentPane().setLayout(new BorderLayout());
        // Centres on the screen when the parent is null. The position is computed from the size
        // the frame has now.
        setLocationRelativeTo(parentFrame);
    }

    /**
     * Limits the size of the maximized window.
     */
    public void setMaxBounds(int x, int y, int width, int height) {
        setMaximizedBounds(new Rectangle(x, y, width, height));
    }

    @Override
    public void display(ScreenView view) {
        setTitle(view.getTitle());
        // A view that is not a Component only changes the title.
        if (view instanceof Component) {
            getContentPane().removeAll();
            getContentPane().add((Component) view, BorderLayout.CENTER);
            getContentPane().revalidate();
            getContentPane().repaint();
            // The window grows to show the whole view.
            Dimension wanted = getPreferredSize();
            // The frame only grows. For example, preferred 800x600 and current 1000x500 give
            // 1000x600.
            if (wanted.width > getWidth() || wanted.height > getHeight()) {
                setSize(Math.max(wanted.width, getWidth()), Math.max(wanted.height, getHeight()));
            }
        }
    }

    @Override
    public Frame getMainFrame() {
        return this;
    }

    @Override
    public FileChooserFactory getFileChooserFactory() {
        return fileChooserFactory;
    }
}

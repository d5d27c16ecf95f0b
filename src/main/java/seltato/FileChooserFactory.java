package seltato;

import java.awt.Component;

/**
 * Creates the file dialogs of the administration.
 */
public class FileChooserFactory {

    /**
     * @param parent the window the dialog is shown over, may be null
     * @param title  the title of the dialog
     * @param mode   0 to open a file, 1 to save one
     * @param filter the accepted file name patterns, e.g. "*.txt"
     * @return the dialog, not yet shown
     */
    public FileChooser createFileChooser(Component parent, String title, int mode, String filter) {
        // Each call builds a new dialog; no dialog is cached or shared between calls.
        return new FileChooser(parent, title, mode, filter);
    }
}

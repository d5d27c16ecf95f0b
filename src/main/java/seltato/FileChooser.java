package seltato;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * A file dialog of the administration: it shows the files of one directory that match a pattern
 * and keeps the file the user chose.
 */
public class FileChooser {

    private final Component parent;

    private final JFileChooser chooser = new JFileChooser();

    /** The file chosen, null before the dialog or when the user cancelled. */
    private File selectedFile;

    /**
     * @param parent the window the dialog is shown over, may be null
     * @param title  the title of the dialog
     * @param mode   {@link JFileChooser#OPEN_DIALOG} or {@link JFileChooser#SAVE_DIALOG}
     * @param filter the accepted file name patterns, separated by ';', e.g. "*.txt"
     */
    public FileChooser(Component parent, String title, int mode, String filter) {
        this.parent = parent;
        chooser.setDialogTitle(title);
        chooser.setDialogType(mode);
        if (null != filter) {
            // Only the part after the last dot is used as the extension, and the whole pattern as
            // the description. For example "*.txt" accepts .txt files. A pattern without a dot, or
            // ending in one, sets no filter.
            int dot = filter.lastIndexOf('.');
            if (0 <= dot && dot < filter.length() - 1) {
                // FileNameExtensionFilter compares extensions without regard to case and still
                // shows directories.
                chooser.setFileFilter(new FileNameExtensionFilter(filter, filter.substring(dot + 1).trim()));
            }
        }
    }

    /**
     * @param selectionMode what can be chosen: {@link JFileChooser#FILES_ONLY} (0), directories or both
     */
    public FileChooser(Component parent, String title, int mode, int selectionMode, String filter) {
        this(parent, title, mode, filter);
        chooser.setFileSelectionMode(selectionMode);
    }

    /**
     * @param directory the directory the dialog starts in, null for the user's default directory
     */
    public void setDirectory(String directory) {
        // null sends JFileChooser to the user's default directory.
        chooser.setCurrentDirectory(null == directory ? null : new File(directory));
    }

    /**
     * @return the directory the dialog shows, after the dialog the one the file was chosen in
     */
    public String getDirectory() {
        File dir = chooser.getCurrentDirectory();
        return null == dir ? null : dir.getAbsolutePath();
    }

    /**
     * Shows the dialog and waits until the user chose a file or cancelled.
     */
    public void showDialog() {
        // Any mode other than SAVE_DIALOG shows an open dialog. The call blocks until the modal
        // dialog is closed.
        int result = JFileChooser.SAVE_DIALOG == chooser.getDialogType()
            ? chooser.showSaveDialog(parent)
            : chooser.showOpenDialog(parent);
        // Cancel, close or an error sets selectedFile to null, even if a file was chosen in an
        // earlier dialog.
        selectedFile = JFileChooser.APPROVE_OPTION == result ? chooser.getSelectedFile() : null;
    }

    /**
     * @return the file chosen, null if the user cancelled
     */
    public File getSelectedFile() {
        return selectedFile;
    }

    /**
     * @return the name of the file chosen, null if the user cancelled
     */
    public String getSelectedFileName() {
        return null == selectedFile ? null : selectedFile.getName();
    }

    /**
     * @param fileName the file name the dialog proposes, null for none
     */
    public void setSelectedFileName(String fileName) {
        // The name is placed in the current directory, so set the directory first.
        chooser.setSelectedFile(null == fileName ? null : new File(chooser.getCurrentDirectory(), fileName));
    }

    /**
     * @return the directory of the file chosen, null if the user cancelled
     */
    public String getSelectedDirectory() {
        // Also null when the chosen file has no parent path.
        return null == selectedFile ? null : selectedFile.getParent();
    }
}

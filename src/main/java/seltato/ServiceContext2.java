package seltato;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import welroren.common.GeneralOptions;

/**
 * What the sign units of a program need from it: its options, its configuration directory and
 * files, the signer logo, the PC/SC readers of this machine, and a way to report status and errors.
 * Creation of TIFF signatures is switched for the whole program.
 */
public abstract class ServiceContext2 {

    /**
     * Static and volatile: one switch for all contexts, and a change made on one thread is seen by
     * sign units on other threads.
     */
    private static volatile boolean tiffSigCreation;

    /** The reader configuration the sign units of this context share. */
    protected final ReaderConfig readerConfig = new ReaderConfig();

    private boolean loadFilesAsCaCert;
    /**
     * Read and written only inside the synchronized initialise.
     */
    private boolean initialised;
    /** Whether the user confirmed the use of the sign units of this context. */
    private boolean confirmed;

    public static void setTiffSigCreation(boolean enabled) {
        tiffSigCreation = enabled;
    }

    public static boolean isTiffAllowed() {
        return tiffSigCreation;
    }

    public abstract GeneralOptions getGeneralOptions();

    public GeneralOptions getOptions() {
        return getGeneralOptions();
    }

    /**
     * Prepares the context once: the configuration directory is created when missing. With force
     * the preparation runs again.
     */
    protected synchronized void initialise(boolean force) {
        // Later calls return at once; force reruns the directory check, for example after the
        // options name another directory.
        if (initialised && !force) {
            return;
        }
        String dir = getConfigDirectory();
        if (null != dir) {
            File f = new File(dir);
            // mkdirs also creates missing parents. A failure is only logged, and initialised is
            // still set, so a later call without force does not retry.
            if (!f.isDirectory() && !f.mkdirs()) {
                Logger.logWarning("Cannot create the configuration directory " + dir);
            }
        }
        initialised = true;
    }

    protected void setLoadFilesAsCaCert(boolean loadFilesAsCaCert) {
        this.loadFilesAsCaCert = loadFilesAsCaCert;
    }

    /** Whether certificate files in the configuration directory are trusted as CA certificates. */
    public boolean isLoadFilesAsCaCert() {
        return loadFilesAsCaCert;
    }

    protected String getConfigDirectory() {
        GeneralOptions options = getGeneralOptions();
        // Without options there is no configuration directory, and file lookups then resolve
        // against the working directory.
        return null == options ? null : options.getConfigDir();
    }

    /** A configuration file of the card readers, read from the configuration directory. */
    protected byte[] getSmartcardConfig(String filename) {
        String dir = getConfigDirectory();
        File f = null == dir ? new File(filename) : new File(dir, filename);
        // A missing file is not an error: the result is null and nothing is logged.
        if (!f.isFile()) {
            return null;
        }
        try {
            return FileUtil.readFile(f.getPath());
        } catch (Exception e) {
            Logger.logException(e, "Cannot read " + f.getPath());
            return null;
        }
    }

    /** A reader driver file, looked up in the "driver" folder of the configuration directory. */
    protected byte[] getDriverResource(String resourceName) {
        // For example "a.dll" becomes "driver/a.dll", with the platform separator, under the
        // configuration directory.
        return getSmartcardConfig("driver" + File.separator + resourceName);
    }

    /** The image placed in visible signatures; none unless the program ships one. */
    protected byte[] getSignatureImage() {
        return null;
    }

    protected byte[] getSignerLogo() {
        return getSignatureImage();
    }

    public byte[] getLogoBytes() {
        return getSignerLogo();
    }

    protected String getInstanceName() {
        return getClass().getSimpleName();
    }

    /** The names of the PC/SC readers attached to this machine. */
    public String[] getPcscReaderNames() throws StatusException, SignException {
        List<String> names = new ArrayList<String>();
        try {
            // list() returns every attached reader, whether or not it holds a card.
            for (CardTerminal terminal : TerminalFactory.getDefault().terminals().list()) {
                names.add(terminal.getName());
            }
        } catch (CardException e) {
            // No PC/SC service or no reader: the list is empty.
            Logger.logVerbose("No PC/SC readers: " + e.getMessage());
        }
        // Never null: with no readers or no PC/SC service the result is an empty array.
        return names.toArray(new String[0]);
    }

    protected void setStatus(String s) {
        Logger.logInfo(getInstanceName() + ": " + s);
    }

    /** Tells the administrator about an event of a sign unit. */
    public void sendNotification(String msg) {
        // Logged as a warning and then again as status, at info level.
        Logger.logWarning(msg);
        setStatus(msg);
    }

    protected void reportError(String msg) {
        Logger.logError(msg);
        setStatus(msg);
    }

    /** Shows a message of a sign unit to the user; here it becomes the status. */
    protected void showMessage(String message) {
        setStatus(message);
    }

    protected void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }
}

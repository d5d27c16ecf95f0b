package seltato;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.security.SecureRandom;

import javax.swing.JFileChooser;

import welroren.common.GeneralOptions;
import welroren.common.PropertyUtil;

/**
 * Base of the Swing client applications (SecSigner, SecAuthenticator): holds their configuration,
 * their program archive (the JAR file used as resource store), the TLS session cache of their
 * connections, their dialog factory and the window their dialogs belong to.
 * <p>
 * The constructor configures the application ({@link #loadConfig()}), loads its resources
 * ({@link #loadResources()}) and initializes it ({@link #initialize()}); subclasses override these
 * steps.
 */
public abstract class BaseApplication implements TlsSessionCacheHolder {

    /** Connect timeout of HTTP connections, in milliseconds. */
    private static final int CONNECT_TIMEOUT_MILLIS = 30000;

    /** Read timeout of HTTP connections, in milliseconds. */
    private static final int READ_TIMEOUT_MILLIS = 60000;

    private final GeneralOptions config;

    /**
     * Directory the program archive is read from, null to search the class path.
     */
    protected final String resourceBase;

    /**
     * Address the resources missing in the program archive are loaded from, may be null.
     */
    private final URL codeBase;

    private final String jarName;

    private final TlsSessionCache sessionCache;

    private final DialogFactory dialogFactory = new DialogFactory();

    private JarArchive jarArchive;

    private ComponentFactory componentFactory;

    private Window parentWindow;

    /**
     * @param config       the configuration of the application
     * @param resourceBase directory of the program archive, null to search the class path
     * @param codeBase     address the resources missing in the archive are loaded from, may be null
     * @param jarName      file name of the program archive
     * @param listener     the listener of the application, may be null
     * @throws StatusException if the application could not be configured or its resources not loaded
     */
    protected BaseApplication(GeneralOptions config, String resourceBase, URL codeBase, String jarName,
            ApplicationListener listener) throws StatusException {
        this.config = config;
        this.resourceBase = resourceBase;
        this.codeBase = codeBase;
        this.jarName = jarName;
        this.sessionCache = new TlsSessionCache(new BlumBlumShubRandom(
            listener instanceof RandomSource ? ((RandomSource) listener).getRandom() : new SecureRandom()));
        loadConfig();
        loadResources();
        initialize();
    }

    /**
     * Applies the configuration: sets the language of the messages.
     */
    protected void loadConfig() {
        MessageCatalog.setLanguage(config.getLanguage());
    }

    /**
     * Loads the resources of the application. The base loads none: each application loads its
     * program archive ({@link #setJarArchive(JarArchive)}) in its own way, from its
     * resource directory {@link #resourceBase}.
     *
     * @throws StatusException if the resources could not be loaded
     */
    protected void loadResources() throws StatusException {
    }

    /**
     * Prepares the configuration directory of the application.
     */
    protected void initialize() {
        String configDir = getConfigDir();
        if (null != configDir) {
            new File(configDir).mkdirs();
        }
    }

    /**
     * Ends the signing of the application: forgets the TLS sessions of its connections.
     */
    public void closeSigner() {
        sessionCache.clearSessions();
    }

    /**
     * Shuts the application down: ends the signing, stops the TLS session cache and closes the log.
     */
    public void shutdown() {
        closeSigner();
        sessionCache.shutdown();
        Logger.closeInstance();
    }

    /**
     * @return the configuration of the application
     */
    public GeneralOptions getConfig() {
        return config;
    }

    /**
     * @return the program archive, null before it was loaded
     */
    public JarArchive getJarArchive() {
        return jarArchive;
    }

    public JarArchive getArchive() {
        return getJarArchive();
    }

    /**
     * Created on first use; its images come from the program archive.
     */
    public ComponentFactory getComponentFactory() {
        if (componentFactory == null) {
            componentFactory = new ComponentFactory(getJarArchive(), null);
        }
        return componentFactory;
    }

    public ButtonFactory getButtonFactory() {
        return getComponentFactory();
    }

    /**
     * @param jarArchive the program archive
     */
    protected void setJarArchive(JarArchive jarArchive) {
        this.jarArchive = jarArchive;
    }

    /**
     * Loads a resource: from the program archive, else from the code base, else (without a
     * resource directory) from the class path.
     *
     * @param name name of the resource
     * @return the contents of the resource
     * @throws IOException if the resource is found nowhere
     */
    public byte[] loadResource(String name) throws IOException {
        byte[] data = null == jarArchive ? null : jarArchive.getEntry(name);
        if (null == data && null != codeBase) {
            data = new SecureFileUtil().loadUrlResource(codeBase, name).getData();
        }
        if (null == data && null == resourceBase) {
            try (java.io.InputStream in = BaseApplication.class.getResourceAsStream("/" + name)) {
                data = null == in ? null : in.readAllBytes();
            }
        }
        if (null == data) {
            throw new IOException("Resource " + name + " not found in " + jarName
                + (null == codeBase ? "" : " nor at " + codeBase));
        }
        return data;
    }

    /**
     * Loads a properties resource (see {@link #loadResource(String)}).
     *
     * @param name name of the properties resource
     * @return the properties
     * @throws StatusException if the resource could not be loaded or read
     */
    public PropertyUtil loadProperties(String name) throws StatusException {
        try {
            PropertyUtil properties = new PropertyUtil();
            properties.mergeProperties(loadResource(name));
            return properties;
        }
        catch (IOException e) {
            throw new StatusException("Could not load properties " + name + ": " + e.getMessage(), e);
        }
    }

    /**
     * @return the configuration directory: the configured one, else the configuration
     *         folder in the user's home directory
     */
    public String getConfigDir() {
        String configDir = config.getConfigDir();
        if (null == configDir) {
            configDir = getUserDirectory() + File.separator + config.getConfigSubDirName();
        }
        return configDir;
    }

    /**
     * @return the home directory of the user
     */
    public String getUserDirectory() {
        return UserDirectory.getHomeDirectory();
    }

    /**
     * @return the configuration directory shared by all users of the machine
     */
    public static File getGlobalConfigDir() {
        String programData = System.getenv("ProgramData");
        if (null != programData && !programData.isEmpty()) {
            return new File(programData, "welroren");
        }
        return new File(File.separator + "etc", "welroren");
    }

    /**
     * @return the TLS session cache of the application's connections
     */
    public TlsSessionCache getSessionCache() {
        return sessionCache;
    }

    /**
     * @return the connect timeout of HTTP connections, in milliseconds
     */
    public int getConnectionSettings() {
        return CONNECT_TIMEOUT_MILLIS;
    }

    /**
     * @return the read timeout of HTTP connections, in milliseconds
     */
    public int getConnectionOptions() {
        return READ_TIMEOUT_MILLIS;
    }

    /** TLS major version 3, as for all TLS versions. */
    @Override
    public int getTlsVersionMajor() {
        return 3;
    }

    /** The highest TLS minor version of the configuration. */
    @Override
    public int getTlsVersionMinor() {
        return config.getTlsMaxVersionMinor();
    }

    @Override
    public int getConnectTimeout() {
        return getConnectionSettings();
    }

    @Override
    public int getReadTimeout() {
        return getConnectionOptions();
    }

    /**
     * @return the factory of the application's dialogs
     */
    public DialogFactory getDialogFactory() {
        return dialogFactory;
    }

    /**
     * @param id number of the message
     * @return the message text in the language of the application
     */
    public String getMessageText(int id) {
        return MessageCatalog.getText(id);
    }

    public String getText(int id) {
        return getMessageText(id);
    }

    public String getLocalizedText(int id) {
        return getMessageText(id);
    }

    /**
     * @param window the window the application's dialogs belong to
     */
    public void setWindow(Window window) {
        this.parentWindow = window;
    }

    public void attachWindow(Window window) {
        setWindow(window);
    }

    /**
     * @return the window the application's dialogs belong to, may be null
     */
    public Window getParentWindow() {
        return parentWindow;
    }

    /**
     * @return the frame of the application's window: the window itself or its first owner that
     *         is a frame; null if there is none
     */
    public Frame getFrame() {
        Window window = parentWindow;
        while (null != window && !(window instanceof Frame)) {
            window = window.getOwner();
        }
        return (Frame) window;
    }

    /**
     * Lets the user choose the file to save data in.
     *
     * @param data     the data to be saved; the caller writes them
     * @param parent   parent of the file dialog, null for the window of the application
     * @param fileName the file name proposed, may be null
     * @return the path of the chosen file, null if the user cancelled
     */
    public String selectSaveFile(byte[] data, Component parent, String fileName) {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        if (null != fileName) {
            fileChooser.setSelectedFile(new File(fileName));
        }
        if (JFileChooser.APPROVE_OPTION != fileChooser.showSaveDialog(null == parent ? parentWindow : parent)) {
            return null;
        }
        return fileChooser.getSelectedFile().getAbsolutePath();
    }

    /**
     * Opens a file for writing; a present file is overwritten.
     *
     * @param fileName the path of the file
     * @return the stream to write the file
     * @throws IOException if the file cannot be opened
     */
    public FileOutputStream createOutputStream(String fileName) throws IOException {
        return new FileOutputStream(fileName);
    }

    /**
     * Lets the user choose the file to save to, in a dialog over the application's window.
     *
     * @param fileName the file name proposed, may be null
     * @param title    the title of the dialog
     * @return the path of the chosen file, null if the user cancelled
     */
    public String chooseFile(String fileName, String title) {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(title);
        if (null != fileName) {
            chooser.setSelectedFile(new File(fileName));
        }
        if (JFileChooser.APPROVE_OPTION != chooser.showSaveDialog(parentWindow)) {
            return null;
        }
        return chooser.getSelectedFile().getAbsolutePath();
    }

    /**
     * Saves data to a file: without a parent component in the configuration directory, else where
     * the user chooses in a file dialog.
     *
     * @param data     the data
     * @param parent   parent of the file dialog, null to save without asking
     * @param fileName the file name
     * @return the name of the written file
     * @throws IOException if the file could not be written
     */
    public String saveFile(byte[] data, Component parent, String fileName) throws IOException {
        if (null == parent) {
            File dir = new File(getConfigDir());
            dir.mkdirs();
            return SecureFileUtil.writeFileTo(new File(dir, fileName), data);
        }
        return SecureFileUtil.writeFileWithDialog(fileName, data, parent);
    }
}

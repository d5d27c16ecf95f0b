package seltato;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Manifest;

/**
 * JAR contents held in memory and loaded from a classpath resource, a file or a byte array.
 * Entries are looked up by their path inside the archive.
 */
public final class JarArchive extends JarResources {

    /**
     *  The path to the JAR file if loaded from file
     */
    private String filePath;

    /**
     *  Load a JAR file by name.
     *  The file is loaded from
     *  - the classpath
     *  - the file system
     *
     *  @param  fileName     The resource name or file path of the JAR file.
     */
    public JarArchive (String fileName)
            throws FileNotFoundException, IOException
    {
        // The classpath is tried first. A MalformedURLException falls through to the file system,
        // but any other IOException from reading the URL propagates. filePath stays null when the
        // JAR came from the classpath.
        boolean bFileLoaded = false;

        // Try to load the file from the classpath
        try {
            final ClassLoader loader = this.getClass().getClassLoader();
            if (null != loader) {
                final URL jarJarURL = loader.getResource (fileName);
                if (null != jarJarURL) {
                    this.loadFromUrl (jarJarURL);
                    bFileLoaded = true;
                }
            }
        }
        catch (MalformedURLException mue) {
        }

        // If we could not load the file from the classpath, try to load from the file system
        if (!bFileLoaded) {
            // Reached when there is no class loader, the resource is not on the classpath, or its
            // URL was malformed.
            loadFromFile (fileName);
        }
    }

    /**
     *  Load an array of bytes as if it were the contents of a JAR file.
     *
     *  @param  bytes   Contents to load as a JAR file.
     *
     *  @throws IOException In case loading the file failed.
     */
    public JarArchive (final byte [] bytes)
            throws IOException
    {
        super (bytes);
    }

    /**
     *  Load a JAR file from a URL.
     *
     *  @param  jarJarURL The URL from which to load the JAR file.
     *
     *  @throws IOException In case loading the file failed.
     */
    private final void loadFromUrl (final URL jarJarURL)
            throws IOException
    {
        final URLConnection connection = jarJarURL.openConnection();
        connection.setUseCaches (true);
        connection.setAllowUserInteraction (true);

        final InputStream is = connection.getInputStream();
        final byte [] bytes = StreamUtils.readBytes (is);
        this.loadBytes (bytes);
    }

    /**
     *  Load a JAR file from the file system.
     *
     *  @param  filePath The file from which to load the JAR file.
     *
     *  @throws IOException  In case loading the file failed.
     *  @throws FileNotFoundException In case the file could not be found.
     */
    private final void loadFromFile (final String filePath)
            throws IOException, FileNotFoundException
    {
        FileInputStream is;
        try {
            is = new FileInputStream (filePath);
        }
        catch (FileNotFoundException fnfe) {
            Logger.logException (fnfe, "Resource not found: " + filePath);
            throw fnfe;
        }
        // Set only after the file opened successfully. It stays null for classpath and byte-array
        // loads.
        this.filePath = filePath; // Memorize the path to the file.
        final byte [] bytes = StreamUtils.readBytes (is);
        this.loadBytes (bytes);
    }

    /**
     *  The entry of the given path with its bytes and modification time; null when there is none.
     */
    public HttpResponse getFile (final String name)
    {
        return loadResource (name);
    }

    /**
     *  The entries of the given paths that the archive holds, in the order of the names.
     */
    public HttpResponse [] getFiles (final String [] names)
    {
        final List<HttpResponse> lst = new LinkedList<> ();
        for (final String name : names) {
            final HttpResponse file = loadResource (name);
            if (file != null) {
                lst.add (file);
            }
        }
        return lst.toArray (new HttpResponse [0]);
    }

    public boolean hasFile (final String name)
    {
        return exists (name);
    }

    /**
     *  Whether the archive is the one shipped with the program: it was not loaded from a file.
     */
    public boolean isDefault ()
    {
        return null == filePath;
    }

    public byte [] getEntry (final String path)
    {
        // Returns null for a missing entry. getRequiredEntry relies on this to throw instead.
        return super.getEntryBytes (path);
    }

    /**
     *  Get an entry inside the JAR.
     *  In case the entry does not exist an IOException is thrown.
     *
     *  @param path The path of the entry to load.
     *
     *  @return The entry’s bytes.
     * 
     *  @throws IOException In case the entry could not be found.
     */
    public byte [] getRequiredEntry (final String path)
            throws IOException
    {    
        final byte [] bytes = this.getEntry (path);
        if (null == bytes) {
            throw new IOException ("JAR does not contain " + path);
        }
        return bytes;
    }

    /**
     *  A map of all class names keyed by their upper-case name.
     *
     *  @param path The path of the package
     *
     *  @return  A map of all class names
     *
     */
    public Map<String, String> listClassNames (final String path)
    {
        // The trailing slash stops "a/b" from also matching entries under "a/bc/".
        final String pathSlash = StringUtils.withSuffix (path, "/");

        // Return only the class name
        final Map<String, String> lst = new HashMap<> ();
        final Set<String> keys = entries.keySet();
        for (String key : keys) {
            if (key.startsWith (pathSlash)) {
                // The whole key is scanned, so classes in subfolders of the path are listed too.
                // The slash is kept and dropped by substring(1, ...). Example: "com/x/Foo.class"
                // gives fileName "/Foo.class", className "Foo" and key "FOO". Names differing only
                // in case share one key, and the one iterated last wins.
                int slash = key.lastIndexOf ('/');
                if (slash < 0) {
                    slash = 0;
                }
                String fileName = key.substring (slash);
                int extensionPos = fileName.indexOf (".class");
                if (extensionPos > 0) {
                    String className = fileName.substring (1, extensionPos);
                    lst.put (className.toUpperCase(), className);
                }
            }
        }

        return lst;
    }

    /**
     *  List the entries contained in a folder inside the JAR
     *
     *  @param path The folder to list.
     *  @return     an array of all entries inside the JAR’s folder
     */
    public HttpResponse [] listEntries (final String path)
    {    
        final String _path = StringUtils.withSuffix (path, "/");
        final int ppLen = _path.length();
        final List<HttpResponse> lst = new LinkedList<> ();

        for (Map.Entry<String, HttpResponse> entry : entries.entrySet()) {
            final String pp = entry.getKey();
            if (pp.startsWith (_path)) {

                // Only direct children are returned. Any further '/' after the prefix marks a
                // deeper entry.
                final String name = pp.substring (ppLen);
                int indexOfSlash = name.indexOf ('/');
                if (indexOfSlash < 0) {
                    final HttpResponse bo = entry.getValue();
                    // The copy carries the name relative to the folder rather than the full entry
                    // path.
                    final HttpResponse be = new HttpResponse (
                                bo.getContent(),
                                bo.getLastModified(),
                                bo.getContentType(),
                                name,
                                bo.getCharset(),
                                null
                            );

                    lst.add (be);
                }
            }
        }

        return lst.toArray (new HttpResponse [0]);
    }

    /**
     * Returns null for null arguments or when reading fails. Returns a diagnostic string when the
     * class has no URL or is not inside a JAR.
     */
    public static Object getManifestAttribute (Class<?> httpPluginClass, String attributeName) {
        if (httpPluginClass == null || attributeName == null) {
            return null;
        }
        URL classUrl = httpPluginClass.getResource(httpPluginClass.getSimpleName() + ".class");
        if (classUrl == null) {
            return ("no url for " + httpPluginClass.getSimpleName() + ".class");
        }
        String urlString = classUrl.toString();
        if (!urlString.startsWith("jar")) {
            return "class not in a jar";
        }
        try {
            // Cuts the class URL after the last '!' and appends the manifest path. Example:
            // "jar:file:/lib/a.jar!/p/C.class" becomes
            // "jar:file:/lib/a.jar!/META-INF/MANIFEST.MF".
            String s = urlString.substring(0, urlString.lastIndexOf('!') + 1) + "/META-INF/MANIFEST.MF";
            return new Manifest(new URL(s).openStream()).getMainAttributes().getValue (attributeName);
        } catch (Exception e) {
            Logger.logException(e, "Cannot get access to manifest attributes for attribute '" + attributeName + "'");
        }
        return null;
    }
}

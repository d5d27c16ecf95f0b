package seltato;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Objects;
import java.util.StringTokenizer;

import javax.swing.JFileChooser;

/**
 * Utilities to work with files.
 */
public class SecureFileUtil extends FileUtil {

	/** Write binary data to a file.
	 * @param filename The file name.
	 * @param data     The data to write.
	 * @return Name of the written file.
	 * @throws IOException
	 */
	public static final String writeFile(String filename, byte[] data) throws IOException {
		// Passing no parent frame means no dialog is ever shown, so an existing file is
		// overwritten.
		return writeFileWithDialog(filename, data, null);
	}

	/** Write binary data to a file and return the name of the written file.
	 * If parentFrame is given and the file already exists, a dialog is shown with the name of the file.
	 * The user can change the file name or cancel the operation. In the latter case,
	 * an IOException is thrown.
	 * When given, the parent frame is used to place the dialog window over the parent.
	 * @param filename The file name.
	 * @param data     The data to write.
	 * @throws IOException
	 */
	public static final String writeFileWithDialog(String filename, byte[] data, Component parentFrame) throws IOException {
		return writeFileToWithDialog(new File(filename), data, parentFrame);
	}

	/** Where to write the data to.
	 * @param file     The file to write.
	 * @param data     The data to write.
	 * @throws IOException
	 */
	public static final String writeFileTo(File file, byte[] data) throws IOException {
		return writeFileToWithDialog(file, data, null);
	}

	/** Where to write the data to.
	 * Returns the name of the written file.
	 * If parentFrame is given and the file already exists, a dialog is shown with the name of the file.
	 * The user can change the file name or cancel the operation. In the latter case,
	 * an IOException is thrown.
	 * When given, the parent frame is used to place the dialog window over the parent.
	 * @param file     The file to write.
	 * @param data     The data to write.
	 * @throws IOException
	 */
	public static final String writeFileToWithDialog(File file, byte[] data, Component parentFrame) throws IOException, FileNotFoundException {
		// Both checks run before any dialog or stream is opened, so bad input never creates or
		// truncates a file.
		if (null == file) {
			throw new IOException("Could not write data to file: No file (name) provided.");
		}
		if (null == data) {
			throw new IOException("Could not write file '"+file.getAbsolutePath()+"': No content provided.");
		}
		File fileToWrite = file;
		// The dialog is offered only when a parent frame is given and the file already exists;
		// otherwise the given file is written as is.
		if ((null != parentFrame) && file.exists()) {
			// File exists, so let the user confirm or choose the actual file
			JFileChooser fileChooser = new JFileChooser();
			// Line breaks in the file name are replaced by spaces so the dialog title stays on one
			// line.
			fileChooser.setDialogTitle(MessageCatalog.translate(90000064, StringUtils.replace(fileToWrite.getName(), "\n", " ")));
			fileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
			fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			fileChooser.setSelectedFile(fileToWrite);
			if (JFileChooser.APPROVE_OPTION != fileChooser.showSaveDialog(parentFrame)) {
				// User cancelled
				throw new IOException("Write to file "+file.getAbsolutePath()+" canceled by user.");
			}
			// From here on the user's choice replaces the given file, so the log entry and the
			// return value refer to it.
			fileToWrite = fileChooser.getSelectedFile();
		}
		FileOutputStream fout = new FileOutputStream(fileToWrite);
		fout.write(data);
		fout.flush();
		fout.close();
		Logger.logVerbose("Wrote file '"+fileToWrite.getAbsolutePath()+"' with "+data.length+" bytes.");
		// Only the bare name is returned, not the directory of the written file.
		return fileToWrite.getName();
	}

	/** Write lines of Base64-encoded strings to a file. A line break is appended to each line.
	 * @param filename The file name to write to.
	 * @param lines    The lines to write. Array elements equal to null are written as an empty line.
	 * @return true on success, false on failure.
	 */
	public static boolean writeLines(String filename, byte[][] lines) {
		// A null array counts as success without touching the file system; an empty array does the
		// same further down.
		if (lines==null)
			return true;
		boolean ok = false;
		if (lines.length>0) {
			File f = new File(filename);
			FileOutputStream fout = null;
			try {
				fout = new FileOutputStream(f.getAbsolutePath());
				for (byte[] line : lines) {
					if (null != line)
						fout.write(Base64Codec.encode(line, false));
					// Each entry ends with CRLF, so a null entry yields an empty line that
					// readLinesFrom turns back into null.
					fout.write("\r\n".getBytes(StandardCharsets.UTF_8));
				}
				fout.flush();
			} catch (Exception e) {
				Logger.logError("Could not write to file '"+f.getAbsolutePath()+"': "+e);
				return false;
			} finally {
				if (null!=fout) {
					try {
						fout.close();
						// Success is set only once close succeeds; a failed write has already
						// returned false from the catch block, and the finally block still closes
						// the stream.
						ok = true;
					} catch (Exception e) {
						Logger.logError("Could close file '"+f.getAbsolutePath()+"': "+e);						
					}
				}
			}
			if (ok)
				return true;
			return false;
		}
		return true;
	}

	/** Read a file of lines with (Base64) string data into a byte array of arrays.
	 * This function uses {@link #readLinesFrom(File)}, see there for details.
	 * @param filename The string used as a name of the file. The file is initialized as new File(filename).
	 * @return An array of byte arrays or null if the file could not be read or has no lines.
	 * @see #readLinesFrom(File)
	 */
	public static byte[][] readLines(String filename) {
		return readLinesFrom(new File(filename));
	}

	/** Read a file of lines with (Base64) string data into an array of byte arrays.
	 * Each line of text is decoded into binary data.
	 * Zero-length lines are returned as null.
	 * @param file The file to open.
	 * @return An array of byte arrays or null if the file could not be read or has no lines.
	 */
	public static byte[][] readLinesFrom(File file) {
		String[] data = readTextLines(file);
		if (null == data) {
			return null;
		}

		int dl = data.length;
		byte[][] ret = null;

		// A file with zero lines leaves ret null, the same result as an unreadable file.
		if (dl > 0) {
			ret = new byte[dl][];
			for (int i=0; i<dl; i++) {
				ret[i] = Base64Codec.decode(data[i]);
				// Empty decoded lines become null, mirroring writeLines, which writes null entries
				// as empty lines.
				if (ret[i].length==0)
					ret[i] = null;
			}
		}

		return ret;
	}

	/**
	 * Reads the named file from the code base. A parent frame, when given, places the message of a
	 * file that is not found; with showDialog the message is shown as a dialog.
	 *
	 * @throws IOException when the code base has no such file
	 */
	public BinaryData open(Component parentFrame, String filename, boolean showDialog) throws IOException {
		byte[] data = readResourceBytes(filename);
		if (data == null) {
			if (showDialog)
				javax.swing.JOptionPane.showMessageDialog(parentFrame, "File not found: " + filename);
			throw new FileNotFoundException(filename);
		}
		return new BinaryData(data);
	}

	/** Read the content of a resource from the code base using the context class loader.
	 * @param resourceName This string is used to locate the resource on the code base, i.e. in a jar file or on the file system.
	 * @return The content of the resource or null if it could not be found.
	 * @see java.lang.ClassLoader#getResourceAsStream(String)
	 */
	public static byte[] readResourceBytes(String resourceName) {
		// A null name fails at once with a NullPointerException instead of being logged and mapped
		// to null.
		Objects.requireNonNull(resourceName, "Resource name to read from code base is null.");
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		// Without a context class loader the resource cannot be looked up, so null is returned as
		// for a missing resource.
		if (null == classLoader) {
			Logger.logWarning("Context class loader is null when trying to read \""+resourceName+"\" from the code base.");
			return null;
		}

		ByteArrayOutputStream baos = null;
		InputStream baseZipStream = null;

		try {
			baos = new ByteArrayOutputStream();
			baseZipStream = classLoader.getResourceAsStream(resourceName);
			if (baseZipStream == null) {
				Logger.logWarning("Resource "+resourceName+" not found by the class loader.");
				return null;
			}
			StreamUtils.copy(baseZipStream, baos);
			return baos.toByteArray();
		} catch (IOException ioe) {
			Logger.logException(ioe, "Could not load resource "+resourceName+" from the class loader");
			return null;
		} finally {
			if (null != baos) {
				try {
					baos.close();
				} catch (IOException ioe) {
					Logger.logWarning("Could not close BAOS after loading resource "+resourceName+" from the class loader: "+ioe.getMessage());
				}
			}
			if (null != baseZipStream) {
				try {
					baseZipStream.close();
				} catch (IOException ioe) {
					Logger.logError("Could not close resource input stream after loading resource "+resourceName+" from the class loader: "+ioe.getMessage());
				}
			}
		}
	} // public static byte[] readResourceBytes(String resourceName)

	/**
	 * Looks for the directory holding filename in three stages: the java.class.path entries, then
	 * primaryClassPath, then the class path of an OSGi bundle class loader reached by reflection.
	 * Throws IOException if no stage finds it.
	 */
	public final File findClassPathDirectory(String filename, String primaryClassPath) throws IOException {
		String classPathProperty = System.getProperty("java.class.path");
		String pathSeparator = File.pathSeparator;
		if (null == pathSeparator) {
			pathSeparator = ";"; // fallback separator
		}
		StringTokenizer sTokens = new StringTokenizer(classPathProperty, pathSeparator);
		for (;sTokens.hasMoreTokens();) {
			String classPathEntry = sTokens.nextToken();
			// This is a plain string suffix test on the whole entry.
			if (classPathEntry.endsWith(filename)) {
				File classPathFile = new File(classPathEntry);
				// remove .. and the like
				classPathFile = new File(classPathFile.getAbsolutePath());
				// The path is made absolute first so that a bare relative entry such as lib.jar
				// still has a parent directory.
				return classPathFile.getParentFile();
			}
		}

		// Now try in installation directory
		if (null != primaryClassPath) {
			File installDir = new File(primaryClassPath);
			File f = new File(installDir, filename);
			// Unlike the class path stage, this stage requires the file to exist.
			if (f.exists()) {
				Logger.logInfo("Found "+f.getAbsolutePath()+" in the installation path.");
				return installDir;
			}
		}

		// Now check the OSGi constellation
		try {
			// Every method here is looked up by name; a class loader without them throws, and that
			// exception, like the IOExceptions below, is only logged, so the search falls through
			// to the final IOException.
			ClassLoader classLoader = getClass().getClassLoader();
			final Class<?> delegateClasspathManagerClass = classLoader.getClass();
			final Method classpathManagerAccessor = delegateClasspathManagerClass.getMethod("getClasspathManager");
			Object classpathManager = classpathManagerAccessor.invoke(classLoader);
			if (null == classpathManager) {
				throw new IOException("OSGI class path manager is null");
			}
			final Method classpathEntriesAccessor = classpathManager.getClass().getMethod("getHostClasspathEntries");
			Object[] entries = (Object[])classpathEntriesAccessor.invoke(classpathManager);
			if ((null == entries) || (entries.length < 1)) {
				throw new IOException("OSGI class path entries are null");
			}
			// the accessor methods are looked up on the class of the first entry
			Method getBundleFileMethod = entries[0].getClass().getMethod("getBundleFile");
			Method baseFileMethod = getBundleFileMethod.getReturnType().getMethod("getBaseFile");
			for (Object entry : entries) {
				Object bundleFile = getBundleFileMethod.invoke(entry);
				if (bundleFile == null) {
					throw new IOException("OSGI bundle file is null");
				}
				File baseFile = (File)baseFileMethod.invoke(bundleFile);
				// Here the bare file name must equal filename, ignoring case, unlike the suffix
				// test on java.class.path entries.
				if (baseFile.getName().equalsIgnoreCase(filename)) {
					return baseFile.getParentFile();
				}
			}
		} catch (Exception e) {
			Logger.logWarning("Search for '"+filename+"' in possible OSGi class path failed: "+e.getMessage());
		}

		throw new IOException("Unable to find '" + filename + "' in classpath '" + classPathProperty);
	}

	/**
	 * Read the content of a file residing in the classpath based on a file name without path
	 * @param filename
	 * @return byte array
	 * @throws IOException, FileNotFoundException
	 */
	public final byte[] readFileFromDirectory(String filename, String primaryClassPath) throws IOException, FileNotFoundException {
		File installerFile = null;
		// Throws IOException when filename is found in none of the searched places.
		File installDir = findClassPathDirectory(filename, primaryClassPath);

		// file to be returned as byte array
		installerFile = new File(installDir, filename);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try (FileInputStream inIs = new FileInputStream(installerFile)) {
			StreamUtils.copy(inIs, baos);
		}
		return baos.toByteArray();
	}

    /**
     * Moves a file by renaming it.
     * If renaming fails, the content is copied and afterwards the source file is removed.
     * Nothing happens if a file is null, both denote the same path or the source does not exist.
     *
     * @param source file to move
     * @param destination new file
     * @throws IOException if the source file could not be deleted after copying
     */
	public static final void moveFile(File source, File destination) throws FileNotFoundException, IOException {
		if ((null == source) || (null == destination)) {
            return;
		}
        if (source.getAbsolutePath().equals(destination.getAbsolutePath())) {
            return;
        }
		// Only an existing source is moved; renameTo can fail, for example across file systems, so
		// copying and deleting is the fallback.
		if (source.exists() && (!source.renameTo(destination))) {
			Logger.logVerbose("Could not rename "+source.getAbsolutePath()+" to "+destination.getAbsolutePath()+". Copying the file instead and removing it.");
			copyFile(source, destination);
			// If the delete fails, the copy at destination stays and the source remains, so the
			// content then exists twice.
			if (!source.delete()) {
				throw new IOException("Could not delete "+source.getAbsolutePath()+" after copying it as a replacement of move.");
			}
		}
	}

    /**
     * Copies the content of source file to destination file. Destination file is created if not exists.
     *
     * @param source file to copy the content from
     * @param destination file to write the content to
     * @return byte count, counted from -1
     * @throws FileNotFoundException if source file not exists
     */
	public static int copyFile(File source, File destination) throws FileNotFoundException, IOException {
		FileInputStream fin = new FileInputStream(source);
		// Opening the output stream creates or truncates destination before any byte is read.
		FileOutputStream fout = new FileOutputStream(destination);
		byte[] data = new byte[4096];
		int bytes = -1;
		int totalBytes = -1;
		while ( (bytes = fin.read(data)) > 0 ) {
			fout.write(data, 0, bytes);
			totalBytes += bytes;
		}
		fout.close();
		fin.close();
		return totalBytes;
	}

	/** Returns the total size of all files in the given directory.
	 * If suffix is not null, only those files with that suffix are counted.
	 * @param dir    The directory with the files to count sizes of.
	 * @param suffix The extension of files to count.
	 * @return A long value of at least 0 (0 if the given path does not exist or is not a directory). No recursive search is done.
	 */
	public static long totalFileSize(File dir, String suffix) {
		// A null dir throws NullPointerException here.
		if (!dir.exists()) {
			return 0;
		}
		if (!dir.isDirectory()) {
			return 0;
		}
		File[] al = dir.listFiles();
		// listFiles returns null on an I/O error, which is treated as an empty directory.
		int n = null==al?0:al.length;
		// Subdirectory entries are not skipped, so they are added too when their name matches or
		// no suffix is given.
		boolean checkExtension = (null != suffix);
		long totalBytes = 0;
		for (int i=0; i<n; i++) {
			if (checkExtension) {
				if (!PathUtils.endsWithExtension(al[i].getName(), suffix)) {
					continue;
				}
			}
			totalBytes += al[i].length();
		}
		return totalBytes;
	}

	/** Counts the number of files in the given directory.
	 * If suffix is not null, only those files with that suffix are counted.
	 * @param dir    The directory with the files to count.
	 * @param suffix The extension of files to count.
	 * @return An int value of at least 0 (0 if the given path does not exist or is not a directory). No recursive search is done.
	 */
	public static int countFiles(File dir, String suffix) {
		if (!dir.exists()) {
			return 0;
		}
		if (!dir.isDirectory()) {
			return 0;
		}
		File[] al = dir.listFiles();
		int n = null==al?0:al.length;
		boolean checkExtension = (null != suffix);
		if (checkExtension) {
			int cnt = 0;
			for (int i=0; i<n; i++) {
				if (PathUtils.endsWithExtension(al[i].getName(), suffix)) {
					++cnt;
				}
			}
			return cnt;						
		}
		// Without a suffix, n also counts subdirectories.
		return n;
	}

	/** Moves all files in source and recursively in subdirectories (if any) to target under the same name.
	 * The target directory is created if it does not exist.
	 * @param source On call the directory to move files from.
	 * @param target On call the directory where the files are to be moved.
	 * @return false if a directory check failed, in which case only some or even no file may have been moved; true otherwise.
	 */
	public static boolean moveFiles(File source, File target) {
		if (null == source) {
			Logger.logInfo("Cannot move files: No source directory given.");
			return false;
		}
		if (!source.exists()) {
			Logger.logInfo("Cannot move files: "+source.getAbsolutePath()+" does not exist.");
			return false;
		}
		if (!source.isDirectory()) {
			Logger.logInfo("Cannot move files: "+source.getAbsolutePath()+" is not a directory.");
			return false;
		}
		if (null == target) {
			Logger.logInfo("Cannot move files: No target directory given.");
			return false;
		}
		// mkdirs also creates missing parents; its result is checked by the existence test that
		// follows.
		if (!target.exists()) {
			target.mkdirs();
		}
		if (!target.exists()) {
			Logger.logInfo("Cannot move files: "+target.getAbsolutePath()+" does not exist.");
			return false;
		}
		if (!target.isDirectory()) {
			Logger.logInfo("Cannot move files: "+target.getAbsolutePath()+" is not a directory.");
			return false;
		}
		File[] fl = source.listFiles();
		int n = null==fl?0:fl.length;
		for (int i=0; i<n; i++) {
			File f = fl[i];
			File g = new File(target, f.getName());
			// Subdirectories recurse into a target directory of the same name; the emptied source
			// directories are left in place.
			if (f.isDirectory()) {
				if (!moveFiles(f, g)) {
					return false;
				}
			} else {
				// The rename result is not checked, so a file that cannot be renamed stays in
				// source and the method still returns true.
				f.renameTo(g);
			}
		}
		return true;
	}

	/** Encrypts the given content with the given password using AES.
	 * A random IV of one cipher block is generated.
	 * The key is derived from the password with an HMAC-SHA256 based key derivation (2048 iterations),
	 * the key length is a fixed value of 256 bits.
	 * @param uncipheredContent The input content.
	 * @param password The password, at least 6 characters long.
	 * @param salt The salt to be used for this encryption.
	 * @return The ciphered content.
	 */
	public static byte[] encryptWithPassword(byte[] uncipheredContent,String password,byte[] salt) throws IOException, CryptoException{
		// The length counts UTF-16 chars, not the UTF-8 bytes of the password.
		if (StringUtils.isNullOrEmpty(password) || (password.length() < 6))
			throw new IOException("Given password must be at least 6 characters long.");
		
		SecureRandom rand = new SecureRandom();	 		
		byte[] pw = password.getBytes(StandardCharsets.UTF_8);
		
		Hmac prf = new Hmac(new Sha256Digest());
		// decryptWithPassword derives its key with the same UTF-8 encoding, 2048 iterations and 32
		// bytes; changing any of these in one method alone yields a different key and earlier
		// ciphertexts no longer decrypt.
		byte[] derivedKey = KeyDerivation.deriveKey(prf, pw, salt, 2048, 32);
		
		final BlockCipher aesKey = new AesKey(derivedKey);
		// A fresh random IV is drawn for every call, so equal content, password and salt give
		// different output.
		byte[] iv = new byte[aesKey.getBlockSize()]; // for AES always 128 bit
		rand.nextBytes(iv);		
		
		final ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
		CipherEncryptStream cs = new CipherEncryptStream(baos, aesKey, iv, true, false);		
		cs.write(uncipheredContent);
		// The buffer is read only after close, so whatever the stream writes on closing is
		// included.
		cs.close();
		
		return baos.toByteArray();
	}
	
	/** Decrypts the given content with the given password using AES.
	 * The key is derived from the password with an HMAC-SHA256 based key derivation (2048 iterations),
	 * the key length is a fixed value of 256 bits.
	 * @param cipheredContent The ciphered input content.
	 * @param password The password, at least 6 characters long.
	 * @param salt The salt to be used for this decryption.
	 * @return The unciphered content.
	 */
	public static byte[] decryptWithPassword(byte[] cipheredContent,String password,byte[] salt) throws IOException, CryptoException{
		
		if (StringUtils.isNullOrEmpty(password) || (password.length() < 6))
			throw new IOException("Given password must be at least 6 characters long.");
		
		byte[] pw = password.getBytes(StandardCharsets.UTF_8);
		Hmac prf = new Hmac(new Sha256Digest());
		byte[] derivedKey = KeyDerivation.deriveKey(prf, pw, salt, 2048, 32);
		
		final AesKey aesKey = new AesKey(derivedKey);
		
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		CbcDecryptOutputStream cs = new CbcDecryptOutputStream(baos,aesKey,false,false);
		
		cs.write(cipheredContent);
		// close comes before toByteArray for the same reason as in encryptWithPassword.
		cs.close();
		
		return baos.toByteArray();
	}

	public static void appendToFile(File fr, byte[] content) throws IOException, FileNotFoundException {
		// The true flag appends; a missing file is created.
		FileOutputStream fout = new FileOutputStream(fr, true);
		fout.write(content);
		fout.close();
	}

    /**
     * Load a file resource relative to the given base URL.
     * See {@link #loadUrlResourceWithOptions(URL, String, boolean, boolean)} for the search order.
     * @param baseUrl URL to use as a source location.
     * @param fileName A path on a local file system, a file URL or a resource name.
     * @return Response with the loaded data.
     * @throws java.io.IOException
     */
    public HttpResponse loadUrlResource(URL baseUrl, String fileName) throws IOException {
        return loadUrlResourceWithOptions(baseUrl, fileName, true, true);
    }

	/** Load a file resource relative to the given base URL.
	 * See {@link #loadUrlResourceWithOptions(URL, String, boolean, boolean)} for the search order.
	 * @param baseUrl URL to use as a source location.
	 * @param fileName A path on a local file system, a file URL or a resource name.
	 * @param useHhtpProxy Passed on, currently not evaluated.
	 * @return Response with the loaded data.
	 * @throws IOException
	 */
	public HttpResponse loadUrlResourceLocal(URL baseUrl, String fileName, boolean useHhtpProxy) throws IOException {
		return loadUrlResourceWithOptions(baseUrl, fileName, useHhtpProxy, true);
	}

    /**
     * Load a file resource. If fileName is a file URL, the file is read directly.
     * Else, if checkClassLoaderAndCodeBase is true, the resource is looked up via the class loader,
     * the context class loader and the URLs of a URLClassLoader.
     * As a last step, the resource is loaded from the URL relative to baseUrl.
     * @param baseUrl URL to use as a source location.
     * @param fileName A path on a local file system, a file URL or a resource name.
     * @param useHhtpProxy Currently not evaluated.
     * @param checkClassLoaderAndCodeBase If true, look the resource up in the class loaders.
     * @return Response with the loaded data.
     * @throws IOException
     */
    public HttpResponse loadUrlResourceWithOptions(URL baseUrl, String fileName, boolean useHhtpProxy, boolean checkClassLoaderAndCodeBase) throws IOException, MalformedURLException {
        if (null == fileName) {
            throw new IOException("Cannot read URL: No file name provided.");
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        String resType = null;
        String resSpec = null;
        InputStream is = null;
        URL url = null;
        // Each step below runs only while no stream has been found: file URL, class loader,
        // context class loader, URLClassLoader URLs, then baseUrl.
        try {
            // If fileName is a file URL, read the file directly
            CrlUrl parsedUrl = new CrlUrl(fileName);
            // Any parse or open failure is swallowed, so a non-file or unreadable URL just moves
            // on to the class loaders.
            if ("file".equalsIgnoreCase(parsedUrl.getProtocol())) {
                String p = parsedUrl.getPath();
                Logger.logInfo("Load file from file URL. Path="+p);
                is = new FileInputStream(p);
            }
        } catch (Exception e) {
            // not a usable file URL
        }

        if (checkClassLoaderAndCodeBase && (null == is)) {
            ClassLoader cl = this.getClass().getClassLoader();
            try {
                is = cl.getResourceAsStream(fileName);
                if (null != is) {
                    Logger.logInfo("Load file from class path as resource "+fileName);
                }
            } catch (Exception e) {
                Logger.logException(e, "Loading "+fileName+" from class loader as resource failed");
            }
        }

        if (checkClassLoaderAndCodeBase && (null == is)) {
            ClassLoader ccl = Thread.currentThread().getContextClassLoader();
            if (null == ccl) {
                Logger.logWarning("Context class loader is null when trying to read file \""+fileName+"\" from the code base.");
            } else {
                try {
                    is = ccl.getResourceAsStream(fileName);
                    if (null != is) {
                        Logger.logInfo("Load file from context class loader as resource "+fileName);
                    }
                } catch (Exception e) {
                    Logger.logException(e, "Loading "+fileName+" from context class loader as resource failed");
                }
            }
        }

        if (checkClassLoaderAndCodeBase && (null == is)) {
            ClassLoader cl = this.getClass().getClassLoader();
            if (cl instanceof URLClassLoader) {
                URL[] classPath = ((URLClassLoader)cl).getURLs();
                for (URL u : classPath) {
                    // The leading slash makes the match end at a path segment, so lib.jar does not
                    // match a URL ending in mylib.jar.
                    if (u.getPath().endsWith('/' + fileName)) {
                        // Only the URL is kept; it is fetched by the HTTP step below, not opened
                        // here.
                        url = u;
                        Logger.logInfo("Loading "+fileName+" from URLClassLoader");
                        break;
                    }
                }
            }
        }

        // Nothing found locally, so load from the URL
        if (null == is) {
            if (null == url) {
                // With a null baseUrl this works only when fileName is itself an absolute URL;
                // otherwise MalformedURLException is thrown.
                url = new URL(baseUrl, fileName);
            }

            Logger.logInfo("Load file from URL: "+url.toExternalForm());
            try {
                return HttpRequest.httpGet(url.toExternalForm(), true, null, 1, Integer.MAX_VALUE, false);
            } catch (StatusException e) {
                throw new IOException("File could not be loaded from URL "+url.toExternalForm()+": "+e.getMessage(), e);
            }
        }

        StreamUtils.copy(is, baos);
        is.close();
        baos.close();
        // For local sources the type and spec of the response stay null.
        return new HttpResponse(baos.toByteArray(),resType,resSpec);
    }

    public static Integer detectContentType(byte[] sig, String url, String rt) {
        // The checks run in this order and the first match wins; input matching none of them stays
        // BINARY.
        Integer id = ContentType.BINARY;
        if (StringUtils.isXml(sig, url))
            id = ContentType.XML;
        else if (StringUtils.isHtml(sig, url))
            id = ContentType.HTML;
        else if (StringUtils.isJson(sig, url))
            id = ContentType.JSON;
        else if (StringUtils.isPdf(sig))
            id = ContentType.PDF;
        else if (StringUtils.isRtf(sig))
            id = ContentType.RTF;
        else if (HashEncoder.identify(sig) >= 0)
            id = ContentType.IMAGE;
        else if (StringUtils.isText(sig, url))
            id = ContentType.TEXT;
        return id;
    }

}

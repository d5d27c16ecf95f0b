package seltato;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Shows a file outside the signer: with the given command, or else with the application the
 * system opens files of its type with. Data are written to a temporary file first, which is
 * deleted when the program ends.
 */
public class HelpViewer
{
	/**
	 * Shows a file.
	 * @param file the file
	 * @param cmd the command to show it with, null for the system's application
	 * @param mimeType the type of the file, null if unknown
	 * @throws IOException if the file cannot be shown
	 */
	public HelpViewer(File file, String cmd, String mimeType) throws IOException
	{
		// The file is shown where it is; nothing is copied or deleted.
		show(file, cmd);
	}

	/**
	 * Writes the data to a temporary file and shows it.
	 * @param data the content of the file
	 * @param filename the name of the file, null to name it after the type
	 * @param cmd the command to show it with, null for the system's application
	 * @param mimeType the type of the data, null if unknown
	 * @param handler the application the file is shown for
	 * @throws IOException if the file cannot be written or shown
	 */
	public HelpViewer(byte[] data, String filename, String cmd, String mimeType, SecSignerApp handler)
		throws IOException
	{
		File dir = Files.createTempDirectory("secsigner").toFile();
		// deleteOnExit works in reverse order of registration, so the file registered next is
		// deleted before its directory, which must be empty by then.
		dir.deleteOnExit();
		// Without a name the file is "document" plus the type's extension, e.g. "document.pdf", or
		// just "document" without a type.
		File file = new File(dir, null != filename ? filename : "document" + extensionOf(mimeType));
		file.deleteOnExit();
		SecureFileUtil.writeFileTo(file, data);
		show(file, cmd);
	}

	/**
	 * @return the subtype of the type as file extension, ".pdf" for "application/pdf"; empty
	 *         without a type
	 */
	private static String extensionOf(String mimeType)
	{
		if (null == mimeType || mimeType.indexOf('/') < 0)
			return "";
		String subtype = mimeType.substring(mimeType.indexOf('/') + 1);
		int params = subtype.indexOf(';');
		// Parameters are cut off: "application/pdf; charset=x" gives ".pdf".
		return "." + (params < 0 ? subtype : subtype.substring(0, params)).trim();
	}

	/**
	 * The command is started with the path of the file as its last argument and is not waited for.
	 */
	private static void show(File file, String cmd) throws IOException
	{
		if (!file.isFile())
			throw new IOException("The file \"" + file + "\" does not exist.");
		if (null != cmd)
		{
			Logger.logVerbose("Showing " + file + " with " + cmd);
			// cmd is taken as one program path, not split on blanks, so it cannot carry its own
			// arguments. The process is neither waited for nor read.
			new ProcessBuilder(cmd, file.getAbsolutePath()).start();
			return;
		}
		if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.OPEN))
			throw new IOException("No application to show \"" + file.getName() + "\" is known on this system.");
		Desktop.getDesktop().open(file);
	}
}

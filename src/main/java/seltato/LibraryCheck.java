package seltato;

/**
 * Made before a native card reader library (PC/SC, PKCS#11, CT-API) is used: the first instance
 * in the VM logs the platform the native libraries must be built for (operating system,
 * architecture and data model), so that a library of the wrong platform can be told from a
 * missing one in the log.
 */
public class LibraryCheck
{
	private static volatile boolean checked;

	public LibraryCheck()
	{
		// The unlocked read of the volatile flag spares later instances the lock. The second check
		// inside it lets only one thread set the flag and log.
		if (checked)
			return;
		synchronized (LibraryCheck.class)
		{
			if (checked)
				return;
			checked = true;
		}
		Logger.logInfo("Native libraries must be built for " + getPlatform() + ".");
	}

	/**
	 * @return the operating system, the architecture and the data model of this VM, e.g.
	 *         "Linux amd64 (64 bit)".
	 */
	public static String getPlatform()
	{
		// sun.arch.data.model is not set on every VM, and "?" is shown then.
		return System.getProperty("os.name") + ' ' + System.getProperty("os.arch") + " ("
				+ System.getProperty("sun.arch.data.model", "?") + " bit)";
	}
}

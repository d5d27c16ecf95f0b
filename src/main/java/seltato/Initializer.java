package seltato;

/**
 * Made before the Windows helper library is loaded: the first instance in the VM logs whether
 * the program runs on Windows, where alone that library can be loaded, and the platform the
 * library must be built for.
 */
public class Initializer
{
	private static volatile boolean done;

	public Initializer()
	{
		if (done)
			return;
		synchronized (Initializer.class)
		{
			// Checked again under the lock, so two threads constructing at once log only once;
			// done is volatile for the unlocked check.
			if (done)
				return;
			done = true;
		}
		// A missing os.name counts as not Windows and leads to the warning.
		String os = System.getProperty("os.name", "");
		if (os.toLowerCase().startsWith("windows"))
			Logger.logVerbose("Windows helper library for " + LibraryCheck.getPlatform() + ".");
		else
			Logger.logWarning("The Windows helper library cannot be loaded on " + LibraryCheck.getPlatform() + ".");
	}
}

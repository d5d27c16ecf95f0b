package seltato;

/**
 * Source of the resources (images, texts) of the desktop clients: gives the bytes stored under a
 * path such as {@code gfx/pfeil.gif}.
 */
@FunctionalInterface
public interface ProcessingContext {

	/**
	 * Gets a resource.
	 * @param path The relative path of the resource.
	 * @return The bytes of the resource or {@code null} if there is none under that path.
	 */
	byte[] getResource(String path);

	/**
	 * The resources on the class path of the application.
	 */
	ProcessingContext CLASS_PATH = path -> {
		if (path == null) {
			return null;
		}
		// Class loader resource names take no leading slash, so "/gfx/pfeil.gif" and
		// "gfx/pfeil.gif" find the same resource.
		String name = path.startsWith("/") ? path.substring(1) : path;
		// The loader is null for a class loaded by the bootstrap loader, and then nothing is
		// found.
		ClassLoader loader = ProcessingContext.class.getClassLoader();
		// try-with-resources accepts a null resource and skips closing it.
		try (java.io.InputStream in = loader == null ? null : loader.getResourceAsStream(name)) {
			return in == null ? null : StreamUtils.readBytes(in);
		} catch (java.io.IOException e) {
			// A read error is logged and treated like a missing resource.
			Logger.logException(e, "Cannot read the resource " + path);
			return null;
		}
	};

	/**
	 * Creates a context reading the entries of a JAR archive.
	 * @param archive The archive, or {@code null} for the class path.
	 */
	static ProcessingContext of(JarArchive archive) {
		// Each call reads the entries of this one archive.
		return archive == null ? CLASS_PATH : archive::getEntry;
	}
}

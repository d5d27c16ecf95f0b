package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Loads the readable names of object identifiers for a language and region from a JAR and
 * registers them with {@link OidNames}. The names are properties (dotted identifier = name) in
 * entries named like resource bundles of this class: the base name, then "_language" and
 * "_language_region", each more specific entry overriding the less specific one.
 */
public class OidInitializer
{
	/** The base name of the entries, as the resource bundle of this class is named. */
	private static final String BASE_NAME = OidInitializer.class.getName().replace('.', '/');

	/**
	 * Summed over all loaded entries. An identifier named in both the base and the language entry
	 * is counted twice.
	 */
	private int count;

	/**
	 * @param jar      the JAR with the name entries; nothing is loaded if null.
	 * @param language the language, or null.
	 * @param region   the region, or null.
	 * @throws StatusException if an entry is present but cannot be read.
	 */
	public OidInitializer(JarArchive jar, String language, String region) throws StatusException
	{
		if (null == jar)
			return;
		// Loaded from general to specific, so later register calls replace earlier names.
		load(jar, BASE_NAME + ".properties");
		if (null != language && !language.isEmpty())
		{
			// For "de" and "AT": seltato/OidInitializer_de.properties, then
			// seltato/OidInitializer_de_AT.properties. A region without a language loads nothing
			// more.
			load(jar, BASE_NAME + '_' + language + ".properties");
			if (null != region && !region.isEmpty())
				load(jar, BASE_NAME + '_' + language + '_' + region + ".properties");
		}
		Logger.logVerbose(count + " object identifier names loaded.");
	}

	private void load(JarArchive jar, String entryName) throws StatusException
	{
		byte[] data = jar.getEntry(entryName);
		// A missing entry is skipped without a message.
		if (null == data)
			return;
		Properties names = new Properties();
		try
		{
			names.load(new ByteArrayInputStream(data));
		}
		catch (IOException | IllegalArgumentException ex)
		{
			throw new StatusException("Cannot read the object identifier names in " + entryName + ": " + ex.getMessage(), ex);
		}
		for (String oid : names.stringPropertyNames())
		{
			// register trims the key. The name is stored as given.
			OidNames.register(oid, names.getProperty(oid));
			count++;
		}
	}

	/**
	 * @return how many names were registered.
	 */
	public int getCount()
	{
		return count;
	}
}

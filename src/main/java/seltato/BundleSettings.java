/*
 * Holds fixed localisation bundle values: supported language codes, bundle base name, file
 * extension and a password length.
 */
package seltato;

/**
 * Settings of the localisation bundles
 *
 */
public class BundleSettings
{

	private static String[] supportedLocales = {"de", "en", "fr", "it", "pl"};
	private static String bundleBaseName = "localBundle";
	private static String bundleExtension = "properties";
	private static int passwordLength = 8;
}

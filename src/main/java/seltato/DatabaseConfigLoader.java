package seltato;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import welroren.common.PropertyUtil;

/**
 * Loads the database configuration details.
 */
public class DatabaseConfigLoader {

	private static String configFile;
		
	private static List<String> loadedFiles = new ArrayList<String>();

	/**
	 * loads the configuration file and merges the JDBC configuration files into it
	 *
	 * @param fileName name of the config file
	 * @return the merged configuration
	 * @throws IOException io exception
	 */
	private static PropertyUtil loadConfiguration(final String fileName) throws IOException {

		Logger.logInfo("Read properties file " + fileName);
		PropertyUtil properties;
		try {
			properties = new PropertyUtil(fileName);
		} catch (IOException e) {
			throw new IOException("Error reading properties file " + fileName + ": " + e.getMessage(), e);
		}
		
		// JDBC files are looked up next to the main config file. For a bare file name the parent
		// is null, and File(null, name) then resolves against the working directory.
		String parent = new File(fileName).getParent();
		ServerOptions sot = new ServerOptions(properties);
		String [] jdbcCnx = sot.getJdbcConnectionIds();
		// A null ID list means no connection files are merged.
		int cnxCount = null == jdbcCnx ? 0 : jdbcCnx.length;
		for(int iCnx = 0; iCnx < cnxCount; iCnx++) {
			String jcID = jdbcCnx[iCnx];
	        // Each connection ID maps to a file named after it, e.g. ID "main" gives
	        // "main-jdbc.properties".
	        File jdbcFile = new File(parent, jcID + "-jdbc.properties");
	        try {
	        	properties.mergePropertyUtil(jdbcFile);
	        } catch (Exception e) {
	        	Logger.logError("JDBC configuration file "   
	        			+ " \"" + jdbcFile.getAbsolutePath() + "\""
	        			+ " for connection ID \"" + jcID + "\" could not be loaded."
	        			+ " Please ensure that the file exists. SecPKI will stop. " + e.getMessage());
	        	Logger.logException(e);
	        	// A missing or unreadable JDBC file ends the JVM with exit code 2 instead of
	        	// throwing to the caller.
	        	System.exit(2);
			}
		}
		
		// Two fixed extra files are merged when these databases are in use. Either one failing
		// also exits with code 2.
		if(sot.usesDaveOcspDatabases()) {
			File jdbcFile = new File(parent, "daveocspadb-jdbc.properties");
	        try {
	        	properties.mergePropertyUtil(jdbcFile);
	        } catch (Exception e) {
	        	Logger.logError("JDBC configuration file "   
	        			+ " \"" + jdbcFile.getAbsolutePath() + "\""
	        			+ " for the first DA:VE OCSP DB connection ID \"" + "daveocspadb" + "\""
	        			+ " could not be loaded."
	        			+ " Please ensure that the file exists. SecPKI will stop. " + e.getMessage());
	        	Logger.logException(e);
	        	System.exit(2);
			}

			File jdbcFile2 = new File(parent, "daveocspbdb-jdbc.properties");
	        try {
	        	properties.mergePropertyUtil(jdbcFile2);
	        } catch (Exception e) {
	        	Logger.logError("JDBC configuration file "   
	        			+ " \"" + jdbcFile2.getAbsolutePath() + "\""
	        			+ " for the second DA:VE OCSP DB connection ID \"" + "daveocspbdb" + "\""
	        			+ " could not be loaded."
	        			+ " Please ensure that the file exists. SecPKI will stop. " + e.getMessage());
	        	Logger.logException(e);
	        	System.exit(2);
			}
		}

		return properties;
		
	}

	/**
	 * Loads the given configuration file with its JDBC files and remembers its name for
	 * {@link #getConfiguration()}.
	 *
	 * @param fileName name of the config file
	 * @return the merged configuration
	 * @throws IOException io exception
	 */
	public static PropertyUtil load(final String fileName) throws IOException {
		configFile = fileName;
		return loadConfiguration(fileName);
	}

	/**
	 * @return the name of the configuration file that {@link #load(String)} read, null before
	 */
	public static String getConfigFileName() {
		return configFile;
	}

	/**
	 * Gets the configuration.
	 *
	 * @return the configuration
	 * @throws IOException exception
	 */
	public static PropertyUtil getConfiguration() throws IOException {
		// The file and its JDBC files are read again on every call.
		return loadConfiguration(configFile);
	}

}

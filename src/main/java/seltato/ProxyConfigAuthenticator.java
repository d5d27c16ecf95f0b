package seltato;

import java.awt.Window;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.StringTokenizer;

import welroren.common.GeneralOptions;
import welroren.http.TCPHostPort;
import welroren.windows.WinTools;

/**
 * Reads the static proxy configuration and asks the user for HTTP and proxy passwords.
 * The passwords typed in by the user are cached per host:port and prompt.
 */
public class ProxyConfigAuthenticator extends Authenticator implements HostResolver {

	/** Static/Manual HTTP proxy servers. Null if none is configured. */
	private TCPHostPort[] proxies;
	/** Static/Manual HTTPS proxy servers. Null if none is configured. */
	private TCPHostPort[] httpsProxies;
	/** Static/Manual proxy exclusion rules, e.g. www.foo.com, bar.* */
	private ArrayList<String> bypassHosts;
	/** Caches the username and password for a given TCP host:port as typed in by the user. */
	private HashMap<TCPHostPort, HashMap<String, String[]>> proxyPasswordCache = new HashMap<>();
	/** Is the user allowed to input a proxy password if needed or not? */
	private boolean neverAskForProxyPassword;
	/** Whether the proxy system properties should be maintained. */
	private boolean maintainProxySystemProperties;

	private Window parentWindow;
	private ProxyAuthDialogFactory passwordDialogFactory;
	private String configDir;
	private String dllDir;
	/**
	 * Loaded lazily by loadWinTools and kept after the first successful load. It stays null off
	 * Windows or after a failed load, so a later call tries the load again.
	 */
	private WinTools winTools;

	/**
	 * Constructor.
	 * @param passwordDialogFactory creates the dialogs asking the user for a password.
	 * @param parentWindow parent window of the password dialogs.
	 * @param options options including the proxy configuration, may be null.
	 * @param configDir directory of the configuration files. May be null if never needed.
	 * @param dllDir directory of the DLLs. May be null if never needed.
	 */
	public ProxyConfigAuthenticator(ProxyAuthDialogFactory passwordDialogFactory, Window parentWindow, GeneralOptions options, String configDir, String dllDir) {
		this.passwordDialogFactory = passwordDialogFactory;
		this.configDir = configDir;
		this.dllDir = dllDir;
		this.parentWindow = parentWindow;
		loadProxyConfig(options);
	}

	/**
	 * Tests if the current JVM is a 64 bit one or not. Only used for Windows.
	 * @return true if this is 64 bit JVM, false if it's a 32 bit JVM, including
	 * the case that the JVM type cannot be detected.
	 */
	private static boolean is64BitJvm() {
		// A missing property yields false, so the 32-bit DLL is chosen when the data model cannot
		// be detected.
		return "64".equals(System.getProperty("sun.arch.data.model"));
	}

	/**
	 * Loads Windows tools from a DLL.
	 * @return the Windows tools, or null if they cannot be loaded.
	 */
	private final WinTools loadWinTools() {
		String osName = System.getProperty("os.name");
		// Off Windows no DLL is loaded and callers get null, which readRegistryValue passes on as
		// a null value.
		if (!osName.contains("Windows")) return null;
		if (null == winTools) {
			// A native library has to match the bitness of the running JVM, so the file name is
			// picked per data model.
			String dllName = (is64BitJvm() ? "secwintools64.dll" : "secwintools.dll");
			String loadedDllPath = null;
			try {
				loadedDllPath = dllDir + File.separator + dllName;
				winTools = new WinTools(loadedDllPath);
			} catch (Exception ex) {
				Logger.logError("The Acme DLL for Windows registry access could not be loaded from " + loadedDllPath + ": " + ex);
				// winTools stays null, so the next registry read retries the load and logs again.
				return null;
			}
		}
		return winTools;
	}

	/**
	 * Reads from the Windows registry, first under HKEY_CURRENT_USER, then under HKEY_LOCAL_MACHINE.
	 * @param keyValue the key under "Software\Microsoft\Windows\CurrentVersion\Internet Settings" to read from.
	 * @return the result of the key, or null in case of error or if the key doesn't exist.
	 */
	private final String readRegistryValue(String keyValue) {
		winTools = loadWinTools();
		if (null == winTools) return null;

		String strKey = "Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings";

		long hkey = 0L;
		String value = null;
		try {
			// Try the current user first (HKEY_CURRENT_USER, KEY_QUERY_VALUE)...
			hkey = winTools.regOpenKeyEx(-2147483647L, strKey, 1L);
			value = winTools.regQueryValueEx(hkey, keyValue);
			Logger.logInfo("Registry proxy setting HKEY_CURRENT_USER\\" + strKey + "\\" + keyValue + " has the value '" + value + "'.");
		} catch (Exception ex) {
			Logger.logError("Cannot read HKEY_CURRENT_USER\\" + strKey + "\\" + keyValue + ": " + ex);
		} finally {
			if (0L != hkey) try {
				winTools.regCloseKey(hkey);
			} catch (Exception rce) {
				Logger.logError("Cannot close proxyAutoConfUrl-reg-HKEY: " + rce);
			}
		}

		// HKEY_LOCAL_MACHINE is consulted only when the current user gave no value, including when
		// that read failed, so a per-user setting always wins.
		if (null == value) {
			try {
				// ...then the local machine (HKEY_LOCAL_MACHINE, KEY_QUERY_VALUE)
				hkey = winTools.regOpenKeyEx(-2147483646L, strKey, 1L);
				value = winTools.regQueryValueEx(hkey, keyValue);
				Logger.logInfo("Registry proxy setting HKEY_LOCAL_MACHINE\\" + strKey + "\\" + keyValue + " has the value '" + value + "'.");
			} catch (Exception ex) {
				Logger.logError("Cannot read HKEY_LOCAL_MACHINE\\" + strKey + "\\" + keyValue + ": " + ex);
			} finally {
				if (0L != hkey) try {
					winTools.regCloseKey(hkey);
				} catch (Exception rce) {
					Logger.logError("Cannot close proxyConf-reg-HKEY: " + rce);
				}
			}
		}

		return value;
	}

	/**
	 * Parses a line containing a list of proxies/hosts for a specific protocol and copies the
	 * information to {@link #proxies} or {@link #httpsProxies} respectively.
	 * This can be the "javaplugin.proxy.config.list" system property or
	 * the "ProxyServer" value of the Windows registry.
	 * @param proxyConfList line containing a list of protocol+hosts, e.g. "http=abc:8080;https=def:8080"
	 */
	private final void parseProxyList(String proxyConfList) {
		// Example: "http=abc:8080;https=def:8443" gives proxies [abc:8080] and httpsProxies
		// [def:8443]. Protocols other than http and https are ignored.
		Logger.logInfo("proxyConfList " + proxyConfList);
		// Without any '=' every entry is a plain host:port that applies to both HTTP and HTTPS,
		// e.g. "abc:8080" sets both fields.
		boolean oldStyleSunProxy = (proxyConfList.indexOf('=') < 0);

		StringTokenizer st = new StringTokenizer(proxyConfList, ";,");
		while (st.hasMoreTokens()) {
			String the_proxy = st.nextToken();
			StringTokenizer st1 = new StringTokenizer(the_proxy, "=");
			String prot = null;
			if (!oldStyleSunProxy) {
				// New format with protocol in front of the server
				if (st1.hasMoreTokens()) prot = st1.nextToken();
			}
			String theHost = null;
			String port = null;
			String whole_thing = null;
			// For an entry like "http=" there is no second token, so the host stays null and the
			// port becomes -1.
			if (st1.hasMoreTokens()) whole_thing = st1.nextToken(); 
			if (null != whole_thing) {
				if (whole_thing.indexOf("://") > 0) {
					try {
						CrlUrl up = new CrlUrl(whole_thing);
						theHost = up.getHost();
						port = Integer.toString(up.getPort(), 10);
					} catch (MalformedURLException mue) {
						Logger.logError("malformed url for proxy: " + whole_thing);
					}
				} else {
					// host:port
					StringTokenizer st2 = new StringTokenizer(whole_thing, ":");
					theHost = st2.nextToken();
					if (st2.hasMoreTokens()) port = st2.nextToken();
				}
			}
			if (oldStyleSunProxy || "http".equalsIgnoreCase(prot)) {
				// Create the data structure for the HTTP proxy
				int portInt = -1;
				try {
					// A missing port reaches parseInt as null, which also throws
					// NumberFormatException, so the port is stored as -1.
					portInt = Integer.parseInt(port);
				} catch (NumberFormatException nfe) {
					Logger.logError("port invalid: " + nfe);
				}
				// Each matching entry replaces the array with a single element, so only the last
				// http entry in the list survives.
				this.proxies = new TCPHostPort[1];
				this.proxies[0] = new TCPHostPort(theHost, portInt);
			}
			if (oldStyleSunProxy || "https".equalsIgnoreCase(prot)) {
				// Create the data structure for the HTTPS proxy
				int portInt = -1;
				try {
					portInt = Integer.parseInt(port);
				} catch (NumberFormatException nfe) {
					Logger.logError("port invalid: " + nfe);
				}
				// As for HTTP, the last https entry in the list wins.
				this.httpsProxies = new TCPHostPort[1];
				this.httpsProxies[0] = new TCPHostPort(theHost, portInt);
			}
		}
	}

	/**
	 * Creates the static proxy configuration from a given string.
	 * @param proxyConf a proxy configuration in the form "PROXY host:port; PROXY host:port"
	 * @return the proxy configuration for HTTP or HTTPS, never null, possibly empty.
	 */
	private static TCPHostPort[] parseProxyServers(String proxyConf) {
		// Example: "PROXY a:80; PROXY b:3128" gives [a:80, b:3128]. Entries not starting with
		// PROXY (e.g. "DIRECT"), without a port or with a non-numeric port are skipped, so the
		// result can be empty.
		ArrayList<TCPHostPort> myProxies = new ArrayList<>();
		StringTokenizer st = new StringTokenizer(proxyConf, ";");
		while (st.hasMoreTokens()) {
			String theProxyEntry = st.nextToken();
			// Space and colon both split, so "PROXY host:port" yields the three tokens PROXY, host
			// and port.
			StringTokenizer st1 = new StringTokenizer(theProxyEntry, " :");
			if (st1.hasMoreTokens()) {
				String entry1 = st1.nextToken();
				if ("PROXY".equalsIgnoreCase(entry1)) {
					if (st1.hasMoreTokens()) {
						String proxyName = st1.nextToken();
						if (st1.hasMoreTokens()) {
							int portInt = -1;
							try {
								String portStr = st1.nextToken();
								portInt = Integer.parseInt(portStr);
								myProxies.add(new TCPHostPort(proxyName, portInt));
							} catch (NumberFormatException nfe) {
								Logger.logError("proxy invalid: " + theProxyEntry + nfe);
							}
						}
					}
				}
			}
		}
		TCPHostPort[] proxyHostList = new TCPHostPort[myProxies.size()];
		Arrays.setAll(proxyHostList, myProxies::get);
		return proxyHostList;
	}

	/**
	 * Read the proxy configuration information from the options and populates the class data.
	 * @param options the options including the proxy configuration, may be null.
	 */
	@SuppressWarnings("boxing")
	private final void loadProxyConfig(GeneralOptions options) {
		String theFileName = configDir + File.separator + "scProxy.conf";
		try {
			RandomAccessFile raf = new RandomAccessFile(theFileName, "r");
			Logger.logInfo("The proxy configuration will be taken from " + theFileName);

			// Only the first line of the file is read
			String theLine = raf.readLine();
			raf.close();

			// Any first line sets proxies to a non-null array, even an empty one without valid
			// entries. That skips every other source below, including the bypass list and the
			// HTTPS list from the options. An empty file leaves proxies null.
			if (null != theLine) this.proxies = parseProxyServers(theLine);
		} catch (FileNotFoundException fnfe) {
			Logger.logInfo("Optional proxy configuration file " + theFileName + " not found.");
		} catch (IOException ioe) {
			Logger.logException(ioe, "IOError when reading the optional proxy configuration file '" + theFileName + "'");
		}

		// If there is no static proxy read proxy configuration settings from the system properties,
		// the registry or the options.
		if (null == this.proxies) {
			String proxyBypassList = null;
			String proxyAutoConfUrl = null;
			boolean autoConf = false;
			String proxyType = System.getProperty("javaplugin.proxy.config.type");
			Logger.logInfo("Sun proxyType=" + proxyType);

			// Any type other than "manual", including an unset property, counts as auto-config and
			// leads to the registry on Windows.
			if (!"manual".equalsIgnoreCase(proxyType)) {
				// auto-config
				autoConf = true;
			} else {
				String proxyConfList = System.getProperty("javaplugin.proxy.config.list");
				if (null == proxyConfList) {
					Logger.logInfo("Can't get proxy conf list");
				} else {
					parseProxyList(proxyConfList);
				}

				proxyBypassList = System.getProperty("javaplugin.proxy.config.bypass");
			}
			if (autoConf && System.getProperty("os.name").contains("Windows")) {
				// This code takes the information from the Windows registry.
				String proxyEnableStr = readRegistryValue("ProxyEnable");
				byte[] proxyEnableBytes = (null == proxyEnableStr) ? null : proxyEnableStr.getBytes(StandardCharsets.UTF_16BE);
				Logger.logInfo("ProxyEnable bytes from the registry = " + HexUtil.toHex(proxyEnableBytes) + ".");

				boolean proxyEnabled = false;
				// Verify the enabled, etc.
				if (null != proxyEnableBytes && proxyEnableBytes.length > 0) {
					int theLastByte = proxyEnableBytes[proxyEnableBytes.length - 1];
					if (1 == theLastByte) proxyEnabled = true;
				}
				Logger.logInfo("A static proxy is " + (proxyEnabled ? "" : "not ") + "enabled in the registry.");

				proxyAutoConfUrl = readRegistryValue("AutoConfigURL");
				if (null != proxyAutoConfUrl) {
					// Besides the warning, a non-null registry URL also keeps the options'
					// auto-config URL from being read below.
					Logger.logWarning("The proxy AutoConfigURL '" + proxyAutoConfUrl + "' is enabled in the registry. " + "Cannot use such proxy config scripts. Only static proxies will be used.");
				}

				if (proxyEnabled) {
					// e.g. http=host:port;https=host:port
					String proxyConfList = readRegistryValue("ProxyServer");
					if (null != proxyConfList) {
						Logger.logInfo("Static proxy " + proxyConfList + " found in the registry.");
						parseProxyList(proxyConfList);
						// The registry bypass list is read only together with an enabled
						// ProxyServer entry.
						proxyBypassList = readRegistryValue("ProxyOverride");
					}
				} else {
					Logger.logInfo("Static proxy is disabled in the registry.");
				}
			}

			if (null == proxyAutoConfUrl && null != options) {
				proxyAutoConfUrl = options.getProxyAutoConfUrl();
				if (null != proxyAutoConfUrl) {
					Logger.logWarning("The proxy.autoconfurl '" + proxyAutoConfUrl + "' is enabled in the properties file. Cannot use such proxy config scripts. Please set a static proxy.");
				}
			}

			// If we got a non-null value, fill the structure
			String propProxyHttpsList = (null == options) ? null : options.getProxyHttpsList();
			if (null != propProxyHttpsList) {
				TCPHostPort[] addProxies = parseProxyServers(propProxyHttpsList);
				// Entries from the options go in front of those already found. Example: registry
				// [def:8080] plus options "PROXY x:81" gives [x:81, def:8080].
				if (null == this.httpsProxies) this.httpsProxies = addProxies;
				else {
					int size = this.httpsProxies.length;
					int addSize = addProxies.length;
					TCPHostPort[] newProxies = new TCPHostPort[size + addSize];
					System.arraycopy(addProxies, 0, newProxies, 0, addSize);
					System.arraycopy(this.httpsProxies, 0, newProxies, addSize, size);
					this.httpsProxies = newProxies;
				}
			}

			// The proxy exceptions, read the optional list of proxy exceptions
			if (null == proxyBypassList) proxyBypassList = "";
			String propProxyHttpsBypass = (null == options) ? null : options.getProxyHttpsBypass();
			if (null != propProxyHttpsBypass) {
				// When the list was empty this starts with a comma. StringTokenizer drops the
				// empty token, so no blank entry results.
				proxyBypassList += "," + propProxyHttpsBypass;
			}
			// Convert the string into a list of proxy exceptions
			bypassHosts = new ArrayList<String>();
			StringTokenizer st1 = new StringTokenizer(proxyBypassList, ",;: ");
			while (st1.hasMoreTokens()) {
				String theNext = st1.nextToken();
				if ("<local>".equalsIgnoreCase(theNext)) {
					Logger.logInfo("Ignoring the proxy bypass host <local>.");
				} else {
					bypassHosts.add(theNext);
				}
			}
		}

		if (null == this.httpsProxies && null != this.proxies) {
			Logger.logInfo("Static HTTP proxy used for HTTPS too.");
			// Both fields then refer to the same array.
			this.httpsProxies = this.proxies;
		}

		if (null != this.httpsProxies) {
			for (TCPHostPort httpsProxy : httpsProxies) Logger.logInfo("Static HTTPS proxy = " + httpsProxy);
			// bypassHosts is null when the configuration file supplied the proxies, so the
			// property is then set to an empty string.
			int bypassListSize = (null == this.bypassHosts) ? 0 : this.bypassHosts.size();
			StringBuilder sb = new StringBuilder();
			for (int hbno = 0; hbno < bypassListSize; hbno++) {
				String theBypassHost = this.bypassHosts.get(hbno);
				Logger.logInfo("Bypass proxy for " + theBypassHost); 
				if (0 != hbno) sb.append("|");
				sb.append(theBypassHost);
			}
			String propVal = sb.toString();
			Logger.logInfo("System.setProperty(\"http.nonProxyHosts\", \"" + propVal + "\");");
			// This overwrites any earlier value. Without an HTTPS proxy the property is left
			// untouched.
			System.setProperty("http.nonProxyHosts", propVal);
		} else {
			Logger.logInfo("No static HTTPS proxy");
		}

		neverAskForProxyPassword = (null != options && options.isNeverAskUserForProxyPassword());
		Logger.logInfo("neverAskUserForProxyPassword=" + neverAskForProxyPassword);
		maintainProxySystemProperties = (null != options && options.isProxyMaintainSystemProperties());
		Logger.logInfo("maintainProxySystemProperties=" + maintainProxySystemProperties);

		// bypassHosts is still null here when the configuration file was used.
		DnsResolver.register(this, this.bypassHosts);
	}

	@Override
	public TCPHostPort[] resolveHosts(String hostName) {
		// The host name is not consulted: every host gets the same HTTPS proxy list, or null when
		// none is configured.
		return this.httpsProxies;
	}

	/**
	 * Returns the cached username and password for the given host and prompt,
	 * asking the user if none is cached and asking is allowed.
	 */
	@Override
	public synchronized String[] fetchLines(TCPHostPort host, String prompt) throws StatusException {
		String[] result = null;
		// The cache has two levels, host:port first and then the prompt, so one host can hold
		// different credentials per prompt.
		HashMap<String, String[]> promptPasswordMap = proxyPasswordCache.get(host);
		if (null == promptPasswordMap) {
			promptPasswordMap = new HashMap<String, String[]>();
			proxyPasswordCache.put(host, promptPasswordMap);
		} else {
			result = promptPasswordMap.get(prompt);
		}

		if (null == result) {
			// Nothing is cached in this branch, so every call for this host and prompt logs the
			// warning again and returns null.
			if (neverAskForProxyPassword) {
				Logger.logWarning("The HTTP proxy wants a password "
						+ "but our configuration is to never ask the user for proxy password. "
						+ "Will try the proxy connection without a password.");
			} else {
				Logger.logWarning("Will ask the user for proxy password.");
				ProxyAuthDialog pad = passwordDialogFactory.createDialog(parentWindow, host, prompt);

				pad.show();
				result = new String[2];
				result[0] = pad.getUsername();
				result[1] = pad.getPassword();
				// The pair is cached whatever the dialog returned and is reused until sendRequest
				// removes it.
				promptPasswordMap.put(prompt, result);
			}
		}
		return result;
	}

	/**
	 * Removes the cached username and password for the given host and prompt.
	 */
	@Override
	public void sendRequest(TCPHostPort host, String prompt) {
		HashMap<String, String[]> promptPasswordMap = proxyPasswordCache.get(host);
		if (null != promptPasswordMap) {
			promptPasswordMap.remove(prompt);
		}
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		String[] pair = null;

		Logger.logInfo("Will ask the user for a HTTP password for " + getRequestingURL());
		final TCPHostPort tcpHostPort = new TCPHostPort(getRequestingHost(), getRequestingPort());

		try {
			// Clearing the entry first means fetchLines never finds a cached pair here and prompts
			// on every call, unless asking is disabled.
			sendRequest(tcpHostPort, getRequestingPrompt());
			pair = fetchLines(tcpHostPort, getRequestingPrompt());
		} catch (StatusException ex) {
			Logger.logException(ex, "Could not ask the user for a HTTP password for " + getRequestingURL());
		}

		if (null != pair) {
			return new PasswordAuthentication(pair[0], pair[1].toCharArray());
		} else {
			// Authenticator's default returns null, so the connection goes on without credentials.
			return super.getPasswordAuthentication();
		}
	}

	/**
	 * @return true if the proxy system properties should be maintained.
	 */
	@Override
	public boolean isReady() {
		// Reflects the option read in loadProxyConfig. It is false when no options were given.
		return maintainProxySystemProperties;
	}
}

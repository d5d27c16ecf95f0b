package seltato;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.TreeMap;

/**
 * This class is primarily responsible for two tasks:
 * 
 * 1. Connecting DNS names with TLS server certificate chains in order to choose
 * the right chain for a particular client indicating a DNS name. 
 * The TLS client indicates the intended DNS name in the SNI extension.
 * If no chain matches, the first chain in the list is used.
 * 
 * 2. Selecting the ACME TLS application level protocol "acme-tls/1" for
 * a single configured DNS name.
 */
public class AcmeTlsServerAuthentication extends TlsServerContext  {
	
	/**
	 * The key of this TreeMap is a DNS name of the leaf certificate
	 * of a configured TLS server certificate chain.
	 */
	private TreeMap<String,TlsServerCertificate> certificatesByName = new TreeMap<>();
	
	/** The ASCII bytes of "acme-tls/1". */
	private final static byte[] protocolName = { 97, 99, 109, 101, 45, 116, 108, 115, 47, 49 };

	/** The only DNS name for which the ACME TLS application protocol
	 * is accepted. If null, no application protocol is selected. */
	private String dnsName;

	/**
	 * Construction. Loads the server certificates.
	 * 
	 * @param appContext The application context in which the necessary
	 *            configuration information can be found.
	 * @param strongRandom The random generator to construct TLS handshake
	 *            nonces.
	 * @param maxLifetimeMillis How long the created TLS session can be used for
	 *            application data transfer.
	 * @throws StatusException If anything goes wrong while importing the
	 *             certificates for use with TLS.
	 */
	public AcmeTlsServerAuthentication(AppContext appContext, BlumBlumShubRandom strongRandom, long maxLifetimeMillis) throws StatusException {
		super(strongRandom, maxLifetimeMillis);
		try {
			ServerOptions config = appContext.getServerOptions();
			// Chain indices are read from 0 upward until the first index without a key file name.
			// Indices after such a gap are never read.
			for (int chainIdx=0;; chainIdx++) {
				ChainSlotLookup chainCfg = new ChainSlotLookup(config, chainIdx);
				if (null==config.getTlsServerKeyFileName(chainIdx)) {
					// No more keys to be registered:
					if (0 == chainIdx)
						Logger.logWarning("No server key filename specified. Expected if Let's Encrypt used. Otherwise check for missing properties.");
					// chainIdx equals the number of chains registered here.
					Logger.logInfo("Static TLS server certificate chain configuration finished with " + chainIdx + " chains.");
					return;
				}
				SoftKeyToken tlsChain = new SoftkeyImport(
						chainCfg,
						config.getTlsServerKeyFileName(chainIdx),
						null,
						config.getTlsServerKeyPassword(chainIdx));
				// A later chain that names the same DNS name replaces the earlier mapping.
				registerCertificate(tlsChain);
			}
		} catch (Exception ex) {
			// Any import failure aborts construction, so no partly loaded instance exists.
			throw new StatusException("TLS server authentication not possible: " + ex.getMessage(), ex);
		}
	}
	
	/**
	 * Registers a TLS server certificate (chain) for clients having indicated one of its DNS 
	 * names in the SNI extension.
	 * @param tlsChain The TLS server certificate and the first private key to be chosen by DNS name.
	 */
	private final void registerCertificate(SoftKeyToken tlsChain) {
		// All DNS names of the signature certificate map to one shared wrapper. Lookup lowercases
		// the client's name, and TreeMap keys compare case-sensitively, so only lower-case names
		// here can match.
		final String[] dnsNames = tlsChain.getSignatureCertificate().getDnsNames();
		Logger.logInfo("Loaded a TLS server certificate and private key for DNS names " + Arrays.asList(dnsNames) + ".");
		TlsServerCertificate serverCredentialsWrap = new TlsServerCertificate(tlsChain);
		for (String dnsName : dnsNames)
			certificatesByName.put(dnsName, serverCredentialsWrap);
	}

	/**
	 * Registers a further TLS server certificate chain and private key.
	 * @param serverCredentials ASN.1 encoded PKCS#12 keystore data.
	 * @param revocationData Passed on to the certificate data together with the keystore.
	 * @param password The password of the keystore.
	 */
	public void addCertificate(byte[] serverCredentials, byte[][] revocationData, String password) throws StatusException {
		// Chains added at run time go into the same map. Duplicate names replace earlier entries.
		PkcsCertificateData keystore = new PkcsCertificateData(serverCredentials, revocationData);
		SoftKeyToken chain = new SoftKeyToken(
				keystore,
				password,
				AppContext.getStrongRandom());
		registerCertificate(chain);
	}
	
	/**
	 * Registers a further TLS server certificate chain with its private key.
	 * @param encryptedPrivateKey The PKCS#8 private key, encrypted with the password.
	 * @param certificateChain The DER encoded certificates, the server's own first.
	 * @param password The password of the private key.
	 */
	public void installServerKey(byte[] encryptedPrivateKey, byte[][] certificateChain, String password) throws StatusException {
		ByteArrayOutputStream chain = new ByteArrayOutputStream();
		for (byte[] certificate : certificateChain)
			chain.writeBytes(certificate);
		registerCertificate(new SoftkeyImport(encryptedPrivateKey, chain.toByteArray(), null, password, null, false));
	}
	
	/**
	 * Chooses a server certificate chain by the DNS name the TLS client indicated.
	 * Wildcard names are tried for the parent domains. If nothing matches or no
	 * name was indicated, the first chain is used.
	 * 
	 * @throws TlsAlertException If no TLS server certificate was configured.
	 */
	@Override
	public TlsServerCredentials getServerCredentials(String dnsName) throws TlsAlertException {		
		TlsServerCertificate serverCredentials;

		if (certificatesByName.isEmpty()) 
			throw new TlsAlertException("TLS server authentication not possible, because no TLS server certificate was configured.");

		if (null!=dnsName) {
			// Lowercased because TreeMap keys compare case-sensitively.
			String checkedName = dnsName.toLowerCase();
			// Example: "a.b.example.com" tries "a.b.example.com", "*.b.example.com",
			// "*.example.com" and "*.com", then stops at "com", which has no dot.
			for (;;) {
				Logger.logVerbose("Looking for a TLS server certificate chain with CN=\"" + checkedName + "\".");
				serverCredentials = certificatesByName.get(checkedName);
				if (null==serverCredentials) {
					// Starts with "*."? => skip that part.
					if (checkedName.startsWith("*.")) checkedName=checkedName.substring(2);
					int dotIdx=checkedName.indexOf('.');
					// A name without a dot, or starting with one, ends the search.
					if (0<dotIdx) checkedName="*"+checkedName.substring(dotIdx);
					else {
						break;
					}
				} else break;
			}
			// The fallback is the map's first entry, the smallest DNS name in string order, not
			// the first configured chain. A name starting with "*" sorts before letters and
			// digits.
			if (null==serverCredentials) {
				Logger.logTrace("No TLS server certificate chain found matching the DNS name '" + dnsName +
						          "' indicated by the client. Using the default chain instead.");
				// Return the default (high level logic might let this fail during hanshake)
				serverCredentials = certificatesByName.firstEntry().getValue();
			}
		} else {
			Logger.logVerbose("The TLS client did not indicate to which DNS name it intended to connect.");
			// Same fallback as an unmatched name: the smallest DNS name in string order.
			serverCredentials = certificatesByName.firstEntry().getValue();
		}
		if (null!=serverCredentials) {
			X509CertImpl[] chain = serverCredentials.getCertificateChain();
			if (null!=chain && 1<=chain.length) {
			    Logger.logTrace("Using the TLS server certificate for " + chain[0].getDnsNamesAsString()+".");
			}
			else Logger.logError("The TLS server certificate chain for "+dnsName+" is empty.");
		}
		return serverCredentials;
	}

	/**
	 * Sets the only DNS name for which the ACME TLS application protocol is accepted.
	 */
	public void setDnsName(String dnsName) {
		// Null disables ALPN selection again.
		this.dnsName=dnsName;		
	}

	/** 
	 * Within TLS handshake process, server has the opportunity 
	 * to return an application level TLS protocol selected from the offered ones.
	 * 
	 * - None is returned if no DNS name was set.
	 * - Only the byte encoded ACME protocol name is accepted if an ALPN ProtocolNameList is sent by the client.
	 * - Only one is allowed. This is tested by length of ProtocolNameList.
	 * - The client has to indicate the DNS name that was set.
	 * 
	 * @return the ACME protocol name, or null if any of the restrictions above does not hold true.
	 */
	@Override
	public byte[] selectApplicationProtocol(byte[][] alpnProtocolNames, String dnsName) { 
		// ALPN is considered only after a non-null name was set with setDnsName.
		if (null!=this.dnsName) {
			// A null list counts as zero entries.
			int protocolCount = (alpnProtocolNames==null ? 0 : alpnProtocolNames.length);
			// Exactly one offered protocol is required. A client offering it among others is
			// declined.
			if (protocolCount != 1) {
				Logger.logWarning("Declining the TLS application level protocols suggested by the client " +
						          "since its protocol name list contains " + protocolCount + " entries.");
				return null;
			} else if (!Arrays.equals(protocolName,alpnProtocolNames[0])) {
				Logger.logWarning("Declining the TLS application level protocol suggested by the client " +
				          "since " + HexUtil.toHex(alpnProtocolNames[0]) + " is not supported.");
				return null;
			} else if (!this.dnsName.equalsIgnoreCase(dnsName)) {
				Logger.logWarning("Declining the TLS application level protocol suggested by the client " +
						          "since the client indicated the server name "+dnsName+" but the only allowed " +
						          "DNS name for ACME-TLS/1 at the moment is "+this.dnsName);
				return null;
			} else {
				Logger.logInfo("Selecting the TLS application level protocol \"acme-tls/1\" suggested by the client " +
				               "for the DNS name "+dnsName+".");
				// Returns the shared static array itself on every call.
				return protocolName;
			}
		}
		return null; // ACME not enabled at the moment
	}
		
	/**
	 * Wraps a ServerOptions object such that it returns the TLS server
	 * certificate property names and file names for one chain number.
	 */
	public static class ChainSlotLookup implements SoftKeyToken.CertificateSource {
		
		private ServerOptions config;
		private int index;
		
		/**
		 * Constructor.
		 * 
		 * @param config The server options containing the TLS server key and certificate file names.
		 * @param index 	The index of the chain that you are working. 
		 * 			Starts with 0 for the default chain and is incremented for
		 * 			all additional chains
		 */
		private ChainSlotLookup(ServerOptions config, int index) {
			this.config=config;
			this.index=index;
		}
		
		/*
		 * Calls the respective methods of ServerOptions.
		 */
		@Override
		public String getPropertyName(int slot) {
			// index selects the chain and slot the certificate within it.
			return ServerOptions.tlsServerCertPropertyName(index, slot);
		}

		/*
		 * Calls the respective methods of ServerOptions.
		 */
		@Override
		public String getCertificateFileName(int slot) {
			// Same index and slot pairing as getPropertyName.
			return config.getTlsServerCertFileName(index, slot);
		}
	}

}

/*
 * Holds one organisation's push notification settings, keyed by orgId alone with no own id and no
 * standard attributes. These cover host, port, bundle id, certificate bytes and password for iOS
 * and for Mac, plus a service account JSON held as bytes. Three families of accessors reach the
 * same fields: the iOS-named ones, Ios-cased aliases and push-named getters, so a value set
 * through one is seen through the others. toString reports which values are set without printing
 * any password, certificate or JSON content.
 */
package welroren.mobile.bo;

import seltato.Entity;

public class PushNotiSettings extends Entity {
	private static final long serialVersionUID = 20230630001L;
	
	private Long orgId;
	private String iOSHost;
	private Long iOSPort;
	private String iOSBundleId;
	/**
	 * Certificate and JSON bytes are stored and returned as the same array, without copying, both
	 * here and through the alias accessors.
	 */
	private byte[] iOSCert;
	private String iOSPassword;
	private String macHost;
	private Long macPort;
	private String macBundleId;
	private byte[] macCert;
	private String macPassword;
	private byte[] fbServiceAccntJson;
	
	private static final String attributeNames[] = { "orgId", "iOSHost", "iOSPort", "iOSBundleId", "iOSCert", "iOSPassword", "macHost", "macPort", "macBundleId", "macCert", "macPassword", "fbServiceAccntJson" };

	@Override
	public String getUniqueKey() {
		// The key names only orgId, so these settings are identified by organisation alone.
		return "orgId";
	}
	
	@Override
	public boolean hasOwnId() {
		return false;
	}
	
	@Override
	public boolean usesStandardAttributes() {
		return false;
	}
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getOrgId() {
		return orgId;
	}

	public String getIOSHost() {
		return iOSHost;
	}

	public void setIOSHost(String iOSHost) {
		this.iOSHost = iOSHost;
	}

	public Long getIOSPort() {
		return iOSPort;
	}

	public void setIOSPort(Long iOSPort) {
		this.iOSPort = iOSPort;
	}

	public String getIOSBundleId() {
		return iOSBundleId;
	}

	public void setIOSBundleId(String iOSBundleId) {
		this.iOSBundleId = iOSBundleId;
	}

	public byte[] getIOSCert() {
		return iOSCert;
	}

	public void setIOSCert(byte[] iOSCert) {
		this.iOSCert = iOSCert;
	}

	public String getIOSPassword() {
		return iOSPassword;
	}

	public void setIOSPassword(String iOSPassword) {
		this.iOSPassword = iOSPassword;
	}

	public String getMacHost() {
		return macHost;
	}

	public void setMacHost(String macHost) {
		this.macHost = macHost;
	}

	public Long getMacPort() {
		return macPort;
	}

	public void setMacPort(Long macPort) {
		this.macPort = macPort;
	}

	public String getMacBundleId() {
		return macBundleId;
	}

	public void setMacBundleId(String macBundleId) {
		this.macBundleId = macBundleId;
	}

	public byte[] getMacCert() {
		return macCert;
	}

	public void setMacCert(byte[] macCert) {
		this.macCert = macCert;
	}

	public String getMacPassword() {
		return macPassword;
	}

	public void setMacPassword(String macPassword) {
		this.macPassword = macPassword;
	}
	
	public byte[] getFbServiceAccntJson() {
		return fbServiceAccntJson;
	}
	
	public void setFbServiceAccntJson(byte[] fbServiceAccntJson) {
		this.fbServiceAccntJson = fbServiceAccntJson;
	}
	
	@Override
	public String toString() {
		// Each part appears only when its field is non-null. Certificates show only their length,
		// and the passwords and JSON show only the text [is set]. With every field null the result
		// is "PushNotiSettings []"; with only iOSHost set to h it is "PushNotiSettings [iOSHost=h,
		// ]", because each part carries its own trailing separator. orgId is not printed.
		return "PushNotiSettings ["
				+ (iOSHost != null ? "iOSHost=" + iOSHost + ", " : "")
				+ (iOSPort != null ? "iOSPort=" + iOSPort + ", " : "")
				+ (iOSBundleId != null ? "iOSBundleId=" + iOSBundleId + ", " : "")
				+ (iOSCert != null ? "iOSCert.length=" + iOSCert.length + ", " : "")
				+ (iOSPassword != null ? "iOSPassword=[is set], " : "")
				+ (macHost != null ? "macHost=" + macHost + ", " : "")
				+ (macPort != null ? "macPort=" + macPort + ", " : "")
				+ (macBundleId != null ? "macBundleId=" + macBundleId + ", " : "")
				+ (macCert != null ? "macCert.length=" + macCert.length + ", " : "")
				+ (macPassword != null ? "macPassword=[is set], " : "")
				+ (fbServiceAccntJson != null ? "fbServiceAccntJson=[is set]" : "")
				+ "]";
	}

	// The push code names the settings by what it does with them: the certificate (key) and its
	// password (key id) authenticate the server at the Apple push service, the bundle id (team id)
	// names the app.

	public String getIosHost() { return iOSHost; }
	/**
	 * These setters with Ios casing write the same fields as the iOS-named ones, so the last call
	 * wins whichever name it uses.
	 */
	public void setIosHost(String host) { this.iOSHost = host; }
	public Long getIosPort() { return iOSPort; }
	public void setIosPort(Long port) { this.iOSPort = port; }
	public String getIosBundleId() { return iOSBundleId; }
	public void setIosBundleId(String bundleId) { this.iOSBundleId = bundleId; }
	public byte[] getIosCert() { return iOSCert; }
	public void setIosCert(byte[] cert) { this.iOSCert = cert; }
	/**
	 * The CertPassword accessors read and write iOSPassword and macPassword directly.
	 */
	public String getIosCertPassword() { return iOSPassword; }
	public void setIosCertPassword(String password) { this.iOSPassword = password; }
	public String getMacCertPassword() { return macPassword; }
	public void setMacCertPassword(String password) { this.macPassword = password; }
	/**
	 * Returns and replaces the fbServiceAccntJson array itself.
	 */
	public byte[] getFirebaseServiceAccount() { return fbServiceAccntJson; }
	public void setFirebaseServiceAccount(byte[] json) { this.fbServiceAccntJson = json; }

	/**
	 * These push-named getters have no setters. To change a value behind them, use the matching
	 * iOS, Ios or mac setter; for example, setIOSPassword changes what getIosPushKeyId returns.
	 */
	public String getIosPushHost() { return iOSHost; }
	public Long getIosPushPort() { return iOSPort; }
	public byte[] getIosPushKey() { return iOSCert; }
	public String getIosPushKeyId() { return iOSPassword; }
	public String getIosPushTeamId() { return iOSBundleId; }
	/**
	 * The Mac getters mirror the iOS ones field for field: host, port, certificate, password and
	 * bundle id.
	 */
	public String getMacPushHost() { return macHost; }
	public Long getMacPushPort() { return macPort; }
	public byte[] getMacPushKey() { return macCert; }
	public String getMacPushKeyId() { return macPassword; }
	public String getMacPushTeamId() { return macBundleId; }
}

package seltato;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * This hostname verifier leaves the host name check in SSL communication to the platform's default verifier.
 *
 */
class TrustAllHostnameVerifier implements HostnameVerifier {

	/**
	 * Captured once at class load, so a default verifier set later is not picked up.
	 */
	private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

	@Override
	public boolean verify(String hostname, SSLSession session) {
		return PLATFORM_VERIFIER.verify(hostname, session);
	}

}

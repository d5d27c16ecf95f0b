package seltato;

import java.util.Random;

import welroren.common.GeneralOptions;

/**
 * This class implements a timestamp request sending routine for a TSA
 * server that is not necessarily a local PKI. The TSA request is signed
 * by the associated private key, as required by some TSA servers.
 * 
 * To avoid denial of service and overbilling, at most 'maxPerDay'
 * time stamps will be requested each day. 
 * 
 */
public class SignedTimestamper extends Timestamper {

	/**
	 * The certificate for signing a TSA request.
	 */
	private SecSignerCardProvider signer;

	/**
	 * Constructor.
	 * 
	 * @param signer
	 *            The certificate for signing a TSA request
	 * @param url
	 *            Where the web service is located
	 * @param transport
	 *            How to connect to this web service
	 * @param connectTimeout
	 *            If negative, the connection timeout is not set. Otherwise 
	 *            it denotes the connection timeout in milliseconds
	 * @param readTimeout
	 *            If negative, the read timeout is not set. Otherwise it 
	 *            denotes the maximum amount of time to wait for an HTTP 
	 *            response after sending a request in milliseconds
	 * @param nonceRandom
	 *            The source of strong random
	 * @param maxPerDay
	 *            The maximum number of requests per day. If negative, the
	 *            number of requests is not limited
	 * @param username
	 *            The user name for http basic authentication
	 * @param password
	 *            The password for http basic authentication
	 * @param options
	 *            The options which might overwrite the default TLS server 
	 *            certificate trust tests using a trust store from a properties 
	 *            file, and could define robustness against unstable communication 
	 *            between the SecTimestamping PKI and the TSA server
	 */
	public SignedTimestamper(SecSignerCardProvider signer, String url, TlsSessionCache transport, 
			int connectTimeout, int readTimeout, Random nonceRandom, int maxPerDay, 
			String username, String password, GeneralOptions options) {
		// The signer may be null. Requests are then sent unsigned, exactly as in the base class.
		super(url, transport, connectTimeout, readTimeout, nonceRandom, maxPerDay, username, password, options);
		this.signer = signer;
	}

	/**
	 * Signs the TSA request if the signing certificate is set and 
	 * returns the signed request. If signer is null, the requestBytes are 
	 * returned unchanged.
	 * 
	 * @param requestBytes
	 *            The DER encoded Time Stamp request to be sent to the TSA
	 * @return The signed byte array containing the signed request
	 * @throws StatusException
	 *             if something went wrong during signing
	 */
	@Override
	protected byte[] signRequest(byte[] requestBytes) throws StatusException {
		// If a time stamp request signing certificate is set, sign the request.
		if (signer == null) return requestBytes;
		try {
			// The signed document replaces the DER request bytes sent to the TSA. The hash and
			// nonce used to check the response stay those of the unsigned request.
			return signer.signDocument(requestBytes, null, "TimestampRequest", 
					ConfigConstants.SIGNATURE_TYPE, true);
		} catch (Exception ex){
			// Because sendRequest signs before counting, a signing failure surfaces here without
			// consuming one of today's requests.
			throw new StatusException("Timestamp req sign failed: " 
					+ ex, ex);
		}
	}

}

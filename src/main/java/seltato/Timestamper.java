package seltato;

import java.math.BigInteger;
import java.util.GregorianCalendar;
import java.util.Objects;
import java.util.Random;

import org.jetbrains.annotations.NotNull;

import welroren.common.GeneralOptions;

/**
 * This class implements a timestamp request sending routine for a TSA
 * server that is not necessarily a local PKI.
 * 
 * To avoid denial of service and overbilling, at most 'maxPerDay'
 * time stamps will be requested each day. 
 * 
 */
public class Timestamper {

	/** This lock shared by all time stampers ensures that not more than 'maxPerDay' 
	 * requests per day are sent in any case. 
	 */
	private static Object dailyLock = new Object();
	
	/** The day of the last request. */
	private static GregorianCalendar lastRequestDate; 
	
	/** The number of requests today. */
	private static int dailyCount=0;
	
	/** The URL of the TSA service. */
	private String url;
	
	/** The maximum number of time stamps requested per day. */
	private int maxPerDay;
	
	/** A strong random to create nonces which prevent replay attacks. */
	private Random nonceRandom;
	
	/** The transport detail data to establish an SSL connection 
	 * to the URL. */
	private TlsSessionCache transport;
	
	/** If negative, the connection timeout is not set. Otherwise it denotes 
	 * the connection timeout in milliseconds.
	 */
	private int connectTimeout;
	
	/** If negative, the read timeout is not set. Otherwise it denotes 
	 * the maximum amount of time to wait for an HTTP response after 
	 * sending a request in milliseconds.
	 */
	private int readTimeout;
	
	/** The options to configure a trust store that overrules the default
	 * trust checks for all TLS server certificate chains and robustness
	 * against network problems for certain TSA servers, e.g. resending 
	 * or splitting the request data. */
	private GeneralOptions options;

	/** The user name needed to call the TSA service. */
	private String username;
	
	/** The password needed to call the TSA service. */
	private String password;

	/**
	 * Constructor.
	 * 
	 * @param url
	 *            Where the web service is located.
	 * @param transport
	 *            How to connect to this web service.
	 * @param connectTimeout
	 *            If negative, the connection timeout is not set. Otherwise it
	 *            denotes the connection timeout in milliseconds.
	 * @param readTimeout
	 *            If negative, the read timeout is not set. Otherwise it denotes
	 *            the maximum amount of time to wait for an HTTP response after
	 *            sending a request in milliseconds.
	 * @param nonceRandom
	 *            The source of strong random for the nonce.
	 * @param maxPerDay
	 *            The maximum number of requests per day. If negative, the
	 *            number of requests is not limited.
	 * @param username
	 *            The user name for http basic authentication.
	 * @param password
	 *            The password for http basic authentication.
	 * @param options
	 *            The options that may overwrite the default TLS server
	 *            certificate trust tests using a trust store from a properties
	 *            file, and define robustness against unstable communication
	 *            between the SecTimestamping PKI and the TSA server: The number
	 *            of resend trials if the SSL connection fails (0 means send
	 *            just once and do not resend in case of failure) The maximum
	 *            accepted length for HTTP responses The chunk size for
	 *            successively sent HTTP request chunks.
	 */
	public Timestamper(@NotNull String url, TlsSessionCache transport, int connectTimeout, int readTimeout,
			Random nonceRandom, int maxPerDay, String username, String password, GeneralOptions options) {
		// Only the URL is checked here. Every other reference is stored as given and first used
		// when a request is built or sent.
		Objects.requireNonNull(url, "Cannot create a Timestamper with a null URL");
		this.options = options;
		this.url = url;
		this.username = username;
		this.password = password;
		this.nonceRandom = nonceRandom;
		this.transport = transport;
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
		// A negative maxPerDay disables the daily limit. Zero rejects every request, because the
		// day's count is never below zero.
		this.maxPerDay = maxPerDay;
	}

	/**
	 * Requests a new Timestamp for the given data or hash.
	 * 
	 * @param dataToBeStamped
	 *            The data to be stamped. If null, the pre-hashed
	 *            <code>hashToBeStamped</code> must not be null.
	 * @param hashToBeStamped
	 *            The hash of the data to be stamped. If null, the
	 *            <code>dataToBeStamped</code> is hashed and must not be null.
	 * @return The TimestampToken containing the new timestamp.
	 * @throws StatusException
	 *             If something went wrong during the communication with the
	 *             TSA, e.g. nonce error or network error.
	 */
	public TimeStampToken requestTimestamp(byte[] dataToBeStamped, byte[] hashToBeStamped)
			throws StatusException {
		// Comparing the two null tests rejects both the case where both are null and the case
		// where both are set.
		if ((dataToBeStamped == null) == (hashToBeStamped == null)) {
			throw new StatusException("Exactly one of dataToBeStamped and hashToBeStamped has to be set.");
		}
		BigInteger nonce=null;
		try {
			// An 80-bit random nonce, so 0 <= nonce < 2^80.
			nonce = new BigInteger(80, nonceRandom);
		} catch (Exception ex) {
			// If the random source throws, the current time in milliseconds becomes the nonce. The
			// same value is still passed on with the request so the response can be matched
			// against it.
			Logger.logWarning("nonce random error, using system time instead: " + ex);
			Logger.logException(ex);
			nonce = BigInteger.valueOf(System.currentTimeMillis());
		}
		byte[] requestBytes = null;
		try {
			// SHA-256 is also the algorithm named in the request when the caller supplies the
			// hash. A precomputed hashToBeStamped must therefore be a SHA-256 value, 32 bytes.
			Digest digest = new Sha256Digest();
			if (null==hashToBeStamped) {
				digest.update(dataToBeStamped);
				hashToBeStamped = digest.digest();
			}
			requestBytes = new TimeStampRequest(hashToBeStamped, digest.getAlgorithmId(), nonce).getEncoded();

		} catch (Exception ex) {
			// Any failure while hashing or encoding ends here, before nextDailyNumber runs. It
			// does not use up one of today's requests.
			throw new StatusException("Cannot build TS req: " + ex, ex);
		}

		return sendRequest(requestBytes, hashToBeStamped, nonce);
	}

	/**
	 * Sends the given encoded Timestamp request to the TSA, and translates the
	 * TSA's timestamp response into a TimeStampToken object.
	 * 
	 * @param requestBytes
	 *            The DER encoded Timestamp Request to be sent to the TSA.
	 * @param hashToBeStamped
	 *            The hash of the data that is the basis for the timestamp. This
	 *            hash is used for checking the integrity of the TSA's response.
	 * @param nonce
	 *            The nonce as used in the request.
	 * @return The requested TimeStampToken.
	 * @throws StatusException
	 *             If something went wrong during the communication with the
	 *             TSA, e.g. nonce error or network error.
	 */
	public TimeStampToken sendRequest(byte[] requestBytes, byte[] hashToBeStamped, BigInteger nonce)
			throws StatusException {

		// If a time stamp request signing certificate is set, sign the request.
		requestBytes = signRequest(requestBytes);

		// Implement the limitation of the number of requests per day.
		int dailyCount = nextDailyNumber();

		// Send it to the TSA and return the time stamp.
		TimeStampToken result = null;

		// Signing happens before the daily count is taken, so a signing failure does not count
		// toward maxPerDay.
		Logger.logInfo("Requesting timestamp from " + url + ". This is today's " + dailyCount
				+ ". timestamp request.");

		// The daily slot is already taken at this point. A send that fails or times out still
		// counts toward today's limit.
		try {
			// A new HTTP client is built for every request, using the same transport, timeouts and
			// options.
			TimestampHttpClient htrr = new TimestampHttpClient(transport, connectTimeout, readTimeout, options);
			result = htrr.send(requestBytes, hashToBeStamped, nonce, url, username, password).getTimeStampToken();
			Logger.logInfo("Timestamp received.");
		} catch (Exception ex) {
			throw new StatusException("Timestamp req send failed: " + ex, ex);
		}
		return result;
	}

	/**
	 * Returns the given request since the variant without certificate cannot be
	 * signed.
	 * 
	 * @param requestBytes
	 *            The DER encoded Timestamp request to be sent to the TSA.
	 * @return The same requestBytes as input, unsigned of course.
	 * @throws StatusException
	 *             Never, really.
	 */
	protected byte[] signRequest(byte[] requestBytes) throws StatusException {
		// Returns the very array it was given, not a copy.
		return requestBytes;
	}

	/** The number of timestamp requests today. */
	private final int nextDailyNumber() throws StatusException {
		// The lock, date and counter are static, so all Timestamper instances in the JVM share one
		// daily count. Each instance still compares that shared count against its own maxPerDay.
		synchronized (dailyLock) {
			// Uses the default time zone, so the count restarts at local midnight.
			GregorianCalendar calendarNow = new GregorianCalendar();
			// Any difference in year, month or day starts a new day with count zero. This also
			// happens when the clock moves backwards to an earlier day.
			if (null == lastRequestDate || lastRequestDate.get(GregorianCalendar.YEAR) != calendarNow.get(GregorianCalendar.YEAR)
					|| lastRequestDate.get(GregorianCalendar.MONTH) != calendarNow.get(GregorianCalendar.MONTH)
					|| lastRequestDate.get(GregorianCalendar.DAY_OF_MONTH) != calendarNow.get(GregorianCalendar.DAY_OF_MONTH)) {
				lastRequestDate = calendarNow;
				dailyCount = 0;
			}
			// Example: with maxPerDay 3, the first three calls of a day return 1, 2 and 3, and the
			// fourth throws.
			if (0 <= maxPerDay && dailyCount >= maxPerDay) {
				throw new StatusException("Cannot request the " + (dailyCount + 1)
						+ ". timestamp today since the configured maximum time stamp number per day"
						+ " in the properties file of this SecPKI server is " + dailyCount + ".");
			}
			// The count grows only for allowed requests, so rejected calls leave it unchanged. The
			// returned value is the 1-based number of this request today.
			dailyCount++;
			return dailyCount;
		}
	}

}

package seltato;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

/**
 * This is a cache cleaner thread that checks the cache state in regular intervals and
 * removes outdated objects.
 *
 */
class CacheCleaner extends Thread {
	private Map<BinaryData, TimedValue> sessionIdCache;
	private Map<String, PendingRequest> challengeCache;
	private long cleanupInterval;
	private long challengeTimeout;
	private long cookieSessionTimeout;
	/**
	 * @param sessionIdCache        the cookie session IDs, each with the time it was last used
	 * @param challengeCache        the pending challenges
	 * @param cleanupInterval       the pause between two passes, in milliseconds
	 * @param challengeTimeout      the age in milliseconds after which a challenge is removed
	 * @param cookieSessionTimeout  the idle time in milliseconds after which a session ID is removed
	 */
	CacheCleaner(Map<BinaryData, TimedValue> sessionIdCache, Map<String, PendingRequest> challengeCache,
			long cleanupInterval, long challengeTimeout, long cookieSessionTimeout) {
		this.sessionIdCache = sessionIdCache;
		this.challengeCache = challengeCache;
		this.cleanupInterval = cleanupInterval;
		this.challengeTimeout = challengeTimeout;
		this.cookieSessionTimeout = cookieSessionTimeout;
	}
	/**
	 * Loops forever; an interrupt only ends the current sleep early, so it cannot stop this
	 * thread.
	 */
	public void run() {
		for (;;) {
			// -- Remove outdated challenges from cache -->
			long currMillis = System.currentTimeMillis();
			// Challenges expire by creation time however often they are used; removal goes through
			// the iterator so the map is not changed behind it.
			Iterator<PendingRequest> iter = challengeCache.values().iterator();
			PendingRequest pendingRequest;
			while (iter.hasNext()) {
				pendingRequest = iter.next();
				if (null != pendingRequest) {
					long chDiff = currMillis - pendingRequest.getCreatedMillis();
					if ( chDiff > challengeTimeout) {
						Logger.logInfo("Removing the challenge from cache. It was not used in time.");
						iter.remove();
					}
				}
			}
			// -- Remove outdated session IDs from cache --.
			currMillis = System.currentTimeMillis();
			Iterator<BinaryData> iter2 = sessionIdCache.keySet().iterator();
			BinaryData key;
			TimedValue timedValue;
			while (iter2.hasNext()) {
				key = iter2.next();
				// Uses getLastUsed rather than getValue, so this check does not refresh the entry
				// it is judging.
				timedValue = sessionIdCache.get(key);
				
				if (null != timedValue) {
					// Expiry is by idle time: with a 600000 ms timeout, an entry idle 600001 ms is
					// dropped.
					long chDiff = currMillis - timedValue.getLastUsed();
					if ( chDiff > cookieSessionTimeout) {
						Logger.logVerbose("Removing cookie session ID from SecRouter cache: " + new String(key.getBytes(), 
								StandardCharsets.UTF_8));
						iter2.remove();
					}
				}
			}
			// -- Sleep and repeat.
			try {
				sleep(cleanupInterval);
			}
			catch (final InterruptedException ignored) {
			} 
		}
	}
}

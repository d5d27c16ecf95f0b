package seltato;

import java.net.InetAddress;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.user.bo.IpBlockLog;

/**
 * Blocks IP addresses by configured IP ranges and by request rate, and queues a log entry for each block.
 */
public class IpBlocker {

    /**
     * All state is static and shared by every caller. enable sets started only after the limiter
     * and checker are in place.
     */
    private static boolean started;
    private static RateLimiter rateLimiter;
    private static BlockingQueue<IpBlockLog> logQueue;
    private static IpRangeChecker ipRangeChecker;
    private static boolean allowLocalAddresses;
    private static boolean allowListOnly;

    /**
     * Check the given IP address for blocking.  
     * @param address the IP address of the requestor.
     * @throws IpBlockedException the reason the block happened.
     */
    public static void checkAddress(@NotNull InetAddress address) throws IpBlockedException {
        // While disabled every address passes, even null, since the null check comes after this.
        if (!started) {
            return;
        }
        Objects.requireNonNull(address, "Cant check the IP in the IP Blocker because the ip is null");
        // Order matters: local addresses and allow-list hits return before the block list and the
        // rate limiter. An address in both an allowed and a blocked range is therefore allowed and
        // never rate limited.
        String ipAddress = address.getHostAddress();

        // Check if it's a local IP
        if ((allowLocalAddresses && isLocalAddress(address))) {
            Logger.logInfo("IP Address " + ipAddress + " is allowed by the IP Blocker because it's a local address.");
            return;
        }
        // Check the allowed ip ranges
        if (ipRangeChecker.isAllowed(address)) {
            Logger.logInfo("IP Address " + ipAddress + " is in the allowed ip ranges of the IP Blocker.");
            return;
        } else
            // Check if only allowed ranges are configured and the address is not found
            if (allowListOnly) {
                // With allowListOnly and an empty allow list, isAllowed is always false, so every
                // non-local address is blocked here.
                Logger.logInfo("IP Address " + ipAddress + " is not on the allowed list of the IP Blocker therefor it will be blocked.");
                addBlockLog(ipAddress, null, "IP Address " + ipAddress + " is not on the allowed list of the IP Blocker therefor it will be blocked.");
                throw new IpBlockedException("IP Address " + ipAddress + " is not on the allowed list of the IP Blocker therefor it will be blocked.");
            } else
                // Check the blocked ip ranges
                if (ipRangeChecker.isBlocked(address)) {
                    Logger.logInfo("IP Address " + ipAddress + " is in the blocked ranges of the IP Blocker.");
                    addBlockLog(ipAddress, null, "IP Address " + ipAddress + " is in the blocked ranges of the IP Blocker.");
                    throw new IpBlockedException("IP Address " + ipAddress + " is in the blocked ranges of the IP Blocker");
                }  

        // Check the rate limited entries
        KeyValuePair<String, Date> blocked = rateLimiter.check(ipAddress);
        // The limiter pairs the reason (key) with the block time (value). Null means the address
        // is not limited.
        if (blocked != null) {
            Logger.logInfo("The IP " + ipAddress + " is blocked by the IP Blocker because of too many requests: " + blocked.getKey());
            addBlockLog(ipAddress, blocked.getValue(), blocked.getKey());
            throw new IpBlockedException("The IP " + ipAddress + " is blocked because of too many requests.");
        }
        // OK, allow (allow if no limits set)
        Logger.logInfo("The IP " + ipAddress + " is allowed by the IP Blocker.");
    }

    /**
     * Check the given IP address if it looks like a local IP address.
     * @param address the IP address to check.
     * @return true if the given is IP address is a local IP address, false otherwise.
     */
    public static boolean isLocalAddress(@NotNull InetAddress address) {
        return address.isLoopbackAddress() || address.isLinkLocalAddress() || address.isSiteLocalAddress() || address.isAnyLocalAddress();
    }

    /**
     * Enable the IP Blocker and set entry limits.
     * @param rateLimiter             the rate limited IP blocker to use.
     * @param ipRangeChecker          the IP range checker with allowed and blocked IP addresses.
     * @param allowLocalAddresses     allow IP addresses which look like they are local.
     * @param allowAllowedIPRangeOnly allow the configured IP ranges only - block everything else.
     */
    public static void enable(@NotNull RateLimiter rateLimiter, @NotNull IpRangeChecker ipRangeChecker, boolean allowLocalAddresses, boolean allowAllowedIPRangeOnly) {
        Objects.requireNonNull(rateLimiter, "Can't enable the IP Blocker because the rate limiter is null");
        Objects.requireNonNull(ipRangeChecker, "Can't enable the IP Blocker because the ip range checker is null");
        // The previous limiter is shut down before being replaced, so calling enable again does
        // not leave it running.
        if (IpBlocker.rateLimiter != null) {
            IpBlocker.rateLimiter.shutdown();
        }
        IpBlocker.rateLimiter = rateLimiter;
        IpBlocker.ipRangeChecker = ipRangeChecker;
        // An existing queue is kept, so a writer already draining it through getLogQueue stays
        // connected.
        if (logQueue == null) {
            logQueue = new LinkedBlockingQueue<>();
        }
        IpBlocker.allowLocalAddresses = allowLocalAddresses;
        allowListOnly = allowAllowedIPRangeOnly;
        started = true;
    }

    /**
     * Disable the IP Blocker.
     */
    public static void disable() {
        // Cleared first so checks return early. The log queue is kept for the writer.
        started = false;
        if (rateLimiter != null) {
            rateLimiter.shutdown();
            rateLimiter = null;
        }
        ipRangeChecker = null;
    }

    /**
     * Return the statistics of the IP Blocker.
     *
     * @return all IP addresses which are currently blocked.
     */
    @NotNull
    public static Map<String, Object> getStatistics() {
        if (rateLimiter != null) {
            return rateLimiter.listBlocked();
        }
        // Empty when disabled.
        return new LinkedHashMap<>();
    }

    /**
     * Add the blocked IP Address log into the queue.
     *
     * @param ipAddress   the IP address of the requestor.
     * @param dateBlocked the timestamp of the rate limit block, may be null.
     * @param reason      the reason the IP was blocked.
     */
    private static void addBlockLog(@NotNull String ipAddress, @Nullable Date dateBlocked, @NotNull String reason) {
        Objects.requireNonNull(ipAddress, "Can't add IP Block log entry because the ip address is null");
        Objects.requireNonNull(reason, "Can't add IP Block log entry because the reason is null");
        IpBlockLog ipBlockLog = new IpBlockLog();
        ipBlockLog.setDateCreated(new Date());
        ipBlockLog.setIpAddress(ipAddress);
        ipBlockLog.setDateBlocked(dateBlocked);
        ipBlockLog.setReason(reason);
        // The queue is unbounded, so offer fails only at Integer.MAX_VALUE entries. A failed offer
        // drops the entry with a warning instead of blocking the request.
        if ((logQueue != null) && (!logQueue.offer(ipBlockLog))) {
            Logger.logWarning("Can't add entry to IpBlockLog Queue");
        }
    }

    /**
     * Queue to write the entries in a blocking mode with bulk.
     *
     * @return a queue to write the logs into the db.
     */
    @NotNull
    public static BlockingQueue<IpBlockLog> getLogQueue() {
        // Create the queue even if the IP Blocker was never enabled
        if (logQueue == null) {
            // Created here so the writer can start before enable, which then reuses this instance.
            logQueue = new LinkedBlockingQueue<>();
        }
        return logQueue;
    }

}

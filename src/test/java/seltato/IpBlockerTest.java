package seltato;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetAddress;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The rules of the IP blocker that the web server's check rests on. */
class IpBlockerTest {

    /**
     * IpBlocker keeps static state, so it is disabled after each test to keep its settings and
     * counts from reaching other tests.
     */
    @AfterEach
    void disable() {
        IpBlocker.disable();
    }

    private static void enable(List<IpRange> allow, List<IpRange> block, boolean allowLocal, boolean allowListOnly) {
        IpBlocker.enable(new RateLimiter(60_000, 2, 60_000, 300_000, 300_000), new IpRangeChecker(allow, block), allowLocal,
                allowListOnly);
    }

    @Test
    void addressPastItsLimitIsBlockedForTheBlockTime() throws Exception {
        enable(List.of(), List.of(), true, false);
        InetAddress address = InetAddress.getByName("203.0.113.7");

        // With these limiter settings two checks pass. The third is refused, and so is the fourth,
        // so the block lasts beyond the request that crossed the limit.
        IpBlocker.checkAddress(address);
        IpBlocker.checkAddress(address);
        assertThrows(IpBlockedException.class, () -> IpBlocker.checkAddress(address));
        assertThrows(IpBlockedException.class, () -> IpBlocker.checkAddress(address));

        // Other addresses keep their own count.
        assertDoesNotThrow(() -> IpBlocker.checkAddress(InetAddress.getByName("203.0.113.8")));
    }

    @Test
    void rangesDecideBeforeTheRateAndLocalAddressesPass() throws Exception {
        enable(List.of(new IpRange("198.51.100.0/24")), List.of(new IpRange("198.51.0.0/16")), true, false);

        // Five rounds pass the two-check limit, so allowed and local addresses skip the rate
        // count.
        for (int i = 0; i < 5; i++) {
            IpBlocker.checkAddress(InetAddress.getByName("198.51.100.9"));
            IpBlocker.checkAddress(InetAddress.getByName("127.0.0.1"));
        }
        // Inside the blocked /16 but outside the allowed /24, the address is refused on its first
        // check.
        assertThrows(IpBlockedException.class, () -> IpBlocker.checkAddress(InetAddress.getByName("198.51.7.9")));

        // Enabling again replaces the settings. With allow-list-only and no local pass, even
        // loopback is refused.
        enable(List.of(new IpRange("198.51.100.0/24")), List.of(), false, true);
        assertThrows(IpBlockedException.class, () -> IpBlocker.checkAddress(InetAddress.getByName("127.0.0.1")));
        assertDoesNotThrow(() -> IpBlocker.checkAddress(InetAddress.getByName("198.51.100.10")));
    }
}

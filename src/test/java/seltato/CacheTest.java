/*
 * Tests the in-memory Cache and the CacheCleaner thread: expiry after a time to live, eviction of
 * the oldest entry at capacity, loader results kept only when not null, and removal of old
 * challenges and session ids. The timing tests rely on Thread.sleep, so each sleep is longer than
 * the lifetime or the age gap it has to exceed.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

class CacheTest {

    @Test
    void entryExpiresAfterItsTimeToLive() throws InterruptedException {
        Cache<String, String> cache = new Cache<>();
        // The 20 ms lifetime is well below the 60 ms sleep below. The 60 000 ms entry and the
        // entry with no lifetime stay alive.
        cache.putWithTtl("short", "a", 20L);
        cache.put("long", "b", 60_000L);
        cache.put("forever", "c");
        assertEquals("a", cache.get("short"));

        Thread.sleep(60L);

        assertFalse(cache.containsKey("short"));
        assertTrue(cache.find("short").isEmpty());
        assertEquals("b", cache.get("long"));
        assertEquals("c", cache.get("forever"));
        // The expired entry was dropped on access.
        assertEquals(2, cache.size());
    }

    @Test
    void fullCacheDropsItsOldestEntry() throws InterruptedException {
        Cache<Long, String> cache = new Cache<>();
        // With room for two entries, a third distinct key must evict one. The 2 ms sleeps give the
        // entries distinct ages, making key 1 the oldest.
        cache.setCapacity(2L);
        cache.put(1L, "one");
        Thread.sleep(2L);
        cache.put(2L, "two");
        // Replacing an existing key needs no room.
        cache.put(2L, "zwei");
        // Still two after the replacement, so the later put of key 3 is the one that has to make
        // room.
        assertEquals(2, cache.size());
        Thread.sleep(2L);
        cache.put(3L, "three");

        assertNull(cache.get(1L));
        assertEquals("zwei", cache.get(2L));
        assertEquals("three", cache.get(3L));
    }

    @Test
    void loaderResultIsCachedUnlessNull() {
        Cache<String, String> cache = new Cache<>();
        int[] calls = { 0 };
        // A null result is returned but not stored, so the next call loads again. The counter ends
        // at 2, not 3, because the third call finds the cached v and never runs its loader.
        assertNull(cache.getOrCompute("k", () -> { calls[0]++; return null; }));
        assertFalse(cache.containsKey("k"));
        assertEquals("v", cache.getOrLoad("k", () -> { calls[0]++; return "v"; }));
        assertEquals("v", cache.getOrLoad("k", () -> { calls[0]++; return "w"; }));
        assertEquals(2, calls[0]);
    }

    @Test
    void cleanerRemovesOldChallengesAndIdleSessionIds() throws InterruptedException {
        Map<String, PendingRequest> challenges = new ConcurrentHashMap<>();
        Map<BinaryData, TimedValue> sessionIds = new ConcurrentHashMap<>();
        challenges.put("old", new PendingRequest("login", Map.of()));
        sessionIds.put(new BinaryData("old".getBytes(StandardCharsets.UTF_8)), new TimedValue(1));
        Thread.sleep(300L);
        challenges.put("new", new PendingRequest("login", Map.of()));
        BinaryData newId = new BinaryData("new".getBytes(StandardCharsets.UTF_8));
        sessionIds.put(newId, new TimedValue(2));

        // When the cleaner starts, the old entries are about 300 ms old and the new ones close to
        // zero.
        CacheCleaner cleaner = new CacheCleaner(sessionIds, challenges, 60_000L, 200L, 200L);
        cleaner.setDaemon(true);
        cleaner.start();
        // Polls every 10 ms, at most 100 times (about one second), until each map is down to its
        // new entry.
        for (int i = 0; i < 100 && (challenges.size() > 1 || sessionIds.size() > 1); i++) {
            Thread.sleep(10L);
        }

        // The cleaner must still be running after it has removed entries. As a daemon, it ends
        // with the JVM.
        assertTrue(cleaner.isAlive());
        assertEquals(Set.of("new"), challenges.keySet());
        assertEquals(Set.of(newId), sessionIds.keySet());
    }
}

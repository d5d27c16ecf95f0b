package seltato;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * En enkel minnesbaserad rate limiter per IP-adress.
 */
public class RateLimiter
{
  private final long windowMillis; 
  private final int maxRequests;   
  private final long blockMillis;  
  private final long idleMillis;

  /**
   * One bucket per IP string; buckets are created on the first check and removed only by cleanup.
   */
  private final ConcurrentHashMap<String, Bucket2> buckets = new ConcurrentHashMap<>();
  private final ScheduledExecutorService cleaner = Executors.newSingleThreadScheduledExecutor();

  /**
   * Per-IP state, guarded by its own monitor in check and cleanup; timestamps are appended in call
   * order, so the head is the oldest.
   */
  private static class Bucket2
  {
    final Queue<Long> timestamps = new LinkedList<>(); 
    long blockedUntil = 0L;
    long lastSeen = System.currentTimeMillis();
  }

  /**
   * Konstruktor.
   * 
   * @param windowMillis   tidsfönster
   * @param maxRequests    max tillåtet antal förfrågningar inom tidsfönstret
   * @param blockMillis    tiden en IP blockeras när den bryter mot den tillåtna gränsen
   * @param idleMillis     Hur länge vi håller koll på en IP utan aktivitet innan den rensas
   * @param cleanupPeriod  hur ofta rensningen körs
   */
  public RateLimiter(long windowMillis, int maxRequests, long blockMillis,
    long idleMillis, long cleanupPeriod)
  {
    this.windowMillis = windowMillis;
    this.maxRequests = maxRequests;
    this.blockMillis = blockMillis;
    this.idleMillis = idleMillis;
    // The first cleanup runs one period after construction and then repeats at that rate until
    // shutdown is called.
    cleaner.scheduleAtFixedRate(this::cleanup, cleanupPeriod, cleanupPeriod, TimeUnit.MILLISECONDS);
  }

  /**
   * Metoden kollar om en adress blivit blockerad.
   * 
   * @param ip IP adressen
   * 
   * @return Key-value paret med ett meddelande och det datum blockeringen upphör, eller null om IPn inte är blockerad.
   */
  public @Nullable KeyValuePair<String, Date> check(@NotNull String ip)
  {
    Objects.requireNonNull(ip, "Cant check the IP in the RateLimiter because the ip is null");
    long now = System.currentTimeMillis();
    // computeIfAbsent creates the bucket atomically, so concurrent first calls for the same IP
    // share one bucket.
    Bucket2 bucket = buckets.computeIfAbsent(ip, k -> new Bucket2());
    synchronized (bucket)
    {
      // lastSeen is refreshed even for blocked calls, so an IP that keeps calling while blocked is
      // never counted as idle.
      bucket.lastSeen = now;
      // Om vi fortfarande är blockade avvisas anropet
      if (bucket.blockedUntil > now)
      {
        Date enddate = new Date(bucket.blockedUntil);
        return KeyValuePair.of("IP " + ip + " is still blocked until " + enddate, enddate);
      }

      // Ta bort alla anrop som faller utanför tidsfönstret
      while (!bucket.timestamps.isEmpty() && bucket.timestamps.peek() < now - windowMillis)
        bucket.timestamps.poll();

      // Land this call
      bucket.timestamps.add(now);

      // Nu prova om vi bryter mot tillåtet max
      if (bucket.timestamps.size() > maxRequests)
      {
        // Blockera IPn
        bucket.blockedUntil = now + blockMillis;
        // A rejected call adds no timestamp, and clearing here means counting restarts from zero
        // once the block ends. With maxRequests 5 and a 1000 ms window, the sixth call within 1000
        // ms starts the block.
        bucket.timestamps.clear();
        Date enddate = new Date(bucket.blockedUntil);
        return KeyValuePair.of("IP " + ip + " will be blocked until " + enddate, enddate);
      }

      // null means the call is allowed and has been counted.
      return null;
    }
  }

  /**
   * The cleanup thread-executor running method to keep the memory usage low
   * by removing timedout blocks as well as old and unused IP from the map.
   */
  private final void cleanup()
  {
    long now = System.currentTimeMillis();

    // Receive the size of the map before cleaning it up
    int size1 = buckets.size();

    // The entry-set iterator of a ConcurrentHashMap never throws ConcurrentModificationException.
    // remove(ip, bucket) deletes only if the key still maps to this same bucket.
    Iterator<Map.Entry<String, Bucket2>> entryit = buckets.entrySet().iterator();
    while (entryit.hasNext())
    {
      Map.Entry<String, Bucket2> entry = entryit.next();
      String ip = entry.getKey();
      Bucket2 bucket = entry.getValue();

      // Synchronize on the bucket in order to remove the oldest timestamps
      synchronized (bucket)
      {
        // Remove the oldest timestamps first 
        while (!bucket.timestamps.isEmpty() && bucket.timestamps.peek() < now
          - windowMillis)
          bucket.timestamps.poll();

        // Om inget kvarstår och blocken är borta och vi inte sett IPn på väldigt länge tas den bort
        if (bucket.timestamps.isEmpty() && bucket.blockedUntil < now
          && now - bucket.lastSeen > idleMillis)
          buckets.remove(ip, bucket);
      }
    }

    // Receive the size of the map after cleaning it up
    int size2 = buckets.size();
    // The removed count is shown only when it is non-zero.
    String logmsg = size1 - size2 == 0 ? "" : " Removed " + (size1 - size2) + " entries.";
    Logger.logFine("Cleaned up the rate limiter map with " + size2 + " entries remaining." + logmsg);
  }

  /**
   * Stoppar rensningstråden.
   */
  public void shutdown()
  {
    // After shutdown no further cleanup runs are started.
    cleaner.shutdown();
  }

  /**
   * Listar alla IP adresser som nu är blockerade.
   * 
   * @return Map med IP och unblock tid
   */
  final @NotNull Map<String, Object> listBlocked()
  {
    long now = System.currentTimeMillis();
    // Keyed by IP; each value is a map holding "ip" and "blockeduntil".
    Map<String, Object> result = new LinkedHashMap<>();
    Iterator<Map.Entry<String, Bucket2>> iter = buckets.entrySet().iterator();
    while (iter.hasNext())
    {
      Map.Entry<String, Bucket2> entry = iter.next();
      String ip = entry.getKey();
      Bucket2 bucket = entry.getValue();

      // Expired blocks are skipped here even if cleanup has not yet removed the bucket.
      if (bucket.blockedUntil > now)
      {
        Map<String, Object> blocked = new HashMap<>();
        blocked.put("ip", ip);
        blocked.put("blockeduntil", new Date(bucket.blockedUntil));
        result.put(ip, blocked);
      }
    }

    return result;
  }
}

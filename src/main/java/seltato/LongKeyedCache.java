package seltato;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * IdObjectCache which uses a Long value as key.
 */
public class LongKeyedCache<T> extends IdObjectCache<T>
{
  /**
   * The values in the cache
   */
  @NotNull private Map<Long, T> cache;
  
  /**
   * Create a new instance where the cache values are held in a map.
   */
  public LongKeyedCache()
  {
    super();
    // A ConcurrentHashMap rejects null keys and null values, so nothing can be cached under a null
    // id.
    cache = new ConcurrentHashMap<Long, T>();
  }

  /**
   * Return the cached values stored in a concurrent hash map.
   */
  @Override
  @NotNull protected Map<Long, T> getEntries()
  {
    return cache;
  }
}

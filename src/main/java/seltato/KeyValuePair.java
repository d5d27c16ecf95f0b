/*
 * Typed key/value pair that mirrors its two values in the AbstractPair elements handed to the
 * superclass; of builds a new pair, while empty returns one shared instance holding nulls.
 */
package seltato;

import java.util.Objects;

public class KeyValuePair<K, V> extends AbstractPair {

  private static final KeyValuePair EMPTY = new CacheKey2<>(null, null);

  private K key;
  private V value;

  public static final <K, V> KeyValuePair<K, V> empty() {
    return EMPTY;
  }

  public static <K, V> KeyValuePair<K, V> of(K key, V value) {
    return new KeyValuePair<>(key, value);
  }

  public KeyValuePair(K key, V value) {
    super(key, value);
    this.key = key;
    this.value = value;
  }

  public K getKey() {
    return key;
  }

  public V getValue() {
    return value;
  }

  public void setValue(V value) {
    this.value = value;
    // Writes element 1 as well, so the superclass copy stays equal to the value field.
    setElement(1, value);
  }

  public boolean hasKey(K key) {
    // Objects.equals makes a null key match a null argument.
    return Objects.equals(this.key, key);
  }

}

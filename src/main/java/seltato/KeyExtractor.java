/*
 * Wraps a function that derives a comparable key from a value. KeyedValue hashes through its
 * owner's extractor, so a null key hashes to 0.
 */
package seltato;

import java.util.Objects;
import java.util.function.Function;

public class KeyExtractor<T, I extends Comparable<I>> {
  private Function<T, I> keyExtractor;

  public KeyExtractor(Function<T, I> keyExtractor) {
    this.keyExtractor = keyExtractor;
  }

  protected I extractKey(T t) {
    return keyExtractor.apply(t);
  }
  class KeyedValue<N extends T> {

    protected N value;
    KeyExtractor<T, I> owner;

    @Override
    public int hashCode() {
      I key = owner.extractKey(value);
      return Objects.hashCode(key);
    }

  }
}

/*
 * Caches values by Long id, and get2 always resolves them through the inherited getOrCompute with
 * the function fixed at construction; a null function fails at once with a NullPointerException.
 */
package seltato;

import java.util.Objects;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

/**
 * Cache that computes absent entries with the given function.
 */
public class FallbackLookup<T> extends IdObjectCache<T> {

  @NotNull
  private final Function<Long, ? extends T> absentFunction;

  public FallbackLookup(@NotNull Function<Long, ? extends T> absentFunction) {
    this.absentFunction = Objects.requireNonNull(absentFunction, "absentsFunc is null");
  }

  @Override
  public T get2(@NotNull Long id) {
    return getOrCompute(id, absentFunction);
  }
}

/*
 * Pairs a name with a value of any type; without setters, both stay as given to the constructor.
 */
package seltato;

import org.jetbrains.annotations.NotNull;

public class NamedValue2<T> {
  @NotNull
  private String name;
  @NotNull
  private T value;

  public NamedValue2(@NotNull String name, @NotNull T value) {
    this.name = name;
    this.value = value;
  }

  @NotNull
  public String getName() {
    return name;
  }

  @NotNull
  public T getValue() {
    return value;
  }
}

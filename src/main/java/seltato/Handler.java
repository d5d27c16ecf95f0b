/*
 * Functional interface handling one non-null value, with no result and no checked exception.
 */
package seltato;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface Handler<T> {
	public void handle(@NotNull T t);
}

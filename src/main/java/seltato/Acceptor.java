/*
 * Functional interface taking one non-null value and returning nothing.
 */
package seltato;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface Acceptor<T> {
	public void accept(@NotNull T t);
}

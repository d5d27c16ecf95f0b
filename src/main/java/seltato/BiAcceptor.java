/*
 * Functional interface consuming a non-null value together with a non-null Entity.
 */
package seltato;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface BiAcceptor<T, P extends Entity> {
	public void accept(@NotNull T t, @NotNull P p);
}

/*
 * Functional interface computing a long from two non-null inputs; it may throw SQLException or
 * StatusException.
 */
package seltato;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface ValueComputer<T, P> {
	public long compute(@NotNull T t, @NotNull P p) throws SQLException, StatusException;
}

/*
 * Maps three nullable ids to a pattern of type T, or to null.
 */
package seltato;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface PatternBuilder<T> {
    @Nullable
    T build(Long userGroupId, Long portfolioId, Long contactDirId);
}

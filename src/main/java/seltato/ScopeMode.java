package seltato;

/**
 * Enumerates Bean scope modes for instances bound to injectors.
 */
public enum ScopeMode {
    /**
     * Marks a class as having stateless behaviour.
     */
    STATELESS,
    /**
     * Marks a class as having request scoped behaviour.
     */
    REQUEST
}

package seltato;

/**
 * Basic type specification for cache scope interface.
 *
 */
public enum CacheScope {

    /** Session scope. */
    SESSION,

    /** Request scope. */
    REQUEST,

    /** Server scope. */
    SERVER

}

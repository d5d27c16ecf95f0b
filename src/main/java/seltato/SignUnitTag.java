package seltato;

/**
 * Marks options that configure signature units.
 */
public interface SignUnitTag {
}

/*
 * Placeholder provider with no overrides, so it behaves exactly like its base class.
 */
package seltato;

public class DefaultPlaceholderProvider extends PlaceholderProvider {}

/*
 * Declares a listener interface that has no methods.
 */
package seltato;

public interface CardEventListener {}

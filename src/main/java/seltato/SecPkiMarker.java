/*
 * Declares an empty public class that carries no state or behavior.
 */
package seltato;

public class SecPkiMarker {}

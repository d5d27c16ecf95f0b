/*
 * Empty public class declaring no fields, methods or explicit constructor.
 */
package seltato;

public class SpareMarker {

}

/*
 * Empty public class that declares no fields, methods or constructors.
 */
package seltato;

public class Placeholder2 {
}

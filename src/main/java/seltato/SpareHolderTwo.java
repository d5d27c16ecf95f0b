/*
 * Empty public class without fields, methods or an explicit constructor.
 */
package seltato;

public class SpareHolderTwo {

}

/*
 * Holds six boxed Integer constants, each named after the value it holds.
 */
package seltato;

public class SecPkiConstants {
	public static final Integer VALUE_1 = 1;
	public static final Integer VALUE_2 = 2;
	public static final Integer VALUE_10 = 10;
	public static final Integer VALUE_100 = 100;
	public static final Integer VALUE_101 = 101;
	public static final Integer VALUE_102 = 102;
}

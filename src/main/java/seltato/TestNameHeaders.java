/*
 * Holds a private two-entry header array for first and last name.
 */
package seltato;

public class TestNameHeaders {
    private static final String[] nameHeaders = { 
        "Vorname",
        "Nachname" };
}

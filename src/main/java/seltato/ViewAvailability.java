/*
 * Lists the availability outcomes that the document views return.
 */
package seltato;

public enum ViewAvailability {
    AVAILABLE,
    REQUIRES_LOGIN,
    REQUIRES_CONFIGURATION
}

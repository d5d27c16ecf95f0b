/*
 * Returns payload bytes; getting them may throw CardStatusException or StatusException.
 */
package seltato;

public interface PayloadSource {

   byte[] getPayload() throws CardStatusException, StatusException;

}

/*
 * Gives an attempt count, which may throw card or status errors, and a limit.
 */
package seltato;

public interface RetryPolicy {

   int getAttempts() throws CardStatusException, StatusException;

   int getLimit();

}

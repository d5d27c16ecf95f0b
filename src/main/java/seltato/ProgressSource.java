/*
 * Gives a done flag and a progress value, either of which may throw, plus a total.
 */
package seltato;

public interface ProgressSource {

   boolean isDone() throws CardStatusException, StatusException;

   int getProgress() throws CardStatusException, StatusException;

   int getTotal();

}

/*
 * Checked exception that carries only a message; the periodic job methods declare it.
 */
package seltato;

public class JobException extends Exception {

  public JobException(String message) {
    super(message);
  }
}

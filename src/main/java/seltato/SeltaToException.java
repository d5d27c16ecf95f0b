package seltato;

/**
 * SeltaToException
 *
 */
public class SeltaToException extends SeltaToBaseException {

  /**
   * Constructor for SeltaToException.
   * @param message the message
   */
  public SeltaToException(String message) {
    // Only a message is passed on. There is no cause.
    super(message);
  }

}

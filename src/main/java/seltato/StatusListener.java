package seltato;

/**
 * This listener can be used to listen to progress messages of secsigner onto some UI.
 *
 */
public interface StatusListener {

  /**
   * On a status event.
   * @param status the status
   */
  public void onMessage(final String status);

  /**
   * On a status event shown as an image; listeners without a status image ignore it.
   * @param event the status event
   */
  public default void setStatusImage(final String event) {
  }
  
}

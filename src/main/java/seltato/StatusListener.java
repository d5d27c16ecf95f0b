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
  
}

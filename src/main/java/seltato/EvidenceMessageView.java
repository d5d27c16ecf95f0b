package seltato;

/**
 * A view that shows the result message of an evidence record validation.
 */
public interface EvidenceMessageView
{
  /**
   * Shows a message.
   *
   * @param message the message, may hold HTML
   * @param isSuccessMessage true if it reports a success, false for an error
   */
  public void showMessage(String message, boolean isSuccessMessage);
}

package seltato;

/**
 * Texts of the error messages the signer shows in its dialogs.
 */
public final class ErrorMessages
{
  private ErrorMessages()
  {
  }

  /**
   * @return the message shown when the memory does not suffice for the documents
   */
  public static String outOfMemory()
  {
    // The text is looked up in the catalog on every call.
    return MessageCatalog.getText(10600027);
  }
}

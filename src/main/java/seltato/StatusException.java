/*
 * Unchecked exception carrying a numeric status, -1 when unknown, and an optional subcode; its
 * constructors differ only in argument order and in which of status, subcode and cause they set.
 */
package seltato;

public class StatusException
extends SeltaToBaseException
{

  private static final long serialVersionUID = 20250708001L;

  /**
   * -1 == unknown.
   */
  private int status = -1;

  /** not every signature process step has a subcode. */
  private Integer subcode;

  public
  StatusException(String msg)
  {
    super(msg);
  } // end public StatusException(String)

  public
  StatusException(String msg, Throwable cause)
  {
    super(msg, cause);
  }

  public
  StatusException(int status, String msg, Throwable cause)
  {
    super(msg, cause);
    this.status = status;
  }

  public
  StatusException(int status, String msg)
  {
    super(msg);
    this.status = status;
  }

  public
  StatusException(String msg, int status)
  {
    // Same as the (int, String) form with the arguments swapped.
    this(status, msg);
  }

  public
  StatusException(String msg, int status, Throwable cause)
  {
    this(status, msg, cause);
  }

  public
  StatusException(int status, String msg, int subcode)
  {
    super(msg);
    this.status = status;
    // Only the two subcode constructors set it; otherwise getSubcode returns null.
    this.subcode = subcode;
  }

  public
  StatusException(int status, String msg, int subcode, Throwable cause)
  {
    super(msg, cause);
    this.status = status;
    this.subcode = subcode;
  }

  public int getStatus() {
    return status;
  }

  /** Same as {@link #getStatus()}. */
  public int getCode() {
    return getStatus();
  }

  public Integer getSubcode() {
    return subcode;
  }

  @Override
  public
  String toString()
  {
    final String TXT_STATUS = " Status ";
    String result = getLocalizedMessage();

    // The status is shown only when set, and the class name is never included: message "Bad
    // request" with status 422 gives "Bad request Status 422".
    if (status != -1)
      result = result + TXT_STATUS + status;

    return result;
  } // end public String toString

} // end public class StatusException

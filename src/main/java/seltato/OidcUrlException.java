/*
 * Checked exception that pairs an error text with a numeric error code; setErrorCode can change
 * the code after construction.
 */
package seltato;

public class OidcUrlException extends Exception
{
  private int errorCode;
  
  
  public OidcUrlException(String errorText, int errorCode)
  {
    super(errorText);
    this.setErrorCode(errorCode);
  }
  
  
  public OidcUrlException(String errorText, int errorCode, Exception cause)
  {
    super(errorText,cause);
    this.setErrorCode(errorCode);
  }
  
  
  public int getErrorCode()
  {
    return errorCode;
  }
  
  
  public void setErrorCode(int errorCode)
  {
    this.errorCode=errorCode;
  }
}

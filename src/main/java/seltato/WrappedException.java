/*
 * Unchecked exception whose only content is the wrapped cause.
 */
package seltato;

public class WrappedException extends RuntimeException
{

  private static final long serialVersionUID = 6381390054429519619L;

  public WrappedException( Throwable cause )
  {
    super( cause );
  }
}

package seltato;

/**
 * Base class for legacy exceptions of this package.
 */
@Deprecated
public abstract class SeltaToBaseException extends RuntimeException
{

  private static final long serialVersionUID = 20250708001L;

  /**
   * Constructors are protected, so only subclasses such as StatusException create instances.
   */
  protected SeltaToBaseException(String msg)
  {
    super(msg);
  } // end protected SeltaToBaseException(String)

  protected SeltaToBaseException(String msg, Throwable cause)
  {
    super(msg, cause);
  }

} // end public abstract class SeltaToBaseException

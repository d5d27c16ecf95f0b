package seltato;

/**
 * Base class for legacy exceptions of this package.
 */
@Deprecated
public abstract class LegacySeltaToException extends Exception {

  private static final long serialVersionUID = -7683823872809466761L;

  /**
   * The class is abstract, so only subclasses use these constructors.
   */
  public LegacySeltaToException(String message) {
    super(message);
  }

  public LegacySeltaToException(String message, Throwable cause) {
    super(message, cause);
  }

}

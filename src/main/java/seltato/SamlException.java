package seltato;

public class SamlException extends Exception {
// --------------------------- Constructors ---------------------------

   public SamlException(final String message) {
      super(message);
   }

   public SamlException(final String message, final Throwable cause) {
      super(message, cause);
   }

}

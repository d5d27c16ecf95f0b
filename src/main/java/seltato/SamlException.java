package seltato;

/**
 * An error of a SAML login. Its error codes are those of the {@link OidcUrlException} of the
 * identity broker: 6 a failed user lookup or update, 7 an invalid response, 8 an unknown signer,
 * 9 a response reporting a failure status.
 */
public class SamlException extends OidcUrlException {
// --------------------------- Constructors ---------------------------

   public SamlException(final String message) {
      // Errors created without an explicit code carry 0.
      super(message, 0);
   }

   public SamlException(final String message, final Throwable cause) {
      // A Throwable that is not an Exception, such as an Error, is wrapped because the superclass
      // only accepts an Exception cause.
      super(message, 0, cause instanceof Exception ? (Exception) cause : new Exception(cause));
   }

   public SamlException(final String message, final int errorCode) {
      super(message, errorCode);
   }

}

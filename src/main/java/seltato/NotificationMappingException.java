/*
 * Checked exception that carries a message and a cause when notification mapping fails.
 */
package seltato;

public class NotificationMappingException extends Exception {
   private static final long serialVersionUID = 20250407001L;

   public NotificationMappingException(String message, Throwable cause) {
      super(message, cause);
   }
}

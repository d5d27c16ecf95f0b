/*
 * An ErrorCodeException subtype for portal documents, created without a message.
 */
package seltato;

public class PortalDocumentException extends ErrorCodeException
{
  public PortalDocumentException()
  {
   
  }
}

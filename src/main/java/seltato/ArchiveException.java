package seltato;

import java.net.Socket;

/**
 * This type extends SeltaToRequestHandler rather than Throwable, so it cannot be thrown or caught.
 */
public class ArchiveException extends SeltaToRequestHandler
{
  public ArchiveException(AppContext context, SecAppServerThread requestSession, Socket socket)
  {
    super(context, requestSession, socket);
  }
}

package seltato;

import java.io.IOException;
import java.io.InputStream;

/** Reads the target from an HTTP/1.1 request */

class TargetRoutingStream extends HttpRequest3 {
   private boolean secure;
   private String host;
   private int port;
   private String path;
   private String target;
   private int mode;
   private ReadOnlyMap<String,EndpointRegistry> targets;
   private EndpointRegistry currentTarget;
   private String errorMessage;
    
   public TargetRoutingStream( InputStream in, ReadOnlyMap<String,EndpointRegistry> targets ) throws StatusException, IOException {
      
      super( in, false );
      this.targets = targets;
      
      super.readRequest( in );
      if (null == getHost()) {
         return;
      }
   }
   
    // Rewrite the transparent Host: header:
   @Override
   protected String rewriteHostHeader( String headerValue ) throws StatusException {
      
      String hostHeader = getRequestHost();
      // Exact host name first, then the "*" default; without either the request fails with a
      // StatusException.
      currentTarget = targets.get( hostHeader );
            
      if (null == currentTarget) {
         currentTarget = targets.get( "*" );

         if (null == currentTarget) {
            throw new StatusException( "No mapping for virtual host name \"" + hostHeader + "\" configured." );
            
         }
         Logger.logDebug( "Using the default target (*) for the virtual host name \"" + hostHeader + "\"." );
      }
      // The target taken from the title is replaced by the endpoint URL when resolvePath finds an
      // endpoint.
      target = currentTarget.getTitle();
      mode = currentTarget.getTimeout();
      resolvePath( stripStartSeltaTo( getRawPath() ) );
      // If no endpoint matched, host and port keep their previous values.
      return "Host: " + host + ":" + port;
   }
    
   /**
    * Check if the path is mapped to some installed server. If so, stores the server's host name, port and path.
    * @param path  a path seen at an URL.
    */
   private final void resolvePath( String path ) {
      
      ServerEndpoint endp;
      endp = currentTarget.findEndpoint( path );

      // A missing endpoint only records errorMessage; callers have to check getErrorMessage().
      if (null == endp) {
         errorMessage = "No mapping for virtual path \"" + path + "\" configured.";
         Logger.logVerbose( errorMessage );
         return;
      }
      
      this.secure = endp.isSecure();
      // The endpoint may supply its own host; otherwise the request's host is kept.
      this.host = endp.orDefault( getRequestHost() );
      
      port = endp.getPort();
      this.path = endp.getLabel();
      this.target = endp.getUrl();
   }
    
    
   /**
    * Cuts the path off at the last "/~~~startSeltaTo~~" marker.
    * @param path   the path of a request, which may be a abc/def/~~~startSeltaTo~~~
    * @return  the shortened path
    */
   private static String stripStartSeltaTo(String path) {
      // Matches with two trailing tildes, so three also match; a marker at index 0 is not cut.
      // E.g. "/abc/def/~~~startSeltaTo~~~" gives "/abc/def".
      int nameStart = path.lastIndexOf( "/~~~startSecAuth~~" );
      return nameStart > 0
         ? path.substring( 0, nameStart )
         : path;
   }
    
   public String getHost()     { return this.host; }
   public int    getPort()     { return this.port; }
   public boolean isSecure()   { return this.secure; }
   public String getPath()     { return this.path; }
   public String getTarget()   { return this.target; }
   public int    getMode()     { return this.mode; }
   public String getErrorMessage() { return this.errorMessage; }
   
}

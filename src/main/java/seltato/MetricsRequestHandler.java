/*
 * Serves the exported metrics text as a download, guarded by HTTP basic authentication that is
 * checked against a user name and password from the server options. dispatchRequest calls
 * serveMetrics and turns every RuntimeException from it into a 401 reply carrying the exception's
 * message. A missing configuration, a credential mismatch and a failure while sending therefore
 * all end as a 401.
 */
package seltato;

import java.nio.charset.StandardCharsets;

public class MetricsRequestHandler extends SecSignIdWebServer {
	
    protected MetricsRequestHandler(ServerConnection servConn, HttpRequest3 request, RequestPath path, Long userId, AbstractServerSession info) {
        super(servConn, request, path, userId, info);
    }

    /**
     * Returning false makes the base class run this request without a transaction.
     */
    @Override
    protected boolean usesTransaction() {
        return false;
    }
    
    @Override
    protected void dispatchRequest() {
   	 try {
   		 serveMetrics();
   	 }
   	 catch (RuntimeException e) {
   		 // a wrong or missing user name and password: the client is asked for them
   		 sendText(401, e.getMessage(), true, e, null);
   	 }
    }
    
    /** If (and only if) the user name and password match the configured metrics HTTP user name and 
     *  password the metrics are returned. Otherwise the request is rejected.
     */
    private final void serveMetrics() {
   	 HttpRequest3 request = getRequest();
   	 String requestUserName = request.getBasicAuthUserName();
   	 String requestPassword = request.getBasicAuthPassword();
   	 ServerOptions props = AppContext.getInstance().getServerOptions();
   	 String configuredUserName = props.getMetricsHttpUsername();
   	 String configuredPassword = props.getMetricsHttpPassword();
   	 // Both values must be configured. If either one is null, no credentials can succeed, not even
   	 // empty ones.
   	 if ((null != configuredUserName) && (null != configuredPassword)){
   		 // equals is called on the configured values, so a request without basic authentication
   		 // (null user name or password) simply fails the match instead of throwing.
   		 if ((configuredUserName.equals(requestUserName)) && (configuredPassword.equals(requestPassword))){
   			 String text = AppContext.getInstance().getMetricsExporter().export();
   			 // The text is sent as UTF-8 bytes under a fixed file name.
   			 HttpResponse response = new HttpResponse(text.getBytes(StandardCharsets.UTF_8), "AcmePKI-OpenMetrics.txt");
   			 try {
   				 sendContent(200, response, false, false);
   			 }
   			 catch (Exception e){
   				 throw new RuntimeException("Could not return the metrics response via HTTP to the client.", e);
   			 }
   		 }
   		 else {
   			 throw new RuntimeException("Will not allow the metrics request since its HTTP username and password does not match the values specified in the properties metrics.http.username and metrics.http.password.");
   		 }
   	 }
   	 else {
   		 throw new RuntimeException("Will not allow the metrics request since no required HTTP username and password have been set in the properties file. Please set the properties metrics.http.username and metrics.http.password and restart AcmePKI.");
   	 }
    }

	
}

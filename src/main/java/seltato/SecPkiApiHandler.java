/*
 * Abstract web handler that takes API requests either as SOAP or as gzipped serialized Java
 * objects. handleRequest either sends the WSDL or opens a database connection, runs processRequest
 * inside a transaction and commits, rolling back on any exception and always closing the
 * connection. processRequest reads the request in the chosen format and limits serialized-object
 * clients by address. It then hands the request to the server connection and enforces maintenance
 * mode. It logs in by certificate or falls back to an authorization check, and finally writes the
 * connection's response bytes with status 200.
 */
package seltato;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import welroren.secpki.api.SecPKIRequest;

public abstract class SecPkiApiHandler extends SecSignIdWebServer
{
  protected SecPkiApiHandler(ServerConnection connection, HttpRequest3 httpRequest, RequestPath urlPathInfo, Long orgId, AbstractServerSession session)
  {
    super(connection,httpRequest,urlPathInfo,orgId,session);
  }
  
  
  /**
   * soapIfWsdl selects the SOAP format; only then is a WSDL request answered, and only while
   * AnnotationFieldException.isDisabled() is false.
   */
  protected void handleRequest(boolean soapIfWsdl)
  {
    HttpRequest3 httpRequest=getHttpRequest();
    if (soapIfWsdl && isWsdlRequest() && !AnnotationFieldException.isDisabled())
    {
      // create the WSDL
      boolean cacheForHttp11=true;
      boolean zip=false;
      String[] serviceNames=null;
      if (StringUtils.isNotEmpty(httpRequest.getParameter("SecAppServer")))
      {
        serviceNames=StringUtils.split(httpRequest.getParameter("SecAppServer"),',');
      }
      try
      {
        // The WSDL is built for the SOAP path under the organization's URL; an IOException becomes
        // a 500 response carrying its message.
        sendContent(200,WsdlBuilder.build(UrlBuilder.forOrg(getOrgId()).appendPath("SOAP").build(),serviceNames),cacheForHttp11,zip);
      }
      catch (IOException e)
      {
        Logger.logException(e,"Could not generate WSDL");
        sendErrorResponse(500,e.getMessage(),null);
      }
    }
    else
    {
      AppContext appContext=AppContext.getInstance();
      Connection con=null;
      try
      {
        con=openConnection(appContext);
        processRequest(con,soapIfWsdl);
        appContext.commit(con);
      }
      catch (Exception ex)
      {
        // Failures in opening, processing or committing all end in a rollback of the same
        // connection.
        appContext.rollback(con,"Corvus-API request failed",ex);
      }
      finally
      {
        // Runs on success and failure alike; con is still null if openConnection threw.
        appContext.close(con);
      }
    }
  }
  
  
  private final void processRequest(Connection con, boolean soapIfWsdl) throws ParseException, IOException, StatusException
  {
    HttpRequest3 httpRequest=getHttpRequest();
    
    SecPKIRequest secpkiRequest;
    if (soapIfWsdl)
    {
      // dump the request to the debug directory if configured
      File gzippedXmlFileRequest=null;
      // Dumping needs an AppContext and enabled debug dumps; a missing debug directory is only
      // logged and skips the dump.
      if ((null!=AppContext.getInstance()) && (AppContext.getInstance().getServerOptions().isDebugDumpEnabled()))
      {
        String dp=AppContext.getInstance().getServerOptions().getDebugDir();
        try
        {
          if (null==dp)
            throw new StatusException("No debug dir given in configuration file");
          String timestamp=new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS").format(new Date());
          gzippedXmlFileRequest=new File(new File(dp),"SOAP-" + timestamp + "-Request.xml");
        }
        catch (Exception e1)
        {
          String errorMsg="Could not write the SOAP response to the debug directory" + ((null==dp)?":":" '" + dp + "':") + " " + e1.getMessage();
          Logger.logError(errorMsg);
        }
      }
      // The header lines are written first and the body appended afterwards, so the dump holds the
      // whole HTTP request.
      if (null!=gzippedXmlFileRequest)
        FileUtil.writeToFile(gzippedXmlFileRequest,Arrays.asList(getHttpRequest().getHeaderLines()));
      Logger.logTrace("SOAP HTTP request URL "+getHttpRequest().getRequestUrl());
      if (null!=gzippedXmlFileRequest)
        SecureFileUtil.appendToFile(gzippedXmlFileRequest,httpRequest.getContent());
      
      secpkiRequest=httpRequest.getSecPkiRequest();
    }
    else
    {
      // we must be in application/java-serialized-object
      // check if the client is allowed to send us serialized Java objects:
      
      InetAddress clientAddress=null;
      // if configured, the client address is taken from an X-Forwarded-For header with exactly one address
      if (AppContext.getInstance().getServerOptions().isUseXForwardedFor())
      {
        String[] xff=httpRequest.getXForwardedFor();
        Logger.logVerbose("The Corvus API HTTP POST (application/java-serialized-object) request contains X-Forwarded-For header: "+Arrays.toString(xff));
        
        // Only a header with exactly one address yields a client address; an absent, empty or
        // multi-address header leaves clientAddress null for the allow check below.
        if ((null==xff) || (xff.length<1))
          Logger.logWarning("The client is not allowed to send serialized Java objects since its HTTP request does not contain an X-Forwarded-For header or it was empty.");
        else if (xff.length>1)
          Logger.logWarning("The client is not allowed to send serialized Java objects since its HTTP request contains an X-Forwarded-For header with more than one address.");
        else
        {
          // the xff[0] could be a plain address or an address with a port
          String clientIp=stripPort(xff[0]);
          
          // check if the client address can be resolved:
          try
          {
            // An unresolvable address is logged and leaves clientAddress null.
            clientAddress=InetAddress.getByName(clientIp);
          }
          catch (UnknownHostException e)
          {
            Logger.logWarning("The client is not allowed to send serialized Java objects since its HTTP request contains an X-Forwarded-For header with an invalid address '" + xff[0] + "': "+ e.getMessage());
            Logger.logException(e);
          }
        }
      }
      else
      {
        // get the clients address from its tcp/ip connection
        Logger.logVerbose("A possible X-Forwarded-For header in the Corvus API HTTP POST (application/java-serialized-object) request will be ignored.");
        // The TCP peer address is used here, which behind a proxy is the proxy's address.
        clientAddress=getRemoteAddress();
      }
      
      // security: do not allow any client to send us serialized Java objects
      if (!AppContext.getInstance().isSerializedObjectClientAllowed(clientAddress))
        throw new StatusException("The client " + clientAddress + " is not allowed to send us serialized Java objects.");
      
      Logger.logVerbose("Processing a Corvus API HTTP POST (application/java-serialized-object)");
      // Deserialization runs only after the address check passed; a null result or any type other
      // than SecPKIRequest fails with a ParseException at offset 0.
      Object deserializedRequest=SoapRequestUtils.gunzipDeserialize(httpRequest.getContent());
      if (null==deserializedRequest)
        throw new ParseException("The Corvus-API request does not contain a serialized Java object.",0);
      else
      {
        if (!(deserializedRequest instanceof SecPKIRequest))
          throw new ParseException("The Corvus-API request is of type " + deserializedRequest.getClass().getName(),0);
        secpkiRequest=(SecPKIRequest)deserializedRequest;
      }
    }
    
    // log the request
    String requestId=secpkiRequest.getRequestName();
    String logString=requestId;
    if (null!=secpkiRequest.getCustomerRequestId())
      logString+=" with Customer Request Id: "+secpkiRequest.getCustomerRequestId();
    Logger.logVerbose("Corvus-API request start: "+logString);
    
    // pass the request to the connection
    getServerConnection().setRequest(secpkiRequest,soapIfWsdl);

    // The maintenance check uses the TCP peer address, not the forwarded one.
    if (!AppContext.getInstance().isAllowedInMaintenance(getRemoteAddress()))
      throw new StatusException("The Corvus server is not allowed to process Corvus API requests from your address during maintenance mode.");

    // Certificate login is tried only when the connection holds a login certificate; a
    // StatusException from it is stored as the connection's error message and counts as a failed
    // login.
    boolean loginOk=false;
    if (getServerConnection().getLoginCertificate()!=null)
    {
      try
      {
        boolean loginOnly="welroren.secappserver.login".equals(requestId);
        loginOk=getServerConnection().loginWithCertificate(secpkiRequest.getOrgShortName(),loginOnly, con);
        
      }
      catch (StatusException e)
      {
        loginOk=false;
        String errorMsg="Error with Corvus API login certificate: "+e.getMessage();
        getServerConnection().setErrorMessage(errorMsg);
        Logger.logException(e, errorMsg);
      }
    }
    
    if (!loginOk)
    {
      // authorization check for the client of the current web request
      getServerConnection().checkAuthorization(con);
    }
    
    try
    {
      // Requires the server connection to be a SecSignIdConnection; any failure here, including a
      // ClassCastException, becomes an IOException, which makes handleRequest roll back.
      sendBytes(200,((SecSignIdConnection)getServerConnection()).getRequest());
    }
    catch (Exception e)
    {
      throw new IOException("Could not return the response via HTTP to the Corvus API client.",e);
    }
  }
}

/*
 * Serves the setup wizard's web pages without transactions, sessions or cookies. dispatchRequest
 * rejects paths containing '..'. Then, by method id, it renders the installer page, serves the
 * installer script with its tags translated, serves other files, or logs posted form data and
 * answers with the installer page. Unknown ids get a 400. readBody parses the body for form, JSON,
 * XML and multipart content types and leaves any other body unread.
 */
package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class SetupWizardRequestHandler extends SecSignIdWebServer
{
  public SetupWizardRequestHandler( ServerConnection conn )
  {
    super( conn );
  }

  @Override
  protected boolean usesTransaction()
  {
    return false;
  }

  @Override
  protected void dispatchRequest()
  {
    HttpRequest3 httpRequest = getRequest();

    String requestedFile = requestPath.getPath();

    // Any occurrence of '..' is refused, even inside a file name such as a..b.css.
    if ( requestedFile.contains( ".." ) )
    {
      sendError( 403,
                      "can't access parent-directory of serverroot-directory (" + requestedFile + ")", true );
      return;
    }

    switch ( ActionConstants.methodId( httpRequest.getMethod() ) )
    {
      case 1:

        // The installer page answers an empty path, '/' and its own file name.
        if ( requestedFile.isEmpty() || requestedFile.equals( "/" ) || requestedFile.equals( "installer_index.html" ) )
        {
          HtmlTemplatePage page = new JdbcDriverInfoPage( this, "installer_index.html" );
          sendResponse( page );
        }
        else if ( requestedFile.equals( "js/secsignid_installer.js" ) )
        {
          // replace tags in javascript and serve it
          HttpResponse res;
          try
          {
            // A load failure is logged and rethrown as IllegalAccessError. This Error propagates
            // out of dispatchRequest instead of producing a sendError reply here.
            res = WebServer.loadResource("js/secsignid_installer.js", 1l, true);
          }
          catch(IOException ioexc)
          {
            Logger.logException(ioexc,"Can't load js/secsignid_installer.js");
            throw new IllegalAccessError("Can't load js/secsignid_installer.js: "+ioexc.getLocalizedMessage());
          }
          
          // The script is read as UTF-8, its tags are replaced with texts for the request's
          // language, and it is re-encoded with the handler's charset before sending.
          String jsUTF8 = new String( res.getContent(),StandardCharsets.UTF_8); 

          jsUTF8 = LocalizationUtil.replaceTags(new StringBuilder(jsUTF8), getLanguage(), null).toString();
          
          byte[] resultArray = jsUTF8.getBytes(getCharset());
          
          res = new HttpResponse(resultArray,null,requestPath.getPath());
          
          sendContent( 200, res, false, false );
        }
        else
        {
          serveFile( requestedFile );
        }

        // Logged after every branch of this case, including served files.
        Logger.logInfo( "Installer GET: " + requestedFile );

      break;
      // Method id 2 gets no reply from this switch.
      case 2:

      break;
      case 3:
      case 4:

        // Codes 3 and 4 (POST, PUT) log the posted form and answer with the wizard's page.
        Logger.logInfo( "SetupWizard POST total:" + httpRequest.getContentLength() );
        Set<?> parameters = httpRequest.getParameters();
        Logger.logInfo( "SetupWizard POST parameters:" + parameters );
        sendResponse( createPageResponse( null ) );

      break;
      default:
        Logger.logError("BAD_REQUEST 400");
        sendError( 400, "bad request: 400", true );
    }
  }

  @Override
  protected HtmlTemplatePage createPageResponse( Connection conn )
  {
    return new JdbcDriverInfoPage( this, "installer_index.html" );
  }

  @Override
  protected String getSessionCookieName()
  {
    return null;
  }

  @Override
  protected boolean checkSecSignIdExists( String secsignid, Connection conn )
  {
    return false;
  }

  /**
   * Returns an empty {@link List}.
   * 
   * @return an empty {@link List}
   */
  @NotNull
  @Override
  protected List<Cookie> getCookies()
  {
    return Collections.emptyList();
  }

  @Override
  protected List<Cookie> getSessionHeaders()
  {
    return Collections.emptyList();
  }

  @Override
  public AbstractServerSession resolveServerSession()
  {
    return null;
  }

  @Override
  protected void readBody(HttpRequest3 request, InputStream is) throws IOException, StatusException
  {
    if ( !request.hasBody() )
    {
      return;
    }
    String contentType2 = LineReader.extractMimeType( request.getContentType() );
    // A missing content type is treated like a form post. Types not listed here leave the body
    // unparsed.
    if ( contentType2 == null || contentType2.equals( "application/x-www-form-urlencoded" ) )
    {
      request.parseBody(is);
    }
    else if ( contentType2.equals( "application/json" ) || contentType2.equals( "application/xml" ) )
    {
      request.parseBody(is);
    }
    else if ( contentType2.equals( "multipart/form-data" ) )
    {
      request.parseBody( is);
    }
  }

}

package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

/**
 * REST endpoint for the SMTP admin configuration page.
 * 
 */
public class SmtpAdminConfigResource
  extends RestRequestHandler
{
  /**
   * Returns the permitted HTTP methods for this endpoint.
   * 
   * @return the set of permitted methods.
   */
  @Override
  protected Set<Integer> getAllowedMethods()
  {
    // This page supports GET only.
    return getOnlyMethods;
  }

  /**
   * Handle GET requests.
   * 
   * A GET with a parameter is not allowed.
   * 
   * @param appContext the application context
   * @param conn the DB connection to use
   * @throws java.sql.SQLException in case of DB errors
   * @throws StatusException in case of DB errors
   * @throws ErrorCodeException in case of unknown parameters
   */
  @Override
  protected void executeGet(AppContext appContext, Connection conn)
    throws SQLException, StatusException, ErrorCodeException
  {
    // Only the bare endpoint is accepted. resultMap is not filled here, so the page is built from
    // the patterns alone.
    if (isRedirectEnabled()) {
      throw wrongParameterCountError();
    }
  }

  /**
   * Handle POST requests.
   * 
   * The adminconfig endpoint does not support POST operations
   * 
   * @param appContext the application context
   * @param conn the DB connection to use
   * @throws java.sql.SQLException in case of DB errors
   * @throws StatusException in case of DB errors
   * @throws ErrorCodeException in case of unknown parameters
   */
  @Override
  protected void executePost(AppContext appContext, Connection conn)
    throws SQLException, StatusException, ErrorCodeException
  {
    // POST is always rejected, reported as a parameter-count error rather than as
    // method-not-allowed.
    throw wrongParameterCountError();
  }

  /**
   * Handle PUT requests.
   * 
   * This method is not allowed on the configuration endpoint.
   * 
   * @param appContext the application context
   * @param conn the DB connection to use
   * @throws java.sql.SQLException in case of DB errors
   * @throws StatusException in case of DB errors
   * @throws ErrorCodeException in case of unknown parameters
   */
  @Override
  protected void executePut(AppContext appContext, Connection conn)
    throws SQLException, StatusException, ErrorCodeException
  {
    throw methodNotAllowedError();
  }
  
  /**
   * Builds the SMTP configuration page from its dialog and details patterns.
   */
  @Override
  public StringBuilder getTemplateBuilder() {
    // The four dialogs come first and the details pattern last.
    StringBuilder sb = getPatternText("pattern/pattern_smtpconfig_adminconfig_dialog.html");
    sb.append(getPatternText("pattern/pattern_smtpconfig_signconfig_dialog.html"));
    sb.append(getPatternText("pattern/pattern_smtpconfig_verifyconfig_dialog.html"));
    sb.append(getPatternText("pattern/pattern_smtpconfig_inboxconfig_dialog.html"));
    sb.append(getPatternText("pattern/pattern_smtpconfig_details.html"));
    // Placeholders are filled from resultMap after all patterns are joined.
    StringUtils.fillPlaceholders(sb, toStringMap(resultMap));
    return sb;
  }    
}

package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.bo.EMailGroup;

public class EmailSettingsPage extends RestRequestHandler
{

  /**
   * Get a list of all email groups of the current session's organization.
   * Only valid if no additional parameter is given in the URL.
   * 
   * @param appContext
   *          current application context
   * @param db
   *          current database connection
   */
  @Override
  protected void executeGet( AppContext appContext, Connection db ) throws ErrorCodeException, SQLException, StatusException
  {
    if( this.hasPathParam() ) {
      throw this.wrongParameterCountError();
    }
    this.resultMap = listEmailGroups( appContext, db );

  }

  /**
   * Sets the language that should be used for sending E-Mails of the given email group.
   * Only valid if no additional parameter is given in the URL.
   * 
   * @param appContext
   *          current application context
   * @param db
   *          current database connection
   */
  @Override
  protected void executePost( AppContext appContext, Connection db ) throws ErrorCodeException, StatusException, SQLException
  {
    if( this.hasPathParam() ) {
      throw this.wrongParameterCountError();
    }

    // Group id and language come from request parameters, not the path. Absent values are passed
    // on as null.
    Long emailGroupId = this.getLongParam( new String[] { "emailgroupid" } );
    String emailLanguage = this.getParameter( new String[] { "emaillanguage" } );

    EMailGroupService eMailGroupService =
      new EMailGroupService( appContext, getAuthContext() );
    eMailGroupService.updateEMailGroupThemeMap( emailGroupId, emailLanguage, this.getRequestData(), getSessionOrgId(), db );

  }

  /**
   * Not allowed.
   * 
   * @param appContext
   *          current application context
   * @param db
   *          current database connection
   */
  @Override
  protected void executePut( AppContext appContext, Connection db ) throws ErrorCodeException
  {
    throw this.methodNotAllowedException();
  }

  /**
   * Lists all email groups for the current session's organization ID.
   * 
   * @param appContext
   *          application context
   * @param db
   *          database connection
   * @return map of all email groups
   */
  private final Map<String, Object> listEmailGroups( AppContext appContext, Connection db ) throws SQLException, StatusException
  {
    EMailGroupService eMailGroupService = new EMailGroupService( appContext, this.getAuthContext() );
    // The cast fixes the type of the null argument.
    List<EMailGroup> eMailGroups = eMailGroupService.listEMailGroupsByType( getSessionOrgId(), (Long) null, db );
    // LinkedHashMap keeps the groups in the order findGroups returns them, keyed by group id.
    Map<String, Object> resultMap = new LinkedHashMap<>();
    for( EMailGroup eMailGroup : eMailGroups ) {
      resultMap.put( eMailGroup.getId().toString(), EMailGroupService.buildEMailGroupMap( eMailGroup, this.getLanguageParam(), appContext, db ) );
    }
    return resultMap;
  }

  @Override
  protected Set<Integer> getAllowedMethods()
  {
    return allowedMethods;
  }

  @Override
  public StringBuilder buildView()
  {
    // Both patterns are loaded first, then the organization's font-face CSS is appended.
    StringBuilder retVal = null;
    try {
      retVal = loadPattern( "pattern/pattern_custom_email_settings.html" );
      retVal.append( loadPattern( "pattern/pattern_custom_email_settings_editor.html" ) );
      retVal.append( SecPkiSessionRegistry.getInstance().getEmailCssProvider().buildThemeCss( getSessionOrgId(), true ) );
    } catch( ErrorCodeException e ) {
      Logger.logError( e, "Cannot create org theme font font faces CSS code" );
      // A failure building the font CSS makes the whole view null, not just the CSS part.
      return null;
    }
    return retVal;
  }

}

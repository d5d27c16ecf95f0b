/*
 * Manages an organization's theme fonts. GET lists them into resultMap. POST with a font ID
 * renames that font and sets or clears its description, while POST without an ID is handled by the
 * parent page. PUT with exactly one path parameter deletes the font. Updates and deletes both act
 * for the session's organization and then regenerate that organization's theme CSS; the update
 * path also caches the new CSS.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.OrgThemeFont;

public class OrgThemeFontResource extends CustomizationPage
{
  @Override
  protected void executeGet(AppContext appContext, Connection db)
    throws ErrorCodeException {
    this.resultMap = listThemeFonts( appContext, db );
  }

  @Override
  protected void executePost(AppContext appContext, Connection db)
    throws StatusException, SQLException, ErrorCodeException {
    if( this.hasPathParam() ) {
      this.updateOrgThemeFont( getParamLong( 0 ), appContext, db );
    } else {
      super.executePost( appContext, db );
    }
  }

  private final void updateOrgThemeFont( Long orgThemeFontId, AppContext appContext, Connection db ) throws ErrorCodeException {
    Long organizationId = getSessionOrgId();
    String name = this.getParameter( new String[] { "name" } );
    String description = this.getParameter( new String[] { "description" } );

    OrgThemeFontDao orgThemeFontDao =
      new OrgThemeFontDao( appContext, getAuthContext() );

    OrgThemeFont newOrgThemeFont = new OrgThemeFont();
    newOrgThemeFont.setName( name );
    // Without a description parameter, the field is named in the null fields instead of being
    // given a value.
    if( description == null ) {
      newOrgThemeFont.setNullFields( new String[] { "description" } );
    } else {
      newOrgThemeFont.setDescription( description );
    }
    OrgThemeFont oldOrgThemeFont = orgThemeFontDao.getById( orgThemeFontId );
    // A font of another organization is refused with 403 before anything is written. Ownership is
    // read from the stored font, not from the request.
    if( !organizationId.equals( oldOrgThemeFont.getOrgId() ) ) {
      throw new ErrorCodeException( "User '" + AccessChecker.getCurrentUserName() + "' is not allowed to update an org theme font of another org.", 403 );
    }
    try {
      long updatedEntries = orgThemeFontDao.update( newOrgThemeFont, oldOrgThemeFont, db );
      // The update must hit exactly one row: none is reported as not found, and several as an
      // internal error.
      if( updatedEntries == 0 ) {
        throw this.notFoundException( "OrgThemeFont", (Object) orgThemeFontId );
      }
      if( updatedEntries > 1 ) {
        throw this.internalErrorException( "Updated " + updatedEntries + " entries in OrgThemeFont with ID '" + orgThemeFontId + "'. Must be exactly 1!" );
      }
    } catch( StatusException | SQLException | BoException e ) {
      throw this.wrapException( "Cannot update org theme font", e );
    }

    // Regenerate the CSS and cache it
    appContext.getOrgTheme( organizationId ).regenerateCss( db );
    appContext.getOrgTheme( organizationId ).cacheCss( db );
  }

  @Override
  protected void executePut( AppContext appContext, Connection db ) throws ErrorCodeException, StatusException, SQLException
  {
    // Any count other than one, including none, is a parameter error. The delete also receives the
    // session organization.
    if( getPathParamCount() == 1 ) {
      Long orgThemeFontId = getParamLong( 0 );
      new OrgThemeFontDao( appContext, getAuthContext() ).delete( orgThemeFontId, getSessionOrgId(), db );

      // Regenerate the CSS
      appContext.getOrgTheme( getSessionOrgId() ).regenerateCss( db );
    } else
      throw wrongParameterException();
  }

}

/*
 * Manages an org's theme fonts: creating, listing, indexing by ID, updating and deleting them,
 * plus static helpers that turn a font into a map or its bytes into a data URI. Every method
 * except getById works on the caller's connection, while getById opens and closes one of its own
 * through the AppContext. Deleting a font first calls OrgConfigDao and EMailGroupService, both
 * built from this DAO's context and session, for rows using the font, and then removes the font
 * row, which must be exactly one.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.bo.EMailGroup;
import welroren.bo.OrgConfig;
import welroren.bo.OrgThemeFont;

public class OrgThemeFontDao extends BusinessLogic<OrgThemeFont> {


  public static Map<String, Object> toMap(OrgThemeFont entity) {
    // Extends the map from boToMap with a "types" list. The list is empty when the font has no
    // type and holds that one type otherwise, so readers get a list in both cases.
    Map<String, Object> result = BusinessLogic.boToMap(entity, false, false);
    if (entity.getType() == null) {
      result.put("types", Collections.emptyList());
    } else {
      result.put("types", Collections.singletonList(entity.getType()));
    }
    return result;
  }


  /**
   * Create new businesslogic for the 'OrgThemeFont' business object.
   */
  public OrgThemeFontDao(AppContext context, SecAppServerThread session) {
    super(context, session);
  }

  @Override
  protected OrgThemeFont newBo() {
    return new OrgThemeFont();
  }

  @NotNull
  public List<OrgThemeFont> listThemeFonts(Long orgId, Connection dbConn)
      throws SQLException {
    Objects.requireNonNull(orgId, "Cannot get list of org theme fonts. OrgId is null.");
    OrgThemeFont orgThemeFont = new OrgThemeFont();
    orgThemeFont.setOrgId(orgId);
    return findByExample(orgThemeFont, dbConn);
  }

  public Long createThemeFont(@NotNull String fontName,
                              String fontLabel,
                              byte[] fontData,
                              String fontFormat,
                              @NotNull Long orgId,
                              Connection dbConn) throws StatusException, SQLException {
    Objects.requireNonNull(orgId, "Cannot create org theme font. OrgId is null.");
    Objects.requireNonNull(fontName, "Cannot create org theme font. Org theme font name is null.");
    // The font bytes must be non-null, while the label and format may be null.
    Objects.requireNonNull(fontData, "Cannot create org theme font. Font is null.");
    OrgThemeFont orgThemeFont = new OrgThemeFont();
    orgThemeFont.setFontName(fontName);
    orgThemeFont.setFontLabel(fontLabel);
    orgThemeFont.setOrgId(orgId);
    orgThemeFont.setFontData(fontData);
    orgThemeFont.setFontFormat(fontFormat);
    try {
      upsertBo(orgThemeFont, dbConn);
    } catch (BoException ex) {
      throw new StatusException("Cannot create new org theme font for org '" + orgId + "': " + ex.getMessage(), ex);
    }
    // The ID is read from the object after upsertBo returns.
    return orgThemeFont.getId();
  }

  public Map<Long, OrgThemeFont> getThemeFontMap(Long orgId, Connection dbConn) throws SQLException {
    List<OrgThemeFont> fontList = listThemeFonts(orgId, dbConn);
    return BusinessLogic.indexById(fontList);
  }

  /**
   * The font with the given ID, read on a connection of its own.
   *
   * @throws DatabaseException if the font cannot be read or does not exist.
   */
  public OrgThemeFont getById(Long fontId) {
    Connection connection = null;
    try {
      // The connection is opened here and closed in the finally block, also when findById fails.
      // SQLException and StatusException are rethrown as DatabaseException, which the signature
      // does not declare, so it is unchecked.
      connection = context.openConnection();
      return findById(fontId, connection);
    } catch (SQLException | StatusException e) {
      throw new DatabaseException("Cannot read OrgThemeFont with ID '" + fontId + "': " + e.getMessage(), e);
    } finally {
      context.close(connection);
    }
  }

  /** Same as {@link #deleteThemeFont(Long, Long, Connection)}. */
  public void delete(@NotNull Long fontId, @NotNull Long orgId, Connection dbConn) throws StatusException, SQLException {
    deleteThemeFont(fontId, orgId, dbConn);
  }

  public void deleteThemeFont(@NotNull Long fontId, @NotNull Long orgId, Connection dbConn) throws StatusException, SQLException {
    Objects.requireNonNull(fontId, "Cannot delete OrgThemeFont. Given ID must not be null.");
    Objects.requireNonNull(orgId, "Cannot delete OrgThemeFont. Given OrgID must not be null.");
    /* Delete certain references of the font in other entities.
     */
    // Delete reference in table OrgConfig
    OrgConfigDao orgConfigDao = new OrgConfigDao(context, session);
    OrgConfig qbe1 = new OrgConfig();
    qbe1.setOrgId(orgId);
    // The example selects only OrgConfig rows of this org whose dashboard font is this font.
    qbe1.setDashboardFontId(fontId);
    try {
      orgConfigDao.deleteFontReference(qbe1, dbConn);
    } catch (BoException ex) {
      throw new StatusException("Cannot delete font in OrgConfig: font with ID '" + fontId
          + "' in org '" + orgId + '.', ex);
    }

    // Delete reference in table EMailGroup
    EMailGroupService emailDao = new EMailGroupService(context, session);
    EMailGroup qbeEmail = new EMailGroup();
    qbeEmail.setOrgId(orgId);
    // The example selects only EMailGroup rows of this org whose email font is this font.
    qbeEmail.setEmailFontId(fontId);
    try {
      emailDao.deleteFont(qbeEmail, dbConn);
    } catch (BoException ex) {
      throw new StatusException("Cannot delete font in EMailGroup: font with ID '" + fontId
          + "' in org '" + orgId + '.', ex);
    }

    // Delete font itself
    OrgThemeFont qbe2 = new OrgThemeFont();
    qbe2.setId(fontId);
    qbe2.setOrgId(orgId);
    // The font row is removed last, so if either earlier step throws, this call does not delete
    // the font. The example holds both the ID and the org, so a font ID from another org matches 0
    // rows and gets the "not found" error.
    long rowsAffected = deleteBoCount(qbe2, dbConn);
    if (rowsAffected == 0) {
      throw new StatusException("Cannot delete org theme font. Font with ID '" + fontId
          + "' not found in org '" + orgId + "'.");
    } else if (rowsAffected != 1) {
      throw new StatusException("Delete " + rowsAffected + " entries in database table OrgThemeFont for font with ID '" + fontId
          + "' in org '" + orgId + "'. Must be exactly 1!");
    }
  }

  /**
   * Converts the given font data to a data URI.
   *
   * @param fontData Binary data of the font.
   * @return Data URI containing the base64-encoded font data.
   */
  public static String toDataUri(byte[] fontData) {
    if (fontData == null) {
      return null;
    }
    // The MIME type is always font/ttf, whatever format the font row stores; null data gives null
    // instead of an empty URI.
    return "data:font/ttf;charset=utf-8;base64," + Base64Codec.encode(fontData);
  }



  public void updateThemeFont(@NotNull OrgThemeFont orgThemeFont, Connection dbConn)
      throws SQLException, StatusException, BoException {
    Objects.requireNonNull(orgThemeFont, "Given orgThemeFont object must not be null.");
    if (orgThemeFont.getId() == null) {
      throw new StatusException("Cannot update orgThemeFont. It's ID is null.");
    }
    OrgThemeFont qbeObj = new OrgThemeFont();
    qbeObj.setId(orgThemeFont.getId());
    qbeObj.setOrgId(orgThemeFont.getOrgId());
    // The existence check uses the ID and org together, so a font ID from another org counts as
    // not found. replaceBo then applies the given object as the replacement, with qbeObj as the
    // match.
    if (countRows(qbeObj, dbConn) == 0) {
      throw new StatusException("Cannot update orgThemeFont with ID " + orgThemeFont.getId()
          + ". Not found in org " + orgThemeFont.getOrgId() + ".");
    }
    replaceBo(orgThemeFont, qbeObj, dbConn);
  }


}

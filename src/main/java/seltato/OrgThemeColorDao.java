/*
 * Keeps the CSS theme colors of each org, every row pairing an org ID, a CSS variable name and a
 * value. Lookups and deletes use an example object holding the org and, optionally, the name.
 * Updates replace only the value of the row matched by org and name and require exactly one hit.
 * Two static helpers build an unsaved color object and flatten a color collection into a
 * name-to-value map.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgThemeColor;

public class OrgThemeColorDao extends BusinessLogic<OrgThemeColor> {

  /**
   * The returned color has no org ID set; only the name and the value are filled in, and the value
   * may be null.
   */
  public static OrgThemeColor createThemeColor(@NotNull String cssVarName, String value) {
    Objects.requireNonNull(cssVarName, "Cannot create new OrgThemeColor BO. Css color name is null.");
    OrgThemeColor themeColor = new OrgThemeColor();
    themeColor.setCssVarName(cssVarName);
    themeColor.setValue(value);
    return themeColor;
  }

  /**
   * Create new businesslogic for the 'OrgThemeColor' business object.
   */
  public OrgThemeColorDao(AppContext context, SecAppServerThread session) {
    super(context, session);
  }

  @Override
  protected OrgThemeColor newBo() {
    return new OrgThemeColor();
  }

  /**
   * Get the list of theme colors for the given org.
   */
  public List<OrgThemeColor> listThemeColors(@NotNull Long orgId, Connection dbConn)
      throws SQLException {
    Objects.requireNonNull(orgId, "Cannot get org theme colors. OrgId is null.");
    OrgThemeColor orgThemeColor = new OrgThemeColor();
    orgThemeColor.setOrgId(orgId);
    return findByExample(orgThemeColor, dbConn);
  }

  public Map<String, OrgThemeColor> getThemeColorMap(Long orgId, Connection dbConn) throws SQLException {
    List<OrgThemeColor> themeColors = listThemeColors(orgId, dbConn);
    // Keys the org's colors by CSS variable name, so a caller can fetch one color by name.
    return BusinessLogic.indexBy(themeColors, OrgThemeColor::getCssVarName);
  }

  public void updateThemeColor(@NotNull String cssVarName,
                               @NotNull String newValue,
                               @NotNull Long orgId,
                               Connection dbConn)
      throws StatusException, SQLException {
    Objects.requireNonNull(orgId, "Cannot update theme color. OrgId is null.");
    Objects.requireNonNull(cssVarName, "Cannot update theme color. Color name is null.");
    Objects.requireNonNull(newValue, "Cannot update theme color. Color value is null.");
    OrgThemeColor findObj = new OrgThemeColor();
    findObj.setOrgId(orgId);
    findObj.setCssVarName(cssVarName);
    // The replacement object holds only the value, so the org and name of the matched row stay
    // unchanged.
    OrgThemeColor replObj = new OrgThemeColor();
    replObj.setValue(newValue);
    final long updatedRows;
    try {
      updatedRows = replaceBo(replObj, findObj, dbConn);
    } catch (BoException ex) {
      throw new StatusException("Could not update theme color for '" +  cssVarName + "': " + ex.getMessage(), ex);
    }
    // Zero matched rows means the color does not exist for this org, and two or more means
    // duplicates. Both raise an error, but the count is checked only after replaceBo has already
    // run, so with 2 rows both are changed before the exception.
    if (updatedRows == 0) {
      throw new StatusException("Could not update theme color for '" +  cssVarName + "'. Did not find entry in database.");
    } else if (updatedRows > 1) {
      throw new StatusException("Could not update theme color for '" +  cssVarName + "'. Updated " + updatedRows
              + " entries in database. Must be exactly 1!");
    }
  }

  public void insertThemeColor(@NotNull String cssVarName,
                               @NotNull String newValue,
                               @NotNull Long orgId,
                               Connection dbConn)
      throws StatusException, SQLException {
    Objects.requireNonNull(orgId, "Cannot insert theme color. OrgId is null.");
    Objects.requireNonNull(cssVarName, "Cannot insert theme color. Color name is null.");
    Objects.requireNonNull(newValue, "Cannot insert theme color. Color value is null.");
    OrgThemeColor newThemeColor = new OrgThemeColor();
    newThemeColor.setOrgId(orgId);
    newThemeColor.setCssVarName(cssVarName);
    newThemeColor.setValue(newValue);
    try {
      // upsertBo is used, so this call is not strictly an insert; a BoException from it surfaces
      // as StatusException naming the color.
      upsertBo(newThemeColor, dbConn);
    } catch (BoException ex) {
      throw new StatusException("Could not insert theme color for '" +  cssVarName + "': " + ex.getMessage(), ex);
    }
  }

  public long deleteThemeColors(@NotNull Long orgId, Connection dbConn)
      throws StatusException, SQLException {
    Objects.requireNonNull(orgId, "Cannot delete theme colors. OrgId is null.");
    OrgThemeColor qbe = new OrgThemeColor();
    qbe.setOrgId(orgId);
    // Returns the number of deleted colors, which is zero when the org had none.
    return deleteBoCount(qbe, dbConn);
  }

  public static Map<String, String> toColorMap(Collection<OrgThemeColor> themeColors) {
    if (themeColors == null) {
      // A null collection yields an empty immutable map rather than an error.
      return Collections.emptyMap();
    }
    // Colors with a null name or a null value are skipped. Collectors.toMap throws
    // IllegalStateException on a repeated name.
    return themeColors.stream()
        .filter(themeColor -> themeColor.getCssVarName() != null)
        .filter(themeColor -> themeColor.getValue() != null)
        .collect(Collectors.toMap(OrgThemeColor::getCssVarName, OrgThemeColor::getValue));
  }

  public void deleteThemeColor(@NotNull String colorName, @NotNull Long orgId, Connection dbConn) throws StatusException, SQLException {
    Objects.requireNonNull(colorName, "Given cssVarName must not be null.");
    Objects.requireNonNull(orgId, "Given OrgID must not be null.");
    OrgThemeColor qbeObj = new OrgThemeColor();
    qbeObj.setCssVarName(colorName);
    qbeObj.setOrgId(orgId);
    // No row count is read back here, unlike in deleteThemeColors, so this method never reports
    // that nothing was deleted.
    deleteBo(qbeObj, dbConn);
  }
}

/*
 * Provides data access for per-org theme styles, each named within an org by its style name.
 * Map-based writes begin with styleFromMap, which copies stylename, color, fontsize and fontweight
 * into a new OrgThemeStyle. insertFromMap attaches the org id and upserts it, while updateFromMap
 * replaces the row keyed by org id and style name and demands exactly one affected row.
 * replaceFromMaps deletes every style of the org, then inserts the maps in list order. The static
 * helpers build, copy and merge style objects without touching the database.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgThemeStyle;

public class OrgThemeStyleDao extends BusinessLogic<OrgThemeStyle> {

    public OrgThemeStyleDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected OrgThemeStyle newBo() {
        return new OrgThemeStyle();
    }

    public List<OrgThemeStyle> findByOrgId(@NotNull Long orgId, Connection connection) throws SQLException {
        Objects.requireNonNull(orgId, "Cannot get org theme styles. OrgId is null.");

        OrgThemeStyle example = new OrgThemeStyle();
        example.setOrgId(orgId);

        return findByExample(example, connection);
    }

    public Map<String, OrgThemeStyle> findMapByOrgId(Long orgId, Connection connection) throws SQLException {
        // Keys the org's styles by style name.
        return indexBy(findByOrgId(orgId, connection), OrgThemeStyle::getStyleName);
    }

    public void insertFromMap(@NotNull Map<String, Object> in, @NotNull Long orgId, Connection connection) throws StatusException, SQLException {
        Objects.requireNonNull(orgId, "Cannot insert theme style from map. OrgId is null.");
        Objects.requireNonNull(in, "Cannot insert theme style from map. Theme style map is null.");
        // The style name is read and checked here so the error names the map as the source, and it
        // is reused in the failure message below.
        String styleName = JsonParams.getString(in, "stylename");
        Objects.requireNonNull(styleName, "Cannot insert theme style from map. Style name in map is null.");

        OrgThemeStyle bo = styleFromMap(in);
        bo.setOrgId(orgId);

        try {
            upsertBo(bo, connection);
        } catch (BoException e) {
            throw new StatusException("Could not insert theme style for '" + styleName + "': " + e.getMessage(), e);
        }
    }

    public void updateFromMap(@NotNull Map<String, Object> in, @NotNull Long orgId, Connection connection) throws StatusException, SQLException {
        Objects.requireNonNull(orgId, "Cannot update theme style from map. OrgId is null.");
        Objects.requireNonNull(in, "Cannot update theme style from map. Theme style map is null.");

        String styleName = JsonParams.getString(in, "stylename");
        Objects.requireNonNull(styleName, "Cannot update theme style from map. Style name in map is null.");

        // The row is selected by org id plus style name. bo itself carries no org id, only the
        // name and the three style values from the map.
        OrgThemeStyle boWithPKs = new OrgThemeStyle();
        boWithPKs.setOrgId(orgId);
        boWithPKs.setStyleName(styleName);

        OrgThemeStyle bo = styleFromMap(in);

        // rowCount is what replaceBo returns: 0 means no style of that name exists in the org, and
        // more than 1 means the key matched several rows; both raise errors.
        long rowCount = 0L;
        try {
            rowCount = replaceBo(bo, boWithPKs, connection);
        } catch (BoException e) {
            throw new StatusException("Could not update theme style for '" + styleName + "': " + e.getMessage(), e);
        }

        if(rowCount == 0) {
            throw new StatusException("Could not update theme style for '" + styleName + "'. Did not find entry in database.");
        } else if(rowCount > 1) {
            throw new StatusException("Could not update theme style for '" + styleName + "'. Updated " + rowCount + " entries in database. Must be exactly 1!");
        }
    }

    /**
     * Deletion comes first, so an empty list leaves the org with no styles. A map that fails
     * insertFromMap throws part-way, after the deletion and any earlier inserts have run on the
     * same connection.
     */
    public void replaceFromMaps(@NotNull List<Map<String, Object>> styles, @NotNull Long orgId, Connection connection) throws SQLException, StatusException {
        Objects.requireNonNull(styles, "Cannot flush and insert styles. Given List of OrgThemeStyle objects must not be null.");
        Objects.requireNonNull(orgId, "Cannot flush and insert styles. Given OrgID must not be null.");

        deleteByOrgId(orgId, connection);

        for (Map<String,Object> style : styles) {
            insertFromMap(style, orgId, connection);
        }
    }

    /**
     * Returns the number of deleted rows; 0 is not treated as an error here.
     */
    public long deleteByOrgId(@NotNull Long orgId, Connection connection) throws StatusException, SQLException {
        Objects.requireNonNull(orgId, "Cannot delete theme styles. OrgId is null.");

        OrgThemeStyle bo = new OrgThemeStyle();
        bo.setOrgId(orgId);

        return deleteBoCount(bo, connection);
    }

    /**
     * A null stylename from the map makes createStyle throw NullPointerException; color, fontsize
     * and fontweight may be null.
     */
    public static OrgThemeStyle styleFromMap(Map<String, Object> map) {
        return createStyle(JsonParams.getString(map, "stylename"),
                JsonParams.getString(map, "color"),
                JsonParams.getString(map, "fontsize"),
                JsonParams.getString(map, "fontweight"));
    }

    /**
     * Declared as returning Object; the value is whatever boToFieldMap produces for the style.
     */
    public static Object toMap(OrgThemeStyle style) {
        return boToFieldMap(style);
    }

    public static OrgThemeStyle createStyle(@NotNull String styleName,
                                             String color,
                                             String fontSize,
                                             String fontWeight) {
        Objects.requireNonNull(styleName, "Cannot create new OrgThemeStyle BO. Style name is null.");
        OrgThemeStyle style = new OrgThemeStyle();
        style.setStyleName(styleName);
        style.setColor(color);
        style.setFontSize(fontSize);
        style.setFontWeight(fontWeight);

        return style;
    }

    public static OrgThemeStyle withDefaults(OrgThemeStyle source) {
        // copyAll writes into a fresh OrgThemeStyle, so source is not the object being written to.
        return copyAll(source, new OrgThemeStyle());
    }

    /**
     * Both styles must carry the same non-null style name, or IllegalArgumentException is thrown;
     * for example value "header" against default "footer" is rejected. Only after those checks
     * does mergeBo combine defaultValue and value, with its flag set to true.
     */
    public static OrgThemeStyle applyDefaults(@NotNull OrgThemeStyle value, @NotNull OrgThemeStyle defaultValue) {
        Objects.requireNonNull(value, "Cannot check default values. OrgThemeStyle value is null.");
        Objects.requireNonNull(defaultValue, "Cannot check default values. OrgThemeStyle default value is null.");

        if(value.getStyleName() == null || defaultValue.getStyleName() == null) {
            throw new IllegalArgumentException("Cannot check default values. Stylename is missing.");
        }

        if(!value.getStyleName().equals(defaultValue.getStyleName())) {
            throw new IllegalArgumentException("Cannot check default values. Stylename of value and default value dont match.");
        }

        return mergeBo(defaultValue, value, true);
    }
}

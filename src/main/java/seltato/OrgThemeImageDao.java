/*
 * Provides data access for an organization's theme images, using the BusinessLogic base class with
 * OrgThemeImage as its row type. Reads call findByExample with an example whose only set field is
 * the org id, and findMapByOrgId indexes that list by id. toDisplayMap turns an image into a
 * display map and tags it with each OrgConfig logo slot whose id equals the image id. createImage
 * upserts a new row and returns the id the object holds afterwards. deleteImage clears the org
 * config and e-mail group references, deletes the row and requires exactly one deleted row;
 * updateImage counts matching rows before replacing.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.bo.EMailGroup;
import welroren.bo.OrgConfig;
import welroren.bo.OrgThemeImage;

public class OrgThemeImageDao extends BusinessLogic<OrgThemeImage> {

    @Override
    protected OrgThemeImage newBo() {
        return new OrgThemeImage();
    }

    /**
     * Accepts, ignoring case, the five slot names that toDisplayMap can emit; null gives false
     * instead of an exception. For example "FavIcon" returns true and "logo" returns false.
     */
    public static boolean isLogoType(String type) {
        if(type == null) {
            return false;
        }

        return type.equalsIgnoreCase("servicelogo")
                || type.equalsIgnoreCase("applogo")
                || type.equalsIgnoreCase("favicon")
                || type.equalsIgnoreCase("extlogo")
                || type.equalsIgnoreCase("loginlogo");
    }

    /**
     * One image can fill several slots, so types holds zero to five names in a fixed order:
     * service, app, favicon, login, ext. An image that is both the configured favicon and the
     * login logo gets ["favicon", "loginlogo"]. config must be non-null because its getters are
     * called directly.
     */
    public static Map<String, Object> toDisplayMap(OrgThemeImage image, OrgConfig config) {
        Map<String, Object> map = boToMap(image, false, false);
        // Stores the mime type passed through EncodingUtil.encode under "mimetype", replacing any
        // value boToMap put under that key.
        map.put("mimetype", EncodingUtil.encode(image.getMimeType()));

        List<String> type = new ArrayList<>(3);

        if(BooleanUtils.equalsNullSafe(config.getServiceLogoId(), image.getId())) {
            type.add("servicelogo");
        }

        if(BooleanUtils.equalsNullSafe(config.getSecSignAppLogoId(), image.getId())) {
            type.add("applogo");
        }

        if(BooleanUtils.equalsNullSafe(config.getFavIconId(), image.getId())) {
            type.add("favicon");
        }

        if(BooleanUtils.equalsNullSafe(config.getLoginLogoId(), image.getId())) {
            type.add("loginlogo");
        }

        if(BooleanUtils.equalsNullSafe(config.getExtSigLogoId(), image.getId())) {
            type.add("extlogo");
        }

        map.put("types", type);

        return map;
    }

    public OrgThemeImageDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    @NotNull
    public List<OrgThemeImage> findByOrgId(@NotNull Long orgId, Connection connection) throws SQLException {
        Objects.requireNonNull(orgId, "Cannot get list of org theme images. OrgId is null.");

        OrgThemeImage example = new OrgThemeImage();
        example.setOrgId(orgId);

        // The example object has only orgId set.
        return findByExample(example, connection);
    }

    public Map<Long, OrgThemeImage> findMapByOrgId(Long orgId, Connection connection) throws SQLException {
        // Keys the images by id through indexById; a null orgId is rejected by findByOrgId's
        // requireNonNull.
        return indexById(findByOrgId(orgId, connection));
    }

    /**
     * mimeType is the only argument that may be null. The returned id is whatever bo.getId() holds
     * after upsertBo, and a BoException is rewrapped as a StatusException naming the org.
     */
    public Long createImage(@NotNull String name,
                            String mimeType,
                            byte[] imageBytes,
                            @NotNull Long orgId,
                            Connection connection) throws StatusException, SQLException {
        Objects.requireNonNull(orgId, "Cannot create org theme image. OrgId is null.");
        Objects.requireNonNull(name, "Cannot create org theme image. Org theme image name is null.");
        Objects.requireNonNull(imageBytes, "Cannot create org theme image. Image is null.");

        Logger.logVerbose("Create new org theme image '" + name + "'.");

        OrgThemeImage bo = new OrgThemeImage();
        bo.setName(name);
        bo.setMimeType(mimeType);
        bo.setOrgId(orgId);
        bo.setImage(imageBytes);

        try {
            upsertBo(bo, connection);
        } catch (BoException e) {
            throw new StatusException("Cannot create new org theme image for org '" + orgId + "': " + e.getMessage(), e);
        }

        return bo.getId();
    }

    /*
     *   Deletes an image.
     *   The references from the org config and the e-mail groups to the image are removed first.
     *   Image id and org id are required.
     */
    public void deleteImage(@NotNull Long imageId, @NotNull Long orgId, Connection connection) throws StatusException, SQLException {
        Objects.requireNonNull(imageId, "Cannot delete OrgThemeImage. Given OrgThemeImage must not be null.");
        Objects.requireNonNull(orgId,  "Cannot delete OrgThemeImage. Given OrgID must not be null.");

        OrgConfigDao orgConfigDao = new OrgConfigDao(context, session);
        orgConfigDao.removeThemeImageReference(imageId, orgId, connection);

        EMailGroupService eMailGroupDao = new EMailGroupService(context, session);
        // The EMailGroup handed to deleteLogo has only the org id and the logo id set.
        EMailGroup eMailGroupBoToUpdate = new EMailGroup();
        eMailGroupBoToUpdate.setOrgId(orgId);
        eMailGroupBoToUpdate.setEmailLogoId(imageId);

        try {
            eMailGroupDao.deleteLogo(eMailGroupBoToUpdate, connection);
        } catch (BoException e) {
            throw new StatusException("Cannot delete OrgThemeImage reference in EMailGroup: image with ID '" + imageId + "' in org '" + orgId + '.', e);
        }

        OrgThemeImage bo = new OrgThemeImage();
        bo.setId(imageId);
        bo.setOrgId(orgId);

        // Id and org id are both set, so 0 means the image does not exist in this org. Any count
        // other than 1 is reported as an error.
        long deletedHint = deleteBoCount(bo, connection);
        if(deletedHint == 0) {
            throw new StatusException("Cannot delete org theme image. Image with ID '" + imageId + "' not found in org '" + orgId + "'.");
        } else if(deletedHint != 1) {
            throw new StatusException("Delete " + deletedHint + " entries in database table OrgThemeImage for image with ID '" + imageId + "' in org '" + orgId + "'. Must be exactly 1!");
        }
    }

    /**
     * Existence is checked against the id and bo's org id together, so an id that exists only in
     * another org throws here instead of being replaced. replaceBo then selects the row by those
     * same two keys.
     */
    public void updateImage(@NotNull OrgThemeImage bo, Connection connection) throws SQLException, StatusException, BoException {
        Objects.requireNonNull(bo, "Given OrgThemeImage object must not be null.");

        if(bo.getId() == null) {
            throw new StatusException("Cannot update orgThemeImage. It's ID is null.");
        }

        OrgThemeImage boWithPKs = new OrgThemeImage();
        boWithPKs.setId(bo.getId());
        boWithPKs.setOrgId(bo.getOrgId());

        long rowCount = countRows(boWithPKs, connection);

        if(rowCount == 0) {
            throw new StatusException("Cannot update orgThemeImage. Image with ID " + bo.getId() + " not found in org " + bo.getOrgId() + ".");
        }

        replaceBo(bo, boWithPKs, connection);
    }
}

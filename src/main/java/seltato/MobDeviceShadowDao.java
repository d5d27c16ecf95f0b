package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.MobDeviceShadow;
import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.SecSignID;

/**
 * Class for operations on Mobile device shadow data.
 */
public class MobDeviceShadowDao extends BusinessLogic<MobDeviceShadow> {

    /**
     * Constructor.
     *
     * @param aContext Context.
     * @param aSession Session.
     */
    public MobDeviceShadowDao(AppContext aContext, SecAppServerThread aSession) {
        super(aContext, aSession);
    }

    @Override
    protected MobDeviceShadow newBo() {
        return new MobDeviceShadow();
    }

    /**
     * Creates a shadow entry with data extracted from mobile device object.
     *
     * @param aMobileDevice Mobile device object.
     * @return Shadow entry with data extracted from mobile device object.
     */
    public MobDeviceShadow createShadow(MobileDevice aMobileDevice) {
        final MobDeviceShadow deviceShadow = copyProperties(aMobileDevice, newBo());
        // Stamped with the current time at creation, not with any date of the device.
        deviceShadow.setShadowDate(new Date());
        // Set after copyProperties so the link always points at the source device's ID.
        deviceShadow.setMobileDeviceId(aMobileDevice.getId());

        return deviceShadow;
    }

    /**
     * Gets a list of mobile device shadow entries for the given organization ID.
     *
     * @param orgId         organization ID.
     * @param connection    connection
     * @return list of all mobile devices shadow entries for given org ID.
     * @throws StatusException
     * @throws SQLException
     */
    @NotNull
    public List<MobDeviceShadow> listShadowsByOrg(Long orgId, Connection connection) throws StatusException, SQLException {
        if (orgId == null) {
            throw new StatusException("Cannot get mobile device shadow entries. OrgId is null.");
        }

        final MobDeviceShadow mobDeviceShadow_qbe = new MobDeviceShadow();
        mobDeviceShadow_qbe.setOrgId(orgId);
        // The second query runs only when shadows exist, so an empty organization costs a single
        // query.
        final List<MobDeviceShadow> result = findByExample(mobDeviceShadow_qbe, connection);

        if (!result.isEmpty()) {
            // Nested select of the shadows' UserIdId values, so all SecSign IDs of the
            // organization are fetched in one query rather than one per shadow.
            final MobDeviceShadow select_mobDeviceShadow = new MobDeviceShadow();
            select_mobDeviceShadow.setUserIdId(-1L);

            final MobDeviceShadow mobDeviceShadow_qbe2 = new MobDeviceShadow();
            mobDeviceShadow_qbe2.setOrgId(orgId);
            mobDeviceShadow_qbe2.setSelectListPattern(select_mobDeviceShadow);
            mobDeviceShadow_qbe2.setTableNameForNestedSelect("MobDeviceShadow");

            final SecSignID secSignId_qbe = new SecSignID();
            secSignId_qbe.setOrgId(orgId);

            try {
                secSignId_qbe.addQbeCondition("UserIdId", 12, mobDeviceShadow_qbe2);
            } catch (BoException e) {
                throw new StatusException("Cannot get SecSignID from database: " + e.getMessage(), e);
            }

            final SecSignIdBL secSignIDBL = new SecSignIdBL(context, session);
            final List<SecSignID> secSignIDs = secSignIDBL.findByExample(secSignId_qbe, connection);

            // Keyed by UserIdId. If two SecSign IDs share a UserIdId, the later one in the list
            // wins.
            Map<Long, SecSignID> idsMap = new HashMap<>();
            for (SecSignID secSignID: secSignIDs) {
                idsMap.put(secSignID.getUserIdId(), secSignID);
            }

            for (MobDeviceShadow mobDeviceShadow: result) {
                // A shadow whose UserIdId has no matching SecSign ID gets null here.
                mobDeviceShadow.setSecSignId(idsMap.get(mobDeviceShadow.getUserIdId()));
            }
        }

        return result;
    }

    /**
     * Gets a list of mobile device shadow entries for the given collection of mobile device IDs.
     *
     * @param deviceIds     collection of mobile device IDs.
     * @param orgId         organization ID.
     * @param connection    connection.
     * @return list of mobile devices shadow entries for given devices IDs.
     * @throws StatusException
     * @throws SQLException
     */
    @NotNull
    public List<MobDeviceShadow> listShadowsByDevices(List<Long> deviceIds, Long orgId, Connection connection) throws StatusException, SQLException {
        if (orgId == null) {
            throw new StatusException("Cannot get mobile device shadow entries. OrgId is null.");
        }
        if (deviceIds == null) {
            throw new StatusException("Cannot get mobile device shadow entries. MobileDeviceId list is null.");
        }

        // A single ID is shortcut to a plain equality query. Other sizes, including an empty list,
        // take the nested select path below.
        if (CollectionUtils.sizeOf(deviceIds) == 1) {
            return listShadowsByDeviceAndOrg(deviceIds.get(0), orgId, connection);
        }

        // otherwise let's find with SELECT criteria
        final MobDeviceShadow mobDeviceShadowToSelect = new MobDeviceShadow();
        // The select list pattern picks the mobileDeviceId column for the nested select built from
        // the organization's shadows.
        mobDeviceShadowToSelect.setMobileDeviceId(-1L);

        final MobDeviceShadow mobDeviceShadow_qbe = new MobDeviceShadow();
        mobDeviceShadow_qbe.setOrgId(orgId);
        mobDeviceShadow_qbe.setSelectListPattern(mobDeviceShadowToSelect);
        mobDeviceShadow_qbe.setTableNameForNestedSelect("MobDeviceShadow");
        try {
            // Narrows by the given device ID list. A BoException raised while building the
            // condition is rethrown as StatusException.
            mobDeviceShadow_qbe.addQbeCondition("mobileDeviceId", 12, deviceIds);

        } catch (BoException e) {
            throw new StatusException("Cannot set QBE pattern for MobDeviceShadow: " + e.getMessage(), e);
        }

        return findByExample(mobDeviceShadow_qbe, connection);
    }

    /**
     * Gets a list of mobile device shadow entries for the given device ID and organization ID.
     *
     * @param deviceId      device ID.
     * @param orgId         organization ID.
     * @param connection    connection.
     * @return list of mobile devices shadow entries for given device ID and organization.
     * @throws StatusException
     * @throws SQLException
     */
    @NotNull
    public List<MobDeviceShadow> listShadowsByDeviceAndOrg(Long deviceId, Long orgId, Connection connection) throws StatusException, SQLException {
        if (orgId == null) {
            throw new StatusException("Cannot get mobile device shadow entries. OrgId is null.");
        }
        if (deviceId == null) {
            throw new StatusException("Cannot get mobile device shadow entries. MobileDeviceId is null.");
        }

        final MobDeviceShadow mobDeviceShadow_qbe = new MobDeviceShadow();
        mobDeviceShadow_qbe.setMobileDeviceId(deviceId);
        mobDeviceShadow_qbe.setOrgId(orgId);

        return findByExample(mobDeviceShadow_qbe, connection);
    }

    /**
     * Deletes all shadow entries for the given organization ID.
     *
     * @param orgId         organization ID.
     * @param connection    connection.
     * @return number of deleted shadow entries.
     * @throws StatusException
     * @throws SQLException
     */
    public long deleteShadowsByOrg(Long orgId, Connection connection) throws StatusException, SQLException {
        if (orgId == null) {
            throw new StatusException("Cannot delete shadow entries for mobile devices. OrgId is null.");
        }

        // Only the org ID is set, so every shadow of the organization is removed.
        final MobDeviceShadow mobDeviceShadow_deleteQbe = new MobDeviceShadow();
        mobDeviceShadow_deleteQbe.setOrgId(orgId);
        return deleteBoCount(mobDeviceShadow_deleteQbe, connection);
    }

    /**
     * Deletes given device's shadow entries for the given organization ID.
     *
     * @param deviceId      device ID.
     * @param orgId         organization ID.
     * @param connection    connection.
     * @return number of deleted shadow entries.
     * @throws StatusException
     * @throws SQLException
     */
    public long deleteShadowsByDeviceAndOrg(Long deviceId, Long orgId, Connection connection) throws StatusException, SQLException {
        if (orgId == null) {
            throw new StatusException("Cannot delete mobile devices shadow entries. OrgId is null.");
        }
        if (deviceId == null) {
            throw new StatusException("Cannot delete mobile devices shadow entries. MobileDeviceId is null.");
        }

        final MobDeviceShadow mobDeviceShadow_deleteQbe = new MobDeviceShadow();
        mobDeviceShadow_deleteQbe.setMobileDeviceId(deviceId);
        mobDeviceShadow_deleteQbe.setOrgId(orgId);
        return deleteBoCount(mobDeviceShadow_deleteQbe, connection);
    }

    /**
     * Deletes the shadow entries matching the example.
     *
     * @return number of deleted shadow entries.
     */
    public long deleteShadow(MobDeviceShadow shadow, Connection connection) throws StatusException, SQLException {
        return deleteBoCount(shadow, connection);
    }

}

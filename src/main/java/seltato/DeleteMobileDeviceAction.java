/*
 * Runs after a successful 2FA session: removes each mobile device of the SecSign ID whose stored
 * hash matches the given hex string. It looks the devices up first, fails if none match, logs each
 * device's details and deletes them one at a time by id.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.MobileDeviceType;
import welroren.mobile.bo.SecSignID;

public class DeleteMobileDeviceAction implements AuthSessionAction {

    private String deviceHash;

    public DeleteMobileDeviceAction(String deviceHash) {
        this.deviceHash = deviceHash;
    }

    @Override
    public String getActionName() {
        return "Delete Mobile Device by Hash";
    }

    @Override
    public void execute(SecSignID secSignId, AppContext appContext, AccountService accountService, Connection connection) throws CodedAuthException {

        // search the device hash
        MobileDeviceDao mobileDeviceDao = new MobileDeviceDao(appContext, null);
        List<MobileDevice> reg;
        try {
            // The hex string is decoded to bytes before the lookup, and the search is limited to
            // devices owned by this SecSign ID.
            reg = mobileDeviceDao.findByOwnerAndDeviceHash(secSignId.getId(), HexUtil.decode(deviceHash), connection);
        } catch (CodedAuthException e) {
            throw new CodedAuthException("Can't check device hash", 10, e);
        }

        // case: no device to be deleted
        if (reg.isEmpty()) {
            // An empty match is an error rather than a no-op, so a wrong hash is reported to the
            // caller.
            throw new CodedAuthException("There are no mobile devices to delete with the DeviceHash " + deviceHash, 10);
        }

        Logger.logVerbose("Deleting " + reg.size() + " MobileDevices with deviceHash " + deviceHash + " of SecSign ID " + secSignId.getName());

        for (MobileDevice d : reg) {
            // log information about the device that will be deleted
            Logger.logVerbose("Deleting Mobile Device with ID=" + d.getId() + " DateCreated=" + d.getDateCreated() + " Type=" +
                    MobileDeviceType.deviceTypeName(d.getType()) + " DeviceIndex=" + d.getDeviceIndex() + " DeviceName=" + d.getDeviceName() + " KeyID=" +
                    d.getKeyId() + " DeviceModel=" + d.getDeviceModel() + " OSVersion=" + d.getOsVersion() + " AppBuild=" + d.getAppBuild() + " CreatedByApp=" +
                    d.getCreatedByApp());

            // delete the device
            try {
                // Deletion stops at the first failing device; devices before it in the list have
                // already been removed on the same connection.
                mobileDeviceDao.removeByDeviceId(d.getId(), connection);
            } catch (StatusException | SQLException e) {
                throw new CodedAuthException("Can't delete MobileDevice with id " + d.getId(), 10, e);
            }
        }
    }

}

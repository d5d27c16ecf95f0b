package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.MobDeviceShadow;
import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.SecSignID;

/**
 * primitives for database queries for the mobileDevice_tbl table
 */

public class MobileDeviceDao extends BusinessLogic<MobileDevice> {

    public MobileDeviceDao(AppContext context, SecAppServerThread clientThread) {
        super(context, clientThread);
    }

    @Override
    protected MobileDevice newBo() {
        return new MobileDevice();
    }

    /**
     * retrieves the count of mobile devices that belong to a SecSign ID
     *
     * @param secSignIdId SecSignIdId of the SecSign ID
     * @return number of matching mobile devices
     * @throws SQLException
     */
    public long countByOwner(Long secSignIdId, Connection sqlcon) throws SQLException {
        // Counts every device of the owner. Unlike findByOwner, there is no null check here.
        MobileDevice where = new MobileDevice();
        where.setSecSignIdId(secSignIdId);
        return countRows(where, sqlcon);
    }
    
    /**
     * retrieves all mobile devices that belong to a SecSign ID
     *
     * @param secSignIdId SecSignIdId of the SecSign ID
     * @return list of matching bos
     * @throws SQLException
     */
    @NotNull
    public List<MobileDevice> findByOwner(Long secSignIdId, Connection sqlcon) throws StatusException, SQLException {
        // A null id is rejected with a StatusException before any query runs.
        if (secSignIdId == null) {
            throw new StatusException("Cannot get mobile devices iof a SecSign ID. SecSignIdId is null.");
        }
        MobileDevice where = new MobileDevice();
        where.setSecSignIdId(secSignIdId);
        return findByExample(where, sqlcon);
    }
    
    /**
     * removes all mobile devices that belong to a SecSign ID
     *
     * @param secSignIdId SecSignIdId of the SecSign ID
     * @return number of removed mobile devices
     * @throws SQLException
     */
    public long removeByOwner(Long secSignIdId, Connection sqlcon) throws StatusException, SQLException {
        // Deletes the shadow rows first, then the device rows, both on the caller's connection, so
        // a single commit or rollback by the caller covers both. The return value counts only
        // device rows.
        MobDeviceShadow shadowPattern = new MobDeviceShadow();
        shadowPattern.setSecSignIdId(secSignIdId);
        BusinessLogic<MobDeviceShadow> mobDeviceShadowService = new MobDeviceShadowDao(context, session);
        long numDeletedShadows = mobDeviceShadowService.deleteBoCount(shadowPattern, sqlcon);
        Logger.logVerbose("Removed " + numDeletedShadows + " entries from mobile device shadow table of secsignid with id '" + secSignIdId + "'");

        MobileDevice devicePattern = new MobileDevice();
        devicePattern.setSecSignIdId(secSignIdId);
        long numDeletedDevs = deleteBoCount(devicePattern, sqlcon);
        Logger.logVerbose("Removed " + numDeletedDevs + " entries from mobile device table of secsignid with id '" + secSignIdId + "'");

        return numDeletedDevs;
    }
    
    /**
     * removes the mobile device with the given SecSignIdId and Device Index
     * @param secSignIdId SecSignIdId of the SecSign ID
     * @param deviceIndex index of the mobile device
     * @return number of removed mobile devices
     * @throws StatusException
     * @throws SQLException
     */
    public long removeByOwnerAndIndex(Long secSignIdId, long deviceIndex, Connection sqlcon) throws StatusException, SQLException {
        // Same as removeByOwner, but narrowed to one device index.
        MobDeviceShadow shadowPattern = new MobDeviceShadow();
        shadowPattern.setSecSignIdId(secSignIdId);
        shadowPattern.setDeviceIndex(deviceIndex);
        BusinessLogic<MobDeviceShadow> mobDeviceShadowService = new MobDeviceShadowDao(context, session);
        long numDeletedShadows = mobDeviceShadowService.deleteBoCount(shadowPattern, sqlcon);
        Logger.logVerbose("Removed " + numDeletedShadows + " entries from mobile device shadow table of secsignid with id '" + secSignIdId + "' with device index " + deviceIndex);

        MobileDevice devicePattern = new MobileDevice();
        devicePattern.setSecSignIdId(secSignIdId);
        devicePattern.setDeviceIndex(deviceIndex);
        long numDeletedDevs = deleteBoCount(devicePattern, sqlcon);
        Logger.logVerbose("Removed " + numDeletedDevs + " entries from mobile device table of secsignid with id '" + secSignIdId + "' with device index " + deviceIndex);

        return numDeletedDevs;
    }

    /**
     * removes the mobile devices and their shadow entries with the given device id
     * @param deviceId id of the mobile device
     * @param sqlcon database connection
     * @return number of removed mobile devices
     * @throws SQLException
     */
    public long removeByDeviceId(Long deviceId, Connection sqlcon) throws StatusException, SQLException{
        
        // Matches by device id only, so devices of several SecSign IDs may be removed.
        MobDeviceShadow shadowPattern = new MobDeviceShadow();
        shadowPattern.setDeviceId(deviceId);
        BusinessLogic<MobDeviceShadow> mobDeviceShadowService = new MobDeviceShadowDao(context, session);
        long numDeletedShadows = mobDeviceShadowService.deleteBoCount(shadowPattern, sqlcon);
        Logger.logVerbose("Removed " + numDeletedShadows + " entries from mobile device shadow table with device id '" + deviceId + "'");

        MobileDevice devicePattern = new MobileDevice();
        devicePattern.setDeviceId(deviceId);        
        long numDeletedDevs = deleteBoCount(devicePattern, sqlcon);
        Logger.logVerbose("Removed " + numDeletedDevs + " entries from mobile device table with device id '" + deviceId + "'");
        
        return numDeletedDevs;
    }

    /**
     * retrieves the mobile devices of a SecSign ID having the given device hash
     * @param secSignId SecSignIdId of the SecSign ID
     * @param deviceHash mobile device hash
     * @param sqlcon database connection
     * @return list of matching mobile devices
     */
    @NotNull
    public List<MobileDevice> findByOwnerAndDeviceHash(@NotNull Long secSignId, byte[] deviceHash, Connection sqlcon) throws DatabaseException {
        // Both arguments must be non-null and are checked before querying. A SQLException is
        // wrapped as a DatabaseException with code 10.
        Objects.requireNonNull(secSignId, "Can't get mobile devices for secsign id as the secSignIdId is null");
        Objects.requireNonNull(deviceHash, "Can't get mobile devices for secsign id as the deviceHash is null");
        MobileDevice where = new MobileDevice();
        where.setDeviceHash(new BinaryData(deviceHash));
        where.setSecSignIdId(secSignId);
        try {
            return findByExample(where, sqlcon);
        } catch (SQLException e) {
            throw new DatabaseException(
        	       "database error when retrieving the mobile devices of a device hash : "+e.getMessage(), 10, e);
        }
    }

    /**
     * finds SecSign IDs for a given device hash
     * @var deviceHash mobile device hash
     * @var orgId organisation id of the SecSign ID
     * @var sqlcon database connection
     * @return SecSign ID id having such a device hash
     */
    public long[] findSecSignIdsByDeviceHash(byte[] deviceHash, Long orgId, Connection sqlcon) throws DatabaseException {
        MobileDevice deviceWhere = new MobileDevice();
        deviceWhere.setDeviceHash(new BinaryData(deviceHash));
        // Passed as the select fields with only secSignIdId set, so only that column is fetched.
        MobileDevice shadowWhere = new MobileDevice();
        shadowWhere.setSecSignIdId(1L);
        deviceWhere.setSelectListPattern(shadowWhere);
        // The join on secSignIdId limits results to SecSign IDs of orgId. secSignIdFields is
        // empty, so no columns of that table are selected.
        SecSignID secSignIdWhere = new SecSignID();
        secSignIdWhere.setOrgId(orgId);
        SecSignID secSignIdFields = new SecSignID();
        secSignIdWhere.setSelectListPattern(secSignIdFields);
        List<MobileDevice> bos;
        try {
            deviceWhere.addJoin(secSignIdWhere, new String[]{"secSignIdId"}, new String[]{"secSignIdId"});
            bos = findByExample(deviceWhere, sqlcon);
        } catch (Exception e) {
            throw new DatabaseException("database error when retrieving the SecSign ID of a device hash : " + e.getMessage(), 10, e);
        }
        // One entry per matching device row, so an id can appear more than once. The array is
        // empty when nothing matches.
        long[] ids = new long[bos.size()];
        Arrays.setAll(ids, i -> bos.get(i).getSecSignIdId());
        return ids;
    }

    /**
     * update Push token for a device
     * @param secSignIdId the SecSignIdId
     * @var deviceHash mobile device hash
     * @var newPushToken new push token for the device
     * @var sqlcon database connection
     * 
     */
    public void updatePushToken(int secSignIdId, byte[] deviceHash, byte[] newPushToken, Connection sqlcon) throws DatabaseException {
    	MobileDevice deviceWhere = new MobileDevice();
        // Filters with setSecSignIdRef, not setSecSignIdId as the other queries do. The int is
        // widened to Long.
        deviceWhere.setSecSignIdRef(Long.valueOf(secSignIdId));
        deviceWhere.setDeviceHash(new BinaryData(deviceHash));
        // Only pushToken and lastPushTokenUpdate are set, stamped with the current time, for every
        // row matching the owner and hash. Any failure becomes a DatabaseException with code 10.
        MobileDevice deviceValue = new MobileDevice();
        Date lastPushTokenUpdate = new Date();
        deviceValue.setPushToken(new BinaryData(newPushToken));
        deviceValue.setLastPushTokenUpdate(lastPushTokenUpdate);
        try {
			replaceBo(deviceValue, deviceWhere, sqlcon);
		} catch (Exception e) {
			throw new DatabaseException("database error when updating push device token : " + e.getMessage(), 10, e);
		}
        
    }

    /**
     * Writes the set values of deviceValues into the devices matching deviceWhere and returns
     * their number.
     */
    public long updateDevice(MobileDevice deviceValues, MobileDevice deviceWhere, Connection sqlcon) throws StatusException, SQLException {
        try {
            return replaceBo(deviceValues, deviceWhere, sqlcon);
        } catch (BoException e) {
            throw new StatusException("Cannot update mobile devices: " + e.getMessage(), e);
        }
    }

    /**
     * @return whether the SecSign ID has a mobile device
     */
    public boolean hasDevice(SecSignID secSignId, Connection sqlcon) throws SQLException {
        return countByOwner(secSignId.getId(), sqlcon) > 0;
    }

    /**
     * The login methods (codes of {@link LoginMethod}) the SecSign ID has set up: a password (or
     * the directory password of an LDAP user), a mobile device, a mail address, a TOTP secret, a
     * FIDO authenticator, and the combinations of the password with each of the others.
     */
    public Set<Integer> getSetupMethods(SecSignID secSignId, boolean ldapUser, Connection sqlcon) throws SQLException, StatusException {
        boolean password = ldapUser || StringUtils.hasText(secSignId.getPassword());
        boolean device = hasDevice(secSignId, sqlcon);
        boolean mail = StringUtils.hasText(new SecSignIdBL(context, session).getEmailAddress(secSignId, sqlcon));
        boolean totp = StringUtils.hasText(secSignId.getTotpSecret());
        boolean fido = new FidoCredentialDao(context, session).hasRegisteredDevices(secSignId, sqlcon);

        Set<Integer> methods = new HashSet<>();
        if (device) {
            methods.add(LoginMethod.TWO_FACTOR.getCode());
        }
        if (fido) {
            methods.add(LoginMethod.FIDO.getCode());
        }
        if (password) {
            methods.add(LoginMethod.PASSWORD.getCode());
            if (device) {
                methods.add(LoginMethod.TWO_STEP.getCode());
            }
            if (mail) {
                methods.add(LoginMethod.MAIL_OTP_WITH_PW.getCode());
            }
            if (totp) {
                methods.add(LoginMethod.TOTP_WITH_PW.getCode());
            }
            if (fido) {
                methods.add(LoginMethod.FIDO_WITH_PW.getCode());
            }
        }
        return methods;
    }
}

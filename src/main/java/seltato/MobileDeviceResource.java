/*
 * Manages the mobile devices of SecSign IDs and lists the device types. GET without path
 * parameters returns every device type by id. With a SecSign ID name it returns that ID's devices,
 * or their number when the second parameter is "Count". POST changes a device's blocked status and
 * PUT deletes devices by index, both after permission checks. When four-eyes approval is active
 * for the operation in the session organisation, a shadow copy is stored with an UPDATE or DELETE
 * action instead, leaving the real change for later confirmation.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import welroren.mobile.bo.ActionType;
import welroren.mobile.bo.MobDeviceShadow;
import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.MobileDeviceType;
import welroren.mobile.bo.SecSignID;

public class MobileDeviceResource extends RestRequestHandler {
  
  @Override
  protected void executeGet(AppContext appContext, Connection connection)
      throws SQLException, StatusException, ErrorCodeException {
    // read the function argument to determine the operation
    if (isRedirectEnabled()) {

      // The second parameter is compared ignoring case, so "/<name>/count" also returns the
      // number.
      if ((getParamCount() == 2) && "Count"
          .equalsIgnoreCase(getParam(1))) {
        // check for permission
        if (!AccessChecker
            .isAllowed("welroren.secsignid.rest.v1.SecSignId.getUserDetailsMobileDevicesCount",
                (ProviderSupplier) appContext, connection)) {
          throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName()
              + "' is not allowed to get count of mobile"
              + " devices of a secsign id.", 403);
        }

        // load the SecSignID on basis of the name of the secsignid
        SecSignID secSignID = loadSecSignId(getParam(0), appContext, connection);

        // load count
        MobileDeviceDao mobileDeviceDao = new MobileDeviceDao(
            appContext, getAuthContext());
        // The template device carries only the SecSign ID, so the count covers all devices of that
        // ID.
        MobileDevice mobileDevice = new MobileDevice();
        mobileDevice.setSecSignId(secSignID.getId());
        long count = mobileDeviceDao.countAll(mobileDevice,
            connection);
        resultMap.put("count", count);
      } else if (getParamCount() == 1) {

        // check for permission
        if (!AccessChecker.isAllowed(
            "welroren.secsignid.rest.v1.SecSignId.getUserDetailsMobileDevices",
            (ProviderSupplier) appContext, connection)) {
          throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName()
              + "' is not allowed to get list of mobile"
              + " devices of a secsign id.", 403);
        }

        // load the SecSignID on basis of the name of the secsignid
        SecSignID secSignID = loadSecSignId(getParam(0), appContext, connection);

        MobileDeviceDao mobileDeviceDao = new MobileDeviceDao(
            appContext, getAuthContext());
        Collection<MobileDevice> devices = mobileDeviceDao
            .findByOwner(secSignID.getId(), connection);

        // Devices are keyed by their id as a string and converted with toDataMap. Parameter counts
        // other than one, or two with "Count", add nothing to the result.
        for (MobileDevice device : devices) {
          resultMap.put(device.getId().toString(), toDataMap(device));
        }

      }

    } else {
      // retrieve all types
      MobileDeviceTypeDao dao = new MobileDeviceTypeDao(
          appContext, getAuthContext());
      // Device types are keyed by id, and each value is the display name from deviceTypeName.
      List<MobileDeviceType> types = dao.loadAll(connection);
      for (MobileDeviceType type : types) {
        resultMap.put(type.getId().toString(),
            MobileDeviceType.deviceTypeName(type.getId().intValue()));
      }
    }
  }

  @Override
  protected void executePost(AppContext appContext, Connection connection)
      throws SQLException, StatusException, ErrorCodeException {
    // A POST must address a device in its path.
    if (!isRedirectEnabled()) {
      throw wrongParameterCountError();
    }
    // Determine SecSignIndex
    Long secSignIndex;
    // With two parameters the device id is the second one, otherwise the first. For example,
    // "/name/15" and "/15" both address device 15.
    if (getParamCount() == 2) {
      secSignIndex = getParamLong(1);
    } else {
      secSignIndex = getParamLong(0);
    }

    // Only "update=status" is supported; anything else raises unknownPostedParameterError.
    if ("status".equalsIgnoreCase(getStringValue("update"))) {
      // The requested status is true only for "1", which means unblock; any other value, or none,
      // means block. Users without the general update permission need the block or unblock
      // permission that matches this status.
      MobileDeviceDao mobileDeviceDao = new MobileDeviceDao(
          appContext, getAuthContext());

      // check and get the status parameter
      Boolean status = "1".equals(getStringValue("status"));

      // check for permission
      if (!AccessChecker.isAllowed(
          "welroren.secsignid.rest.v1.SecSignId.updateMobileDevices", (ProviderSupplier) appContext,
          connection)) {
        // if not allowed to generally update mobile devices
        if (status) {
          // check if the action is unblocking
          if (!AccessChecker.isAllowed(
              "welroren.secsignid.rest.v1.SecSignId.unblockMobileDevices",
              (ProviderSupplier) appContext, connection)) {
            throw new ErrorCodeException("User '"
                + AccessChecker.getCurrentUserName() + "' is "
                + "not allowed to update mobile devices (unblock) for"
                + " a secsign id.", 403);
          }
        } else if (!AccessChecker.isAllowed(
            "welroren.secsignid.rest.v1.SecSignId.blockMobileDevices", (ProviderSupplier) appContext,
            connection)) {
          // the action is blocking
          throw new ErrorCodeException("User '"
              + AccessChecker.getCurrentUserName() + "' is "
              + "not allowed to update mobile devices (block) for"
              + " a secsign id.", 403);
        }
      }

      // check if 4-eyes is set for all mobile devices
      boolean fourEyesBlockMobileDevice = false;
      // Four-eyes is checked only for the method that matches the action, so at most one of the
      // two flags can become true.
      boolean fourEyesUnblockMobileDevice = false;
      FourEyesConfService fourEyesConfService = new FourEyesConfService(
          appContext, getAuthContext());

      // check if the action is blocking
      String method_block = "welroren.secsignid.rest.v1.SecSignId.blockMobileDevices";
      Long current_user_org = getSessionOrgId();
      // For example, status "0" with four-eyes active for blocking in the organisation sets the
      // block flag, so the change goes to the shadow table.
      if (!status && fourEyesConfService.isActiveForDataProcess(
          method_block, current_user_org, connection)) {
        // if no status is set (status == false -> blocking) and
        // 4 eyes for this method is active
        fourEyesBlockMobileDevice = true;
      }

      // check if the action is unblocking
      String method_unblock = "welroren.secsignid.rest.v1.SecSignId.unblockMobileDevices";
      if (status && fourEyesConfService.isActiveForDataProcess(
          method_unblock, current_user_org, connection)) {
        // if status is set (-> unblocking) and 4 eyes for this
        // method is active
        fourEyesUnblockMobileDevice = true;
      }

      // check if 4 eyes is needed for block or unblock
      if (fourEyesBlockMobileDevice || fourEyesUnblockMobileDevice) {

        // parse parameters for mobile device update
        MobileDevice mobileDevice = mobileDeviceDao.findById(
            secSignIndex, connection);
        // The loaded device's status is changed only in memory. The shadow built from it carries
        // the new status while the device itself stays unchanged.
        mobileDevice.setStatus(status);

        SecSignIdBL secSignIdBL = new SecSignIdBL(appContext, getAuthContext());
        SecSignID parentSecSignID = secSignIdBL.findById(
            mobileDevice.getSecSignIdId(), connection);

        // if 4 eyes is set then save the mobileDevice in the
        // _shadow table and don't update the real entry
        Logger.logVerbose(
            "Store mobile device for secsignid with '" + parentSecSignID
                + "' in shadow database table.");
        MobDeviceShadowDao mobDeviceShadowDao = new MobDeviceShadowDao(
            appContext, getAuthContext());
        MobDeviceShadow mobDeviceShadow = mobDeviceShadowDao
            .createShadow(mobileDevice);
        // The shadow records the organisation, the user, the time and the UPDATE action, so the
        // change can be confirmed later.
        mobDeviceShadow.setOrgId(getSessionOrgId());
        mobDeviceShadow.setUserId(getSessionUserId());
        mobDeviceShadow.setChangedDate(new Date());
        mobDeviceShadow.setShadowActionType(Long.valueOf(ActionType.UPDATE));
        // try to save the update mobile device
        try {
          mobDeviceShadowDao.insert(mobDeviceShadow, connection);
        } catch (BoException e) {
          throw createInternalError("Cannot store mobile device of SecSignID '"
              + parentSecSignID + "' in shadow table", e);
        } catch (SQLIntegrityConstraintViolationException e) {
          // A constraint violation on insert is reported as a 409 conflict, with a message saying
          // that another update must be confirmed first.
          throw new ErrorCodeException(
              "Cannot update status of mobile device of SecSignID '" + parentSecSignID
                  + "' because another update needs to be confirmed first",
              409, e);
        }
      } else {
        // update status directly
        MobileDevice deviceWhere = new MobileDevice();
        // The filter object holds only the device id and the change object holds only the new
        // status.
        deviceWhere.setId(secSignIndex);

        MobileDevice deviceChange = new MobileDevice();
        deviceChange.setStatus(status);

        try {
          mobileDeviceDao.updateDevice(deviceChange, deviceWhere,
              connection);
        } catch (BoException e) {
          throw createInternalError("Cannot update status of mobile device", e);
        }
      }

    } else {
      throw unknownPostedParameterError();
    }
  }

  @Override
  protected void executePut(AppContext appContext, Connection connection)
      throws SQLException, StatusException, ErrorCodeException {

    // check for permission
    if (!AccessChecker.isAllowed(
        "welroren.secsignid.rest.v1.SecSignId.deleteMobileDevices", (ProviderSupplier) appContext,
        connection)) {
      throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName()
          + "' is not allowed to delete mobile devices"
          + " for a secsign id.", 403);
    }

    // Deletion needs a path. The delete permission is checked before this parameter check.
    if (!isRedirectEnabled()) {
      throw wrongParameterCountError();
    }
    // read name of the secsignid related to this mobile devices
    String secSignIDName = getParam(0);

    // Determine mobile device indexes
    Long[] deviceIndexes = getParamLongArray(1);

    // Check for fourEyes
    FourEyesConfService fourEyesConfService = new FourEyesConfService(
        appContext, getAuthContext());
    // Four-eyes is checked once for the whole batch of indexes.
    String methodName = "welroren.secsignid.rest.v1.SecSignId.deleteMobileDevices";
    Long currentUserOrg = getSessionOrgId();
    boolean is4EyesActive = fourEyesConfService.isActiveForDataProcess(
        methodName, currentUserOrg, connection);

    if (is4EyesActive) {

      MobileDeviceDao mobileDeviceDao = new MobileDeviceDao(
          appContext, getAuthContext());

      // load the SecSignID on basis of the name of the secsignid
      SecSignID secSignID = loadSecSignId(secSignIDName, appContext, connection);
      // Each index is matched against the devices of the SecSign ID. No match skips the index
      // silently, and more than one match fails with 500. For example, indexes [1, 2] where 2
      // matches two devices store a shadow for 1 and then fail.
      for (Long deviceIndex : deviceIndexes) {
        MobileDevice where = new MobileDevice();
        where.setDeviceIndex(deviceIndex);
        where.setSecSignId(secSignID.getId());
        List<MobileDevice> devices = mobileDeviceDao.findMatching(where,
            connection);
        if (!devices.isEmpty()) {

          if (devices.size() != 1) {
            throw new ErrorCodeException(
                "Error deleting the mobile device with index " + deviceIndex
                    + " of the SecSign ID with the name '" + secSignID.getUserName() + "': ",
                500);
          }

          MobileDevice device = devices.get(0);

          // if 4 eyes is set then save the mobile device in the _shadow
          // table and don't update the real entry
          Logger.logVerbose("Store mobile device for secsignid with '" + secSignID
              + "' in shadow database table to be deleted after confirmation.");
          MobDeviceShadowDao mobDeviceShadowDao = new MobDeviceShadowDao(
              appContext, getAuthContext());
          MobDeviceShadow mobDeviceShadow = mobDeviceShadowDao
              .createShadow(device);
          mobDeviceShadow.setOrgId(getSessionOrgId());
          mobDeviceShadow.setUserId(getSessionUserId());
          // The DELETE action marks the shadow for removal; the real device stays until
          // confirmation.
          mobDeviceShadow.setShadowActionType(Long.valueOf(ActionType.DELETE));
          mobDeviceShadow.setChangedDate(new Date());

          // try to save the shadow mobile device
          try {
            mobDeviceShadowDao.insert(mobDeviceShadow, connection);
          } catch (BoException e) {
            throw createInternalError("Cannot store mobile device of SecSignID '"
                + secSignID + "' in shadow table", e);
          } catch (SQLIntegrityConstraintViolationException e) {
            // As in POST, a constraint violation is reported as a 409 conflict, with a message
            // saying that another change must be confirmed first.
            throw new ErrorCodeException(
                "Cannot update status of mobile device of SecSignID '" + secSignID
                    + "' because another update needs to be confirmed first",
                409, e);
          }
        }
      }
    } else {
      // delete all indicated mobile devices for this secsignid
      Logger.logInfo("Delete mobile devices for secsignid  '" + secSignIDName + "'.");

      // Without four-eyes, each index is deleted through the ID server client by SecSign ID name
      // and effective organisation. A CodedAuthException stops the loop with a 500 error that
      // carries its message.
      for (Long deviceIndex : deviceIndexes) {
        try {
          getIdServerClient().deleteMobileDevice(secSignIDName,
              deviceIndex, getEffectiveOrgId(), null, connection);
        } catch (CodedAuthException e) {
          throw new ErrorCodeException(e.getMessage(),
              500, e);
        }
      }
    }
  }

  @Override
  protected Set<Integer> getAllowedMethods() {
    // GET, POST and PUT are served through the default method set.
    return defaultMethods;
  }
}

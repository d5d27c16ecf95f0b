/*
 * Adds three GET sub-resources addressed as {id}/{action} to the SecSign ID REST resource:
 * createqrcode, pwdstatistics and status. Each one writes resultMap for the ID given in the first
 * parameter. Any other action, and any parameter count other than two, goes to the superclass GET.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import welroren.mobile.bo.SecSignID;

public class SecSignIdService extends SecSignIdRestResource {
	@Override
	protected void executeGet(final AppContext appContext, final Connection conn) throws SQLException, StatusException, ErrorCodeException {
		if (getParamCount() == 2) {
			if (getParam(1).equalsIgnoreCase("createqrcode")) {
				// The QR code is built for the effective organisation id of the request.
				resultMap = getAppCreationQrCode(getParam(0), getEffectiveOrgId(), appContext, conn);
			}
			else if (getParam(1).equalsIgnoreCase("pwdstatistics")) {
				resultMap = getUserDetails(getParam(0), appContext, conn);
			}
			else if (getParam(1).equalsIgnoreCase("status")) {
				resultMap = getUserStatusByName(getParam(0), appContext, conn);
			}
			else {
				super.executeGet(appContext, conn);
			}
		}
		else {
			super.executeGet(appContext, conn);
		}
	}

	/**
	 * Returns whatever the superclass's updateUserPassword produces for this ID.
	 */
	final Map<String, Object> collectUserDetails(final SecSignID id, final AppContext appContext, final Connection conn) throws ErrorCodeException, StatusException {
		return super.updateUserPassword(id, appContext, conn);
	}
}

/*
 * Database access for mobile device types; newBo supplies the empty MobileDeviceType the generic
 * BusinessLogic base asks for.
 */
package seltato;

import welroren.mobile.bo.MobileDeviceType;

public class MobileDeviceTypeDao extends BusinessLogic<MobileDeviceType> {

    public MobileDeviceTypeDao(AppContext db, SecAppServerThread session) {
        super(db, session);
    }
    
	@Override
	protected MobileDeviceType newBo() {
		return new MobileDeviceType();
	}
}

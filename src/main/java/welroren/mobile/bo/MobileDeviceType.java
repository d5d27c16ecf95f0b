/*
 * Holds a device type lookup row whose only attribute is the inherited description, which validate
 * requires and caps at 125 characters. A static switch turns numeric device type codes into
 * display names.
 */
package welroren.mobile.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

public class MobileDeviceType extends Entity{

	private static final long serialVersionUID = 100003L;	

	private static final String attributeNames[] = { "Description"};
	
	/**
	 * Codes 1 to 5 map to names. Any other code, such as 0, 6 or a negative number, yields an
	 * empty string instead of an exception. For example, 4 gives "Windows".
	 */
	public static String deviceTypeName(int deviceType) {
		switch (deviceType) {
			case 1:
				return "iPhone";
			case 2:
				return "Android";
			case 3:
				return "Mac";
			case 4:
				return "Windows";
			case 5:
				return "Windows Phone";
			default:
				return "";
		}
	}
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		String description = getDescription();
		if (description == null){
			throw new LookupException(this, "Description", BoErrorType.VALUE_REQUIRED);
		} else if (description.length() > 125){
			throw new LookupException(this, "Description", BoErrorType.VALUE_TOO_LONG);
		}
	}	
}

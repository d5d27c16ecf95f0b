package welroren.mobile.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

/**
 * Records one use of a SecSignID. validate() requires the two ids and caps the length of the
 * address, type and user-agent strings.
 */
public class SecSignIDUse extends Entity {
	
	// Serializable
	private static final long serialVersionUID = 20190517001L;
	
	// Attributes
	private Long secSignIdId;
	private Long secSignIdUseTypeId;
	private String serviceIpAddr;
	private String serviceStatedAddr;
	private String serviceType;
	private String pluginName;
	private String mobileIpAddr;
	private String browserIpAddr;
	private Long pinUserIdId;
	private Long deviceIndex;
	private String browserUserAgent;
	private Long asn1MessageTypeId;

	//
	private static final String [] attributeNames = {
			"SecSignIdId", 
			"DateCreated",
			"SecSignIDUseTypeId",
			"ServiceIpAddr",
			"serviceStatedAddr",
			"serviceType",
			"pluginName",
			"MobileIpAddr",
			"BrowserIpAddr",
			"BrowserUserAgent",
			"AuthSessionId",
			"PinUserIdId",
			"DeviceIndex",
			"ASN1MessageTypeId"
			};
	
	/**
	 * Subclasses overriding this MUST set the attributeNames field to a corresponding name vector
	 */
	@Override
	public String[] defAttributes() {
		// This returns the shared static array. Any change a caller makes to it affects every
		// instance.
		return attributeNames;
	}

	/**	
	 * Validate this BO instance. 
	 * Throws LookupException if not valid.
	 */
	@Override
	public void validate() throws LookupException {
		// SecSignIdId and SecSignIDUseTypeId are required. All string fields may be null. The
		// checks run in order, and the first failure throws, so each call reports only one error.
		Long stId, stuTypeId;
		String str;
		
		// The field names passed to LookupException follow the attribute spelling, e.g.
		// "SecSignIDUseTypeId".
		if ((stId = getSecSignIdId()) == null)
			throw new LookupException(this, "SecSignIdId", BoErrorType.MISSING);
		if ((stuTypeId = getSecSignIdUseTypeId()) == null)
			throw new LookupException(this, "SecSignIDUseTypeId", BoErrorType.MISSING);		
		// The limits are inclusive. A 100-character address passes and 101 characters throws
		// TOO_LONG. The IP fields allow 100 characters, ServiceType and BrowserUserAgent allow
		// 255.
		if ((str = getServiceIpAddr()) != null && str.length() > 100)
			throw new LookupException(this, "ServiceIpAddr", BoErrorType.TOO_LONG);		
		// serviceStatedAddr and pluginName have no length check in this method.
		if ((str = getServiceType()) != null && str.length() > 255)
			throw new LookupException(this, "ServiceType", BoErrorType.TOO_LONG);		
		if ((str = getMobileIpAddr()) != null && str.length() > 100)
			throw new LookupException(this, "MobileIpAddr", BoErrorType.TOO_LONG);	
		if ((str = getBrowserIpAddr()) != null && str.length() > 100)
			throw new LookupException(this, "BrowserIpAddr", BoErrorType.TOO_LONG);		
		if ((str = getBrowserUserAgent()) != null && str.length() > 255)
			throw new LookupException(this, "BrowserUserAgent", BoErrorType.TOO_LONG);			
	}

	public Long getSecSignIdId() {
		return secSignIdId;
	}

	public void setSecSignIdId(Long secSignIdId) {
		this.secSignIdId = secSignIdId;
	}

	public Long getSecSignIdUseTypeId() {
		return secSignIdUseTypeId;
	}

	public void setSecSignIdUseTypeId(Long secSignIdUseTypeId) {
		this.secSignIdUseTypeId = secSignIdUseTypeId;
	}

	public String getServiceIpAddr() {
		return serviceIpAddr;
	}

	public void setServiceIpAddr(String serviceIpAddr) {
		this.serviceIpAddr = serviceIpAddr;
	}

	public String getServiceStatedAddr() {
		return serviceStatedAddr;
	}

	public void setServiceStatedAddr(String serviceStatedAddr) {
		this.serviceStatedAddr = serviceStatedAddr;
	}

	public String getServiceType() {
		return serviceType;
	}

	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}

	public String getPluginName() {
		return pluginName;
	}

	public void setPluginName(String pluginName) {
		this.pluginName = pluginName;
	}

	public String getMobileIpAddr() {
		return mobileIpAddr;
	}

	public void setMobileIpAddr(String mobileIpAddr) {
		this.mobileIpAddr = mobileIpAddr;
	}

	public String getBrowserIpAddr() {
		return browserIpAddr;
	}

	public void setBrowserIpAddr(String browserIpAddr) {
		this.browserIpAddr = browserIpAddr;
	}

	public String getBrowserUserAgent() {
		return browserUserAgent;
	}

	public void setBrowserUserAgent(String browserUserAgent) {
		this.browserUserAgent = browserUserAgent;
	}

	public Long getPinUserIdId() {
		return pinUserIdId;
	}

	public void setPinUserIdId(Long pinUserIdId) {
		this.pinUserIdId = pinUserIdId;
	}

	public void setDeviceIndex(Long deviceIndex) {
		this.deviceIndex = deviceIndex;
	}

	public void setAsn1MessageTypeId(Long asn1MessageTypeId) {
		this.asn1MessageTypeId = asn1MessageTypeId;
	}
	
}

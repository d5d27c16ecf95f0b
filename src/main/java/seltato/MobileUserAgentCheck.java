package seltato;

import java.util.stream.Stream;

/**
 * The class validates a given user agent string if the request originates from
 * a mobile device or not.
 * 
 */
public class MobileUserAgentCheck {

	private String userAgent;

	public MobileUserAgentCheck(String userAgent) {
		this.userAgent = userAgent;
	}
	
	/**
	 * Returns the user agent string that was set in the constructor.
	 * @return String containing the user agent string that was set in the constructor.
	 */
	public String getUserAgent() {
		return userAgent;
	}
		
	/**
	 * The method checks if the user agent string (that was set in the constructor) 
	 * contains a known string which indicates a mobile device.
	 * The method returns true if the user agent string contains a known mobile
	 * device string, and false otherwise, also if the user agent string is null.
	 * @return boolean value of the check.
	 */
	public boolean isMobileUserAgent() {
		// Case-sensitive substring match: "android" in lowercase is not detected, and a null agent
		// is never mobile.
		if(null != userAgent) {
			return 
					Stream.of(
							"iPad",
							"iPhone",
							"iPod",
							"Android",
							"BlackBerry",
							"MobileSafari"
					)
					.anyMatch(userAgent::contains);
		} else
			return false;
	}

	/**
	 * Returns true if the user agent string names Internet Explorer ("MSIE" or "Trident/"),
	 * and false otherwise, also if the user agent string is null.
	 */
	public boolean isInternetExplorer() {
		return null != userAgent && (userAgent.contains("MSIE") || userAgent.contains("Trident/"));
	}
	
}

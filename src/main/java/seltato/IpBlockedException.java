package seltato;

import org.jetbrains.annotations.NotNull;

/**
 * This exception is thrown when an IP address is identified to be blocked.
 * The related methods are {@link IpRangeChecker} and {@link IpBlocker#checkAddress(java.net.InetAddress)}.
 * 
 */
public class IpBlockedException extends Exception {

	/**
	 * Fixed so serialized instances stay compatible across builds of this class.
	 */
	private static final long serialVersionUID = 3654160986550063279L;

	/**
	 * Initialize the IpBlockedException exception based on the given reason.
	 * @param reason the reason the IP was blocked.
	 */
	public IpBlockedException(@NotNull String reason) {
		// The reason becomes the exception message.
		super(reason);
	}
}

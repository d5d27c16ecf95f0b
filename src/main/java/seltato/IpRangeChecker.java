package seltato;

import java.net.InetAddress;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Checks IP addresses against lists of allowed and blocked IP ranges,
 * kept separately for IPv4 and IPv6.
 *
 */
public class IpRangeChecker {

	private final List<IpRange> allowedIpv4Ranges;
	private final List<IpRange> blockedIpv4Ranges;
	private final List<IpRange> allowedIpv6Ranges;
	private final List<IpRange> blockedIpv6Ranges;
	/**
	 * False for an empty list, so isAllowed and isBlocked then return false without looking at any
	 * range.
	 */
	private final boolean hasAllowList;
	private final boolean hasBlockList;

	/**
	 * Initialize the ip checker.
	 * @param allowList the list with allowed IP addresses.
	 * @param blockList the list with blocked IP addresses.
	 */
	public IpRangeChecker(@NotNull List<IpRange> allowList, @NotNull List<IpRange> blockList) {
		Objects.requireNonNull(allowList, "Cant init the IPRangeChecker because the allow list is null");
		Objects.requireNonNull(blockList, "Cant init the IPRangeChecker because the block list is null");
		
		// The ranges are copied into lists of their own, so later changes to the lists passed in
		// have no effect.
		allowedIpv4Ranges = new LinkedList<>();
		blockedIpv4Ranges = new LinkedList<>();
		allowedIpv6Ranges = new LinkedList<>();
		blockedIpv6Ranges = new LinkedList<>();
		
		// Add all allowed ranges
		if (allowList.isEmpty()) {
			this.hasAllowList = false;
		} else {
			this.hasAllowList = true;
			for (IpRange ipRange : allowList) {
				// Anything not 4 bytes long goes to the IPv6 lists.
				if (ipRange.isIpv4()) {
					this.allowedIpv4Ranges.add(ipRange);
				} else {
					this.allowedIpv6Ranges.add(ipRange);
				}
			}
		} 
		// Add all blocked ranges
		if (blockList.isEmpty()) {
			this.hasBlockList = false;
		} else {
			this.hasBlockList = true;
			for (IpRange ipRange : blockList) {
				if (ipRange.isIpv4()) {
					this.blockedIpv4Ranges.add(ipRange);
				} else {
					this.blockedIpv6Ranges.add(ipRange);
				}
			}
		}
	}

	/**
	 * Test if the given IP address is allowed.
	 * @param address the IP address as {@link InetAddress}.
	 * @return If the given ip address is allowed or not.
	 */
	final boolean isAllowed(@NotNull InetAddress address) {
		Objects.requireNonNull(address, "Cant check the IP in the IPRangeChecker because the ip is null");
		if (!hasAllowList) {
			// Without an allow list nothing counts as allowed. With allowListOnly set, IpBlocker
			// then blocks every non-local address.
			return false;
		}
		// The ranges to check the address against
		List<IpRange> ipRanges;
		// The byte address of the IP address
		byte[] rawHost = address.getAddress();
		// Use the ranges which matches the type of the address (e.g. IPv4 or IPv6)
		if (rawHost.length == 4) {
			// Splitting by family means each address is compared only with ranges of the same
			// length, which IpRange.matches would otherwise reject one by one.
			ipRanges = allowedIpv4Ranges;
		} else {
			ipRanges = allowedIpv6Ranges;
		}
		for (IpRange ipRange : ipRanges) {
			// The first matching range wins. Order only affects which CIDR is logged.
			if (ipRange.matches(rawHost)) {
				Logger.logInfo("IP " + address.getHostAddress() + " is in allowed range " + ipRange.getCidr());
				return true;
			}
		}
		return false;
	}

	/**
	 * Test if the given IP address is blocked.
	 * @param address the IP address as {@link InetAddress}.
	 * @return If the given ip address is blocked or not.
	 */
	final boolean isBlocked(@NotNull InetAddress address) {
		Objects.requireNonNull(address, "Cant check the IP in the IPRangeChecker because the ip is null");
		if (!hasBlockList) {
			return false;
		}
		List<IpRange> ipRanges;
		// The byte address of the IP address
		byte[] rawHost = address.getAddress();
		// Use the ranges which matches the type of the address (e.g. IPv4 or IPv6)
		if (rawHost.length == 4) {
			ipRanges = blockedIpv4Ranges;
		} else {
			ipRanges = blockedIpv6Ranges;
		}
		for (IpRange ipRange : ipRanges) {
			if (ipRange.matches(rawHost)) {
				Logger.logInfo("IP " + address.getHostAddress() + " is in blocked range " + ipRange.getCidr());
				return true;
			}
		}
		return false;
	}

}

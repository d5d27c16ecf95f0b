package seltato;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Basic IP range representation as used by configuration lists.
 * 
 */
public class IpRange {

	private final byte[] address;
	private final int prefixLength;
	private final String cidr;

	/**
	 * Create a new IP range that either encompasses only one single IP address or a network,
	 * e.g. "203.0.113.0/24". Without a prefix length the range contains only the single address.
	 *
	 * @param cidr the Classless Inter-Domain Routing (CIDR).
	 * @throws UnknownHostException if the IP address is unknown.
	 */
	public IpRange(@NotNull String cidr) throws UnknownHostException {
		Objects.requireNonNull(cidr, "Can't create an IP range because the given CIDR range or IP address is null");
		String[] split = cidr.split("/");
		// A host name instead of a literal is resolved by InetAddress.getByName. The byte length
		// then fixes the family: 4 for IPv4, 16 for IPv6.
		address = InetAddress.getByName(split[0]).getAddress();
		if (split.length == 2) {
			// A non-numeric prefix throws NumberFormatException, which is not declared.
			prefixLength = Integer.parseInt(split[1]);
		} else {
			// No prefix means all bits: 32 for IPv4, 128 for IPv6.
			prefixLength = address.length << 3;
		}
		this.cidr = cidr;
	}

	/**
	 * Return the CIDR notation of the IP range (e.g. "203.0.113.0/24").
	 * @return the cidr notation of the IP range (e.g. "203.0.113.0/24").
	 */
	public @NotNull String getCidr() {
		return cidr;
	}

	/**
	 * Test if the given IP address is in this range.
	 * @param ip the ip to test.
	 * @return true if the tested IP address is in this range.
	 */
	public boolean matches(byte[] ip) {
		if (address.length != ip.length) {
			// Different type (e.g. IPv4 vs. IPv6)
			return false;
		}
		int numberOfBytes = prefixLength / 8;
		int numberOfBits = prefixLength % 8;

		// First, compare the full bytes of the prefix
		for (int byteIndex = 0; byteIndex < numberOfBytes; byteIndex++) {
			if (address[byteIndex] != ip[byteIndex]) {
				return false;
			}
		}
		if (numberOfBits > 0) {
			// Check the byte after the last full byte, but only up to the given number of bits
			int mask = ((0xff00 >> numberOfBits) & 0xff); // (Int as byte can be negative)
			return (address[numberOfBytes] & mask) == (ip[numberOfBytes] & mask);
		} else {
			// A prefix of 0 ends here at once and matches every address of the same family.
			return true;
		}
	}

	/**
	 * Returns if the range is an IPv4 address or not.
	 * @return true if the range is IPv4, false if IPv6.
	 */
	final boolean isIpv4() {
		return address.length == 4;
	}

}

/*
 * Parses and holds an allowed network as address bytes plus a prefix length, and tests addresses
 * against it. The parse method turns "address[/prefix]" text into an entry, logs a warning and
 * returns null on bad input, and uses the full address length when no prefix is given. The matches
 * method masks the candidate address with the stored prefix and compares it with the stored
 * network bytes.
 */
package seltato;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * A network, given by address and prefix length, that is allowed to send requests.
 */
public class NetworkAllowEntry {
	private byte[] networkBytes;
	private int prefixLength;

	public NetworkAllowEntry(InetAddress networkAddr, int prefixLength) {
		// The network address is masked once here, so that matches compares values masked the same
		// way.
		this.networkBytes = ByteUtils.mask(networkAddr.getAddress(), prefixLength);
		this.prefixLength = prefixLength;
	}

	public boolean matches(InetAddress addr) {
		byte[] addrBytes = addr.getAddress();
		// A 4-byte address never matches a 16-byte network, and the reverse also holds.
		if (addrBytes.length != this.networkBytes.length) {
			// IPv4 vs IPv6 mismatch
			return false;
		}
		// An all-zero network of either size matches every address of the same size, whatever the
		// prefix length.
		if (Arrays.equals(this.networkBytes, new byte[]{0,0,0,0}) || 
			Arrays.equals(this.networkBytes, new byte[]{0,0,0,0, 0,0,0,0, 0,0,0,0, 0,0,0,0})) {
			// null-address means allow all
			return true;
		}
		return Arrays.equals(ByteUtils.mask(addrBytes, this.prefixLength), this.networkBytes);
	}

	@Override
	public String toString() {
		try {
			return InetAddress.getByAddress(this.networkBytes).getHostAddress()+"/"+this.prefixLength;
		} catch (UnknownHostException uhe) {
			Logger.logException(uhe);
			return "networkAddrBytesMasked invalid: " + uhe.getMessage();
		}
	}

	public static NetworkAllowEntry parse(String maskedIpOfNetwork) {
		if ((null == maskedIpOfNetwork) || maskedIpOfNetwork.isEmpty()) {
			return null;
		}
		// The text is trimmed before it is split on "/". An entry with no slash gives one element.
		String[] elements = maskedIpOfNetwork.trim().split("/");
		if (elements.length > 2) {
			Logger.logWarning(maskedIpOfNetwork + " cannot be added to the list of networks allowed to send requests since it contains more than one '/'.");
			return null;
		}

		InetAddress ipAddress = null;
		try {
			// The all-zero literals are built from bytes. Any other text goes to getByName, which
			// may resolve host names.
			if (elements[0].equals("0.0.0.0")) {
				ipAddress = InetAddress.getByAddress(new byte[]{0, 0, 0, 0});
			} else if (elements[0].equals("::0")) {
				ipAddress = InetAddress.getByAddress(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
			} else {
				ipAddress = InetAddress.getByName(elements[0]);
			}
		} catch (UnknownHostException ex) {
			Logger.logException(ex);
			Logger.logWarning(maskedIpOfNetwork + " cannot be added to the list of networks allowed to send requests since the IP address cannot be parsed: " + ex);
		}

		if (null == ipAddress) {
			return null;
		}

		// The value -1 remains when the prefix fails to parse, so the check below rejects the
		// entry.
		int maskLength = -1;
		if (elements.length == 2) {
			try {
				maskLength = Integer.parseInt(elements[1]);
			} catch (NumberFormatException nfe) {
				Logger.logException(nfe);
				Logger.logWarning(maskedIpOfNetwork + " cannot be added to the list of networks allowed to send requests since the prefix length cannot be parsed: " + nfe);
			}
		} else {
			// With no prefix, the length is the address length in bits: 4 bytes << 3 = 32 and 16
			// bytes << 3 = 128.
			maskLength = ipAddress.getAddress().length<<3;
		}

		if (maskLength <= 0) {
			return null;
		}

		return new NetworkAllowEntry(ipAddress, maskLength);
	}

}

package welroren.http;

import java.util.Locale;
import java.util.Objects;

/**
 * A TCP end point: host name and port. Equal host names (ignoring case) and ports make equal
 * end points, so they can be used as keys.
 */
public class TCPHostPort {

    private final String hostName;
    private final int port;

    /**
     * Unlike the parsing constructor, this one does not range-check the port.
     */
    public TCPHostPort(String hostName, int port) {
        this.hostName = Objects.requireNonNull(hostName, "The host name is null.");
        this.port = port;
    }

    /**
     * @param hostAndPort  "host", "host:port", or "[IPv6 address]:port".
     * @param defaultPort  the port if the text names none.
     * @param portRequired true to refuse a text without a port.
     * @throws IllegalArgumentException if the port is missing but required, or is no number
     *                                  from 0 to 65535.
     */
    public TCPHostPort(String hostAndPort, int defaultPort, boolean portRequired) {
        Objects.requireNonNull(hostAndPort, "The host name is null.");
        String text = hostAndPort.trim();
        int colon;
        if (text.startsWith("[")) {
            int end = text.indexOf(']');
            if (end < 0)
                throw new IllegalArgumentException("Missing ']' in the host " + hostAndPort);
            // In "[::1]:443" end is 4, so the colon at 5 splits host "[::1]" from port "443". Any
            // other character after ']' means the whole text is the host.
            colon = end + 1 < text.length() && text.charAt(end + 1) == ':' ? end + 1 : -1;
        } else {
            // A bare IPv6 address such as "::1" has more than one colon, so it is taken as a host
            // without a port.
            colon = text.indexOf(':') == text.lastIndexOf(':') ? text.indexOf(':') : -1;
        }
        if (colon < 0) {
            if (portRequired)
                throw new IllegalArgumentException("No port in the host " + hostAndPort);
            this.hostName = text;
            this.port = defaultPort;
        } else {
            // A bracketed address keeps its brackets in the host name, so toString adds none.
            this.hostName = text.substring(0, colon);
            try {
                // An empty port, as in "host:", fails here and is reported as an invalid port.
                this.port = Integer.parseInt(text.substring(colon + 1));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid port in the host " + hostAndPort);
            }
            // parseInt accepts a sign, so "-1" parses and must be refused here.
            if (this.port < 0 || this.port > 65535)
                throw new IllegalArgumentException("Invalid port in the host " + hostAndPort);
        }
    }

    public String getHostName() {
        return hostName;
    }

    public int getPort() {
        return port;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || o.getClass() != getClass())
            return false;
        TCPHostPort other = (TCPHostPort) o;
        return port == other.port && hostName.equalsIgnoreCase(other.hostName);
    }

    @Override
    public int hashCode() {
        // The host is lower-cased to agree with equalsIgnoreCase in equals. ROOT keeps the hash
        // independent of the default locale.
        return hostName.toLowerCase(Locale.ROOT).hashCode() * 31 + port;
    }

    @Override
    public String toString() {
        // A bare IPv6 host gets brackets so the port colon stays unambiguous: "::1" and 8080 give
        // "[::1]:8080".
        return (hostName.indexOf(':') >= 0 && !hostName.startsWith("[") ? "[" + hostName + "]" : hostName) + ':' + port;
    }
}

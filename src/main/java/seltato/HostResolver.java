package seltato;

import welroren.http.TCPHostPort;

/**
 * Allows to resolve a hostname into servers and communicate with those.
 *
 */
public interface HostResolver {

    /**
     * Resolve a host into servers.
     *
     * @param  host The host name to search for.
     * @return the servers for the host
     */
    TCPHostPort[] resolveHosts (String host);

    /**
     * Requests a list of entries for a specific path from a server.
     *
     * @param  host the server to request from
     * @param  path the path to check
     * @return A list of entries.
     * @throws StatusException Whenever the request fails.
     */
    String[] fetchLines (TCPHostPort host, String path)
            throws StatusException;

    /**
     * Send request to host.
     *
     * @param  host Host to receive the information.
     * @param  request The information to be sent.
     * @throws StatusException Whenever the request fails.
     */
    void sendRequest (TCPHostPort host, String request)
            throws StatusException;

    /**
     * Determines whether this resolver is ready to send out requests.
     * 
     * @return true if servers can be contacted, false otherwise
     */
    boolean isReady();
}

package seltato;

import java.net.Socket;

import org.jetbrains.annotations.NotNull;

/**
 * The connection of a REST request that the server runs for itself instead of receiving it from
 * a client. A REST resource served on such a connection skips the IP allow list, the login and
 * CSRF checks, and runs without a database connection of its own.
 */
public class DirectServletRequest extends ServerConnection {

    /**
     * @param server
     *            The web server the request belongs to.
     * @param socket
     *            The socket that stands for the caller inside the server.
     */
    public DirectServletRequest(@NotNull WebServer server, @NotNull Socket socket) {
        // Adds no state or behaviour; only the type sets such a request apart from a
        // ServerConnection received from a client.
        super(server, socket);
    }
}

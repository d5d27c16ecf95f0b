package seltato;

/**
 * TLS Request Thread
 * <p/>
 * Creates the request thread for an accepted TLS connection.
 */
class TlsRequestThread extends TlsRequestHandler
{
    private String keyAlias;

    /**
     * @param context server's operation context
     * @param socket  accepted TLS socket
     * @param keyAlias key alias passed on to the request thread
     */
    public TlsRequestThread(AppContext context, TlsSocket socket, String keyAlias)
    {
        super(context, socket);
        this.keyAlias = keyAlias;
    }

    /**
     * Creates a new request thread for the specified client certificate. The thread is named by the object IDs
     * of the new and the current thread.
     *
     * @return the request thread, not yet started
     */
    @Override
    protected Thread createRequestThread(byte[] remotePKICert)
        throws StatusException
    {
        // remotePKICert is null when the client sent no certificate. It is passed on unchanged
        // with the key alias.
        Thread requestThread = context.createRequestThread(socket, remotePKICert, keyAlias);
        requestThread.setName("Req-" + ObjectIds.idOf(requestThread) + ">" + ObjectIds.currentId());
        return requestThread;
    }
}

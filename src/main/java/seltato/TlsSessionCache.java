/*
 * Maps host-and-port keys to SessionInfo entries for resumption, and every table access
 * synchronizes on the table. The constructor that takes a lifetime starts a daemon thread, which
 * every ten seconds drops entries whose timestamp is older than that lifetime; getSession calls
 * touch on each hit. With the one-argument constructor the table stays null, so putSession does
 * nothing and registerSession and getSession return null. The cache also carries a credentials
 * handler and a request context for its users.
 */
package seltato;

import java.util.Hashtable;

import welroren.http.TCPHostPort;

/**
 * Caches TLS session information per host and port so that a
 * previous session can be resumed. When created with a lifetime,
 * a daemon thread removes expired sessions.
 */
public class TlsSessionCache extends RandomContext implements Runnable {
    private TlsClientCredentials handler;
    private welroren.http.RequestContext requestContext;

    /** The client credentials of the HTTPS requests made with this cache, or null. */
    public welroren.http.RequestContext getRequestContext() {
        return requestContext;
    }

    public void setRequestContext(welroren.http.RequestContext requestContext) {
        this.requestContext = requestContext;
    }
    public TlsClientCredentials getHandler() {
        return handler;
    }

    public void setHandler(TlsClientCredentials aHandler) {
        this.handler = aHandler;
    }

    public void register(TlsClientCredentials aHandler) {
        setHandler(aHandler);
    }

    private Hashtable<TCPHostPort, SessionInfo> sessions;
    private long lifetimeMillis;
    private boolean closed;
    private Thread cleanupThread;
    
    public TlsSessionCache(BlumBlumShubRandom rng, long lifetimeSeconds) {
        super(rng);
        // Seconds are turned into milliseconds for comparison with System.currentTimeMillis(); for
        // example, 300 seconds becomes 300000.
        lifetimeMillis = lifetimeSeconds * 1000L;
        sessions = new Hashtable<TCPHostPort, SessionInfo>();
        cleanupThread = new Thread(this);
        cleanupThread.setName("TlsClientContext-" 
                + IdentityUtil.identityOf(cleanupThread) + ">" +
                IdentityUtil.currentIdentity());
        // As a daemon, the cleanup thread does not keep the JVM running once other threads end.
        cleanupThread.setDaemon(true);
        cleanupThread.start();
    }
    public TlsSessionCache(BlumBlumShubRandom rng) {
        super(rng);
    }

    /**
     * Registers a session for the given host and port and returns its key.
     */
    public TCPHostPort registerSession(byte[] sessionId, String server, int port, 
            TlsParameters parameters, X509CertImpl[] certChain, boolean clientCertReq) {
        // A null table means the cache was built without a lifetime and keeps nothing.
        if (null == sessions) return null;
        SessionInfo newSession = new SessionInfo(sessionId, parameters, certChain, clientCertReq);
        TCPHostPort key = new TCPHostPort(server, port);
        synchronized (sessions) {
            // put replaces any earlier session stored for the same host and port.
            sessions.put(key, newSession);
        }
            
        return key;
    }
    
    public void putSession(byte[] sessionId, TCPHostPort key,
            TlsParameters parameters, X509CertImpl[] certChain, boolean clientCertReq) {
        if (null == sessions) return;
        SessionInfo newSession = new SessionInfo(sessionId, parameters, certChain, clientCertReq);
        synchronized (sessions) {
            sessions.put(key, newSession);
        }       
    }

    /**
     * Find a session for TLS resumption.
     */
    public SessionInfo getSession(String server, int port) {
        SessionInfo ret = null;
        if (null != sessions) {
            synchronized (sessions) {
                ret = sessions.get(new TCPHostPort(server, port));
            }
            if (null != ret) ret.touch();
        }
        return ret;
    }
    
    public void clearSessions() {
        if (null != sessions) {
            synchronized (sessions) {
                // The table is replaced rather than emptied, so later operations read the field
                // again and lock the new, empty table.
                sessions = new Hashtable<TCPHostPort, SessionInfo>();
            }
        }
    }
    
    public void shutdown() {
        // Setting closed ends the cleanup loop at its next check, and the interrupt cuts short the
        // current ten-second sleep.
        closed = true;
        if (null != this.cleanupThread) {
            cleanupThread.interrupt();
            cleanupThread = null;
        }
    }

    @Override
    public void run() {
        while (!closed) {
            sessions.size();
            synchronized (sessions) {
                // An entry is removed only when its age strictly exceeds the lifetime; with a
                // 300000 ms lifetime, an entry stamped 300001 ms ago goes, while one stamped
                // exactly 300000 ms ago stays.
                final long now = System.currentTimeMillis();
                // remove expired sessions.
                sessions.values().removeIf(e -> {if ((now - e.getTimestamp()) > lifetimeMillis) return true; return false;});
            }

            try {
                // The ten-second interval means an expired entry may linger up to about ten
                // seconds past its lifetime.
                Thread.sleep(10000L);
            } catch (InterruptedException e) {
                // After an interrupt the loop logs a warning and then rechecks closed, so it only
                // exits once shutdown has set the flag.
                Logger.logWarning("TLS session cache clean-up-thread interrrupted during sleep: " + e.getMessage());
            }
        }
    }

}

/*
 * TLS web server that accepts client connections and keeps every server session in one
 * SessionStore. createSession picks the session class from a numeric type code, and it generates
 * the handle and adds the session while holding the store's lock. The lookup methods all delegate
 * to that store. A daemon monitor thread started by the constructor cleans up sessions and then
 * removes stale aliases every 60 seconds. isAddressAllowed checks clients against a network list
 * that is read from the settings once at construction.
 */
package seltato;

import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * The SecSign ID server that accepts connections and manages the server sessions.
 */
public class SessionServer extends TlsWebServer
{

  /**
   * Request threads and the monitor thread share this store. createSession holds its lock while it
   * generates a handle and adds the new session.
   */
  private SessionStore sessionStore;
  /**
   * This list is filled once in the constructor. When it is empty, isAddressAllowed accepts every
   * non-null address.
   */
  private LinkedList<NetworkAllowEntry> allowedNetworks;

  /**
   * Binds the port of the settings, reads the allowed networks and starts the thread that removes
   * expired sessions every minute.
   *
   * @param secure whether the server accepts TLS connections only
   * @throws StatusException if the server socket cannot be bound
   */
  public SessionServer(boolean secure) throws StatusException
  {
    super(secure);
    sessionStore = new SessionStore();
    allowedNetworks = new LinkedList<>();
    // Reads indexed settings 0, 1, 2, … until the first null. With entries at 0 and 1 and none at
    // 2, two networks are loaded. If index 1 is missing, index 2 is never read.
    for (int i = 0; getSettings().getSecSignIdServerAllowedNetwork(i) != null; i++)
    {
      allowedNetworks.add(NetworkAllowEntry.parse(getSettings().getSecSignIdServerAllowedNetwork(i)));
    }
    // The fields are set before start(), so the new thread sees them. As a daemon, the thread does
    // not keep the JVM running.
    SessionMonitorThread monitor = new SessionMonitorThread();
    monitor.server = this;
    monitor.intervalSeconds = 60;
    monitor.setDaemon(true);
    monitor.start();
  }

  /**
   * Gets the version of this module.
   *
   * @return the version.
   */
  public static String getVersion()
  {
    return "14.8.6";
  }

  @Override
  protected ServerConnection createConnection(Socket fSocket)
  {
    // The log line includes the result of runCreateDbTables() together with the current counts of
    // open connections and active sessions.
    SecSignIdConnection connection = new SecSignIdConnection(this, fSocket);
    Logger.logVerbose(
          "Create new " + connection.runCreateDbTables() +
          " (open connections: " + getConnectionCount() + ", active sessions: " +
          sessionStore.countActiveSessions() + ")");
    AppContext.noteActivity();
    return connection;
  }

  @NotNull
  final String getInstanceId()
  {
    // A hash of the IDs of the sessions currently in the store.
    return sessionStore.getSessionIdsHash();
  }

  @NotNull
  static String generateRandomId()
  {
    // This is the 32-character random id that createSession uses as each new session's handle.
    return AccountService.createRandomId(null, 32);
  }

  /**
   * Returns the session for the given ID from the session store.
   */
  public AbstractServerSession loadCustomLayoutResource(String session_id, Long userAgent)
  {
    // findSession(String, Long) delegates here, so both methods reach sessionStore.getSession with
    // the same two arguments.
    return sessionStore.getSession(session_id, userAgent);
  }

  /**
   * The session of the given id in the organisation, or null.
   */
  public AbstractServerSession findSession(String sessionId, Long orgId)
  {
    return loadCustomLayoutResource(sessionId, orgId);
  }

  /**
   * The sessions of the given name and type in the organisation, of the given class.
   */
  @NotNull
  public <T extends AbstractServerSession> List<T> findSessions(String name, int type, Long orgId, Class<T> sessionClass)
  {
    // This goes through listSessions to sessionStore.getSessionsOfType, which returns only
    // sessions of the requested class.
    return listSessions(name, type, orgId, sessionClass);
  }

  /**
   * The sessions of the given type in the organisation.
   */
  public List<AbstractServerSession> findSessions(int type, Long orgId)
  {
    return listSessionsByType(type, orgId);
  }

  public AbstractServerSession findSession(int sessionHash, int type, Long orgId)
  {
    return sessionStore.getSessionByType(sessionHash, type, orgId);
  }

  /**
   * Returns the sessions of the given class from the session store.
   */
  @NotNull
  public <T extends AbstractServerSession> List<T> listSessions(String session_id, int type, Long orgId, Class<T> clazz)
  {
    return sessionStore.getSessionsOfType(session_id, type, orgId, clazz);
  }

  /**
   * Returns the session with the given key from the session store.
   */
  public AbstractServerSession findSessionByKey(long authSessionId, int type, Long orgId) throws StatusException
  {
    // Any StatusException from the store passes straight to the caller.
    return sessionStore.getSessionByAuth(authSessionId, type, orgId);
  }

  /**
   * A null orgId is rejected up front, because OrgSessionIterator calls orgId.equals on every
   * session. The iterator walks a filtered copy made at this call.
   */
  final Iterator<AbstractServerSession> sessionIterator(Long orgId) throws ErrorCodeException
  {
    if (orgId == null)
    {
      throw new ErrorCodeException("Cannot get session iterator. OrgID is null.");
    }
    return new OrgSessionIterator(sessionStore.getSessions(orgId), orgId);
  }

  public List<AbstractServerSession> listSessionsByType(int sessionType, Long orgId)
  {
    return sessionStore.getSessionsByType(sessionType, orgId);
  }

  /**
   * For case-insensitive types the id is lowercased before anything else. Type 14 turns "Alice"
   * into "alice", while types 6 and 24 keep "Alice". request must not be null, since its user
   * agent is read first.
   */
  final AbstractServerSession createSession(String sessionId, RenewalTicket renewalTicket, SoftkeyDownloadTicket sdrTicket, InetAddress address, HttpRequest3 request, int type, Long orgId) throws ErrorCodeException
  {
    if (isCaseInsensitiveType(type) && sessionId!=null)
    {
      sessionId = sessionId.toLowerCase(); // be careful when performing the lookup!
    }
    String userAgent = request.getUserAgent();
    AbstractServerSession session;
    synchronized (sessionStore)
    {
      String sessionHandle = generateRandomId();
      // Most types get the caller's session id. Type 10 gets no id, type 13 gets the renewal
      // ticket instead, and type 22 gets the softkey download ticket instead.
      switch (type)
      {
        case 14:
          session = new AuthSession(sessionHandle, sessionId, address, userAgent, orgId);
          break;
        case 6:
          session = new PortalExternalSession2(sessionHandle, sessionId, address, userAgent, orgId);
          break;
        case 9:
          session = new AuthSessionInfo(sessionHandle, sessionId, address, userAgent, orgId);
          break;
        case 23:
          session = new SamlSession(sessionHandle, sessionId, address, userAgent, orgId);
          break;
        case 7:
          session = new ExternLoginRequest(sessionHandle, sessionId, address, userAgent, orgId);
          break;
        case 10:
          session = new PortalExternalValidationSession(sessionHandle, address, userAgent, orgId);
          break;
        case 15:
          session = new PasswordResetSession(sessionHandle, sessionId, address, userAgent, orgId);
          break;
        case 16:
          session = new EnrollmentSession(sessionHandle, sessionId, address, userAgent, orgId);
          break;
        case 13:
          session = new SmartcardRenewalSession(sessionHandle, renewalTicket, address, userAgent, orgId);
          break;
        case 12:
          session = new QrOnboardingSession(sessionHandle, sessionId, address, userAgent, orgId);
          break;
        case 11:
          session = new SignUpSession(sessionHandle, sessionId, address, userAgent, orgId);
          break;
        case 2:
          session = new OidcSession(sessionHandle, sessionId, address, userAgent, orgId);
          break;
        case 17:
          session = new ConnectionSession(sessionHandle, sessionId, address, userAgent, orgId);
          break;
        case 18:
          session = new ConnectorResponse(sessionHandle, sessionId, address, userAgent, orgId);
          break;
        case 8:
          session = new JointAuthSession(sessionHandle, sessionId, address, userAgent, orgId);
          break;
        case 20:
          session = new OidcSession2(sessionHandle, sessionId, address, userAgent, orgId);
          break;
        case 22:
          session = new SoftkeyDownloadSession(sessionHandle, sdrTicket, address, userAgent, orgId);
          break;
        case 21:
          session = new EidServerSession(sessionHandle, sessionId, address, userAgent, orgId);
          break;
        case 24:
          session = new PermalinkSession(sessionHandle, sessionId, address, userAgent, orgId);
          break;
        case 25:
          session = new PortalExternalSession(sessionHandle, sessionId, address, userAgent, orgId);
          break;
        default:
          session = new ServerSession2(sessionHandle, sessionId, address, userAgent, orgId);
          break;
      }
      sessionStore.addSession(session);
    }

    // The active-session count is taken after the lock is released, so it can already include
    // sessions other threads added in the meantime.
    Logger.logInfo(
          "Created new " + session.getSessionTypeLabel() + " with ID '" + session.getSessionId() + "' for '" + sessionId + "'. Overall active sessions: " +
          sessionStore.countActiveSessionsForOrg(orgId) + " in org with ID '" + orgId + "'");

    return session;
  }

  private boolean isCaseInsensitiveType(int type)
  {
    // Returns true for every type code except 6 and 24.
    return type != 6 && type != 24;
  }

  /**
   * Loops until interrupted. Each round sleeps intervalSeconds × 1000 ms (60 gives 60000 ms), then
   * runs cleanUpSessions and after it removeStaleAliases.
   */
  private class SessionMonitorThread
        extends Thread
  {
    private long intervalSeconds;
    SessionServer server;

    @Override
    public void run()
    {
      boolean listen = true;
      while (listen)
      {
        try
        {
          Thread.sleep(intervalSeconds * 1000L);
        }
        catch (InterruptedException e)
        {
          Logger.logVerbose("Session Monitor Thread has been interrupted.");
          listen = false;
        }
        // An interrupt during the sleep ends the loop without one last cleanup.
        if (listen)
        {
          server.sessionStore.cleanUpSessions();
          server.sessionStore.removeStaleAliases();
        }
      }
    }
  }

  /**
   * These three overrides tell TlsWebServer which port, bind address and connection limit to take
   * from the options.
   */
  @Override
  protected int getPort(ServerOptions fServerOptions)
  {
    return fServerOptions.getSecSignIdServerPort();
  }

  @Override
  protected String getBindAddress(ServerOptions fServerOptions)
  {
    return fServerOptions.getSecSignIdServerBindAddress();
  }

  @Override
  protected int getMaxConnections(ServerOptions fServerOptions)
  {
    return fServerOptions.getSecSignIdServerMaxCon();
  }

  /**
   * Collects the requests of all open connections.
   *
   * @return the requests
   */
  public List<SecSignIdWebServer> listAllRequests()
  {
    List<SecSignIdWebServer> result = new ArrayList<SecSignIdWebServer>();
    Iterator<?> iterator = super.getConnectionIterator();
    while (iterator.hasNext())
    {
      // The cast relies on createConnection, which in this class returns SecSignIdConnection
      // instances.
      SecSignIdConnection con = (SecSignIdConnection) iterator.next();
      result.addAll(con.getRequests());
    }
    return result;
  }

  /**
   * The running requests (tasks) of all open connections, as {@link #listAllRequests()}.
   */
  public SecSignIdWebServer[] getCookies()
  {
    // The zero-length array only supplies the element type; toArray allocates an array of the
    // right size.
    return listAllRequests().toArray(new SecSignIdWebServer[0]);
  }

  @Override
  public String getServerType()
  {
    return "SecSignIDServer";
  }

  /**
   * A null address is refused and an empty list allows everything. Otherwise the loop stops at the
   * first matching entry. With two entries where only the second matches, the first is checked,
   * then the second, and the result is true.
   */
  public boolean isAddressAllowed(InetAddress address)
  {
    if (null == address)
    {
      return false;
    }
    if (allowedNetworks.isEmpty())
    {
      return true;
    }
    boolean allowed = false;
    for (NetworkAllowEntry entry : allowedNetworks)
    {
      allowed = entry.matches(address);
      if (allowed)
      {
        break;
      }
    }
    return allowed;
  }

  /**
   * Iterates a list built once at construction, so sessions added or removed later are not seen.
   * remove() is not overridden, so it throws UnsupportedOperationException by the Iterator
   * default.
   */
  private class OrgSessionIterator
        implements Iterator<AbstractServerSession>
  {
    private final List<AbstractServerSession> sessions;
    private final Iterator<AbstractServerSession> iterator;

    OrgSessionIterator(Collection<AbstractServerSession> sessions, final Long orgId)
    {
      // Sessions whose org id is null never equal the non-null orgId, so they are left out.
      this.sessions = sessions.stream()
         .filter(s -> orgId.equals(s.getOrgId()))
         .collect(Collectors.toList());
      iterator = this.sessions.iterator();
    }

    @Override
    public boolean hasNext()
    {
      return iterator.hasNext();
    }

    @Override
    public AbstractServerSession next()
    {
      return iterator.next();
    }
  }
}

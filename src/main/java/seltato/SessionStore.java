/*
 * Keeps the server's live sessions indexed three ways: by org and session id, by session key and
 * org joined into one string, and by per-org aliases that point one session id at another.
 * Sessions enter through addSession, which fills the first two indexes together. They leave only
 * through cleanUpSessions, which ends expired sessions and drops any session whose status is no
 * longer 0 from both indexes. Most lookups create an empty per-org map for any org they are asked
 * about. Locking mixes the store's own monitor with locks on each per-org map, so which lock
 * guards a read depends on the method called.
 */
package seltato;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public final class SessionStore
{
  private final Map<Long, Map<String, AbstractServerSession>> sessionsByOrg;
  /**
   * Per org, maps an alias id to the session id it stands for. getSession consumes an alias when
   * it is used, and removeStaleAliases drops aliases whose target is gone.
   */
  private final Map<Long, Map<String, String>> aliasesByOrg;
  /**
   * Keyed by session key and org id joined with '@'; for example, key "abc" in org 7 gives
   * "abc@7". Each entry holds the sessions added under that key in that org.
   */
  private final Map<String, Set<AbstractServerSession>> sessionsByKey;
  
  SessionStore()
  {
    sessionsByOrg = new HashMap<Long, Map<String, AbstractServerSession>>();
    aliasesByOrg = new LinkedHashMap<Long, Map<String, String>>();
    sessionsByKey = new HashMap<String, Set<AbstractServerSession>>();
  }
  
  /**
   * Rejects a null or empty session id. The session is put under its id in its current org's map,
   * replacing any session with the same id there, and is then added to its key set.
   */
  final void addSession(@NotNull final AbstractServerSession session)
  {
    if (StringUtils.isNullOrEmpty(session.getSessionId()))
      throw new IllegalArgumentException("Cannot add session to list. Session ID is null.");
    
    // the session's org (getOrgId of an eID session gives the type of its eID configuration)
    Map<String, AbstractServerSession> orgSessions = sessionsByOrg.computeIfAbsent(session.getCurrentOrgId(), k -> new HashMap<String, AbstractServerSession>());
    synchronized (orgSessions)
    {
      orgSessions.put(session.getSessionId(), session);
      // Throws IllegalArgumentException for a null session key, after the session is already in
      // the org map.
      Set<AbstractServerSession> myKeySessions = getSessionSet(session.getSessionKey(), session.getCurrentOrgId());
      myKeySessions.add(session);
    }
  }
  
  /**
   * Returns the live set, creating an empty one for an unknown key, so callers' adds and removes
   * change the index directly. A null key or org throws.
   */
  private final Set<AbstractServerSession> getSessionSet(final String secSignId, final Long orgId)
  {
    if (secSignId == null)
      throw new IllegalArgumentException("Can't get SessionId map because session list key is null");
    if (orgId == null)
      throw new IllegalArgumentException("Can't get SessionId map because orgId is null");
    
    final String key = secSignId + "@" + orgId;
    return sessionsByKey.computeIfAbsent(key, k -> new HashSet<AbstractServerSession>());
  }
  
  final synchronized AbstractServerSession getSession(String sessionId, final Long orgId)
  {
    if (orgId == null)
      throw new IllegalArgumentException("Cannot get session. Org ID is null.");
    if (StringUtils.isNullOrEmpty(sessionId))
      return null;
    
    // An alias is removed when it is read, so each alias resolves only on its first lookup. For
    // example, alias "a" for "s1" returns session s1 once; after that, "a" finds only a session
    // whose own id is "a".
    final Map<String, String> orgAliases = this.aliasesByOrg.computeIfAbsent(orgId, k-> new HashMap<String, String>());
    if (orgAliases.containsKey(sessionId))
      sessionId = orgAliases.remove(sessionId);
    
    // Returns null for an unknown id; an unknown org gets an empty map added.
    return sessionsByOrg.computeIfAbsent(orgId, k -> new HashMap<String, AbstractServerSession>()).get(sessionId);
  }
  
  final Collection<AbstractServerSession> getSessions(final Long orgId)
  {
    if (orgId == null)
      throw new IllegalArgumentException("Cannot get session list. Org ID is null.");
    
    // A read-only view backed by the live map, so it changes as sessions are added or removed and
    // is not locked while read.
    return Collections.unmodifiableCollection(sessionsByOrg.computeIfAbsent(orgId, k-> new HashMap<String, AbstractServerSession>()).values()); 
  }
  
  /**
   * Keeps only the aliases whose target id is still a session of the same org.
   */
  final synchronized void removeStaleAliases()
  {
    //check each org and remove outdated aliases
    aliasesByOrg.forEach((orgId, orgAliases) -> 
    {
      final Map<String, AbstractServerSession> orgSessions = sessionsByOrg.computeIfAbsent(orgId, k-> new HashMap<String, AbstractServerSession>());
      orgAliases.values().removeIf(a-> !orgSessions.containsKey(a));
    });
  }
  
  /**
   * Looks for active sessions of the given type bound to the authentication session id. None gives
   * null, exactly one is returned, and two or more throw StatusException.
   */
  final AbstractServerSession getSessionByAuth(final long authSessionId, final int type, final Long orgId) throws StatusException
  {    
    if (orgId == null)
      throw new IllegalArgumentException("Cannot get session list. Org ID is null.");
    
    final Map<String, AbstractServerSession> orgSessions = sessionsByOrg.computeIfAbsent(orgId, k-> new HashMap<String, AbstractServerSession>());
    synchronized (orgSessions)
    {
      List<AbstractServerSession> sessions = 
        orgSessions.values().parallelStream()
          .filter(s -> s.isActive() && s.getType() == type && s.getAuthSessionId() == authSessionId)
          .collect(Collectors.toList());
  
      if (sessions == null || sessions.isEmpty())
        return null;
      if (sessions.size() == 1)
        return sessions.get(0);
  
      throw new StatusException("Found " + sessions.size() + " server sessions bind to the same authentication session.");
    }
  }
  
  /**
   * Returns every session of the type in the org, active or not, as a new list collected under the
   * org map's lock.
   */
  final List<AbstractServerSession> getSessionsByType(final int type, final Long orgId)
  {
    final Map<String, AbstractServerSession> orgSessions = sessionsByOrg.computeIfAbsent(orgId, k -> new HashMap<String, AbstractServerSession>());
    synchronized (orgSessions)
    {    
      final List<AbstractServerSession> list = orgSessions
        .values()
        .parallelStream()
        .filter(s -> s.getType() == type)
        .collect(Collectors.toList());
      
      if (list == null) 
        return Collections.emptyList();
      
      return list;
    }
  }

  /**
   * Linear search of that list for the first session whose hash equals sessionHash; returns null
   * if there is none.
   */
  final AbstractServerSession getSessionByType(final int sessionHash, final int type, final Long orgId)
  {
    for (final AbstractServerSession s : getSessionsByType(type, orgId))
      if (s.getSessionHash().intValue() == sessionHash)
        return s;
    return null;
  }
  
  /**
   * Reads the key set for myKey and orgId, creating it if missing, and keeps the active sessions
   * of the type. Each one is cast to T without a runtime check, so a wrong T shows up as a
   * ClassCastException where the caller reads an element.
   */
  @NotNull
  final <T extends AbstractServerSession> List<T> getSessionsOfType(final String myKey, final int type, final Long orgId, final Class<T> clazz)
  {
    final List<T> list = new ArrayList<T>();
    for (final AbstractServerSession s : getSessionSet(myKey, orgId))
      if (s.isActive() && s.getType() == type)
        list.add((T) s);
    return list;
  }
  
  /**
   * Sums countActiveSessionsForOrg over every org key present.
   */
  final int countActiveSessions()
  {
    int orgsCount = 0;
    for (final Long orgId : sessionsByOrg.keySet())
      orgsCount += countActiveSessionsForOrg(orgId);
    return orgsCount;
  }
  
  final int countActiveSessionsForOrg(final Long orgId)
  {
    if (orgId == null)
      throw new IllegalArgumentException("Cannot get number of active session for an org. Org ID is null.");
    
    int count = 0;
    final Map<String, AbstractServerSession> orgSessions = sessionsByOrg.computeIfAbsent(orgId, k -> new HashMap<String, AbstractServerSession>());
    synchronized (orgSessions)
    {
      for (final AbstractServerSession s : orgSessions.values())
        if (s.getStatus() == 0)
          ++count;
    }
    
    return count;
  }
  
  /**
   * Visits every org that has an entry in sessionsByOrg when the pass starts.
   */
  final void cleanUpSessions()
  {
    //for each org, end expired sessions and remove finished ones
    final List<Long> orgIds;
    // Copies the org ids under the store's lock, so the loop walks a snapshot rather than the live
    // key set.
    synchronized (this)
    {
      orgIds = new ArrayList<Long>(sessionsByOrg.keySet());
    }
    for(final Long orgId : orgIds)
    {
      final Map<String, AbstractServerSession> orgSessions = sessionsByOrg.computeIfAbsent(orgId, k -> new HashMap<String, AbstractServerSession>());
      synchronized (orgSessions)
      {
        final Collection<AbstractServerSession> orgSessionValues = orgSessions.values();
        final Iterator<AbstractServerSession> sessionIterator = orgSessionValues.iterator();
        while (sessionIterator.hasNext())
        {
          final AbstractServerSession session = sessionIterator.next();
          
          int sessionStatus = session.getStatus();
          switch (sessionStatus)
          {
            // A status 0 session whose remaining time has reached zero gets endSession but stays
            // in the store for this pass.
            case 0:
              if (session.getRemainingTime() <= 0L)
              {
                Logger.logVerbose("Session for SecSignID '" + session.getSecSignId() + "' (OrgId:" + orgId + ") expired. (id=" + session.getSessionId() + ")");
                session.endSession();
              }
              break;
            
            // Any other status removes the session: end() runs unless the status is 1, resources
            // are released, and the session leaves both the org map, through the iterator, and its
            // key set.
            default:
              final String statusName = session.getStatusName();
              Logger.logVerbose("Session for SecSignID '" + session.getSecSignId() + "' (OrgId:" + orgId + ") removed. (status=" + statusName + " id=" + session.getSessionId() + ")");
              
              if (sessionStatus != 1)
                session.end();
              session.releaseResources();
              sessionIterator.remove();
              
              // A missing key-set entry is only logged, because the removal from the org map has
              // already happened.
              if (!getSessionSet(session.getSessionKey(), orgId).remove(session))
                Logger.logError("The SecSign ID session map did not contain the expired or ended session " + session.getSessionId() + " of SecSign ID '" + session.getSecSignId() + "'.");
              break;
          }
        }
        
        // Diagnostics only above a log level threshold: for each distinct session key, lists every
        // session its key set still holds.
        if (Logger.getInstance().getMaxLogType() >= 50)
        {
          final Set<String> testKeySet = new HashSet<String>();
          for (final AbstractServerSession session : orgSessionValues)
          {
            final String myKey = session.getSessionKey();
            if (StringUtils.isNullOrEmpty(myKey))
            {
              Logger.logWarning("Found SecSign ID Session " + session.getSessionId() + " which does not have a map key: '" + session + "'.");
              continue;
            }
            if (testKeySet.contains(myKey))
              continue;
            
            testKeySet.add(myKey);
            for (final AbstractServerSession remainingSession : getSessionSet(myKey, orgId))
              Logger.logVerbose("The SecSign ID '" + remainingSession.getSecSignId() + "' (OrgId:" + orgId + ") still has the session " + remainingSession.getSessionId());
          }
        }
      }
    }
  }
  
 
  /**
   * Collects the ids across all orgs without taking any lock.
   */
  private final Set<String> getAllSessionIds()
  {
    final Set<String> ids = new HashSet<String>();
    for (final Map<String, AbstractServerSession> orgSessions : sessionsByOrg.values())
      ids.addAll(orgSessions.keySet());
    return ids;
  }
  
  /**
   * Hashes the ids of all orgs' sessions; an id used in several orgs counts once, because the ids
   * are gathered into a set.
   */
  @NotNull
  final String getSessionIdsHash()
  {
    return AccountService.computeHash(getAllSessionIds(), 32);
  }
}

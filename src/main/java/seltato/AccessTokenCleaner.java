/*
 * Runs as a daemon thread that wakes every 15 minutes and performs two cleanups in turn. First it
 * deletes from the secpkidb database, in one transaction, every access token that the DAO's
 * listTokens returns. Then it drops pending access-token requests whose DateCreated lies more than
 * five minutes in the past. Both cleanups are static and share no state with the thread object;
 * the pending requests live in the map returned by AccessTokenResource.getPendingRequests.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.AccessToken;

public class AccessTokenCleaner extends Thread {

  public AccessTokenCleaner() {
    setName("AccessTokenCleanup" + ObjectIds.identityOf(this) + ">" + ObjectIds.nextId());
    // Daemon status lets the JVM exit while this endless loop is still sleeping, and it has to be
    // set before start().
    this.setDaemon(true);
  }

  @Override
  public synchronized void start() {
    super.start();
    Logger.logInfo("Access Token Cleanup Thread started.");
  }

  @Override
  public void run() {
    Logger.logVerbose("Starting run loop for Access Token Cleanup Thread");
    while (true) {
      try {
        Thread.sleep(15L * 60L * 1000L); // 15 min
      } catch (InterruptedException e) {
        Logger.logException(e, "Access Token Cleanup Thread interrupted while waiting");
      }
      deleteExpiredTokens();
      cleanExpiredRequests();
    }
  }

  private static void cleanExpiredRequests() {
    Set<String> requests = AccessTokenResource.getPendingRequests().keySet();
    // Nonces are collected first and removed in a second loop, so the key set is not changed while
    // it is being iterated.
    List<String> toDelete = new LinkedList<>();
    Date maxAge = DateUtils.minutesFromNow(-5);
    for (String nonce : requests) {
      if (((Date) ((Map) AccessTokenResource.getPendingRequests().get(nonce)).get("DateCreated")).before(maxAge)) {
        toDelete.add(nonce);
      }
    }
    Logger.logVerbose("Will remove " + toDelete.size() + " unfinished requests for access tokens older than " + maxAge);
    for (String nonce : toDelete) {
      AccessTokenResource.getPendingRequests().remove(nonce);
    }
  }

  private static void deleteExpiredTokens() {
    final AppContext appctx = AppContext.getInstance();
    Connection connection = null;
    try {
      connection = appctx.getDatabase("secpkidb").getConnection();
      // With auto-commit off, all deletes become visible together at the commit, and a failure on
      // any token rolls back the deletes before it.
      connection.setAutoCommit(false);
      final AccessTokenDao dao = new AccessTokenDao(AppContext.getInstance(), null);
      final List<AccessToken> expiredTokens = dao.listTokens(connection);
      if (!expiredTokens.isEmpty()) {
        Logger.logVerbose("Deleting " + expiredTokens.size() + " expired Access Tokens from the DB");
        for (AccessToken token : expiredTokens) {
          Logger.logVerbose("Deleting expired AccessToken from the DB for SecSignIdId " + token.getSecSignIdId() + " created on " + token.getDateCreated() + " valid until " + token.getValidUntil());
          // deleteBo receives a fresh object carrying only the id of the listed token, which
          // serves as the key of the row to delete.
          AccessToken tokenKey = new AccessToken();
          tokenKey.setId(token.getId());
          dao.deleteBo(tokenKey, connection);
        }
      } else {
        Logger.logVerbose("No expired Access Tokens to delete from the DB");
      }
      connection.commit();
    } catch (Exception e) {
      Logger.logException(e, "Exception in Access Token Cleanup Thread");
      try {
        AppContext.getInstance().getTransactionHandler().rollback(connection, e);
      } catch (SQLException ex) {
        Logger.logException(ex, "Rollback of Access Token Cleanup Thread failed");
      }
    } finally {
      final DatabaseAccess db = AppContext.getInstance().getDatabase("secpkidb");
      db.releaseConnection(connection);
    }
  }
}

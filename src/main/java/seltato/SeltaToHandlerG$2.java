/*
 * Gives a minimal SecSignSession view of the enclosing handler's request session: the session ID,
 * organization and account ID come from outer.session, and most other methods return null, false,
 * true or 0 without inspecting arguments. The outer field must be set before the session-backed
 * getters are called; they dereference it.
 */
package seltato;

import java.net.InetAddress;
import java.sql.Connection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SecSignIDUse;

class SeltaToHandlerG$2 implements SecSignSession {
  /**
   * Left null until assigned; getSessionId, getCurrentOrgId, getOrgId and getAccountId throw
   * NullPointerException until then.
   */
  SeltaToHandlerG outer;

  @Override
  public GraphApiClient getGraphClient() {
    return null;
  }

  @Override
  @NotNull
  public String getSessionId() {
    // The session ID is the outer session's request name.
    return outer.session.getRequestName();
  }

  @Override
  @NotNull
  public Long getCurrentOrgId() {
    // Returns the session's getSessionOrgId value.
    return outer.session.getSessionOrgId();
  }

  /**
   * The org of this session; the same as getCurrentOrgId.
   */
  @Override
  @NotNull
  public Long getOrgId() {
    return getCurrentOrgId();
  }

  @Override
  public Long getAccountId() {
    return outer.session.getUserIdId();
  }

  @Override
  @Nullable
  public String getSecSignId() {
    return null;
  }

  @Override
  @Nullable
  public SecSignIDUse getUseType() {
    return null;
  }

  @Override
  public boolean authenticate(@NotNull String[] roles, AppContext context, Connection conn) {
    // Rejects every role check, whatever roles are passed.
    return false;
  }

  @Override
  public boolean isActive() {
    return true;
  }

  @Override
  public int getType() {
    return 0;
  }

  @Override
  public boolean verifyCredentials(String dn, ProviderSupplier provider, Connection connection) {
    // Rejects every credential check, whatever DN is passed.
    return false;
  }

  @Override
  public String getUserName() {
    return null;
  }

  @Override
  public InetAddress getClientAddress() {
    return null;
  }

  /** This session view carries no certificate. */
  @Override
  public Certificate getCertificate() {
    return null;
  }
}

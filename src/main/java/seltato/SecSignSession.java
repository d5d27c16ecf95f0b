package seltato;

import java.net.InetAddress;
import java.sql.Connection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SecSignIDUse;

/**
 * The session ID and org ID are annotated as never null. The SecSign ID and the use type may be
 * null.
 */
public interface SecSignSession extends CertificateHolder
{

  @NotNull
  String getSessionId();

  @NotNull
  Long getOrgId();

  /**
   * The organisation of the session, as {@link UserSession#getCurrentOrgId()} gives it.
   */
  Long getCurrentOrgId();

  /**
   * 
   * @return the sessions account id
   */
  Long getAccountId();
  
  @Nullable
  String getSecSignId();

  @Nullable
  SecSignIDUse getUseType();

  boolean authenticate(@NotNull String[] requestedUserGroups, AppContext appContext, Connection connection);

  boolean isActive();

  /** @return True if the user of this session authenticated with HTTP authentication. */
  default boolean isHttpAuthSession() {
    return false;
  }

  /** @return True if this session belongs to a user, by HTTP authentication or as privileged user. */
  default boolean isAnyUserSession() {
    return isHttpAuthSession();
  }

  int getType();

  boolean verifyCredentials(String userOrApiKey, ProviderSupplier comServer, Connection connection);

  String getUserName();

  InetAddress getClientAddress();

  /** The directory client of the session's sign-in; sessions without one return null. */
  default GraphApiClient getGraphClient() {
    return null;
  }

}

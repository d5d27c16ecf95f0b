package seltato;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Outcome of checking a remote signature account against its provider: whether the provider
 * knows the account, and the state the provider reported for it.
 */
public class AccountCheckResult {

  private final boolean exists;
  private final RemoteSigProvSettings state;

  public AccountCheckResult(boolean exists, @NotNull RemoteSigProvSettings state) {
    this.exists = exists;
    this.state = state;
  }

  /**
   * @return true if the provider knows the account.
   */
  public boolean exists() {
    return exists;
  }

  /**
   * @return the reported state together with the provider and account properties.
   */
  @NotNull
  public Map<String, Object> getAccountData() {
    Map<String, Object> data = state.toFullMap();
    // Put after the state's entries, so "accountexists" overrides an entry of that name that the
    // state reported.
    data.put("accountexists", exists);
    return data;
  }

  /**
   * @return the reported state flags of the account only.
   */
  @NotNull
  public Map<String, Object> getStatusData() {
    Map<String, Object> data = state.toMap();
    // Same key as in getAccountData, so both maps tell whether the account exists.
    data.put("accountexists", exists);
    return data;
  }
}

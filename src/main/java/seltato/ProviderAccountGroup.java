package seltato;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.RemSigProvAccnt;
import welroren.secpki.bo.RemoteSigProv;
import welroren.user.bo.IdProfile;

/**
 * A group combining {@link RemoteSigProv} with its {@link RemSigProvAccnt}
 */
public class ProviderAccountGroup
{
  //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
  // member variables
  //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------------

  /** All accounts for this provider */
  @NotNull
  private List<RemSigProvAccnt> accounts = new LinkedList<>();

  /** The RemSigProv for accounts in {@link #accounts}*/
  @NotNull
  private RemoteSigProv provider;

  @NotNull
  private IdProfile profile;

  @NotNull
  private List<KeyValuePair<RemSigProvAccnt, RemoteSigProvSettings>> accountSettings = new LinkedList<>();

  //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
  // static method
  //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------------

  /**
   * Groups the provider accounts by their respective RemSigProv objects
   * @param providers  All (admin) providers. They may not belong to the current user profile.
   * @param accounts  All RemSigProvAccnt that belong to the user profile.
   * @param profile  The user profile.
   * @return  A list of ProviderAccountGroup. It may contain empty list for a provider, which means such provider has no valid provider account.
   */
  public static List<ProviderAccountGroup> groupByProvider(List<RemoteSigProv> providers, List<RemSigProvAccnt> accounts, @NotNull IdProfile profile){
    // Null or empty providers give an empty, immutable list, and the accounts list is not read at
    // all.
    if(CollectionUtils.isNullOrEmpty(providers))
      return Collections.emptyList();

    // Groups by provider id.
    Map<Long, List<ProviderAccountGroup>>  map = new HashMap<>();

    // Group the provider with account by provider id
    for(RemoteSigProv provider : providers){
      // Only providers for which this check is false get a group. A provider id seen twice gets
      // two groups in the same list.
      if(!RemoteSigProvService2.isValidProv(provider)){
        map.computeIfAbsent(provider.getId(), t->new ArrayList<>())
          .add(new ProviderAccountGroup(provider, profile));
      }
    }

    // put all accounts into the same map
    for(RemSigProvAccnt account : accounts){
      // Accounts whose provider id has no group are dropped. The accounts list is iterated without
      // a null check, so it must not be null once providers is non-empty.
      List<ProviderAccountGroup> groups = map.get(account.getProviderId());
      if(CollectionUtils.isNullOrEmpty(groups))
        continue;

      // Every group under the same id receives the account, so duplicate providers each hold the
      // same accounts.
      for(ProviderAccountGroup group : groups)
        group.addAccount(account);
    }

    // group them together
    return map.values().stream().flatMap(l -> l.stream()).collect(Collectors.toList());
  }

  //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
  // constructor
  //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------------

  public ProviderAccountGroup(@NotNull RemoteSigProv provider, @NotNull IdProfile profile)
  {
    // A null provider or profile fails here with NullPointerException, which upholds the @NotNull
    // fields.
    this.provider = Objects.requireNonNull(provider);
    this.profile = Objects.requireNonNull(profile);
  }

  //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
  // public methods
  //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------------

  public void addAccount(RemSigProvAccnt account){
    // Null accounts are skipped silently.
    if(account != null)
      this.accounts.add(account);
  }

  @NotNull
  public List<RemSigProvAccnt> getAccounts()
  {
    // The live list is returned, so changes made by callers alter this group.
    return accounts;
  }

  public RemoteSigProv getProvider(){
    return this.provider;
  }

  public List<KeyValuePair<RemSigProvAccnt, RemoteSigProvSettings>> getAccountSettings()
  {
    // The live list is returned, so changes made by callers alter this group.
    return accountSettings;
  }

  /**
   * Add the settings of the provider account
   * @param account  The provider account.
   * @param settings  The settings of the account.
   */
  public void addAccountSettings(RemSigProvAccnt account, RemoteSigProvSettings settings){
    // Pairs are appended in call order without a duplicate check, so adding the same account twice
    // gives two pairs.
    this.accountSettings.add(KeyValuePair.of(account, settings));
  }
}

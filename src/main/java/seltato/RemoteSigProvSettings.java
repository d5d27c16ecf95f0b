package seltato;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.RemSigProvAccnt;
import welroren.secpki.bo.RemoteSigProv;

/**
 * Remote Signing Provider Settings for an admin or a user.
 */
public class RemoteSigProvSettings
{
  //---------------------------------------------------------------------------------------------------------------------------------------
  // member variables
  //---------------------------------------------------------------------------------------------------------------------------------------

  /** Whether the password is required for the remote signing operation. */
  private boolean passwordRequired;

  /** Whether the pin is required for the remote signing operation. */
  private boolean pinRequired;

  /** Whether the push message is required for the remote signing operation. */
  private boolean pushRequired;

  /** true if the setting is enabled by administrator. */
  private boolean enabled;

  /** Is this provider active*/
  private boolean active;

  /** The remote signing provider object */
  private RemoteSigProv remoteSigProv;

  /** The provider account */
  private RemSigProvAccnt account;

  //---------------------------------------------------------------------------------------------------------------------------------------
  // static methods
  //---------------------------------------------------------------------------------------------------------------------------------------

  public static RemoteSigProvSettings create(boolean passwordRequired, boolean pinRequired)
  {
    // Push, enabled and active start as false, and the provider and account stay null.
    RemoteSigProvSettings settings = new RemoteSigProvSettings();
    settings.passwordRequired = passwordRequired;
    settings.pinRequired = pinRequired;

    return settings;
  }

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public void setPasswordRequired(boolean passwordRequired)
	{
		this.passwordRequired = passwordRequired;
	}


  public void setPinRequired(boolean pinRequired)
  {
    this.pinRequired = pinRequired;
  }

  public void setPushRequired(boolean pushRequired)
  {
    this.pushRequired = pushRequired;
  }

  public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public void setRemoteSigProv(RemoteSigProv remoteSigProv)
  {
    this.remoteSigProv = remoteSigProv;
  }

  public void setAccount(RemSigProvAccnt account)
  {
    this.account = account;
  }

  /**
   * Converts the settings to the properties of a {@link Map}
   * @return  Map of the settings' properties.
   */
  @NotNull
  public Map<String, Object> toMap(){
  	// Properties listed in BeanAccessors.IGNORED_PROPERTIES are left out.
  	return SoapRequestUtils.toPropertyMapExcluding(this, false, BeanAccessors.IGNORED_PROPERTIES);
  }

  /**
	 * Gets the full properties of a RemoteSigProvSettings, including the provider and provider-account info included
   * @return  Map of the settings' properties plus those of the provider and the account.
   */
  @NotNull
  public Map<String, Object> toFullMap()
  {
  	// Each later putAll overrides earlier keys. Account properties win over provider properties,
  	// and both win over the settings' own properties of the same name.
  	Map<String, Object> map = toMap();

  	// A missing provider or account simply leaves its properties out of the map.
  	if(remoteSigProv != null)
      map.putAll(BusinessLogic.boToMap(remoteSigProv));
  	if(account != null)
  	  map.putAll(BusinessLogic.boToMap(account));

  	return map;
	}
}

package seltato;

import java.util.Map;

import welroren.ca.certmanage.bo.CertProfile;
import welroren.ca.certmanage.bo.SmartCrdCertProf;
import welroren.ca.certmanage.bo.Smartcard;
import welroren.ca.certmanage.bo.SmartcardProfile;
import welroren.user.bo.IdProfile;

/**
 * Groups everything needed for one smartcard: the assigned user name, the card, its ID profile,
 * the smartcard profile and the certificate profile map. Nothing is checked for null. The map is
 * kept by reference, so later changes made to it by the caller are visible through
 * getCertProfiles.
 */
public class SmartcardBundle
{
	/**
	 * The user name of the user who is assigned to the smartcard.
	 */
	private String username;

	/**
	 * The smartcard.
	 */
	private Smartcard smartcard;

	/**
	 * The ID profile of the assigned user.
	 */
	private IdProfile idProfile;

	/**
	 * The smartcard profile.
	 */
	private SmartcardProfile smartcardProfile;

	/**
	 * The certificate profile for each smartcard certificate profile.
	 */
	private Map<SmartCrdCertProf, CertProfile> certProfiles;

	/**
	 * Creates a new smartcard bundle.
	 * @param username The user name of the user who is assigned to the smartcard.
	 * @param smartcard The smartcard.
	 * @param idProfile The ID profile of the assigned user.
	 * @param smartcardProfile The smartcard profile.
	 * @param certProfiles The certificate profile for each smartcard certificate profile.
	 */
    public
    SmartcardBundle(String username, Smartcard smartcard, IdProfile idProfile, SmartcardProfile smartcardProfile,
        Map<SmartCrdCertProf, CertProfile> certProfiles)
    {
		this.username = username;
		this.smartcard = smartcard;
		this.idProfile = idProfile;
		this.smartcardProfile = smartcardProfile;
		this.certProfiles = certProfiles;
	}

	/**
	 * Returns the user name of the user who is assigned to the smartcard.
	 * @return The user name of the user who is assigned to the smartcard.
	 */
	public String getUsername()
	{
		return username;
	}

	/**
	 * Returns the smartcard.
	 * @return The smartcard
	 */
	public Smartcard getSmartcard()
	{
		return smartcard;
	}

	/**
	 * Returns the ID profile of the assigned user.
	 * @return The ID profile of the assigned user.
	 */
	public IdProfile getIdProfile()
	{
		return idProfile;
	}

	/**
	 * Returns the smartcard profile.
	 * @return The smartcard profile.
	 */
	public SmartcardProfile getSmartcardProfile()
	{
		return smartcardProfile;
	}

	/**
	 * Returns the certificate profile for each smartcard certificate profile.
	 * @return The certificate profile for each smartcard certificate profile.
	 */
	public Map<SmartCrdCertProf, CertProfile> getCertProfiles()
	{
		return certProfiles;
	}
}

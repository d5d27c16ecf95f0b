package seltato;

/**
 * A key created for a user, to be added as a soft sign unit: the name of the sign unit and the
 * certificate issued for the key.
 */
public class GeneratedKey
{
	private final String signUnitName;
	private final byte[] certificate;

	/**
	 * @param signUnitName the name of the sign unit to be added.
	 * @param certificate  the encoded certificate of the key.
	 */
	public GeneratedKey(String signUnitName, byte[] certificate)
	{
		this.signUnitName = signUnitName;
		// The array is stored as passed, and getCertificate returns that same array, so later
		// changes by the caller show here.
		this.certificate = certificate;
	}

	public String getSignUnitName()
	{
		return signUnitName;
	}

	public byte[] getCertificate()
	{
		return certificate;
	}
}

package seltato;

/**
 * Siemens employee card, version 5.3 or version 4.2C.
 * The card is driven as a CWA 14890 signature application of the base class: the signature
 * certificate in EF.C.CH.DS, the signature PIN PIN.QES and PSO: COMPUTE DIGITAL SIGNATURE with
 * the card's default key. Card-specific protocol details that the sources do not show stay on
 * this standard behaviour.
 */
public class SiemensPinCard extends AbstractCard
{
	/** Whether the card is of version 5.3 rather than 4.2C. */
	private final boolean version53;

	public SiemensPinCard(CardContext context, boolean version53) throws CardStatusException, StatusException
	{
		super(context, (byte) 0x02, (byte) 0x04, false);
		// The version only selects the displayed name; both versions are driven with the same
		// base-class behaviour.
		this.version53 = version53;
	}

	@Override
	public String getCardName()
	{
		return version53 ? "Siemens Mitarbeiterkarte V5.3" : "Siemens Mitarbeiterkarte V4.2C";
	}
}

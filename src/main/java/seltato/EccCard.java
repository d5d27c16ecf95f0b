package seltato;

/**
 * A-Trust signature card with an elliptic curve key, on ACOS or on CardOS 5.3.
 * The card is driven as a CWA 14890 signature application of the base class: the signature
 * certificate in EF.C.CH.DS, the signature PIN PIN.QES and PSO: COMPUTE DIGITAL SIGNATURE with
 * the card's default key. Card-specific protocol details that the sources do not show stay on
 * this standard behaviour.
 */
public class EccCard extends AbstractCard
{
	/** Whether the card runs CardOS 5.3 rather than ACOS. */
	private final boolean cardOs53;

	/**
	 * All card behaviour comes from the base class. In this class cardOs53 only selects the name
	 * returned by getCardName.
	 */
	public EccCard(CardContext context, boolean cardOs53) throws CardStatusException, StatusException
	{
		super(context, (byte) 0x02, (byte) 0x04, false);
		this.cardOs53 = cardOs53;
	}

	@Override
	public String getCardName()
	{
		return cardOs53 ? "A-Trust ECC CardOS 5.3" : "A-Trust ECC ACOS";
	}
}

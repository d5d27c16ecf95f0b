package seltato;

/**
 * Elektronische Gesundheitskarte (German health insurance card) with its signature
 * application. It is driven as the CWA 14890 signature application of the base class;
 * card-specific protocol details that the sources do not show stay on that standard behaviour.
 */
public class EgkCard extends AbstractCard
{
	protected EgkCard(CardContext context)
	{
		super(context, (byte) 0x02, (byte) 0x04, false);
	}

	/**
	 * The protected constructor leaves subclassing open; other callers go through this factory.
	 */
	public static EgkCard create(CardContext context) throws CardStatusException, StatusException
	{
		return new EgkCard(context);
	}

	@Override
	public String getCardName()
	{
		return "elektronische Gesundheitskarte";
	}
}

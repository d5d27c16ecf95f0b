package seltato;

/**
 * D-Trust signature card V4.1/V4.4. It is driven as the CWA 14890 signature application of the
 * base class; card-specific protocol details that the sources do not show stay on that standard
 * behaviour.
 */
public class DTrustCard extends AbstractCard
{
	/** The texts for the card's dialogs, or null. */
	private final TextLookup texts;

	protected DTrustCard(CardContext context, TextLookup texts)
	{
		super(context, (byte) 0x02, (byte) 0x04, false);
		// texts may be null; every user of getTexts has to allow for that.
		this.texts = texts;
	}

	/**
	 * @param texts the texts for the card's dialogs, or null.
	 */
	public static DTrustCard create(CardContext context, TextLookup texts) throws CardStatusException, StatusException
	{
		return new DTrustCard(context, texts);
	}

	/**
	 * @return the texts for the card's dialogs, or null.
	 */
	public TextLookup getTexts()
	{
		return texts;
	}

	@Override
	public String getCardName()
	{
		// One fixed name covers both card versions.
		return "D-Trust card V4.1/V4.4";
	}
}

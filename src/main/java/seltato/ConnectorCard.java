package seltato;

/**
 * A card the gematik connector reports: its handle, valid while the card stays in its terminal,
 * its type, its serial number (ICCSN) and the name of its holder.
 */
public class ConnectorCard
{
	/**
	 * All four values are kept as given; none is checked for null or empty.
	 */
	private final String cardHandle;
	private final String cardType;
	private final String iccsn;
	private final String cardHolderName;

	public ConnectorCard(String cardHandle, String cardType, String iccsn, String cardHolderName)
	{
		this.cardHandle = cardHandle;
		this.cardType = cardType;
		this.iccsn = iccsn;
		this.cardHolderName = cardHolderName;
	}

	/**
	 * @return the handle the connector gave the card for this insertion.
	 */
	public String getCardHandle()
	{
		return cardHandle;
	}

	public String getCardType()
	{
		return cardType;
	}

	/**
	 * @return the label that names the card across insertions: its serial number (ICCSN), else
	 *         its handle.
	 */
	public String getCardLabel()
	{
		// An empty ICCSN counts as missing, so a card without one is named by its handle.
		return null != iccsn && !iccsn.isEmpty() ? iccsn : cardHandle;
	}

	public String getCardHolderName()
	{
		return cardHolderName;
	}

	@Override
	public String toString()
	{
		// A missing holder name prints as "null", e.g. "SMC-B h1 (null)".
		return cardType + " " + getCardLabel() + " (" + cardHolderName + ")";
	}
}

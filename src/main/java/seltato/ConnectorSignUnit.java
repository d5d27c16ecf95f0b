package seltato;

/**
 * Sign unit for a card that a gematik connector reports (a card of the telematics
 * infrastructure in a terminal of the connector). It is a card sign unit whose reader is named
 * after the card handle; it keeps the card the connector reported.
 */
public class ConnectorSignUnit extends CardSignUnit
{
	private final ConnectorCard connectorCard;
	private final String preferredCard;

	/**
	 * @param cardInfo      the card the connector reported.
	 * @param cardReader    the reader (card label) asked for, or null for any.
	 * @param preferredCard the label of the card preferred by the user, or null.
	 */
	public ConnectorSignUnit(CardConfig config, ConnectorCard cardInfo, String cardReader, int cardReaderId, String preferredCard,
			ReaderConfig readerConfig, boolean isOptional, int minPinLength, int maxPinLength, boolean verifyExpert, boolean verifyCertificate,
			TlsSessionCacheHolder sessionCacheHolder, boolean supportsPinpad, boolean automatedVerify, boolean clearLoginWhenRemoved,
			boolean allowClearance, SigProcessFactory sigFactory, TextLookup textLookup, CardOptions options,
			AbstractSignUnitFactory factory, TokenListener tokenListener, SignUnitCallbacks callback, SignUnitEventListener[] listeners,
			SignatureCallback sigCallback, ReaderFeatures readerFeatures) throws SignException
	{
		// Without an asked-for reader, the card handle names the reader. The handle is only valid
		// while the card stays in its terminal, so the same card gets a new name after it is
		// inserted again. The label passed on is the ICCSN where there is one.
		super(config, null == cardReader ? cardInfo.getCardHandle() : cardReader, isOptional, cardReaderId, cardReaderId, cardInfo.getCardLabel(),
				readerConfig, false, minPinLength, maxPinLength, verifyExpert, verifyCertificate, supportsPinpad, automatedVerify,
				clearLoginWhenRemoved, allowClearance, sigFactory, textLookup, options, factory, tokenListener, callback, listeners,
				sigCallback, readerFeatures, sessionCacheHolder);
		// Kept as reported; the unit does not ask the connector again.
		this.connectorCard = cardInfo;
		this.preferredCard = preferredCard;
	}

	/**
	 * @return the card the connector reported.
	 */
	public ConnectorCard getConnectorCard()
	{
		return connectorCard;
	}

	/**
	 * @return the label of the card preferred by the user, or null.
	 */
	public String getPreferredCard()
	{
		return preferredCard;
	}

	@Override
	public boolean isRemote()
	{
		// The card sits in a terminal of the connector, so this unit always reports itself remote.
		return true;
	}
}

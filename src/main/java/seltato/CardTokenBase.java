package seltato;

/**
 * Base of the TCOS signature cards (TeleSec cards and the cards of the Deutsche
 * Rentenversicherung): a qualified signature application (SigG) beside a NetKey application.
 * Both are driven as the CWA 14890 signature application of the base class; the application
 * selection and key references of the card that the sources do not show stay on that standard
 * behaviour.
 */
public abstract class CardTokenBase extends AbstractCard
{
	/** The name of the card type, for logs and dialogs. */
	private final String typeName;

	/** Whether the qualified signature application (SigG) signs rather than NetKey. */
	private final boolean qualified;

	protected CardTokenBase(CardContext context, String typeName, boolean qualified)
	{
		super(context, (byte) 0x02, (byte) 0x04, false);
		this.typeName = typeName;
		this.qualified = qualified;
	}

	/**
	 * Opens a card of the Deutsche Rentenversicherung: the qualified application when it holds a
	 * signature certificate, else the NetKey application.
	 */
	public static SmartCard detectCardType(CardContext context) throws CardStatusException, StatusException
	{
		CardTokenImpl qualifiedCard = new CardTokenImpl(context, "Deutsche Rentenversicherung", true);
		byte[] certificate = null;
		// A card without a qualified application makes this read fail; that failure is only
		// logged, so the NetKey application is tried next.
		try { certificate = qualifiedCard.getSignatureCertificateBytes(); }
		catch (CardStatusException | StatusException ex) { Logger.logVerbose("No qualified signature certificate on the card: " + ex.getMessage()); }
		// A null or empty certificate counts as none.
		if (null != certificate && certificate.length > 0)
			return qualifiedCard;
		// The probing object's session is reset before a NetKey card is made on the same context.
		qualifiedCard.resetSession();
		return new CardTokenImpl(context, "Deutsche Rentenversicherung", false);
	}

	/**
	 * @return whether the qualified signature application signs rather than NetKey.
	 */
	public boolean isQualified()
	{
		return qualified;
	}

	@Override
	public String getCardName()
	{
		// For example "Deutsche Rentenversicherung (SigG)" for the qualified application.
		return typeName + (qualified ? " (SigG)" : " (NetKey)");
	}
}

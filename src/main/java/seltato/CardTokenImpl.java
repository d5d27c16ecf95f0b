package seltato;

/**
 * TeleSec TCOS signature card with an elliptic curve key (Deutsche Telekom), signing with its
 * qualified application (SigG) or with its NetKey application.
 */
public class CardTokenImpl extends CardTokenBase
{
	/**
	 * Package-private so that detectCardType in CardTokenBase can create both variants.
	 */
	CardTokenImpl(CardContext context, String typeName, boolean qualified)
	{
		super(context, typeName, qualified);
	}

	/**
	 * @param sigG whether the qualified signature application signs, else the NetKey one.
	 */
	public static CardTokenImpl create(CardContext context, boolean sigG) throws CardStatusException, StatusException
	{
		// The type name is fixed; getCardName adds " (SigG)" or " (NetKey)" to it.
		return new CardTokenImpl(context, "Deutsche Telekom TeleSec ECC", sigG);
	}
}

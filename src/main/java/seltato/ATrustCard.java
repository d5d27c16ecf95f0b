package seltato;

/**
 * Signature card of A-Trust (Austria).
 * The card is driven as a CWA 14890 signature application of the base class: the signature
 * certificate in EF.C.CH.DS, the signature PIN PIN.QES and PSO: COMPUTE DIGITAL SIGNATURE with
 * the card's default key. Card-specific protocol details that the sources do not show stay on
 * this standard behaviour.
 */
public class ATrustCard extends AbstractCard
{

	public ATrustCard(CardContext context) throws CardStatusException, StatusException
	{
		// SELECT uses P1 0x02 and P2 0x04, so the FCP gives the file size. The card gets no
		// extended-length APDUs.
		super(context, (byte) 0x02, (byte) 0x04, false);
	}

	@Override
	public String getCardName()
	{
		return "A-Trust";
	}
}

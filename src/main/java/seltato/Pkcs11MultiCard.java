/*
 * Variant that Pkcs11Card2.open picks for one specific token label; it allows an unlimited number
 * of signatures and adds a marker to the card name.
 */
package seltato;

public class Pkcs11MultiCard extends Pkcs11Card2 implements CryptoToken {
    protected Pkcs11MultiCard(Pkcs11Card card, CardContext context) throws StatusException {
        super(card, context);
    }
    
    @Override
    public int getMaxSignatures() {
        return Integer.MAX_VALUE;
    }
    
    @Override
    public String getCardName() {
        return super.getCardName() + " <multi>";
    }
}

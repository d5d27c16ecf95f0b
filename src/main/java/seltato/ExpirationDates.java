package seltato;

import java.text.DateFormat;
import java.util.Date;

/**
 * The dates after which the algorithms of a signature are no longer suitable: that of its hash
 * algorithm and that of its signature algorithm with the key size used. A null date means no
 * limit is known.
 */
public class ExpirationDates {

    private final Date digestExpirationDate;
    private final Date signatureExpirationDate;

    public ExpirationDates(Date digestExpirationDate, Date signatureExpirationDate) {
        this.digestExpirationDate = digestExpirationDate;
        this.signatureExpirationDate = signatureExpirationDate;
    }

    public Date getDigestExpirationDate() {
        return digestExpirationDate;
    }

    public Date getSignatureExpirationDate() {
        return signatureExpirationDate;
    }

    /**
     * The earlier of the two dates, or null when neither is limited.
     */
    public Date getExpirationDate() {
        // A null date means no limit, so the other date alone decides; both null gives null.
        if (null == digestExpirationDate) {
            return signatureExpirationDate;
        }
        if (null == signatureExpirationDate) {
            return digestExpirationDate;
        }
        // Equal dates give the signature date, the same instant either way.
        return digestExpirationDate.before(signatureExpirationDate) ? digestExpirationDate : signatureExpirationDate;
    }

    /**
     * The earlier of the two dates as text, or null when neither is limited.
     */
    public String getDescription() {
        Date date = getExpirationDate();
        // The default date style of the default locale: the text differs between locales and holds
        // no time of day.
        return null == date ? null : DateFormat.getDateInstance().format(date);
    }
}

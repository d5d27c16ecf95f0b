package seltato;

import java.util.Date;
import java.util.List;

/**
 * A signature verifier that also judges whether its signature algorithm, with the key size of the
 * verified signature, may still be relied on at a given time.
 */
public abstract class SigResultHolder {

    /**
     * Gets the date after which signatures of this algorithm with keys of the given size are no
     * longer suitable.
     *
     * @param keyBits
     *            the size of the key in bits
     * @param fieldBits
     *            the size of the field of elliptic curve keys in bits, -1 for other keys
     * @return the last date on which such signatures are suitable, null if there is no limit
     */
    public abstract Date getExpirationDate(int keyBits, int fieldBits);

    /**
     * Checks that a signature of this algorithm with a key of the given size may still be relied
     * on for something made at checkTime.
     *
     * @param lowerLimit
     *            earliest date of interest (not used for the limit)
     * @param checkTime
     *            time the signed object was made, now if null
     * @param keyBits
     *            the key size in bits
     * @param fieldBits
     *            the field size in bits, -1 if the key has none
     * @param strict
     *            strict validation: an unsuitable algorithm throws; else it is only reported
     * @param messages
     *            (can be null) the check report, which gets a message for an unsuitable algorithm
     * @throws CertException
     *             if the algorithm is no longer suitable at checkTime and the validation is strict
     */
    @SuppressWarnings("unchecked")
    public void checkSuitability(Date lowerLimit, Date checkTime, int keyBits, int fieldBits, boolean strict,
            List messages) throws CertException {
        Date when = (null == checkTime) ? new Date() : checkTime;
        Date limit = getExpirationDate(keyBits, fieldBits);
        if (null != limit && when.after(limit)) {
            String message = "The signature algorithm " + getClass().getSimpleName() + " with a key size of "
                    + keyBits + " bits is not suitable after " + limit + " (checked for " + when + ").";
            if (null != messages) {
                messages.add(new LogMessage(message, (String) null));
            }
            if (strict) {
                throw new CertException(message);
            }
            Logger.logWarning(message);
        }
    }

    /** Same as {@link #checkSuitability}. */
    public void checkConstraints(Date lowerLimit, Date checkTime, int keyBits, int fieldBits, boolean strict,
            List messages) throws CertException {
        checkSuitability(lowerLimit, checkTime, keyBits, fieldBits, strict, messages);
    }

    /** Same as {@link #checkSuitability}. */
    public void checkValidity(Date lowerLimit, Date checkTime, int keyBits, int fieldBits, boolean strict,
            List messages) throws CertException {
        checkSuitability(lowerLimit, checkTime, keyBits, fieldBits, strict, messages);
    }

    /** Same as {@link #checkSuitability}. */
    public void checkAlgorithm(Date lowerLimit, Date checkTime, int keyBits, int fieldBits, boolean strict,
            List messages) throws CertException {
        checkSuitability(lowerLimit, checkTime, keyBits, fieldBits, strict, messages);
    }
}

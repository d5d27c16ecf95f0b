package seltato;

import java.util.Date;
import java.util.List;

/**
 * The suitability check of a signature scheme (the padding of an RSA signature), made beside the
 * check of the hash algorithm: a scheme may be used up to a date the algorithm catalogue sets, or
 * without end when the catalogue sets none.
 */
public abstract class ExtDigestCheck {

    private final String name;
    private final Date notSuitableAfter;

    /**
     * @param name             the name of the scheme
     * @param notSuitableAfter the last time the scheme may be used, or null for no end
     */
    protected ExtDigestCheck(String name, Date notSuitableAfter) {
        this.name = name;
        this.notSuitableAfter = notSuitableAfter;
    }

    public String getName() {
        return name;
    }

    /**
     * Checks that the scheme may still be used at the time of the check.
     *
     * @param lowerLimit the earliest time the signature may have been made (not read here)
     * @param checkTime  the time the signature is checked for; null for now
     * @param keyBits    the key length (not read here)
     * @param fieldBits  the curve length (not read here)
     * @param strict     whether the check is strict (not read here)
     * @param messages   the check report (not written here)
     * @throws CertException when the scheme is no longer suitable at that time
     */
    public void checkSuitability(Date lowerLimit, Date checkTime, int keyBits, int fieldBits, boolean strict,
                                 List messages) throws CertException {
        // A null check time means the moment of the call, so two checks without a time may differ.
        Date when = null == checkTime ? new Date() : checkTime;
        // after() is strict: a check time equal to notSuitableAfter still passes, and a null limit
        // never fails. The other arguments play no part in the outcome.
        if (null != notSuitableAfter && when.after(notSuitableAfter)) {
            throw new CertException("Signature scheme " + name + " is not suitable after " + notSuitableAfter
                    + " (checked for " + when + ")");
        }
    }

    /** Same as {@link #checkSuitability}. */
    public void checkConstraints(Date lowerLimit, Date checkTime, int keyBits, int fieldBits, boolean strict,
                                 List messages) throws CertException {
        // An alias: overriding checkSuitability changes this method and checkValidity too.
        checkSuitability(lowerLimit, checkTime, keyBits, fieldBits, strict, messages);
    }

    /** Same as {@link #checkSuitability}. */
    public void checkValidity(Date lowerLimit, Date checkTime, int keyBits, int fieldBits, boolean strict,
                              List messages) throws CertException {
        checkSuitability(lowerLimit, checkTime, keyBits, fieldBits, strict, messages);
    }

    @Override
    public String toString() {
        // The scheme name doubles as the text shown in reports and lists.
        return name;
    }
}

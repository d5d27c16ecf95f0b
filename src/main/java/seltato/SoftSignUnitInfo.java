package seltato;

import welroren.secpki.bo.SoftSignUnit;

/**
 * API to retrieve information about a specific soft certificate.
 */
public interface SoftSignUnitInfo {

    /**
     * Returns the stored subject name or builds it from the certificate.
     *
     * @param softSignUnit the soft certificate
     * @return the subject name, or {@code null} if it cannot be determined
     */
    String getSubjectName(SoftSignUnit softSignUnit);

    /**
     * @param softSignUnit the soft certificate
     * @return {@code true}, if the given seal is still valid. Otherwise {@code false}.
     */
    boolean isValid(SoftSignUnit softSignUnit);
}

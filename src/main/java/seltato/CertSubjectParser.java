package seltato;

import welroren.secpki.bo.SoftSignUnit;

/**
 * Reads the subject name of the certificate of a sign unit.
 */
@Service(module = PortalModule.IDSERVER, scope = ScopeMode.STATELESS)
public class CertSubjectParser {

    /**
     * @return the subject name of the certificate of the unit
     * @throws ErrorCodeException if the unit has no certificate or it cannot be parsed
     */
    public String parse(SoftSignUnit unit) throws ErrorCodeException {
        // A missing unit and a unit without certificate bytes fail alike, both with status 500.
        if (unit == null || unit.getCertificateBytes() == null) {
            throw new ErrorCodeException("The sign unit has no certificate.", 500);
        }
        try {
            X509CertImpl cert = new X509CertImpl(unit.getCertificateBytes());
            return cert.getSubject() != null ? cert.getSubject().getName() : null;
        } catch (Exception e) {
            // Every failure, not only a malformed encoding, becomes status 500 with the cause
            // kept.
            throw new ErrorCodeException("Cannot parse the certificate of sign unit " + unit.getId(), 500, e);
        }
    }
}

package seltato;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import welroren.secpki.bo.SoftSignUnit;

/**
 * Answers SoftSignUnitInfo questions from the soft certificate's stored fields, parsing the
 * certificate itself only when no subject name is stored.
 */
@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.STATELESS)
public class SoftSignUnitInfoImpl implements SoftSignUnitInfo {

    @Override
    public String getSubjectName(SoftSignUnit softSignUnit) {
        if (softSignUnit == null) {
            return null;
        }

        // A stored non-empty subject name wins; otherwise the certificate bytes are parsed and the
        // subject rendered in RFC 2253 form, with parse failures logged and null returned.
        if (softSignUnit.getSubjectName() != null && !softSignUnit.getSubjectName().isEmpty()) {
            return softSignUnit.getSubjectName();
        } else {
            String subjectName = null;
            try {
                subjectName = (new X509CertImpl(softSignUnit.getCertificate())).getSubject().toRfc2253String();
            } catch (IOException | ParseException e) {
                Logger.logError("Could not parse certificate for seal with ID " + softSignUnit.getId());
            }
            return subjectName;
        }

    }

    @Override
    public boolean isValid(SoftSignUnit softSignUnit) {
        if (softSignUnit == null) {
            return false;
        }

        // A missing bound counts as open and both comparisons are strict: validFrom null with
        // validTo tomorrow gives true, both null gives true, and a validTo equal to the current
        // instant gives false.
        boolean sealValid = true;
        if (softSignUnit.getValidFrom() != null) {
            sealValid = softSignUnit.getValidFrom().before(new Date());
            if (softSignUnit.getValidTo() != null) {
                sealValid = sealValid && softSignUnit.getValidTo().after(new Date());
            }
        } else {
            if (softSignUnit.getValidTo() != null) {
                sealValid = softSignUnit.getValidTo().after(new Date());
            }
        }
        return sealValid;
    }
}

package seltato;

import java.sql.Connection;

/**
 * Provides what the verification of a signature needs for its report: the chain validator of the
 * trusted CAs and the report generator that checks revocation data.
 */
public interface ReportValidatorProvider {

    /**
     * The chain validator with the CAs trusted for the given CA id (or all trusted CAs when it is
     * null).
     *
     * @return the validator, or null when none can be created
     */
    CertChainValidator2 createChainValidator(Long trustedCaId, Connection con);

    /**
     * The generator that checks the revocation data of a certificate for the report.
     */
    ReportGenerator createReportGenerator(Connection con);

    /**
     * Whether a chain check that found no result is retried without the CAdES profile.
     */
    boolean isEnabled();

    /**
     * Whether the retry without the CAdES profile is ruled out.
     */
    boolean isDisabled();
}

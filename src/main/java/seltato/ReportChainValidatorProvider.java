package seltato;

import java.sql.Connection;

/**
 * Used to lazily create a chain validator for check report generation. When a chain validator is needed
 * the app context is asked for an instance.
 */
public class ReportChainValidatorProvider implements ReportValidatorProvider {

    /**
     * Current application context
     */
    AppContext appContext;

    /**
     * Constructor initializing the application context
     *
     * @param appContext application context
     */
    public ReportChainValidatorProvider(AppContext appContext) {
        this.appContext = appContext;
    }

    @Override
    public CertChainValidator2 createChainValidator(Long orgId, Connection con) {
        //get an instance from the app context
        try {
            // Any failure is logged and turned into null, so callers must handle a null validator.
            return appContext.getCertificateValidator(con).getChainValidator(orgId, con);
        } catch (Exception e) {
            Logger.logException(e, "Could not get certificate " +
                    "chain validator for check report generation.");
            return null;
        }
    }

    @Override
    public ReportGenerator createReportGenerator(Connection con) {
        // Unlike createChainValidator, failures here are not caught and reach the caller.
        return appContext.getCertificateValidator(con).getOcspValidator();
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public boolean isDisabled() {
        return false;
    }
}

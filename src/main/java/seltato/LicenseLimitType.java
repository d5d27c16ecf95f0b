/*
 * Enumerates the licensed resources, each with a code string, a getter for its current usage in
 * LicenceInformation and a getter for its configured limit in LicenceConfig. computeLimit reads
 * both values, and createLimit classifies the pair into one LicenseLimitRule: no limit, warning,
 * mixed, reached or exceeded. LicenseCheck calls computeLimit once per constant and caches the
 * resulting list.
 */
package seltato;

import java.util.function.ToLongFunction;

public enum LicenseLimitType {
    EID_IDENTIFICATIONS("95000079", LicenceInformation::getEidIdentifications, LicenceConfig::getEidIdentificationsLimit),
    USER_ID("95000080", LicenceInformation::getUserIds, LicenceConfig::getUserIdLimit),
    EXTERNAL_USER("95000081", stats -> stats.getExternalUsers(), LicenceConfig::getExternalUserLimit),
    ORG("95000082", LicenceInformation::getOrgs, LicenceConfig::getOrgLimit),
    SIGNED_DOC_HASH("95000083", stats -> stats.getSignedDocHashes(), LicenceConfig::getSignedDocHashLimit),
    VERIFIED_SIGS("95000084", LicenceInformation::getVerifiedSigs, LicenceConfig::getVerifiedSigsLimit),
    VERIFIED_SIG_PAGES("95000085", LicenceInformation::getVerifiedSigPages, LicenceConfig::getVerifiedSigPagesLimit),
    CREATED_LOCAL_SIGS("95000086", LicenceInformation::getCreatedLocalSigs, LicenceConfig::getCreatedLocalSigsLimit),
    CREATED_SIMPLE_SIGS("95000087", LicenceInformation::getCreatedSimpleSigs, LicenceConfig::getCreatedSimpleSigsLimit),
    CREATED_ADVANCED_SIGS("95000088", LicenceInformation::getCreatedAdvancedSigs, LicenceConfig::getCreatedAdvancedSigsLimit),
    REMOTE_IDENTIFICATIONS("95000089", LicenceInformation::getRemoteIdentifications, LicenceConfig::getRemoteIdentificationsLimit),
    CREATED_ADVANCED_SEALS("95000090", LicenceInformation::getCreatedAdvancedSeals, LicenceConfig::getCreatedAdvancedSealsLimit),
    CREATED_QUALIFIED_SEAL_IDS("95000091", LicenceInformation::getCreatedQualifiedSealIds, LicenceConfig::getCreatedQualifiedSealIdsLimit),
    CREATED_QUALIFIED_SIGS("95000092", LicenceInformation::getCreatedQualifiedSigs, LicenceConfig::getCreatedQualifiedSigsLimit),
    CREATED_QUALIFIED_SEALS("95000093", LicenceInformation::getCreatedQualifiedSeals, LicenceConfig::getCreatedQualifiedSealsLimit),
    CREATED_SIMPLE_RMT_SIGS("95000094", LicenceInformation::getCreatedSimpleRmtSigs, LicenceConfig::getCreatedSimpleRmtSigsLimit),
    CREATED_ADVANCED_RMT_SIGS("95000095", LicenceInformation::getCreatedAdvancedRmtSigs, LicenceConfig::getCreatedAdvancedRmtSigsLimit),
    CREATED_QUALIFIED_RMT_SIGS("95000096", LicenceInformation::getCreatedQualifiedRmtSigs, LicenceConfig::getCreatedQualifiedRmtSigsLimit),
    CREATED_QUALIFIED_RMT_SEALS("95000097", LicenceInformation::getCreatedQualifiedRmtSeals, LicenceConfig::getCreatedQualifiedRmtSealsLimit),
    CREATED_REMOTE_SIGS("95000098", LicenceInformation::getCreatedRemoteSigs, LicenceConfig::getCreatedRemoteSigsLimit),
    CREATED_EMAIL_SIGS("95000099", LicenceInformation::getCreatedEmailSigs, LicenceConfig::getCreatedEmailSigsLimit),
    VERIFIED_EMAIL_SIGS("95000100", LicenceInformation::getVerifiedEmailSigs, LicenceConfig::getVerifiedEmailSigsLimit),
    SEC_ROUTER_CERT_LOGINS("95000101", LicenceInformation::getSecRouterCertLogins, LicenceConfig::getSecRouterCertLoginsLimit),
    SEC_SIGN_ID_LOGINS("95000102", LicenceInformation::getSecSignIdLogins, LicenceConfig::getSecSignIdLoginsLimit),
    PASSWORD_LOGINS("95000103", LicenceInformation::getPasswordLogins, LicenceConfig::getPasswordLoginsLimit),
    FIDO_LOGINS("95000104", LicenceInformation::getFidoLogins, LicenceConfig::getFidoLoginsLimit),
    TOTP_LOGINS("95000105", LicenceInformation::getTotpLogins, LicenceConfig::getTotpLoginsLimit),
    MAIL_OTP_LOGINS("95000106", LicenceInformation::getMailOtpLogins, LicenceConfig::getMailOtpLoginsLimit),
    SMS("95000107", LicenceInformation::getSms, LicenceConfig::getSmsLimit),
    CREATED_SIGS("71000548", LicenceInformation::getCreatedSigs, LicenceConfig::getCreatedSigsLimit);


    private final String code;
    private final ToLongFunction<LicenceInformation> statsGetter;
    private final ToLongFunction<LicenceConfig> configGetter;

    LicenseLimitType(String code, ToLongFunction<LicenceInformation> statsGetter, ToLongFunction<LicenceConfig> configGetter) {
        this.code = code;
        this.statsGetter = statsGetter;
        this.configGetter = configGetter;
    }

    public String getCode() {
        return code;
    }

    /**
     * Usage and limit are read as longs at call time, and the getters stored with the constant
     * decide which fields are compared.
     */
    public LicenseLimitRule computeLimit(final LicenceConfig licenceConfig, final LicenceInformation licenceInformation) {
        return createLimit(this, this.statsGetter.applyAsLong(licenceInformation), this.configGetter.applyAsLong(licenceConfig));
    }


    private static LicenseLimitRule createLimit(final LicenseLimitType limitedValue, final long used, final long limit) {
        // A limit of one or less is treated as unlimited and yields NoLimit whatever the usage.
        if (limit <= 1) {
            return new LicenseLimitRule.NoLimit(limitedValue);
        }
        // The thresholds are 10 and 30 percent of the limit, truncated but at least 1. With limit
        // 100, info is 10 and warning is 30: used 95 gives LimitMixed with 5 remaining, used 75
        // gives LimitWarning with 25, used 50 gives NoLimit, used 100 gives LimitReached and used
        // 120 gives RemainingLimit of 20.
        long infoThreshold = getInfoThreshold(limit);
        long warningThreshold = getWarningThreshold(limit);

        if (used >= limit) {
            return createExcess(limitedValue, used, limit);
        }
        // The info band is tested before the warning band because it is the narrower band nearest
        // the limit; in the reverse order, every mixed case would match the warning test first.
        if (used >= limit - infoThreshold) {
            return new LicenseLimitRule.LimitMixed(limitedValue, limit - used);
        }
        // For a small limit such as 5, both thresholds become 1, because 0.5 and 1.5 truncate to 0
        // and 1 and are raised to at least 1. So only used 4 triggers, as LimitMixed with 1
        // remaining.
        if (used >= limit - warningThreshold) {
            return new LicenseLimitRule.LimitWarning(limitedValue, limit - used);
        }

        return new LicenseLimitRule.NoLimit(limitedValue);
    }

    /**
     * Called only with used at or above limit: equality gives LimitReached, and anything higher
     * gives RemainingLimit holding the overage.
     */
    private static LicenseLimitRule createExcess(final LicenseLimitType limitedValue, final long used, final long limit) {
        if (limit == 1 && used > 0) {
            return new LicenseLimitRule.RemainingLimit(limitedValue, used);
        }
        if (used == limit) {
            return new LicenseLimitRule.LimitReached(limitedValue);
        }

        return new LicenseLimitRule.RemainingLimit(limitedValue, used - limit);
    }

    private static long getWarningThreshold(long currentLimit) {
        // The cast truncates toward zero, so for limit 9, 0.3 * 9 gives 2.
        return Math.max(1, (long) (0.3 * currentLimit));
    }

    private static long getInfoThreshold(long currentLimit) {
        return Math.max(1, (long) (0.1 * currentLimit));
    }
}

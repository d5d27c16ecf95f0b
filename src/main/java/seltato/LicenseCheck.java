/*
 * Produces license notifications for an organization and user from two sources: the license expiry
 * date and per-resource usage limits. The limit rules are computed once from the license
 * configuration and from usage statistics read over the connection, then kept in cachedLimits and
 * reused by later calls on the same instance. The expiry check runs fresh on every call.
 */
package seltato;

import java.sql.Connection;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

public class LicenseCheck implements Check {
    /**
     * Number of days before expiry at which a warning starts, compared against whole days as
     * counted by ChronoUnit.DAYS.
     */
    private final long warnDays = 14L;

    final AppContext config;
    final Connection connection;

    /**
     * Filled only after a successful loadLimits; a failed read returns an empty list without
     * caching it, so the next call tries again.
     */
    private Optional<List<LicenseLimitRule>> cachedLimits = Optional.<List<LicenseLimitRule>>empty();

    public LicenseCheck(@NotNull final AppContext config, @NotNull final Connection connection) {
        this.config = config;
        this.connection = connection;
    }

    @Override
    public List<Notification2> check(final Long orgId, final Long userId) {
        Logger.logVerbose("License Check started for Org " + orgId + " and User " + userId);

        // Expiry results come first, followed by each limit rule's notifications in
        // LicenseLimitType declaration order.
        return Stream.concat(expiryResults(orgId, userId), limitResults(orgId, userId))
                .collect(Collectors.toList());
    }

    @Override
    public List<NotificationType> getTypes() {
        return Arrays.asList(NotificationType.LICENSE_LIMIT_INFO, NotificationType.LICENSE_LIMIT_WARNING, NotificationType.LICENSE_LIMIT_EXCEEDED, NotificationType.LICENSE_LIMIT_REACHED, NotificationType.LICENSE_VALIDITY_EXPIRED, NotificationType.LICENSE_VALIDITY_EXPIRING);
    }

    private final Stream<Notification2> expiryResults(final Long orgId, final Long userId) {
        return Stream.<Optional<Notification2>>of(checkExpiry(orgId, userId))
                .filter(Optional::isPresent)
                .map(Optional::get);
    }

    private final Stream<Notification2> limitResults(final Long orgId, final Long userId) {
        return this.cachedLimits.orElseGet(this::loadLimits).stream()
                .map(limit -> limit.check(userId, orgId))
                .flatMap(Collection::stream);
    }


    private final Optional<Notification2> checkExpiry(final Long orgId, final Long userId) {
        Logger.logVerbose("Checking the expiration of the license for orgId: " + orgId + ", userId: " + userId);

        final LicenceConfig licences = this.config.getLicenceConfig();

        // With no expiry date configured, no expiry notification is produced.
        if (licences.getExpiryDate() == null) {
            return Optional.empty();
        }
        Instant expiry = Instant.ofEpochMilli(licences.getExpiryDate().getTime());
        Instant now = Instant.now();

        if (expiry.isBefore(now)) {
            return Optional.<Notification2>of(new ExpiryDateNotice(userId, orgId, expiry));
        }
        // DAYS.between truncates, so 14 days and 23 hours left counts as 14 and warns, while 15
        // full days does not.
        if (ChronoUnit.DAYS.between(now, expiry) <= this.warnDays) {
            return Optional.<Notification2>of(new ExpiryDateWarning(userId, orgId, expiry));
        }

        return Optional.empty();
    }


    private final List<LicenseLimitRule> loadLimits() {
        Logger.logVerbose("Get Licence Check Result");
        LicenceConfig licenceConfig = config.getLicenceConfig();
        LicenceInformation licenceInformation;

        UserIdService2 svc = new UserIdService2(this.config, null);

        try {
            licenceInformation = svc.getLicenceInformation(this.connection, new LicenceInformationRequest());
        } catch (Exception e) {
            Logger.logWarning("Could not read licence information: " + e.getMessage());
            return Collections.emptyList();
        }

        // One rule per LicenseLimitType value, each comparing the usage read from
        // licenceInformation with the configured limit.
        List<LicenseLimitRule> rules = Arrays.stream(LicenseLimitType.values())
                .map(rule -> rule.computeLimit(licenceConfig, licenceInformation))
                .collect(Collectors.toList());

        this.cachedLimits = Optional.of(rules);
        return rules;
    }

}

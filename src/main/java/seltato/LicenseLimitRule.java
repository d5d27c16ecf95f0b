/*
 * Holds the outcome of comparing one resource's usage with its license limit, as precomputed by
 * LicenseLimitType.createLimit. When check is called, each subclass turns that outcome into zero,
 * one or two notifications for the given user and organization. Those notifications carry the
 * resource and, where relevant, a count.
 */
package seltato;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class LicenseLimitRule {
    protected final LicenseLimitType resource;

    protected LicenseLimitRule(LicenseLimitType resource) {
        this.resource = resource;
    }

    public LicenseLimitType getResource() {
        return resource;
    }

    public abstract List<Notification2> check(final Long userId, final Long orgId);

    /**
     * Usage above the limit. The count is how far usage exceeds the limit; for example, 120 used
     * of 100 gives 20.
     */
    public static final class RemainingLimit extends LicenseLimitRule {
        private final long limit; // this is the amount of over-usages

        public RemainingLimit(LicenseLimitType resource, long limit) {
            super(resource);
            this.limit = limit;
        }

        public long getLimit() {
            return limit;
        }

        @Override
        public List<Notification2> check(final Long userId, final Long orgId) {
            return Collections.singletonList(new LimitExceededNotice(userId, orgId, this.getResource(), this.getLimit()));
        }
    }

    /**
     * Usage exactly equal to the limit.
     */
    public static final class LimitReached extends LicenseLimitRule {
        public LimitReached(LicenseLimitType resource) {
            super(resource);
        }

        @Override
        public List<Notification2> check(final Long userId, final Long orgId) {
            return Collections.singletonList(new LimitReachedNotice(userId, orgId, this.getResource()));
        }
    }

    /**
     * Usage inside the wider warning band but outside the info band; the count is how many uses
     * remain.
     */
    public static final class LimitWarning extends LicenseLimitRule {
        private final long limit; // this is the amount of remaining usages

        public LimitWarning(LicenseLimitType resource, long limit) {
            super(resource);
            this.limit = limit;
        }

        public long getLimit() {
            return limit;
        }

        @Override
        public List<Notification2> check(final Long userId, final Long orgId) {
            return Collections.singletonList(new QuotaRemainingNotice(userId, orgId, this.getResource(), this.getLimit()));
        }
    }

    /**
     * Usage inside the narrower info band. It emits both a remaining notice and a remaining
     * warning with the same count.
     */
    public static final class LimitMixed extends LicenseLimitRule {
        private final long limit; // this is the amount of remaining usages

        public LimitMixed(LicenseLimitType resource, long limit) {
            super(resource);
            this.limit = limit;
        }

        public long getLimit() {
            return limit;
        }

        @Override
        public List<Notification2> check(final Long userId, final Long orgId) {
            List<Notification2> list = new ArrayList<>();
            list.add(new QuotaRemainingNotice(userId, orgId, this.getResource(), this.getLimit()));
            list.add(new QuotaRemainingWarning(userId, orgId, this.getResource(), this.getLimit()));
            return list;
        }
    }

    /**
     * Limit of one or less, or usage below the warning band; produces no notifications.
     */
    public static final class NoLimit extends LicenseLimitRule {
        public NoLimit(LicenseLimitType resource) {
            super(resource);
        }

        @Override
        public List<Notification2> check(final Long userId, final Long orgId) {
            return Collections.emptyList();
        }
    }
}

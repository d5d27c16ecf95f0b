/*
 * Holds an organisation id and a trusted CA id as one immutable value; equals and hashCode both
 * use exactly these two ids, so keys with equal ids, nulls included, find the same map entry.
 */
package seltato;

import java.util.Objects;

/**
 * The key of a revocation check configuration: the organisation and the trusted CA it is
 * configured for.
 */
public final class OrgCaKey {

    private final Long orgId;
    private final Long trustedCaId;

    public OrgCaKey(Long orgId, Long trustedCaId) {
        this.orgId = orgId;
        this.trustedCaId = trustedCaId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getTrustedCaId() {
        return trustedCaId;
    }

    @Override
    public boolean equals(Object o) {
        // Null or any other type is unequal; since the class is final, no subclass can break
        // symmetry.
        if (!(o instanceof OrgCaKey)) {
            return false;
        }
        OrgCaKey other = (OrgCaKey) o;
        return Objects.equals(orgId, other.orgId) && Objects.equals(trustedCaId, other.trustedCaId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(orgId, trustedCaId);
    }

    @Override
    public String toString() {
        return "org " + orgId + ", trusted CA " + trustedCaId;
    }
}

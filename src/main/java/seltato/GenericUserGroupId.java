/*
 * Value object for a generic user group ID, which may be null: two instances are equal exactly
 * when their values are equal, and hashCode and toString come from that value as well.
 */
package seltato;

import java.util.Objects;

/**
 * Wraps the ID of a generic user group.
 */
public final class GenericUserGroupId {
    private final Long value;

    public GenericUserGroupId(Long value) {
        this.value = value;
    }

    public Long getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GenericUserGroupId that = (GenericUserGroupId) o;
        // Objects.equals treats two null values as equal, which matches Objects.hash giving the
        // same hash for both.
        return Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value);
    }

    @Override
    public String toString() {
        return "GenericUserGroupId{" +
                "value=" + value +
                '}';
    }
}

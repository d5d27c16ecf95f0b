package seltato;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

/**
 * The identity of a notification, independent of its database row: a random UUID, stored as the
 * notification's reference id.
 */
public final class NotificationId implements Serializable {

    private static final long serialVersionUID = 3168412235190377701L;

    private final UUID value;

    private NotificationId(UUID value) {
        // A null value is rejected, so equals and hashCode never meet null.
        this.value = Objects.requireNonNull(value);
    }

    /**
     * A new, random id.
     */
    public static NotificationId create() {
        return new NotificationId(UUID.randomUUID());
    }

    /**
     * The id written by {@link #toString()}.
     *
     * @throws IllegalArgumentException if the text is no UUID
     */
    public static NotificationId fromString(String text) {
        // Reverses toString(), so fromString(id.toString()) equals id.
        return new NotificationId(UUID.fromString(text));
    }

    @Override
    public boolean equals(Object o) {
        // Equality rests on the UUID alone, so an id read back from text equals the one created.
        return o instanceof NotificationId && value.equals(((NotificationId) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value.toString();
    }
}

package seltato;

import java.io.Serializable;
import java.util.Objects;

/**
 * An immutable key of three values, such as a document's id, name and archive entry type, or a
 * user's id, e-mail address and language.
 */
public class SourceKey<A, B, C> implements Serializable {

    private static final long serialVersionUID = -2603412377581846137L;

    private final A first;
    private final B second;
    private final C third;

    /**
     * Any of the three values may be null; equals, hashCode and toString accept nulls.
     */
    public SourceKey(A first, B second, C third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    public C getThird() {
        return third;
    }

    /**
     * The first value, when the key holds a user, his e-mail address and his language.
     */
    public A getUserId() {
        return first;
    }

    /**
     * The second value, when the key holds a user, his e-mail address and his language.
     */
    public B getEmail() {
        return second;
    }

    /**
     * The third value, when the key holds a user, his e-mail address and his language.
     */
    public C getLanguage() {
        return third;
    }

    /**
     * Equality uses only the three values, never the type arguments. Two keys built by any code
     * with equal values are equal, so keys work in hash maps and sets.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SourceKey)) return false;
        SourceKey<?, ?, ?> other = (SourceKey<?, ?, ?>) o;
        return Objects.equals(first, other.first) && Objects.equals(second, other.second)
                && Objects.equals(third, other.third);
    }

    @Override
    public int hashCode() {
        // Built from the same three values as equals, so equal keys always give equal hashes.
        return Objects.hash(first, second, third);
    }

    @Override
    public String toString() {
        // For logs only, e.g. (7, x, de); a null value shows as null.
        return "(" + first + ", " + second + ", " + third + ")";
    }
}

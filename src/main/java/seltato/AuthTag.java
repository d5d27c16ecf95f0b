/*
 * Value object wrapping a tag string that is checked on creation; instances come only from the two
 * static factories, and equality and hashing go by the stored string alone.
 */
package seltato;

import java.util.Objects;

public final class AuthTag {
    private final String value;

    private AuthTag(String tag) {
        this.value = validate(tag);
    }

    /**
     * Joins tag and suffix with an underscore, e.g. "ab" and 7 give "ab_7", which passes the
     * length check that "ab" alone fails; a null suffix becomes the text "null".
     */
    public static AuthTag withSuffix(String tag, Long suffix) {
        return new AuthTag(tag + "_" + suffix);
    }

    public static AuthTag of(String tag) {
        return new AuthTag(tag);
    }

    /**
     * Length is measured after trimming, but the untrimmed string is stored: " ab " fails with 2
     * characters, while " abc " passes and keeps its spaces.
     */
    private static String validate(String tag) {
        Objects.requireNonNull(tag, "Tag cannot be null");
        if (tag.trim().isEmpty()) {
            throw new IllegalArgumentException("Tag cannot be empty");
        }
        if (tag.trim().length() < 3) {
            throw new IllegalArgumentException("Tag must be at least 3 characters long");
        }
        return tag;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AuthTag authTag = (AuthTag) o;
        return value.equals(authTag.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value);
    }
}

package seltato;

import org.jetbrains.annotations.NotNull;

/**
 * A tuple of Long values.
 *
 */
public class LongPair extends CacheKey2<Long, Long> {

    /**
     * Static factory method for LongPair. 
     * 
     * @param key1 The first value.
     * @param key2 The second value.
     * @return A new {@link LongPair} for the given tuple of {@link Long} values.
     */
    @NotNull
    public static LongPair of(@NotNull final Long key1, @NotNull final Long key2) {
        // Shorthand for the constructor. Beyond the NotNull annotations it adds no checks.
        return new LongPair(key1, key2);
    }

    /**
     * Constructs an instance of {@code LongPair} from two {@link Long} values.
     *
     * @param key1 the first {@link Long}
     * @param key2 the second {@link Long}
     */
    public LongPair(@NotNull final Long key1, @NotNull final Long key2) {

        super(key1, key2);
    }
}

package seltato;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * Null-safe checks of Boolean flags (database columns may be null), null-safe comparisons and
 * the small conversions that go with them.
 */
public final class BooleanUtils {

    private BooleanUtils() {
    }

    /** True only for Boolean.TRUE; null is not true. */
    public static boolean isTrue(@Nullable Boolean value) {
        return Boolean.TRUE.equals(value);
    }

    /** Same as {@link #isTrue(Boolean)}: null counts as not set, so not true. */
    public static boolean isExactlyTrue(@Nullable Boolean value) {
        return Boolean.TRUE.equals(value);
    }

    /** True only for Boolean.FALSE; null is not false. */
    public static boolean isFalse(@Nullable Boolean value) {
        return Boolean.FALSE.equals(value);
    }

    /** Same as {@link #isFalse(Boolean)}. */
    public static boolean isExactlyFalse(@Nullable Boolean value) {
        return Boolean.FALSE.equals(value);
    }

    /** True for null and for false. */
    public static boolean isNotTrue(@Nullable Boolean value) {
        return !Boolean.TRUE.equals(value);
    }

    /** True for null and for false. */
    public static boolean isNullOrFalse(@Nullable Boolean value) {
        return !Boolean.TRUE.equals(value);
    }

    /** True for null and for true: an unset flag counts as set. */
    public static boolean isNullOrTrue(@Nullable Boolean value) {
        return !Boolean.FALSE.equals(value);
    }

    /** Equal, where two nulls are equal and null differs from any value. */
    public static boolean equalsNullSafe(@Nullable Object a, @Nullable Object b) {
        return Objects.equals(a, b);
    }

    /** Same as {@link #equalsNullSafe(Object, Object)}. */
    public static boolean isEqual(@Nullable Object a, @Nullable Object b) {
        return Objects.equals(a, b);
    }

    /** Equal and not null: two nulls are not equal here. */
    public static boolean bothNonNullEqual(@Nullable Object a, @Nullable Object b) {
        // A null first argument gives false, even when the second is also null.
        return a != null && a.equals(b);
    }

    /** The string as Long, null for null; a non-number throws NumberFormatException. */
    public static @Nullable Long toLong(@Nullable String value) {
        // Surrounding spaces are allowed, so " 42 " gives 42. An empty or blank string throws
        // NumberFormatException.
        return value == null ? null : Long.valueOf(value.trim());
    }

    /**
     * The Long as Integer, null for null. A value outside the int range throws
     * ArithmeticException instead of being cut.
     */
    public static @Nullable Integer toInteger(@Nullable Long value) {
        // For example, 3000000000L throws instead of wrapping to a negative int.
        return value == null ? null : Math.toIntExact(value);
    }

    /** value + delta; a null value counts as 0. */
    public static Long addToLong(@Nullable Long value, long delta) {
        // The sum wraps on overflow: Long.MAX_VALUE plus 1 gives Long.MIN_VALUE.
        return (value == null ? 0L : value) + delta;
    }

    /** value + delta; a null value counts as 0. */
    public static Integer addToInteger(@Nullable Integer value, int delta) {
        // The sum wraps on overflow, as in addToLong.
        return (value == null ? 0 : value) + delta;
    }

    /**
     * Calls the getter of the named attribute (case-insensitive). Null when the object has no such
     * getter.
     */
    public static @Nullable Object invokeGetterByName(Object bean, String attributeName)
            throws IllegalAccessException, InvocationTargetException {
        // The attribute name is lower-cased before the lookup.
        Method getter = BeanAccessors.findGetter(bean, attributeName.toLowerCase());
        return getter == null ? null : getter.invoke(bean);
    }

    /**
     * Converts a value read from the database or a request to the given setter type: numbers
     * between the number types, numbers and strings to Boolean (non-zero, "true" or "1" is true),
     * strings to numbers, numbers and date texts to Date, anything to String. A value that already fits, and any other
     * combination, is returned unchanged.
     */
    public static @Nullable Object convertValue(@Nullable Object value, Class<?> type) {
        // This check also returns any value unchanged when the type is Object.
        if (value == null || type.isInstance(value)) {
            return value;
        }
        if (type == String.class) {
            return value.toString();
        }
        if (type == java.util.Date.class) {
            // epoch milliseconds or a date text, see SoapRequestUtils.convertValue
            return SoapRequestUtils.convertValue(value, type);
        }
        if (type == Boolean.class || type == boolean.class) {
            if (value instanceof Number) {
                // Fractions are cut before the test, so 0.5 counts as false.
                return ((Number) value).longValue() != 0;
            }
            String s = value.toString().trim();
            // Only "true" in any case, or "1", is true after trimming. "yes" and "2" are false.
            return "true".equalsIgnoreCase(s) || "1".equals(s);
        }
        Number n;
        if (value instanceof Number) {
            n = (Number) value;
        } else if (value instanceof Boolean) {
            // true becomes 1 and false becomes 0, so a Boolean can be stored into a number column.
            n = ((Boolean) value) ? 1 : 0;
        } else if (value instanceof String) {
            String s = ((String) value).trim();
            if (s.isEmpty()) {
                // A blank string gives null, even when the target is a primitive type.
                return null;
            }
            // Scientific notation such as "1e3" is accepted. Text that is not a number, such as
            // "12abc", throws NumberFormatException.
            n = new BigDecimal(s);
        } else {
            return value;
        }
        if (type == Long.class || type == long.class) {
            // Narrowing cuts without any check. "2.9" to Integer gives 2, and 300 to Byte gives
            // 44.
            return n.longValue();
        } else if (type == Integer.class || type == int.class) {
            return n.intValue();
        } else if (type == Short.class || type == short.class) {
            return n.shortValue();
        } else if (type == Byte.class || type == byte.class) {
            return n.byteValue();
        } else if (type == Double.class || type == double.class) {
            return n.doubleValue();
        } else if (type == Float.class || type == float.class) {
            return n.floatValue();
        } else if (type == BigDecimal.class) {
            // Going through toString keeps the decimal form a Double shows, so 0.1 stays 0.1. NaN
            // and infinities throw NumberFormatException.
            return new BigDecimal(n.toString());
        } else if (type == BigInteger.class) {
            // Any fraction is dropped, so 2.9 gives 2.
            return new BigDecimal(n.toString()).toBigInteger();
        }
        // Number targets not listed here, and types such as Character, get the value back
        // unchanged.
        return value;
    }
}

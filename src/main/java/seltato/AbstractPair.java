package seltato;

import java.util.Arrays;

/**
 * Base of the two-element value classes (key and value, two-part cache keys). Two pairs are equal
 * when they are of the same class and their elements are equal, so pairs of different subclasses
 * never match as map keys even with equal elements.
 */
public abstract class AbstractPair {

    private final Object[] elements;

    protected AbstractPair(Object first, Object second) {
        this.elements = new Object[] {first, second};
    }

    public Object getFirst() {
        return elements[0];
    }

    public Object getSecond() {
        return elements[1];
    }

    /**
     * Replaces the element at index 0 (first) or 1 (second).
     */
    protected void setElement(int index, Object value) {
        // This changes the hash code; a pair changed while it is a hash map key can no longer be
        // found.
        elements[index] = value;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The exact class is compared, which keeps equals symmetric between subclasses.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        // Elements compare with equals and may be null.
        return Arrays.equals(elements, ((AbstractPair) obj).elements);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(elements);
    }

    @Override
    public String toString() {
        return "(" + elements[0] + ", " + elements[1] + ")";
    }
}

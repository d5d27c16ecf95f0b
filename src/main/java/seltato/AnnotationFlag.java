/*
 * Gives five annotation flags distinct single-bit masks; for example, PRINT is 1 << 2, which is 4.
 */
package seltato;

public enum AnnotationFlag {
    PRINT(1 << 2),
    NO_ROTATE(1 << 4),
    READ_ONLY(1 << 6),
    LOCK(1 << 7),
    LOCKED_CONTENTS(1 << 9);

    private final int value;

    AnnotationFlag(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}

/*
 * Names five horizontal alignments, each with a lowercase label and one flag bit, and converts
 * between them and label strings or bit flags. parse and parseOrDefault match labels ignoring
 * case, while fromFlags returns the first matching bit in a fixed priority order.
 */
package seltato;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public enum HorizontalAlignment {
    START("start"),
    END("end"),
    LEFT("left"),
    RIGHT("right"),
    CENTER("center");

    private final String label;

    HorizontalAlignment(String label) {
        this.label = label;
    }

    public String getLabel() {
        return this.label;
    }

    public int getBitMask() {
        // Each constant owns a distinct bit, from START at 0x01 to CENTER at 0x10, so several can
        // be combined in one flags value.
        switch (this) {
            case CENTER:
                return 0x10;
            case START:
                return 0x01;
            case END:
                return 0x02;
            case LEFT:
                return 0x04;
            case RIGHT:
                return 0x08;
            default:
                return 0;
        }
    }

    @NotNull
    public static HorizontalAlignment parse(String horizontalAlignmentString) {
        return parseOrDefault(horizontalAlignmentString, CENTER);
    }

    @NotNull
    public static HorizontalAlignment parseOrDefault(String horizontalAlignmentString, @NotNull HorizontalAlignment horizontalAlignmentDefault) {
        // The default is checked first, so a null default throws NullPointerException even when
        // the string matches. A null or unknown string yields the default: "Right" gives RIGHT,
        // while "middle" gives the default.
        Objects.requireNonNull(horizontalAlignmentDefault, "Default horizontal alignment is null.");

        if (horizontalAlignmentString == null) {
            return horizontalAlignmentDefault;
        } else if (horizontalAlignmentString.equalsIgnoreCase(START.getLabel())) {
            return START;
        } else if (horizontalAlignmentString.equalsIgnoreCase(END.getLabel())) {
            return END;
        } else if (horizontalAlignmentString.equalsIgnoreCase(LEFT.getLabel())) {
            return LEFT;
        } else if (horizontalAlignmentString.equalsIgnoreCase(RIGHT.getLabel())) {
            return RIGHT;
        } else if (horizontalAlignmentString.equalsIgnoreCase(CENTER.getLabel())) {
            return CENTER;
        } else {
            return horizontalAlignmentDefault;
        }
    }

    public static HorizontalAlignment fromFlags(int flags) {
        // When several bits are set the earliest check wins. Flags 0x14 (LEFT and CENTER) give
        // LEFT, and flags with none of the five bits give null.
        if ((START.getBitMask() & flags) == START.getBitMask()) {
            return START;
        } else if ((END.getBitMask() & flags) == END.getBitMask()) {
            return END;
        } else if ((LEFT.getBitMask() & flags) == LEFT.getBitMask()) {
            return LEFT;
        } else if ((RIGHT.getBitMask() & flags) == RIGHT.getBitMask()) {
            return RIGHT;
        } else if ((CENTER.getBitMask() & flags) == CENTER.getBitMask()) {
            return CENTER;
        } else {
            return null;
        }
    }
}

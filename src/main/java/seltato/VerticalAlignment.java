/*
 * Lists three vertical alignments. Each has a lowercase label for parsing text settings and a bit
 * flag for reading alignment from field flags.
 */
package seltato;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public enum VerticalAlignment {
    TOP("top"),
    BOTTOM("bottom"),
    CENTER("center");

    /**
     * Unknown or null labels fall back to CENTER.
     */
    @NotNull
    public static VerticalAlignment fromLabel(String label) {
        return fromLabelOrDefault(label, VerticalAlignment.CENTER);
    }

    @NotNull
    public static VerticalAlignment fromLabelOrDefault(String label, @NotNull VerticalAlignment defaultVerticalAlignment) {
        // Matching ignores case, so "Top" and "TOP" both give TOP. Null or unmatched labels return
        // the default, which itself must not be null.
        Objects.requireNonNull(defaultVerticalAlignment, "Default vertical alignment is null.");
        if (label == null) {
            return defaultVerticalAlignment;
        }
        if (label.equalsIgnoreCase(VerticalAlignment.TOP.getLabel())) {
            return VerticalAlignment.TOP;
        }
        if (label.equalsIgnoreCase(VerticalAlignment.BOTTOM.getLabel())) {
            return VerticalAlignment.BOTTOM;
        }
        if (label.equalsIgnoreCase(VerticalAlignment.CENTER.getLabel())) {
            return VerticalAlignment.CENTER;
        }
        return defaultVerticalAlignment;
    }

    // Retrieve the vertical alignment based on the provided field flags.
    public static VerticalAlignment fromFlags(int fieldFlags) {
        // Checked in the order TOP, BOTTOM, CENTER, so flags 96 (bits 5 and 6) give TOP. Flags
        // with none of bits 5, 6 or 7 set return null.
        if((VerticalAlignment.TOP.getFlag() & fieldFlags) == VerticalAlignment.TOP.getFlag()) {
            return VerticalAlignment.TOP;
        }
        if((VerticalAlignment.BOTTOM.getFlag() & fieldFlags) == VerticalAlignment.BOTTOM.getFlag()) {
            return VerticalAlignment.BOTTOM;
        }
        if((VerticalAlignment.CENTER.getFlag() & fieldFlags) == VerticalAlignment.CENTER.getFlag()) {
            return VerticalAlignment.CENTER;
        }

        return null;
    }

    private final String label;

    VerticalAlignment(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    // Returns the field flag associated with the given enum constant.
    public int getFlag() {
        // The values are 32 for TOP, 64 for BOTTOM and 128 for CENTER.
        switch ( this ) {
            case TOP: return 1 << 5;
            case BOTTOM: return 1 << 6;
            case CENTER: return 1 << 7;
            default: return 0;
        }
    }
}

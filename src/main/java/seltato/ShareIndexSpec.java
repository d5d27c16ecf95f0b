/*
 * Holds share indices and three flags and has no setters. The shorter constructors chain to the
 * four-argument one and default enabled to false; a single index is wrapped in a one-element
 * array, with consumable and strict also false.
 */
package seltato;

class ShareIndexSpec {

    private boolean enabled;
    private int[] indices;
    private boolean consumable;
    private boolean strict;

    public ShareIndexSpec(int index) {
        this(index, false, false);
    }

    public ShareIndexSpec(int index, boolean consumable, boolean strict) {
        this(new int[]{index}, consumable, strict);
    }

    public ShareIndexSpec(int[] indices, boolean consumable, boolean strict) {
        this(indices, false, consumable, strict);
    }

    public ShareIndexSpec(int[] indices, boolean enabled, boolean consumable, boolean strict) {
        this.indices = indices;
        this.consumable = consumable;
        this.strict = strict;
        this.enabled = enabled;
    }

    public int[] getIndices() {
        return indices;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isConsumable() {
        return consumable;
    }

    /**
     * strict has no getter of its own and is only visible through this combination.
     */
    public boolean isConsumableAndStrict() {
        return isConsumable() && strict;
    }
}

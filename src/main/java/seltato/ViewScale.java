package seltato;

/**
 * The scale a page is shown at: a fixed factor (1 is 100 %), or one of the fit modes, which have
 * no positive factor: the whole page in the view, or the width of the page in the view.
 */
public final class ViewScale {

    /**
     * The whole-page mode is marked by any negative factor, not only -1.
     */
    private static final ViewScale AUTOMATIC = new ViewScale(-1.0F);

    private static final ViewScale FIT_WIDTH = new ViewScale(0.0F);

    private static final ViewScale DEFAULT = new ViewScale(1.0F);

    private final float factor;

    private ViewScale(float factor) {
        this.factor = factor;
    }

    /**
     * @param factor the factor, 1 for 100 %
     * @return the fixed scale of the factor
     * @throws StatusException if the factor is not positive
     */
    public static ViewScale of(float factor) throws StatusException {
        // Written as !(factor > 0) so that NaN is rejected along with 0 and negative values.
        if (!(factor > 0.0F)) {
            throw new StatusException("Invalid scale factor " + factor);
        }
        // Each call makes a new instance and the class has no equals, so compare scales by
        // getFactor.
        return new ViewScale(factor);
    }

    /**
     * @return the scale that shows the whole page in the view
     */
    public static ViewScale automatic() {
        return AUTOMATIC;
    }

    /**
     * @return the scale that shows the width of the page in the view
     */
    public static ViewScale fitWidth() {
        return FIT_WIDTH;
    }

    /**
     * @return the scale 100 %
     */
    public static ViewScale defaultScale() {
        return DEFAULT;
    }

    /**
     * @return the factor of a fixed scale; 0 for the fit to the width, negative for the whole page
     */
    public float getFactor() {
        return factor;
    }

    public boolean isFitWidth() {
        // Only FIT_WIDTH can hold 0, because of() rejects it.
        return 0.0F == factor;
    }

    public boolean isAutomatic() {
        return factor < 0.0F;
    }
}

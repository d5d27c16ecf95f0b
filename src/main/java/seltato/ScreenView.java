package seltato;

/**
 * A screen of the administration application, as created by a screen controller
 * ({@link AbstractScreen#createView(String)}) and shown by the repository. Each view has a name,
 * the name of the view to go back to, and a title.
 */
public interface ScreenView {

    /**
     * @return the name of this view, by which controllers create it
     */
    String getViewName();

    /**
     * @return the name of the view shown when leaving this one, or null for a top view
     */
    String getParentViewName();

    /**
     * @return the title shown above the view
     */
    String getTitle();
}

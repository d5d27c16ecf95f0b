package seltato;

/**
 * The main menu of the administration client, the view its screens return to
 * ({@link ApplicationContext#createMainMenu(AbstractScreen)}).
 */
public interface AdminMainMenuView extends ScreenView {
}

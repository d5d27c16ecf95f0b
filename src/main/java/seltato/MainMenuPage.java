package seltato;

/**
 * The main menu of the administration, the page the wizards of the administration return to.
 */
public class MainMenuPage extends WideLayoutPanel {

    private static final long serialVersionUID = 1L;
}

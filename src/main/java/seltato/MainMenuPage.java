package seltato;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

import welroren.secpki.api.SecPKIApiException;

/**
 * The main menu of the administration, the page the wizards of the administration return to: it
 * names the SecPKI server the client works with and its status, and leads to the screens of the
 * administration.
 */
public class MainMenuPage extends WideLayoutPanel implements AdminMainMenuView {

    private static final long serialVersionUID = 1L;

    private final JLabel serverLabel = new JLabel();

    /**
     * The grid has one column and any number of rows, with 8 px between entries.
     */
    private final JPanel entryPanel = new JPanel(new GridLayout(0, 1, 0, 8));

    public MainMenuPage() {
        setPageTitle("Administration - Hauptmen\u00fc");
        // The fixed bounds set in init fit inside this 625 x 530 size.
        setPreferredSize(new Dimension(625, 530));
    }

    /**
     * Builds the menu and shows the status of the server.
     */
    @Override
    public void init() {
        super.init();
        setBackground(Color.white);
        // The main menu is where the wizards return to, so it offers no back or next step.
        backButton.setVisible(false);
        nextButton.setVisible(false);
        JLabel title = new JLabel(getPageTitle());
        title.setFont(new Font("Dialog", Font.BOLD, 16));
        title.setBounds(15, 10, 595, 24);
        add(title);
        serverLabel.setBounds(15, 40, 595, 20);
        add(serverLabel);
        entryPanel.setOpaque(false);
        entryPanel.setBounds(15, 75, 300, 200);
        add(entryPanel);
        // The server is asked for its status while the page is built.
        showServerStatus();
    }

    /**
     * Adds a button that shows the screen of the given view name.
     */
    public void addEntry(String label, String viewName) {
        ImageButton button = new ImageButton();
        button.setText(label);
        // The screen is looked up when the button is clicked, not when it is added.
        button.addActionListener(e -> getScreen().showMessage(viewName));
        entryPanel.add(button);
    }

    private AbstractScreen getScreen() {
        // The controller is preferred, and the wizard context is the fallback.
        return null != getController() ? getController() : getWizardContext();
    }

    /**
     * Asks the server for its status and shows it.
     */
    final void showServerStatus() {
        AbstractScreen screen = getScreen();
        SecPKIApi service = null == screen ? null : screen.getClientContext().getService();
        // With no screen or no service, the label stays empty and no request is made.
        if (null == service) {
            return;
        }
        // Only the first host of the service is named.
        String server = service.getFirstHost().getHostName() + ":" + service.getFirstHost().getPort();
        try {
            ServerStatusResponse status = service.getServerStatus();
            serverLabel.setText("SecPKI-Server " + server + ": " + status.getStatusMsg() + " (" + status.getBuildLabel() + ")");
        } catch (SecPKIApiException e) {
            Logger.logException(e);
            serverLabel.setText("SecPKI-Server " + server + ": " + e.getMessage());
        }
    }
}

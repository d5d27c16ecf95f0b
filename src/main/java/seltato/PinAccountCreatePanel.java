/*
 * Creates a new PIN access from a login name and a PIN typed twice. onEnter loads the length
 * policy into pinPolicy, and refreshView clears the controller's selected user id before updating
 * the panel. The create button runs validateInput, which checks the name, the policy, both length
 * ranges and that the two PINs match, in that order. On success a CreateAccountThread sends the
 * PIN and name to the AdminController. When the service answers with status 0, the new account's
 * user id becomes the selection and the "UserIdMenu" panel is shown.
 */
package seltato;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import welroren.pintan.bo.Pin;
import welroren.pintan.bo.PinTanAdmin;
import welroren.user.bo.UserId;

/**
 * Diese Klasse repräsentiert das Dialogfenster zur Anlage eines neuen
 * PIN-Zugangs.
 */
public class PinAccountCreatePanel extends WideLayoutPanel {
    /**
     * Length limits for account names and PINs, set by loadPolicy on each onEnter. validateInput
     * loads a policy itself if none has been loaded yet, and stops with a message if that fails.
     */
    private PinTanAdmin pinPolicy;

    // GUI Elements
    private ImageLabel arrowIcon = new ImageLabel();
    private JLabel titleLabel = new JLabel();
    private JLabel nameHintLabel = new JLabel();
    private JLabel nameLabel = new JLabel();
    private JTextField accountNameField = new JTextField();
    private JPasswordField pinField = new JPasswordField();
    private JPasswordField pinRepeatField = new JPasswordField();
    private JLabel pinLabel = new JLabel();
    private JLabel repeatLabel = new JLabel();
    private ImageButton createButton = new ImageButton();
    private JPanel footerPanel = new JPanel();

    /**
     * {@inheritDoc}
     */
    @Override
    public void buildLayout() {
        super.buildLayout();

        // Null layout: components are placed only by the setBounds calls below.
        setLayout(null);
        setBackground(new Color(241, 245, 245));
        setSize(630, 507);

        arrowIcon.setRequestFocusEnabled(true);
        arrowIcon.setVerticalTextPosition(SwingConstants.CENTER);
        arrowIcon.setVerticalAlignment(SwingConstants.CENTER);
        arrowIcon.setIconTextGap(4);
        arrowIcon.setAlignmentY(0.5F);
        add(arrowIcon);
        arrowIcon.setBounds(0, 36, 13, 11);

        titleLabel.setText("Anlegen eines PIN-Zugangs:");
        add(titleLabel);
        titleLabel.setForeground(Color.black);
        titleLabel.setFont(new Font("Dialog", Font.BOLD, 12));
        titleLabel.setBounds(15, 30, 595, 24);

        nameHintLabel.setText("Bitte geben Sie einen eindeutigen Zugangsbezeichner (Loginname) ein:");
        add(nameHintLabel);
        nameHintLabel.setForeground(Color.black);
        nameHintLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
        nameHintLabel.setBounds(15, 133, 450, 24);

        nameLabel.setText("Zugangsbezeichner:");
        add(nameLabel);
        nameLabel.setForeground(Color.black);
        nameLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
        nameLabel.setBounds(15, 159, 115, 24);


        // The name field and both PIN fields share x 138 and width 200, so they line up to the
        // right of their labels.
        add(accountNameField);
        accountNameField.setBounds(138, 161, 200, 21);

        add(pinField);
        pinField.setBounds(138, 201, 200, 21);

        add(pinRepeatField);
        pinRepeatField.setBounds(138, 227, 200, 21);

        pinLabel.setText("PIN Eingabe:");
        add(pinLabel);
        pinLabel.setForeground(Color.black);
        pinLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
        pinLabel.setBounds(15, 199, 115, 24);

        repeatLabel.setText("Wiederholung:");
        add(repeatLabel);
        repeatLabel.setForeground(Color.black);
        repeatLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
        repeatLabel.setBounds(15, 225, 115, 24);

        createButton.setText("OK");
        // The listener dispatches by source, not by this action command.
        createButton.setActionCommand("OK");
        createButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        add(createButton);
        createButton.setBounds(528, 467, 80, 18);

        // Empty panel in the page background colour covering the lower area; nothing is added to
        // it.
        footerPanel.setLayout(null);
        add(footerPanel);
        footerPanel.setBackground(new Color(241, 245, 245));
        footerPanel.setBounds(0, 264, 613, 204);

        // grafische Elemente anpassen
        arrowIcon.setResourceLoader(getController().getClientContext().getResourceLoader());
        arrowIcon.setImage("gfx/pfeil.gif");
        createButton.setResourceLoader(getController().getClientContext().getResourceLoader());
        createButton.setImage("gfx/b_anlegen_off.gif");
        createButton.setRolloverImage("gfx/b_anlegen_on.gif");
        
        
        // Listener anpassen
    	ButtonActionListener buttonListener = new ButtonActionListener();
        createButton.addActionListener(buttonListener);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void refreshView() {
        accountNameField.requestFocus();

        // Clearing the selection means no existing account is selected while a new one is being
        // entered.
        getAdminController().setSelectedUserId((UserId) null);
        
        updatePanel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onEnter() {
        // The policy is reloaded on every entry, so changed limits apply the next time the panel
        // opens; a failed load keeps the previous policy.
        loadPolicy();
        
        // Shows the default cursor whenever the panel is entered.
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    public AdminController getAdminController() {
        return (AdminController) super.getController();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("deprecation")
	public boolean validateInput() {

        // Checks stop at the first failure, and each failure returns false after a message from
        // checkNotEmpty or a dialog. JPasswordField.getText is deprecated, hence the suppressed
        // warning.
        if (!checkNotEmpty(this.accountNameField.getText(), "den Namen")) {
            return false;
        }

        // Loading is retried once here so that validation can still proceed when onEnter's load
        // failed; without a policy the length checks cannot run.
        if (pinPolicy == null) {
            loadPolicy();
            if (pinPolicy == null) {
                MessageDialog dialog = new MessageDialog((Frame) getDialogOwner(),
                        "Die Vorgaben für PIN-Zugänge konnten nicht geladen werden. " +
                        "Bitte versuchen Sie es erneut.");
                dialog.setVisible(true);
                return false;
            }
        }

        	// Name length must lie within [min, max], both inclusive. Example with min 4 and max
        	// 8: "abc" (3) is too short, "abcdefghi" (9) too long, and "abcd" and "abcdefgh" pass.
        	// On failure only the name field is cleared.
        	if(pinPolicy.getMinAccountNameLength().intValue() > accountNameField.getText().length()){
            	MessageDialog dialog = new MessageDialog((Frame) getDialogOwner(),
                        "Die Länge des Account-Namens ist zu kurz. Bitte verwenden Sie einen " +
                        "Namen mit mindestens " + pinPolicy.getMinAccountNameLength().intValue() +
                        " und höchstens " +
                        pinPolicy.getMaxAccountNameLength().intValue() + " Zeichen. " +
                        "(Sie können diese Vorgaben in der Stammdatenverwaltung " +
                        "ändern: 'SecPKIServer-Verwaltung' -> 'PIN-Verwaltung')");
                    dialog.setVisible(true);
                    accountNameField.setText("");
                    return false;
            	
            } else if(pinPolicy.getMaxAccountNameLength().intValue() < accountNameField.getText().length()){
            	MessageDialog dialog = new MessageDialog((Frame) getDialogOwner(),
                        "Die Länge des Account-Namens ist zu lang. Bitte verwenden Sie einen " +
                        "Namen mit mindestens " + pinPolicy.getMinAccountNameLength().intValue() +
                        " und höchstens " +
                        pinPolicy.getMaxAccountNameLength().intValue() + " Zeichen. " +
                        "(Sie können diese Vorgaben in der Stammdatenverwaltung " +
                        "ändern: 'SecPKIServer-Verwaltung' -> 'PIN-Verwaltung')");
                    dialog.setVisible(true);
                    accountNameField.setText("");
                    return false;
            	
            }
        

        if (!checkNotEmpty(this.pinField.getText(), "die erste PIN")) {
            return false;
        }

        	// PIN length follows the same inclusive range rule as the name, but a failure clears
        	// both PIN fields so the user retypes the pair.
        	if(pinPolicy.getMinPinLength().intValue() > pinField.getText().length()){
	        	MessageDialog dialog = new MessageDialog((Frame) getDialogOwner(),
	                    "Die Länge der PIN ist zu kurz. Bitte verwenden Sie eine " +
	                    "PIN mit mindestens " + pinPolicy.getMinPinLength().intValue() +
	                    " und höchstens " +
	                    pinPolicy.getMaxPinLength().intValue() + " Zeichen. " +
	                    "(Sie können diese Vorgaben in der Stammdatenverwaltung " +
	                    "ändern: 'SecPKIServer-Verwaltung' -> 'PIN-Verwaltung')");
	                dialog.setVisible(true);
	                pinField.setText("");
	                pinRepeatField.setText("");
	                return false;
        	} else if(pinPolicy.getMaxPinLength().intValue() < pinField.getText().length()){
        		MessageDialog dialog = new MessageDialog((Frame) getDialogOwner(),
	                    "Die Länge der PIN ist zu lang. Bitte verwenden Sie eine " +
	                    "PIN mit mindestens " + pinPolicy.getMinPinLength().intValue() +
	                    " und höchstens " +
	                    pinPolicy.getMaxPinLength().intValue() + " Zeichen. " +
	                    "(Sie können diese Vorgaben in der Stammdatenverwaltung " +
	                    "ändern: 'SecPKIServer-Verwaltung' -> 'PIN-Verwaltung')");
	                dialog.setVisible(true);
	                pinField.setText("");
	                pinRepeatField.setText("");
	                return false;

        	}
            
        

        if (!checkNotEmpty(this.pinRepeatField.getText(),
            "die Wiederholung der ersten PIN")) {
            return false;
        }
        // Equality is compared only after the first PIN passed its length check. On a mismatch
        // both fields are cleared.
        if (!this.pinField.getText().equals(this.pinRepeatField.getText())) {
            MessageDialog dialog = new MessageDialog((Frame) getDialogOwner(),
                    "Die Eingabe der ersten PIN und die Wiederholung sind nicht identisch. " +
                    "Bitte wiederholen Sie die Eingabe. Danke.");

            dialog.setVisible(true);

            this.pinField.setText("");
            this.pinRepeatField.setText("");

            return false;
        }
        return true;
    }

    /**
     * Überprüft die Daten auf ihre Gültigkeit und stößt den Dienstaufruf zur
     * Erzeugung eines neuen PIN-Zugangs an.
     */
    final void onCreateClicked(ActionEvent e) {
        // Validation and its dialogs run on the calling thread; the service call runs in a
        // separate thread.
        if (validateInput()) {
            CreateAccountThread createThread = new CreateAccountThread();
            createThread.setPriority(Thread.NORM_PRIORITY);
            createThread.start();
        }
    }

    /**
     * Holt die aktuelle Policy für PIN-Zugänge und speichert
     * diese in einer globalen Variablen. Diese Variable
     * wird für die Überprüfung der eingabe genutzt.
     */
    private final void loadPolicy() {
        // Status code 0 marks success. On a null response or any other code, pinPolicy keeps its
        // previous value, which stays null until a load succeeds.
        GetPinTanAdminResponse response = ((ApplicationContext) getController().getApplicationContext()).loadPinTanAdmin();

        if ((response != null) && (0 == response.getStatusCode())) {
            pinPolicy = response.getPinTanAdmin();
        }
    }
    
    class ButtonActionListener implements ActionListener {
        /**
         * {@inheritDoc}
         */
        public void actionPerformed(ActionEvent e) {
            // Dispatches by identity with the create button; the event is passed on but not used.
            if (e.getSource() == PinAccountCreatePanel.this.createButton)
                PinAccountCreatePanel.this.onCreateClicked(e);
        }
    }
    
    /**
     * Thread zum Anlegen eines neuen PIN-Zugangs und zur
     * Anzeige eines neuen Bildschirms mit den Account Daten.
     */
    class CreateAccountThread extends Thread {
        /**
         * {@inheritDoc}
         */
        public void run() {
            // The wait cursor covers the service call; afterwards the default cursor is set, not
            // the one active before.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // createPinAccount takes the PIN first and the account name second.
            PinResponse response =
                getAdminController().createPinAccount(pinField.getText(), accountNameField.getText());
            
            // On failure nothing else happens here: the panel stays open with the entered values.
            if ((response != null) && (0 == response.getStatusCode())) {
                Pin pin = response.getPin();
                
                UserId session = new UserId();
                // Only the new account's user id is copied into a fresh UserId, which becomes the
                // selection before "UserIdMenu" is shown.
                session.setUserIdId(pin.getUserIdId());

                getAdminController().setSelectedUserId(session);
                showPanel("UserIdMenu");
            }

            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }
}

/*
 * Changes the PIN of the user whose name the AdminController reports. refreshView puts that name
 * in the title and focuses the first PIN field. A click on the change button runs onChangeClicked
 * on the event thread. It disables the main window and runs validateInput, which checks that both
 * fields are filled and equal and that the length fits the loaded policy. It then asks for
 * confirmation and calls changePin. On status 0 it reports success and shows the
 * "UserIdPinAccountMenu" panel.
 */
package seltato;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPasswordField;

import welroren.pintan.bo.PinTanAdmin;

/**
 * Diese Klasse repräsentiert das Dialogfenster zur Aktualisierung der
 * PIN eines Accounts.
 */
public class PinChangePanel extends WideLayoutPanel {

    // GUI Elements
    ImageButton changeButton = new ImageButton();
    ImageLabel arrowIcon = new ImageLabel();
    JLabel newPinLabel = new JLabel();
    JLabel repeatPinLabel = new JLabel();
    JLabel titleLabel = new JLabel();
    /**
     * Both password fields are read through the deprecated getText, for the comparison and for the
     * changePin call.
     */
    JPasswordField newPinField = new JPasswordField();
    JPasswordField repeatPinField = new JPasswordField();
    

    /**
     * {@inheritDoc}
     */
    @Override
    public void buildLayout() {
        super.buildLayout();

        // Null layout with absolute bounds for every component.
        setLayout(null);
        setBackground(new Color(241, 245, 245));
        setSize(630, 507);

        changeButton.setText("PIN ändern");
        changeButton.setActionCommand("Zugänge aktualisieren");
        changeButton.setContentAreaFilled(true);
        changeButton.setOpaque(true);
        changeButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        add(changeButton);
        changeButton.setBackground(new Color(32, 40, 96));
        changeButton.setForeground(Color.white);
        changeButton.setFont(new Font("Dialog", Font.BOLD, 12));
        changeButton.setBounds(468, 467, 150, 24);

        add(arrowIcon);
        arrowIcon.setBounds(0, 36, 13, 11);

        newPinLabel.setText("Neue PIN:");
        add(newPinLabel);
        newPinLabel.setForeground(Color.black);
        newPinLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
        newPinLabel.setBounds(15, 60, 140, 24);

        repeatPinLabel.setText("Wiederholung neue PIN:");
        add(repeatPinLabel);
        repeatPinLabel.setForeground(Color.black);
        repeatPinLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
        repeatPinLabel.setBounds(15, 96, 140, 24);

        titleLabel.setText("Ändern der PIN:");
        add(titleLabel);
        titleLabel.setForeground(Color.black);
        titleLabel.setFont(new Font("Dialog", Font.BOLD, 12));
        titleLabel.setBounds(15, 30, 595, 24);


        add(newPinField);
        newPinField.setBounds(168, 60, 185, 25);

        add(repeatPinField);
        repeatPinField.setBounds(168, 96, 185, 25);

        
        // grafische Elemente anpassen
        changeButton.setResourceLoader(getController().getClientContext().getResourceLoader());
        changeButton.setImage("gfx/b_change_pin_off.gif");
        changeButton.setRolloverImage("gfx/b_change_pin_on.gif");
        arrowIcon.setResourceLoader(getController().getClientContext().getResourceLoader());
        arrowIcon.setImage("gfx/pfeil.gif");
        
        
        // Listener anpassen
        ChangeButtonListener changeListener = new ChangeButtonListener();
        changeButton.addActionListener(changeListener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void refreshView() {
        newPinField.requestFocus();

        titleLabel.setText("Ändern der PIN des Benutzers '" + getAdminController().getUserName()
                + "':");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean validateInput() {
        // Empty checks come before the equality check, so the mismatch dialog appears only when
        // both fields hold text.
        if (!checkNotEmpty(this.newPinField.getText(), "die neue PIN"))
            return false;

        if (!checkNotEmpty(this.repeatPinField.getText(),
                "die Wiederholung der neuen PIN")) {
            return false;
        }

        if (!this.newPinField.getText().equals(this.repeatPinField.getText())) {
            MessageDialog dialog = new MessageDialog((Frame) getDialogOwner(),
                    "Die neue PIN und die Wiederholung der neuen PIN stimmen nicht überein.");

            dialog.setVisible(true);

            return false;
        }

        // The policy is fetched on every validation. If the load fails (a null response or a
        // non-zero status), the length checks are skipped and the input passes.
        PinTanAdmin pintanadmin = null;
        GetPinTanAdminResponse response = ((ApplicationContext) getController().getApplicationContext()).loadPinTanAdmin();

        if ((response != null) && (0 == response.getStatusCode())) {
            pintanadmin = response.getPinTanAdmin();
        }

        // The maximum is checked before the minimum, and both bounds are inclusive. Example with
        // min 4 and max 6: a 7-character PIN is too long, 3 is too short, and 4 to 6 pass. Only
        // the character count is checked.
        if (pintanadmin != null)
            if (pintanadmin.getMaxPinLength().intValue() < this.newPinField.getText()
                    .length()) {
                MessageDialog dialog = new MessageDialog((Frame) getDialogOwner(),
                        "Ihre neu PIN ist zu lang. Die PIN darf maximal " +
                            pintanadmin.getMaxPinLength() +
                                " Ziffern lang sein");
                dialog.setVisible(true);
                return false;
            }
            else if (pintanadmin.getMinPinLength().intValue() > this.newPinField.getText()
                    .length()) {
                MessageDialog dialog = new MessageDialog((Frame) getDialogOwner(),
                        "Ihre neu PIN ist zu kurz. Die PIN muss minimal " +
                            pintanadmin.getMinPinLength() +
                                " Ziffern lang sein");
                dialog.setVisible(true);
                return false;
            }

        return true;
    }

    public AdminController getAdminController() {
        return (AdminController) super.getController();
    }

    /**
     * Überprüft die Eingaben und stößt nach Bestätigung die Änderung der
     * PIN an.
     */
    final void onChangeClicked(ActionEvent e) {
        // The main window stays disabled through validation, confirmation and the service call,
        // all of which run synchronously here.
        getMainWindow().setEnabled(false);

        if (validateInput()) {
            MessageDialog dialog = new MessageDialog((Frame) getDialogOwner(),
                    "PIN ändern", "Soll die " +
                        "PIN wirklich geändert werden?", null, null, true);

            dialog.setVisible(true);

            // Cancelling the confirmation, or a failed change, skips the success dialog and keeps
            // this panel.
            if (dialog.isConfirmed()) {
                PinTanAdminResponse response = getAdminController().changePin(
                        this.newPinField.getText());

                if ((response != null)
                        && (response.getStatusCode() == 0)) {
                    MessageDialog doneDialog = new MessageDialog((Frame) getDialogOwner(),
                            "Die PIN wurde erfolgreich geändert.");
                    doneDialog.setVisible(true);
                    showPanel("UserIdPinAccountMenu");
                }
            }
        }
        // Runs after every normal outcome: both PIN fields are emptied and the main window is
        // enabled again, including after a failed validation.
        newPinField.setText("");
        repeatPinField.setText("");
        newPinField.requestFocus();
        getMainWindow().setEnabled(true);
    }

    class ChangeButtonListener implements ActionListener {
        /**
         * {@inheritDoc}
         */
        public void actionPerformed(ActionEvent e) {
            if (e.getSource() == PinChangePanel.this.changeButton)
                PinChangePanel.this.onChangeClicked(e);
        }
    }
}

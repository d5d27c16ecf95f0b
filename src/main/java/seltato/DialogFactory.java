package seltato;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Creates the message, error, confirmation, progress and PIN dialogs of the Swing clients for a
 * given owner window. The dialogs are returned unshown: the caller shows them with
 * {@code setVisible(true)}.
 */
public class DialogFactory {

    private static final String ERROR_TITLE = "Fehler";
    private static final String CONFIRM_TITLE = "Best\u00e4tigung";
    private static final String PROGRESS_TITLE = "Bitte warten";

    /**
     * @param owner   the owner window, may be null
     * @param message the message, plain text or HTML
     * @return a modal dialog showing the message with an OK button
     */
    public MessageDialog createMessageDialog(Window owner, String message) {
        return createMessageDialog(owner, null, message);
    }

    public MessageDialog create(Window owner, String message) {
        return createMessageDialog(owner, message);
    }

    public MessageDialog createDialog(Window owner, String message) {
        return createMessageDialog(owner, message);
    }

    /**
     * @return the factory of the warning messages: this factory
     */
    public DialogFactory getWarnings() {
        // Warnings get the same dialogs as every other message.
        return this;
    }

    /**
     * Same as {@link #createMessageDialog(Window, String)}.
     */
    public MessageDialog createMessageWindow(Window owner, String message) {
        return createMessageDialog(owner, message);
    }

    /**
     * @param owner   the owner window, may be null
     * @param title   the title, null for the default title
     * @param message the message, plain text or HTML
     * @return a modal dialog showing the message with an OK button
     */
    public MessageDialog createMessageDialog(Window owner, String title, String message) {
        // A null title falls back to "Hinweis"; false gives the OK-only form, while
        // createConfirmDialog passes true for OK and cancel.
        return new MessageDialog(owner, null == title ? "Hinweis" : title, message, null, null, false);
    }

    /**
     * @param owner   the owner window, may be null
     * @param message the error message
     * @return a modal dialog showing the error with an OK button
     */
    public MessageDialog createErrorDialog(Window owner, String message) {
        return new MessageDialog(owner, ERROR_TITLE, message, null, null, false);
    }

    public MessageDialog createConfirmDialog(Window owner, String question) {
        return createConfirmDialog(owner, null, question);
    }

    /**
     * @param owner    the owner window, may be null
     * @param title    the title, null for the default title
     * @param question the question to be confirmed
     * @return a modal dialog with an OK and a cancel button;
     *         {@link MessageDialog#isConfirmed()} tells the answer after it was shown
     */
    public MessageDialog createConfirmDialog(Window owner, String title, String question) {
        return new MessageDialog(owner, null == title ? CONFIRM_TITLE : title, question, null, null, true);
    }

    /**
     * @param owner   the owner window, may be null
     * @param message the text shown while the work runs
     * @return a modeless dialog, so that showing it does not block the work it reports on
     */
    public MessageDialog createProgressDialog(Window owner, String message) {
        MessageDialog dialog = new MessageDialog(owner, PROGRESS_TITLE, message, null, null, false);
        // Made modeless after construction, so setVisible(true) returns at once and the caller
        // keeps running the work.
        dialog.setModalityType(Dialog.ModalityType.MODELESS);
        return dialog;
    }

    /**
     * @param owner     the owner window, may be null
     * @param cert      the certificate of the PIN's key, shown by its holder; may be null
     * @param minLength the least number of PIN characters, null for no limit
     * @param maxLength the most PIN characters, null or not positive for no limit
     * @param label     the title, e.g. the label of the sign unit
     * @return a modal PIN dialog; the three flags of {@link SigProcessFactory} do not change it
     */
    public PinProvider createSigProcess(Window owner, X509CertImpl cert, Integer minLength, Integer maxLength,
            String label, boolean requestForNonRepudiation, boolean ocspChoice, boolean timestampChoice) {
        String holder = null == cert ? null : cert.getSubjectCommonName();
        // Null limits become 0, which PinDialog reads as no minimum and no maximum.
        return new PinDialog(owner, label, holder, null == minLength ? 0 : minLength, null == maxLength ? 0 : maxLength);
    }

    /**
     * @return a modal dialog showing the message with an OK button
     */
    public MessageDialog createAuthProcess(Window owner, String title, String message) {
        return createMessageDialog(owner, title, message);
    }

    /**
     * A modal dialog with a password field. OK takes the PIN only when its length is within the
     * limits; otherwise the field is cleared for a new entry.
     */
    private static class PinDialog extends JDialog implements PinProvider {

        private static final long serialVersionUID = 1L;

        private final JPasswordField pinField = new JPasswordField(12);
        private final int minLength;
        private final int maxLength;
        /**
         * Guards closed. The thread in getPin waits on it while the event thread closes the
         * dialog.
         */
        private final Object lock = new Object();
        private boolean closed;
        private String pin;

        PinDialog(Window owner, String title, String holder, int minLength, int maxLength) {
            // APPLICATION_MODAL blocks input to the application's other windows while the dialog
            // is shown.
            super(owner, null == title ? "PIN" : title, ModalityType.APPLICATION_MODAL);
            this.minLength = minLength;
            this.maxLength = maxLength;
            // The close box also goes through dispose(), so getPin wakes then too, with no PIN.
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);

            JPanel fields = new JPanel(new BorderLayout(5, 5));
            fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            if (null != holder) {
                fields.add(new JLabel(holder), BorderLayout.NORTH);
            }
            fields.add(new JLabel("PIN"), BorderLayout.WEST);
            fields.add(pinField, BorderLayout.CENTER);

            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            JButton ok = new JButton("OK");
            ok.addActionListener(e -> onOk());
            buttons.add(ok);
            JButton cancel = new JButton("Abbrechen");
            cancel.addActionListener(e -> dispose());
            buttons.add(cancel);
            // Enter in the PIN field triggers OK.
            getRootPane().setDefaultButton(ok);

            getContentPane().setLayout(new BorderLayout());
            getContentPane().add(fields, BorderLayout.CENTER);
            getContentPane().add(buttons, BorderLayout.SOUTH);
            pack();
            setLocationRelativeTo(owner);
        }

        private void onOk() {
            char[] entered = pinField.getPassword();
            // A maxLength of 0 or less means no upper limit, and a minLength of 0 admits an empty
            // PIN. Example: with limits 4 and 8, "123" is refused and "1234" is taken.
            boolean fits = entered.length >= minLength && (maxLength <= 0 || entered.length <= maxLength);
            if (fits) {
                pin = new String(entered);
            }
            // Blanks the array from getPassword in both cases so it no longer holds the PIN; the
            // String kept in pin is not cleared.
            Arrays.fill(entered, ' ');
            if (!fits) {
                pinField.setText("");
                pinField.requestFocusInWindow();
                return;
            }
            // pin is set before dispose(), so the lock taken in dispose publishes it to the thread
            // waiting in getPin.
            dispose();
        }

        /**
         * Shows the dialog and returns when it is closed; returns at once if it is shown already.
         */
        @Override
        @SuppressWarnings("deprecation")
        public void show() {
            // Overridden only to carry the deprecation suppression; it behaves as JDialog.show().
            super.show();
        }

        /**
         * Closes the dialog and wakes a thread waiting in getPin.
         */
        @Override
        public void dispose() {
            // Closes first, then sets closed under the lock; a woken waiter finds pin set only if
            // OK was accepted.
            super.dispose();
            synchronized (lock) {
                closed = true;
                lock.notifyAll();
            }
        }

        /**
         * Waits until the dialog is closed.
         *
         * @throws StatusException with status 602 if the dialog was closed without a PIN
         */
        @Override
        public String getPin() throws StatusException {
            // Must not run on the event thread while the dialog is open: that thread runs the
            // buttons, so dispose would never come and the wait would not end.
            synchronized (lock) {
                while (!closed) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        // Keeps the interrupt flag set and stops waiting; with pin still null this
                        // ends in the 602 exception.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
            // Only an accepted OK sets pin; cancel, the close box and an interrupt before OK leave
            // it null.
            if (null == pin) {
                throw new StatusException(602, "PIN entry canceled");
            }
            return pin;
        }
    }
}

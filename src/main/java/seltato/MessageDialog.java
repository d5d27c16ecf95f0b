package seltato;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A modal dialog showing a message. A confirmation dialog has an OK and a cancel button;
 * {@link #isConfirmed()} tells which one closed it. A message starting with {@code <} is shown as
 * HTML.
 */
public class MessageDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private static final String DEFAULT_TITLE = "Hinweis";
	private static final String DEFAULT_OK = "OK";
	private static final String DEFAULT_CANCEL = "Abbrechen";

	private boolean confirmed;

	public MessageDialog(Frame owner, String message) {
		this(owner, DEFAULT_TITLE, message);
	}

	public MessageDialog(Dialog owner, String message) {
		this(owner, DEFAULT_TITLE, message);
	}

	public MessageDialog(Frame owner, String title, String message) {
		this(owner, title, message, null, null, false);
	}

	public MessageDialog(Dialog owner, String title, String message) {
		this(owner, title, message, null, null, false);
	}

	/**
	 * Creates a message dialog.
	 * @param owner The owner window, or {@code null}.
	 * @param title The title of the dialog.
	 * @param message The message, plain text or HTML.
	 * @param okText The label of the OK button or {@code null} for the default.
	 * @param cancelText The label of the cancel button or {@code null} for the default.
	 * @param confirmation {@code true} to offer a cancel button next to the OK button.
	 */
	public MessageDialog(Frame owner, String title, String message, String okText, String cancelText, boolean confirmation) {
		// Both Frame and Dialog owners get a modal dialog; the Window constructor instead uses
		// APPLICATION_MODAL, which blocks every window of the application.
		super(owner, title, true);
		build(owner, message, okText, cancelText, confirmation);
	}

	public MessageDialog(Dialog owner, String title, String message, String okText, String cancelText, boolean confirmation) {
		super(owner, title, true);
		build(owner, message, okText, cancelText, confirmation);
	}

	/**
	 * Creates a message dialog for an owner of any window type, e.g. a {@code JWindow}.
	 */
	public MessageDialog(Window owner, String title, String message, String okText, String cancelText, boolean confirmation) {
		// APPLICATION_MODAL lets an owner of any window type, or none, be blocked while the dialog
		// shows.
		super(owner, title, ModalityType.APPLICATION_MODAL);
		build(owner, message, okText, cancelText, confirmation);
	}

	private void build(Window owner, String message, String okText, String cancelText, boolean confirmation) {
		// Closing by the window frame bypasses close(), so confirmed stays false and isConfirmed
		// reports a cancel.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		String text = message == null ? "" : message;
		// Leading whitespace is trimmed for the test only, so " <html>" is still shown as HTML;
		// the text itself is passed unchanged.
		boolean html = text.trim().startsWith("<");
		JEditorPane pane = new JEditorPane(html ? "text/html" : "text/plain", text);
		pane.setEditable(false);
		pane.setOpaque(false);
		pane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		JScrollPane scroll = new JScrollPane(pane);
		scroll.setBorder(null);
		// HTML gets 300 pixels of height against 120 for plain text; longer messages scroll
		// instead of growing the dialog.
		scroll.setPreferredSize(new Dimension(420, html ? 300 : 120));

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton ok = new JButton(okText == null ? DEFAULT_OK : okText);
		ok.addActionListener(e -> close(true));
		buttons.add(ok);
		if (confirmation) {
			JButton cancel = new JButton(cancelText == null ? DEFAULT_CANCEL : cancelText);
			cancel.addActionListener(e -> close(false));
			buttons.add(cancel);
		}
		// Enter presses OK, even in a confirmation dialog.
		getRootPane().setDefaultButton(ok);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(scroll, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// pack() must come first so the size is known when the dialog is centred on the owner; a
		// null owner centres it on the screen.
		pack();
		setLocationRelativeTo(owner);
	}

	private void close(boolean confirmed) {
		// Set before hiding, because hiding makes a modal setVisible(true) return and the caller
		// then reads isConfirmed.
		this.confirmed = confirmed;
		setVisible(false);
		dispose();
	}

	/**
	 * Tells whether the dialog was closed with the OK button.
	 */
	public boolean isConfirmed() {
		return confirmed;
	}
}

/*
 * Lets an administrator lock, unlock or activate the access of the user id currently selected in
 * the AdminController. buildLayout places three action buttons on the same spot and hides all of
 * them. refreshView reads the selected id's status type and shows the one button that applies:
 * status 2 shows unlock, 1 shows lock and 0 shows activate. It also fills the title and prefills
 * the reason area with an audit line. A click goes through ButtonActionListener to validateInput,
 * which demands a reason and a confirmation, and then a worker thread sends the new status and
 * switches to the "UserIdMenu" panel.
 */
package seltato;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import welroren.user.bo.Person;
import welroren.user.bo.UserId;

public class AccountStatusPanel extends WideLayoutPanel {
	/**
	 * Formats the current time that is appended to the prefilled reason text, as day.month.year
	 * followed by hours:minutes on a 24-hour clock.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");

	/**
	 * Lock, unlock and activate buttons share the bounds (468, 467, 150, 24), and refreshView
	 * shows at most one of them at a time so they never overlap on screen.
	 */
	ImageButton lockButton = new ImageButton();
	JLabel titleLabel = new JLabel();
	ImageLabel lockArrowIcon = new ImageLabel();
	JLabel reasonLabel = new JLabel();

	ImageButton unlockButton = new ImageButton();
	ImageButton activateButton = new ImageButton();
	JLabel reasonHeaderLabel = new JLabel();
	ImageLabel unlockArrowIcon = new ImageLabel();
	JPanel descriptionPanel = new JPanel();
	/**
	 * Read-only area that holds the stored status description, shown only while the access is
	 * locked (status 2).
	 */
	JTextArea descriptionArea = new JTextArea();
	JScrollPane descriptionScrollPane = new JScrollPane(descriptionArea,
			JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
			JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

	JPanel commentPanel = new JPanel();
	/**
	 * Editable reason text: refreshView prefills it, and the worker threads send whatever it holds
	 * as the comment of the status change.
	 */
	JTextArea commentArea = new JTextArea();
	JScrollPane commentScrollPane = new JScrollPane(commentArea,
			JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
			JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

	@Override
	public void buildLayout() {
		super.buildLayout();

		// Null layout: every child is placed by the absolute setBounds calls below, so moving a
		// component means changing its coordinates by hand.
		this.setLayout(null);
		this.setBackground(new Color(241, 245, 245));
		this.setSize(630, 507);

		// The controller's button factory gives the three action buttons a common look; each
		// starts disabled and hidden until refreshView picks one.
		ButtonFactory buttons = getController().getUi().getButtonFactory();

		buttons.setupButton(this.lockButton, "Account sperren", 128);
		this.lockButton.setCursor(Cursor
				.getPredefinedCursor(Cursor.HAND_CURSOR));
		this.lockButton.setEnabled(false);
		this.lockButton.setBounds(468, 467, 150, 24);
		this.lockButton.setVisible(false);
		add(this.lockButton);

		this.titleLabel.setText("Sperrung des Kundenzugangs:");
		add(this.titleLabel);
		this.titleLabel.setForeground(Color.black);
		this.titleLabel.setFont(new Font("Dialog", Font.BOLD, 12));
		this.titleLabel.setBounds(15, 30, 580, 24);

		add(this.lockArrowIcon);
		this.lockArrowIcon.setBounds(0, 36, 13, 11);

		this.reasonLabel.setText("Bitte erfassen Sie den Sperrgrund:");
		add(this.reasonLabel);
		this.reasonLabel.setForeground(Color.black);
		this.reasonLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
		this.reasonLabel.setBounds(15, 60, 300, 24);

		buttons.setupButton(this.unlockButton, "Account entsperren", 128);
		this.unlockButton.setCursor(Cursor
				.getPredefinedCursor(Cursor.HAND_CURSOR));
		this.unlockButton.setEnabled(false);
		this.unlockButton.setBounds(468, 467, 150, 24);
		this.unlockButton.setVisible(false);
		add(this.unlockButton);

		buttons.setupButton(this.activateButton, "Account aktivieren", 128);
		this.activateButton.setCursor(java.awt.Cursor
				.getPredefinedCursor(Cursor.HAND_CURSOR));
		this.activateButton.setEnabled(false);
		this.activateButton.setBounds(468, 467, 150, 24);
		this.activateButton.setVisible(false);
		add(this.activateButton);

		this.reasonHeaderLabel.setText("Sperrgrund des Kundenzugangs:");
		add(this.reasonHeaderLabel);
		this.reasonHeaderLabel.setForeground(Color.black);
		this.reasonHeaderLabel.setFont(new Font("Dialog", Font.BOLD, 12));
		this.reasonHeaderLabel.setBounds(15, 264, 580, 24);
		// The locked-reason block (header, arrow and description panel) starts hidden and is shown
		// only for status 2.
		this.reasonHeaderLabel.setVisible(false);

		add(this.unlockArrowIcon);
		this.unlockArrowIcon.setBounds(0, 270, 13, 11);
		this.unlockArrowIcon.setVisible(false);

		this.descriptionPanel.setLayout(null);
		add(this.descriptionPanel);
		this.descriptionPanel.setBackground(new Color(204, 204, 204));
		this.descriptionPanel.setBounds(15, 288, 600, 168);

		this.descriptionArea.setEditable(false);
		this.descriptionScrollPane.setBounds(1, 1, 598, 166);
		this.descriptionPanel.add(this.descriptionScrollPane);

		this.commentPanel.setLayout(null);
		this.commentPanel.setBackground(new Color(204, 204, 204));
		// The comment panel sits above the description panel (y 84 against 288). In both, a
		// 598x166 scroll pane inside a 600x168 grey panel leaves a 1-pixel grey frame.
		this.commentPanel.setBounds(15, 84, 600, 168);

		this.commentScrollPane.setBounds(1, 1, 598, 166);
		this.commentPanel.add(this.commentScrollPane);
		add(this.commentPanel);

		this.unlockArrowIcon.setResourceLoader(getController().getClientContext().getResourceLoader());
		this.unlockArrowIcon.setImage("gfx/pfeil.gif");

		this.lockArrowIcon.setResourceLoader(getController().getClientContext().getResourceLoader());
		this.lockArrowIcon.setImage("gfx/pfeil.gif");

		// One listener serves all three buttons and dispatches by event source.
		ButtonActionListener buttonListener = new ButtonActionListener();
		this.lockButton.addActionListener(buttonListener);
		this.unlockButton.addActionListener(buttonListener);
		this.activateButton.addActionListener(buttonListener);
	}

	@Override
	public void refreshView() {
		// If no user id is selected or its status type is null, nothing is changed and only the
		// focus moves to the reason area.
		UserId session = getAdminController().getSelectedUserId();

		if (session != null)
			if (session.getUserStatus().getUserStatusTypeId() != null) {
				Long userIdType = session.getUserIdTypeId();

				// Without an id type the title cannot be chosen, so the method logs and stops
				// before touching the buttons or texts.
				if (null == userIdType) {
					Logger.logInfo("userID type is null");
					this.commentArea.requestFocus();
					return;
				}

				long userIdTypeId = userIdType.longValue();
				// Stays "Änderung" if the status type is not 0, 1 or 2; in that case the buttons
				// and title keep their previous state.
				String loadedforText = "Änderung";
				String orgName;
				String subjectDesc;
				String statusDesc;
				switch (session.getUserStatus().getUserStatusTypeId()
						.intValue()) {
				// Status 2, a locked access: only unlock is offered and the stored lock reason is
				// shown below.
				case 2:
					this.lockButton.setEnabled(false);
					this.lockButton.setVisible(false);

					this.unlockButton.setEnabled(true);
					this.unlockButton.setVisible(true);

					this.activateButton.setEnabled(false);
					this.activateButton.setVisible(false);

					this.reasonHeaderLabel.setVisible(true);
					this.descriptionArea.setVisible(true);
					this.unlockArrowIcon.setVisible(true);
					this.descriptionPanel.setVisible(true);

					// If reading the description throws, the exception is dropped and the area
					// keeps the text it had.
					try {
						statusDesc = session.getUserStatus()
								.getStatusDescription();

						this.descriptionArea.setText(statusDesc);
					} catch (Exception e) {
					}

					this.reasonLabel.setText("Bitte erfassen Sie den Entsperrgrund:");

					orgName = getController().getClientContext().getClient().getName();

					// The title depends on the id type: 1 names the person, 17 the SecSign id
					// taken from the controller, and 4 the PIN login name. Any other type leaves
					// the title from an earlier refresh.
					if ((userIdTypeId == 1L) || (userIdTypeId == 17L)) {
						if (userIdTypeId == 1L) {
							subjectDesc = "Entsperrung des X509-Zertifikat-Zugangs '"
									+ session.getPerson().getFirstName()
									+ " "
									+ session.getPerson().getLastName()
									+ "' für den Mandanten '" + orgName + "':";
						} else {
							String externalId = getAdminController().getSecSignId();

							subjectDesc = "Entsperrung des mobilen Zugangs der SecSign ID '"
									+ externalId
									+ "' für den Mandanten '"
									+ orgName
									+ "':";
						}

						this.titleLabel.setText(subjectDesc);
					} else if (userIdTypeId == 4L) {
						this.titleLabel
								.setText("Entsperrung des Pin-Zugangs '"
										+ session.getPin().getLoginName()
										+ "' für den Mandanten '" + orgName
										+ "':");
					}
					loadedforText = "Entsperrung";
					break;
				// Status 1, an active access: only lock is offered and the lock-reason block is
				// hidden.
				case 1:
					this.lockButton.setEnabled(true);
					this.lockButton.setVisible(true);

					this.unlockButton.setEnabled(false);
					this.unlockButton.setVisible(false);

					this.activateButton.setEnabled(false);
					this.activateButton.setVisible(false);

					this.reasonHeaderLabel.setVisible(false);
					this.descriptionArea.setVisible(false);
					this.unlockArrowIcon.setVisible(false);
					this.descriptionPanel.setVisible(false);

					this.reasonLabel.setText("Bitte erfassen Sie den Sperrgrund:");

					orgName = getController().getClientContext().getClient().getName();

					if ((userIdTypeId == 1L) || (userIdTypeId == 17L)) {
						if (userIdTypeId == 1L)
							subjectDesc = "Sperrung des X509-Zertifikat-Zugangs '"
									+ session.getPerson().getFirstName()
									+ " "
									+ session.getPerson().getLastName()
									+ "' für den Mandanten '" + orgName + "':";
						else {
							statusDesc = getAdminController().getSecSignId();

							subjectDesc = "Sperrung des mobilen Zugangs der SecSign ID '"
									+ statusDesc
									+ "' für den Mandanten '"
									+ orgName
									+ "':";
						}

						this.titleLabel.setText(subjectDesc);
					} else if (userIdTypeId == 4L) {
						this.titleLabel.setText("Sperrung des Pin-Zugangs '"
								+ session.getPin().getLoginName()
								+ "' für den Mandanten '" + orgName + "':");
					}
					loadedforText = "Sperrung";
					break;
				// Status 0, an access not yet activated: only activate is offered. Unlike cases 1
				// and 2, type 17 here names the person rather than the SecSign id.
				case 0:
					this.lockButton.setEnabled(false);
					this.lockButton.setVisible(false);

					this.unlockButton.setEnabled(false);
					this.unlockButton.setVisible(false);

					this.activateButton.setEnabled(true);
					this.activateButton.setVisible(true);

					this.reasonHeaderLabel.setVisible(false);
					this.descriptionArea.setVisible(false);
					this.unlockArrowIcon.setVisible(false);
					this.descriptionPanel.setVisible(false);

					this.reasonLabel.setText("Bitte erfassen Sie den Aktivierungsgrund:");

					orgName = getController().getClientContext().getClient().getName();

					if ((userIdTypeId == 1L) || (userIdTypeId == 17L)) {
						String subjectDescription;
						if (userIdTypeId == 1L)
							subjectDescription = "X509-Zertifikat-";
						else {
							subjectDescription = "mobilen ";
						}
						this.titleLabel.setText("Aktivierung des "
								+ subjectDescription
								+ "Zugangs '"
								+ session.getPerson().getFirstName() + " "
								+ session.getPerson().getLastName()
								+ "' für den Mandanten '" + orgName + "':");
					} else if (userIdTypeId == 4L) {
						this.titleLabel
								.setText("Aktivierung des Pin-Zugangs '"
										+ session.getPin().getLoginName()
										+ "' für den Mandanten '" + orgName
										+ "':");
					}
					loadedforText = "Aktivierung";
				}

				// The audit line names the logged-in administrator, not the selected user.
				UserId userId = getAdminController().getApplicationContext().getLoginSession().getLoggedInUserId();

				if (null != userId) {
					Person person = userId.getPerson();
					String userName = null == person ? null : person
							.getFirstName() + " " + person.getLastName();

					// Example: for action "Sperrung" with id 42, a person with both names set
					// gives "Sperrung durch <first> <last> (UserID: 42) " plus the formatted time.
					// With no person, or a joined name shorter than two characters, it reads
					// "Sperrung durch den Benutzer mit der UserID 42 " plus the time.
					this.commentArea.setText(loadedforText
							+ " durch "
							+ ((null == userName) || (userName.length() < 2) ? "den Benutzer mit der UserID "
									+ userId.getId()
									: userName + " (UserID: "
											+ userId.getId() + ")")
							+ " " + this.dateFormat.format(new Date()));
				}

			}

		this.commentArea.requestFocus();
	}

	@Override
	public boolean validateInput() {
		// Returns true only when the reason is not empty and the administrator confirms the
		// dialog. A null selection, a null status type or a status other than 0, 1 or 2 yields
		// false.
		boolean validate = false;
		UserId edited = getAdminController().getSelectedUserId();

		if ((edited != null)
				&& (edited.getUserStatus().getUserStatusTypeId() != null)) {
			switch (edited.getUserStatus().getUserStatusTypeId().intValue()) {
			case 2:
				if (!checkNotEmpty(this.commentArea.getText(),
						"den Entsperrgrund"))
					return validate;
				// The dialog's answer is read right after setVisible returns and becomes the
				// method's result.
				MessageDialog dialog = new MessageDialog(
						(Frame) getDialogOwner(), "Zugang entsperren",
						"Soll der Zugang wirklich entsperrt werden?",
						null, null, true);

				dialog.setVisible(true);

				validate = dialog.isConfirmed();

				break;
			case 1:
				if (!checkNotEmpty(this.commentArea.getText(),
						"den Sperrgrund")) {
					return validate;
				}

				dialog = new MessageDialog(
						(Frame) getDialogOwner(), "Zugang sperren",
						"Soll der Zugang wirklich gesperrt werden?",
						null, null, true);

				dialog.setVisible(true);

				validate = dialog.isConfirmed();

				break;
			case 0:
				if (!checkNotEmpty(this.commentArea.getText(),
						"den Aktivierungsgrund")) {
					return validate;
				}

				dialog = new MessageDialog(
						(Frame) getDialogOwner(), "Zugang aktivieren",
						"Soll der Zugang wirklich aktiviert werden?",
						null, null, true);

				dialog.setVisible(true);

				validate = dialog.isConfirmed();
			}

		}

		return validate;
	}

	public AdminController getAdminController() {
		// Casts the shared controller, so the panel must be driven by an AdminController or this
		// throws ClassCastException.
		return (AdminController) super.getController();
	}

	/**
	 * Validation, meaning the reason check plus the confirmation, runs on the calling thread; only
	 * the status change itself runs in the background.
	 */
	final void lockAccount() {
		if (validateInput())
			new LockThread().start();
	}

	/**
	 * Unlocking reuses activation, so both send status 1 with the entered reason.
	 */
	final void unlockAccount() {
		activateAccount();
	}

	final void activateAccount() {
		if (validateInput())
			new ActivateThread().start();
	}

	/**
	 * Worker that sets the selected id's status to 1.
	 */
	class ActivateThread extends Thread {
		ActivateThread() {
		}

		public void run() {
			Cursor c = AccountStatusPanel.this.getCursor();
			AccountStatusPanel.this.setCursor(Cursor
					.getPredefinedCursor(Cursor.WAIT_CURSOR));

			// A fresh UserId carrying only the selected id is built; after the status change it
			// replaces the selection in the controller.
			UserId selectedUserId = new UserId();
			selectedUserId.setUserIdId(AccountStatusPanel.this.getAdminController().getSelectedUserId().getId());

			// The reason text is read from the area when the thread runs, after validation has
			// already accepted it.
			AccountStatusPanel.this.getAdminController().changeUserStatus(selectedUserId.getId().intValue(), 1,
					AccountStatusPanel.this.commentArea.getText());

			AccountStatusPanel.this.getAdminController().setSelectedUserId(selectedUserId);

			AccountStatusPanel.this.showPanel("UserIdMenu");

			// The cursor saved at the start is restored after the panel switch.
			AccountStatusPanel.this.setCursor(c);
		}
	}

	/**
	 * Same steps as ActivateThread, but it sends status 2.
	 */
	class LockThread extends Thread {
		LockThread() {
		}

		public void run() {
			Cursor c = AccountStatusPanel.this.getCursor();
			AccountStatusPanel.this.setCursor(Cursor
					.getPredefinedCursor(Cursor.WAIT_CURSOR));

			UserId selectedUserId = new UserId();
			selectedUserId.setUserIdId(AccountStatusPanel.this.getAdminController().getSelectedUserId().getId());

			AccountStatusPanel.this.getAdminController().changeUserStatus(selectedUserId.getId().intValue(), 2,
					AccountStatusPanel.this.commentArea.getText());

			AccountStatusPanel.this.getAdminController().setSelectedUserId(selectedUserId);

			AccountStatusPanel.this.showPanel("UserIdMenu");

			AccountStatusPanel.this.setCursor(c);
		}
	}

	class ButtonActionListener implements ActionListener {
		ButtonActionListener() {
		}

		/**
		 * Compares the source by identity against the three button fields; any other source is
		 * ignored.
		 */
		public void actionPerformed(ActionEvent evt) {
			Object source = evt.getSource();

			if (source == AccountStatusPanel.this.lockButton)
				AccountStatusPanel.this.lockAccount();
			else if (source == AccountStatusPanel.this.unlockButton)
				AccountStatusPanel.this.unlockAccount();
			else if (source == AccountStatusPanel.this.activateButton)
				AccountStatusPanel.this.activateAccount();
		}
	}
}

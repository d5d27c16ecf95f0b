package seltato;

import java.awt.Window;

import javax.swing.JPanel;

/**
 * Abstract base class of the dialog pages.
 */
@SuppressWarnings("serial")
public abstract class DialogPanelBase extends JPanel {
	/**
	 * The page to go back to
	 */
	private DialogPanelBase parentPage;
	
	/**
	 * ID of this page, -1 if not set
	 */
	private  int pageId = -1;

	/**
	 * Controller that manages the pages
	 */
	private AuthDialogBase procMgr;

	/**
	 * Title of this page
	 */
	private String title;
	
	
	/**
	 * Creates the page without layout manager.
	 */
	protected DialogPanelBase() {
		super();
		// Pages have no layout manager; subclasses position their components with setBounds.
		setLayout(null);
	}
	
	/**
	 * @return main window of the process manager
	 */
	public Window getWindow() {
		return(getProcMgr()
		       .getWindow());
	}

	/**
	 * Returns the page with the given ID
	 *
	 * @param id ID of the page
	 * @return the page from the process manager
	 */
	public DialogPanelBase getPage(String id) {
		// Asks the process manager to create the panel for the ID on each call.
		return(getProcMgr()
		       .createPanel(id));
	}

	/**
	 * @return the page to go back to, may be null
	 */
	public DialogPanelBase getParentPage() {
		return parentPage;
	}
	
	/**
	 * Sets the page to go back to.
	 *
	 * @param parentPageId ID of the page, null for none
	 */
	public void setParentPage(String parentPageId) {
		// A null ID clears the parent page instead of looking one up.
		if(null!=parentPageId) {
			parentPage =
				getPage(parentPageId);
		}
		else {
			parentPage = null;
		}
	}

	/**
	 * Navigates to the page with the given ID.
	 *
	 * @param id the ID of the page to navigate to
	 */
	public void navigateTo(String id) {
		getProcMgr()
			.showPanel(id);
	}

	/**
	 * Lets the process manager show an information message.
	 *
	 * @param ok        first value passed on
	 * @param messageID second value passed on
	 * @param pageID    third value passed on
	 */
	public void showMessage(String ok, String messageID, String pageID) {
		getProcMgr()
			.showInfo(ok, messageID, pageID);
	}

	/**
	 * This implementation does nothing.
	 */
	public void onEnter() {}

	/**
	 * This implementation does nothing.
	 */
	public void onExit() {}

	/**
	 * This implementation does nothing.
	 * @param pageId page ID
	 */
	public void onPageIdChanged(int pageId) {}

	
	/**
	 * @return the ID of this page, -1 if not set
	 */
	public int getPageId() {
		return pageId;
	}

	
	/**
	 * Sets the ID of this page.
	 *
	 * @param i  the new page ID
	 */
	public void setPageId(int i) {
		pageId = i;
	}

	
	/**
	 * Sets the process manager of this page
	 *
	 * @param man  the process manager handling all pages
	 */
	public void setProcMgr(AuthDialogBase man) {
		this.procMgr = man;
	}

	/**
	 * @return the process manager of this page,
	 *          null if it was not set
	 */
	public AuthDialogBase getProcMgr() {
		// A missing process manager is only logged; null is returned and chained calls by the
		// caller fail.
		if(null==procMgr) {
			Logger.logInfo("ProcMgr not initialized");
		}
		return(procMgr);
	}
	
	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return(title);
	}

}

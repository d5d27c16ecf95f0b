package seltato;

import welroren.secpki.api.SecPKIApiException;

/**
 * Indicates the context of your client.
 */
public class ComponentRegistry implements SecPkiContextProvider {

	private ApplicationContext configStore;
	private StyledMainFrame mainFrame;
	private SecSignerCardProvider controller;

	/**
	 * Starts the administration client. Its main window shows the main menu of the administration
	 * for the SecPKI server that the SecPKI API properties name ({@link SecPKIApi}); the images of
	 * its pages come from SecSigner.jar, on the class path or in the working directory.
	 */
	public static void main(String[] args) throws SecPKIApiException {
		ComponentRegistry registry = new ComponentRegistry();
		registry.controller = new SecSignerCardProvider();
		registry.mainFrame = new StyledMainFrame(registry, null);
		registry.mainFrame.initialize();
		registry.configStore = new AdminContext(registry, new SecPKIApi());
		AdminUnitManager screens = new AdminUnitManager();
		screens.initialize(registry.configStore);
		screens.showMessage(AdminContext.MAIN_MENU);
		registry.mainFrame.setVisible(true);
	}

	@Override
	public Repository getProcessProvider() {
		return this.mainFrame;
	}

	/**
	 * Returns the {@link ScreenRegistry} implementation.
     */
	@Override
	public ScreenRegistry getCertificateProvider() {
		return this.configStore;
	}

	/**
	 * The client provider and the sign provider both return the same controller.
	 */
	@Override
	public ProcessInfo getClientProvider() {
		return this.controller;
	}

	@Override
	public ServiceContext getSignProvider() {
		return this.controller;
	}


}

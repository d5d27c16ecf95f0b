package seltato;

/**
 * Indicates the context of your client.
 */
public class ComponentRegistry implements SecPkiContextProvider {

	private ApplicationContext configStore;
	private StyledMainFrame mainFrame;
	private SecSignerCardProvider controller;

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

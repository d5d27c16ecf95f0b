package seltato;

/**
 * Provider for the server options.
 */
public interface ConfigProvider {

	/**
	 * get the config.
	 *
	 * @return the server options
	 */
	ServerOptions getConfig();

	/**
	 * The page shown after a logout: the login page.
	 */
	static HtmlTemplatePage createLogoutAction(SecSignIdWebServer request, java.sql.Connection connection) {
		return new LoginPage(request, connection);
	}

}

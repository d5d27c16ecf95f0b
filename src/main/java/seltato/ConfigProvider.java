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

}

package seltato;

/**
 * TLS client credentials made of the private key and certificate files
 * configured in the server options.
 */
public class PrivateKeyCredentials extends TlsCredentialsAdapter {
	
    /**
     * Construction.
     * 
     * @param appContext The application context whose server options name
     *             the certificate files of the TLS client credentials.
     * @param serverOpts The server properties containing the file name of the
     *             private key and its password.
     * @throws StatusException If the credentials cannot be created.
     */
    public PrivateKeyCredentials(AppContext appContext, ServerOptions serverOpts) throws StatusException {
        // Certificate file names come from the options of appContext, while the key file and its
        // password come from serverOpts.
        super(new SoftkeyImport(new CredentialSource(appContext.getServerOptions()),
        		serverOpts.getTlsAuthAsClientPrivKey(),
        		null, serverOpts.getTlsAuthAsClientPrivKeyPassword()));
    }

    /* Private key and certificate file names are independent properties */
	public static class CredentialSource implements SoftKeyToken.CertificateSource {

		private ServerOptions config;
		
		/**
		 * Calls the respective getters of ServerOptions.
		 */
		private CredentialSource(ServerOptions config) {
			this.config=config;
		}
		
		@Override
		public String getPropertyName(int slot) {
			// Only slot 0 is defined; every other slot yields null.
			if (0==slot) return ServerOptions.getTlsAuthAsClientCertPropertyName();
			else return null;
		}

		@Override
		public String getCertificateFileName(int slot) {
			// Same rule as the property name: only slot 0 has a certificate file.
			if (0==slot) return config.getTlsAuthAsClientCert();
			else return null;
		}		
	}
}

package seltato;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.text.ParseException;

/**
 * Runs a SecSignApp request that arrived over HTTP through MobileRequestHandler. The request body
 * is fed in as a stream, and whatever the handler writes is sent back.
 */
public class MobileAuthRequestHandler extends SecSignIdWebServer {

	/**
	 * Creates a handler for a SecSignApp request that was received over HTTP.
	 */
	protected MobileAuthRequestHandler(ServerConnection connection, HttpRequest3 path, RequestPath httpContext, Long originId, AbstractServerSession tracerConnection) {
		super(connection, path, httpContext, originId, tracerConnection);
	}
	
	@Override
	protected boolean usesTransaction() {
		return false;
	}

	@Override
	protected void dispatchRequest() {
		processSecSignAppRequest();
	}

	private final void processSecSignAppRequest() {
		// Without the license flag the request is only logged, and no response is sent from here.
		if ( !AppContext.getInstance().getLicense().isMobileAuthEnabled() ) {
			Logger.logError( "The mobile authentication is not enabled in the license file." );
			return;
		}
		
		try {
			// Read the request
			final byte[] req = getRequest().getBodyBytes();
			// A null body goes to the catch below, so it is only logged.
			if ( null == req )
				throw new ParseException( "The SecSignApp request has an empty body.", 0 );

			// Create the mobile socket
			final ByteArrayInputStream bais = new ByteArrayInputStream( req );
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			final MobileRequestHandler rh = new MobileRequestHandler( AppContext.getInstance().getAccountService(), new MobileSocket( bais, baos ), getOriginId(), this );
			rh.setName("MobHttpReq-"+IdentityUtil.getIdentity(rh)+">"+IdentityUtil.getCurrentIdentity());
			// The mobile handler runs on its own named thread, but join() makes this method wait
			// for it. This ensures baos holds the full response before it is sent.
			rh.start();
			rh.join();

			// Return the result
			sendBytes( 200, baos.toByteArray() );
		}
		catch ( Exception ex ) {
			// Any failure, including an interrupted join, is only logged and sends no response.
			Logger.logException( ex, "Could not process SecSignApp request: " + ex.getMessage() );
		}
	}

	/**
	 * The ByteArraySocket allows processing SecSignApp requests that are not sent
	 * over the network but as byte array represented as ByteArrayInputStream.
	 *
	 */
	private class MobileSocket extends ByteArraySocket {

		/**
		 * Creates a new instance of the class {@code MobileSocket} that may be used
		 * to process a SecSignApp request available as byte array.
		 * @param bais the {@code ByteArrayInputStream} containing the request
		 * @param baos the {@code ByteArrayOutputStream} receiving the response
		 */
		private MobileSocket( ByteArrayInputStream bais, ByteArrayOutputStream baos ) {
			super( bais, baos );
		}

		/*****************************************************************************
		 *** @see seltato.ByteArraySocket#getLocalAddress()
		 *****************************************************************************/
		@Override
		public InetAddress getLocalAddress() {
			// The in-memory socket reports the server and client addresses of the HTTP connection
			// instead of its own.
			return MobileAuthRequestHandler.this.getLocalAddress();
		}

		/*****************************************************************************
		 *** @see seltato.ByteArraySocket#getInetAddress()
		 *****************************************************************************/
		@Override
		public InetAddress getInetAddress() {
			return MobileAuthRequestHandler.this.getClientAddress();
		}
	}

}

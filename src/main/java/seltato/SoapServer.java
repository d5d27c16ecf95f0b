package seltato;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Thread that accepts connections of SOAP clients on a server socket and
 * hands each connection to a {@link SoapHandler}, which answers the WSDL
 * request or processes the SOAP sign and verify calls to SecSigner.
 */
public class SoapServer extends Thread
{
	// handler of the current connection
	private SoapHandler handler;
	private CryptoFacade signer;
	private ServerSocket serverSocket;
	private String debugFolder;
	private boolean debugEnabled;

	/**
	 * @param signer the signer that processes the sign and verify calls
	 * @param serverSocket the bound socket to accept the SOAP clients on
	 * @param debugFolder folder for copies of requests and responses, or null
	 * @param debugEnabled whether requests and responses are copied to the debug folder
	 */
	public SoapServer(CryptoFacade signer, ServerSocket serverSocket, String debugFolder, boolean debugEnabled) {
		this.signer = signer;
		this.serverSocket = serverSocket;
		this.debugFolder = debugFolder;
		this.debugEnabled = debugEnabled;
		setName("SOAP-" + serverSocket.getLocalPort());
	}


	/**
	 * Accepts and processes client connections, one at a time, forever.
	 *
	 * @see Runnable#run()
	 */
	@Override
	public void run () {
		// Connections are served one after another on this thread, so a slow client holds up every
		// later one.
		while (true) {
			Socket s = null;
			long startTime = 0L;
			try {
				s = serverSocket.accept();
				startTime = System.currentTimeMillis();
				handleConnection(s);
			} // try
			catch (Exception e) {
				Logger.logError(e, "Communication error with SecSigner SOAP client");
			} // catch
			catch (ThreadDeath e) {
				throw e;
			} // catch
			catch (Throwable e) {
				Logger.logError(e, "SecSigner SOAP system error");
			} // catch
			finally {
				// The socket is closed on every path, failed requests included. A failing close is
				// only logged so the loop keeps accepting.
				if (null != s) {
					try {
						s.close();
					} // try
					catch (Exception e) {
						Logger.logWarning("Socket to SecSigner SOAP client could not be closed: " + e);
						Logger.logException(e);
					} // catch
				} // if
			} // finally
			// Measured after the close, so the time includes closing the socket.
			long processTime = System.currentTimeMillis() - startTime;

			Logger.logInfo("SOAP request in " + processTime + " milliseconds processed.");
		} // while
	} // run()


	private final void handleConnection (
		Socket s)
		throws StatusException, IOException
	{
		// choose the files for writing request and response when debugging
		File debugRequestFile = null;
		File debugResponseFile = null;
		// Debug files are chosen only when a folder is set and debugging is on. If this step fails
		// it is only logged, and the request is still served without debug output.
		if (debugFolder != null && debugEnabled) try {
			// The millisecond timestamp gives each request its own pair of file names.
			SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");
			debugRequestFile = new File(new File(debugFolder), "SOAP-" + sdf.format(new Date()) + "-Request.xml");
			debugResponseFile = new File(new File(debugFolder), "SOAP-" + sdf.format(new Date()) + "-Response.xml");
		} // try
		catch (Exception e) {
			Logger.logError("Could not write SOAP response to the debug folder '" + debugFolder
				+ "': " + e.getMessage());
		} // catch

		// now read the request and write the response
		handler = new SoapHandler(debugEnabled);
		// The server URL is built from the local port, so the WSDL address points back to this
		// same port.
		handler.handleRequest(
			s.getInputStream(),
			s.getOutputStream(),
			"http://localhost:" + s.getLocalPort() + "/",
			debugRequestFile,
			debugResponseFile,
			signer);
	} // handleConnection()
	
} // SoapServer

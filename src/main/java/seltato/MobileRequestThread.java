package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.text.ParseException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Base class for processing mobile client requests.<br>
 */
public abstract class MobileRequestThread extends SecAppServerThread {

	protected String clientName = "mobile device";

	/**
	 * Default constructor.
	 * @param clientSocket Client connection to a mobile device.
	 * @param protoName Protocol name.
	 */
	protected MobileRequestThread(Socket clientSocket, String protoName) {
		super(clientSocket, protoName);
	}


	/**
	 * The application context the requests are served in.
	 */
	protected static AppContext getAppContext() {
		return AppContext.getInstance();
	}


	/**
	 * Create a {@link ProtocolMessage} instance from the body of an incoming request.
	 * @param msgId ID of the incoming message.
	 * @param msgVersion Version of the incoming message.
	 * @param req Request body as a sequence. <br>
	 * @return The request message.
	 */
	public abstract ProtocolMessage handleMessage(int msgId,
												  int msgVersion,
												  Asn1Sequence req)
		throws ParseException;

	/**
	 * Process an incoming message.
	 * @param request Request message to be processed. Must not be <code>null</code>.
	 * @return <code>true</code> if the session shall be terminated after the request.
	 * @throws StatusException Could not process the request.
	 */
	public abstract boolean processMessage(ProtocolMessage request) throws StatusException, CodedAuthException;


	/**
	 * Prepare to close the session. This method is called before the client connection is closed.
	 */
	public abstract void closeSession();


	/**
	 * This expects SEQUENCE { header SEQUENCE { ENUMERATED msgId, INTEGER version }, body SEQUENCE
	 * }. A wrong element type throws ParseException at offset 0, and msgId and version are cut to
	 * int by intValue.
	 */
	public ProtocolMessage parseRequest(Asn1Sequence asnSequence) throws ParseException {
		// Read the request header.
		AsnObject objHeader = asnSequence.getElement(0);
		if (! (objHeader instanceof Asn1Sequence)) {
			throw new ParseException("Message header is not an ASNSequence", 0);
		}
		Asn1Sequence header = (Asn1Sequence) objHeader;
		AsnObject objMsgId = header.getElement(0);
		if (! (objMsgId instanceof AsnEnumerated)) {
			throw new ParseException("Message type id is not of type ASNEnumerated", 0);
		}
		int msgId = ((AsnEnumerated) objMsgId).getValue().intValue();
		
		// Read the message version
		AsnObject objMsgVersion = header.getElement(1);
		if (! (objMsgVersion instanceof AsnInteger)) {
			throw new ParseException("Message version is not of type ASNInteger", 0);
		}
		int msgVersion = ((AsnInteger) objMsgVersion).getBigInteger().intValue();

		// Read the message body.
		AsnObject objBody = asnSequence.getElement(1);
		if (! (objBody instanceof Asn1Sequence)) {
			throw new ParseException("Message body is not an ASNSequence", 0);
		}
		// Let the subclass manipulate the request
		return handleMessage(msgId, msgVersion, (Asn1Sequence)objBody);
	}	


	/**
	 * Read an incoming request message from the client.
	 * @return Message from the client or <code>null</code> if the server
	 * should close the connection.
	 * @throws IOException An error occurred while reading the message.
	 * This might also be an indication that the client has requested the
	 * connection to be closed.
	 */
	public ProtocolMessage readProtocolMessage() throws IOException {
		final InputStream inStream = getInputStream();
		
		int b1;
		int b2;
		boolean gzippedData = false;
		try {
			// This peeks at two bytes and rewinds, which needs a stream that supports mark;
			// otherwise reset fails and null is returned. At end of stream both reads give -1, so
			// the data counts as uncompressed.
			inStream.mark(2);
			b1 = inStream.read();
			b2 = inStream.read();
			inStream.reset();
			// 31 and 139 are the two GZIP magic bytes (0x1f 0x8b).
			gzippedData = (b1 == 31 && b2 == 139);
		} catch (Exception e) {
			Logger.logException(e, 
				"SecMobileThread could not read the first two bytes of the incoming request");

			return null;
		}
		
		ProtocolMessage request = null;
		try {
			InputStream in;
			
			// check if the request contains compressed data.
			if (gzippedData) {
				in = new GZIPInputStream(inStream);
				
				// The extra read after parsing consumes the rest of the GZIP member before the
				// next request. A parse result that is not a sequence leaves request null, which
				// ends the session.
				AsnObject requestObject = Asn1Parser.parse(in);
				
				// Read up to the end of the GZIP stream
				in.read();
				if (requestObject instanceof Asn1Sequence) {
					request = parseRequest((Asn1Sequence)requestObject);
				}
			} else {
				// Uncompressed requests are never parsed. At most 28 bytes are logged and null is
				// returned, so the connection is closed.
				Logger.logWarning(
					"The incoming request at the old mobile request port contains no GZIP compressed data.");
				
				// Debug purposes only! Read 28 Bytes and add a message to the trace log
				try {
					byte[] firstBytes = new byte[28];
					if (inStream.read(firstBytes) == -1)
						Logger.logVerbose("No Bytes could be read");
					else {
						String firstBytesString = null;
						try {
							firstBytesString = new String(firstBytes);
						} catch (Exception e) {}
						Logger.logVerbose("First 28 bytes from stream: " + HexUtil.toHexString(firstBytes) +
							(firstBytesString != null ? " (" + firstBytesString + ")" : ""));
					}
				} catch (Exception e) {}
			}

	 	} catch (Exception e) {
			Logger.logException(e,
				"Could not decode incoming message"
			);
			// A decoding failure answers with result code 1 before null closes the connection.
			sendResultCode(1);
			return null;
	}

		return request;
	}


	/**
	 * These overloads return false instead of throwing when the response cannot be sent.
	 */
	protected boolean sendResultCode(int resultCode) {
		return sendResultCode(resultCode, null, 0);
	}


	protected boolean sendResultCode(int resultCode, String serverMessage) {
		return sendResultCode(resultCode, serverMessage, 0);
	}


	protected boolean sendResultCode(int resultCode, String serverMessage, int serverMessageType) {
		try {
			ResultResponse response = new ResultResponse(resultCode);
			response.setServerMessage(serverMessage);
			response.setServerMessageType(serverMessageType);
			writeResponse(response);	
			return true;
		} catch (CodedAuthException eCa) {
			Logger.logException(eCa, "Could not return result code to client");
		}
		return false;
	}


	protected void writeResponse(ProtocolMessage msg) throws CodedAuthException {
		try {
			// Each response is a complete GZIP member. finish writes the trailer without closing
			// the socket stream, so the connection stays usable for further messages.
			GZIPOutputStream outputStream = new GZIPOutputStream(getOutputStream());
			Asn1Sequence responseSequence = msg.toAsn();
			byte[] msgBytes = responseSequence.getEncoded();
			outputStream.write(msgBytes);
			outputStream.finish();
			// Responses with these two message codes are written without the byte-count log line.
			if (msg.getMessageCode() != 2061 &&
				msg.getMessageCode() != 2052) {
				Logger.logVerbose(Integer.valueOf(msgBytes.length) + " bytes written into stream.");
			}
		} catch (Exception e) {
			throw new CodedAuthException("Could not send result message: " + e.getMessage(),
				12, e);
		}
	}


	/**
	 * Implements the protocol workflow.
	 */
	@Override
	public void run() {
		// The loop runs until processMessage asks to terminate or readProtocolMessage returns null.
		// closeSession always runs before the socket is closed, whatever ended the loop.
		try {
			ProtocolMessage request;
			boolean terminate = false;
			// Work with the request until the client terminates the connection or
			// requests to be closed.
			while (!terminate) {
				// Read the request
				request = readProtocolMessage();				
				if (null == request) {
					Logger.logInfo("EOF Received, will close Socket.");
					break;
				}
				terminate = processMessage(request);
			}
		} catch (StatusException se) {
			Logger.logException(se, "Mobile SecPKI error");
		} catch (ThreadDeath td) {
			// ThreadDeath is rethrown so the thread still stops; any other Throwable is only
			// logged.
			throw td;
		} catch (Throwable t) {
			Logger.logException(t, "Mobile SecPKI system error");
		} finally {
			// Close the connection
			closeSession();
			try {
				this.socket.close();
				Logger.logVerbose("Socket to " + this.clientName + " closed.");
			} catch (Exception e) {
				Logger.logWarning("Socket could not be closed");
				Logger.logException(e);
			}
		}
	}	
	
}

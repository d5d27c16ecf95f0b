/*
 * Builds a request that puts a message-type header and an ASN.1 payload into one sequence, gzips
 * its encoding, and POSTs it over HTTPS to /SecSignAppApi on the given host and port. The reply is
 * then unzipped and parsed into a ServerResponse. The HTTP call and the throttled mail send in
 * sendNotificationEmail both use the same TlsSessionCache. Subclasses reach the stored client and
 * the cache through getClient and getConfig.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import welroren.http.TCPHostPort;
import welroren.mail.SmtpHostPort;

abstract class RequestSender {

	private BlumBlumShubRandom client;
	private ThrottledMailSender mailer;
	private SmtpHostPort smtpHost;
	private String defaultRecipient;
	private String alternateRecipient;
	private String sender;
	TlsSessionCache config;

	/**
	 * @param client the random source of the requests
	 * @param config the TLS sessions of the connections
	 */
	protected RequestSender(BlumBlumShubRandom client, TlsSessionCache config) {
		this.client = client;
		this.config = config;
	}

	/**
	 * The steps must stay in this order: encode, compress, send, decompress, parse. The reply is
	 * read with the same layout as the request: the header is element 0 and the payload is element
	 * 1.
	 */
	protected ServerResponse sendRequest(TCPHostPort httpHost, Asn1Sequence requestPayload, int msgType) throws IOException, StatusException, ParseException {
		int maxRetries = 3;
		int timeout = Integer.MAX_VALUE;

		// Body
		Asn1Sequence requestBody = new Asn1Sequence(true);

		/* Header */
		Asn1Sequence requestHeader = new Asn1Sequence(true);
		requestHeader.addElement(new AsnEnumerated(BigInteger.valueOf(msgType))); /* messageType */
		requestHeader.addElement(new AsnInteger(BigInteger.ONE)); /* version */

		requestBody.addElement(requestHeader); /* header */
		requestBody.addElement(requestPayload); /* payload */

		byte[] encoding = requestBody.getEncoded();

		// Compress the request.
		ByteArrayOutputStream baosrb = new ByteArrayOutputStream();
		GZIPOutputStream gzip1 = new GZIPOutputStream(baosrb);
		gzip1.write(encoding);
		// finish writes the remaining compressed data and the gzip trailer into baosrb. Without
		// it, toByteArray below would return an incomplete gzip stream.
		gzip1.finish();

		String contentType = "application/gzip;secsignmobile=v1";
		Map<String,String> headers = new HashMap<String,String>();
		headers.put("Accept", "application/gzip;secsignmobile=v1");
		
		// Send the request.
		HttpResponse response = HttpRequest.httpRequest("https://"+httpHost.getHostName()+":"+httpHost.getPort()+"/SecSignAppApi", "POST", headers, baosrb.toByteArray(), contentType, false, true, config, maxRetries, timeout, null, false);

		// The reply body must be gzip data holding a header sequence and a payload sequence. If it
		// is not, the GZIPInputStream or one of the casts below throws instead of returning a
		// result.
		Asn1Sequence seq = (Asn1Sequence) Asn1Parser.parse(new GZIPInputStream(new ByteArrayInputStream(response.getBody())));

		// Get header
		Asn1Sequence header = (Asn1Sequence) seq.getElement(0);
		int messageType = ((AsnInteger) header.getElement(0)).getBigInteger().intValue();
		int version = ((AsnInteger) header.getElement(1)).getBigInteger().intValue();
		// Only version 1 is accepted. The reply's messageType is passed on without being checked,
		// so comparing it with the request type is left to callers.
		if (version != 1) {
			throw new StatusException("Received a SecSign ID mobile device message response of version " + version);
		}

		// Get payload
		Asn1Sequence payload = (Asn1Sequence) seq.getElement(1);

		return new ServerResponse(payload, messageType, version);
	}

	protected BlumBlumShubRandom getClient() {
		return client;
	}

	final void sendNotificationEmail(String subj, String msg, boolean forceSend, boolean sendToAlt) throws StatusException {
		int blockTime = 1;
		int timeout = Integer.MAX_VALUE;

		DateFormat dateFormatter = DateFormat.getDateTimeInstance();
		// The body starts with the current date and time in the default locale's format, then a
		// blank line, then msg.
		String emailMsg = dateFormatter.format(new Date()) + "\n\n" + msg;
		// sendToAlt chooses alternateRecipient; otherwise defaultRecipient gets the mail.
		String recipient = sendToAlt ? alternateRecipient : defaultRecipient;
		mailer.sendThrottledMail(emailMsg, subj, recipient, null, sender, null, null, smtpHost, config, blockTime, timeout, forceSend);
	}

	protected TlsSessionCache getConfig() {
		return config;
	}
}

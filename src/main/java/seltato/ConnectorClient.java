package seltato;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

/**
 * The program's client of a gematik connector: asks its event service (SOAP, EventService v7.2)
 * for the cards in the terminals of the configured call context.
 */
public class ConnectorClient
{
	private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String EVENT_NS = "http://ws.gematik.de/conn/EventService/v7.2";
	private static final String CONTEXT_NS = "http://ws.gematik.de/conn/ConnectorContext/v2.0";
	private static final String COMMON_NS = "http://ws.gematik.de/conn/ConnectorCommon/v5.0";
	private static final int TIMEOUT_SECONDS = 30;

	private final ConnectorConfig config;
	private final TlsSessionCache sessionCache;
	private final int minVersion;
	private final int maxVersion;

	/**
	 * @param config       the connector settings.
	 * @param sessionCache the TLS session cache of the program, or null.
	 * @param minVersion   the lowest TLS minor version allowed (2 for TLS 1.2).
	 * @param maxVersion   the highest TLS minor version allowed.
	 */
	public ConnectorClient(ConnectorConfig config, TlsSessionCache sessionCache, int minVersion, int maxVersion)
	{
		this.config = config;
		this.sessionCache = sessionCache;
		this.minVersion = minVersion;
		this.maxVersion = maxVersion;
	}

	public TlsSessionCache getSessionCache()
	{
		return sessionCache;
	}

	private TlsConfig createTlsConfig() throws StatusException
	{
		// Only the higher of the two bounds picks the protocol: 2 and 3 give "TLSv1.3"; 0 or less
		// gives the platform's generic "TLS" context.
		int version = Math.max(minVersion, maxVersion);
		try
		{
			SSLContext context = SSLContext.getInstance(version > 0 ? "TLSv1." + version : "TLS");
			// Nulls choose the JDK's default key managers, trust managers and random source.
			context.init(null, null, null);
			return new TlsConfig(context);
		}
		catch (GeneralSecurityException ex)
		{
			throw new StatusException("No TLS 1." + version + " for the connector: " + ex.getMessage(), ex);
		}
	}

	private static String text(String value)
	{
		// A null value becomes an empty element, and every value is escaped so it cannot break the
		// envelope's XML.
		return XmlText.escape(null == value ? "" : value, false);
	}

	/**
	 * @return the cards the connector reports for the call context.
	 * @throws IOException     if the connector cannot be reached.
	 * @throws ParseException  if its answer is no GetCards response.
	 * @throws StatusException if it answers with an error.
	 */
	public ConnectorCard[] getCards() throws IOException, ParseException, StatusException
	{
		String url = config.getEventServiceUrl();
		// Fails before any TLS context is built or any request is sent.
		if (null == url || url.isEmpty())
			throw new StatusException("No address of the connector's event service is configured.");
		String request = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"" + SOAP_NS + "\"><soap:Body>"
				+ "<ev:GetCards xmlns:ev=\"" + EVENT_NS + "\" mandant-wide=\"false\">"
				+ "<ctx:Context xmlns:ctx=\"" + CONTEXT_NS + "\" xmlns:cc=\"" + COMMON_NS + "\">"
				+ "<cc:MandantId>" + text(config.getMandantId()) + "</cc:MandantId>"
				+ "<cc:ClientSystemId>" + text(config.getClientSystemId()) + "</cc:ClientSystemId>"
				+ "<cc:WorkplaceId>" + text(config.getWorkplaceId()) + "</cc:WorkplaceId>"
				+ "</ctx:Context></ev:GetCards></soap:Body></soap:Envelope>";
		Map<String, String> headers = new HashMap<>();
		// SOAP 1.1 expects the SOAPAction value in double quotes.
		headers.put("SOAPAction", "\"" + EVENT_NS + "#GetCards\"");
		byte[] response = new CodeGrantExchange(url, "POST", TIMEOUT_SECONDS, headers, request.getBytes(StandardCharsets.UTF_8),
				"text/xml; charset=UTF-8", createTlsConfig(), null).execute();
		XmlElement envelope = XmlParser.parse(response);
		// Matched by local name at any depth, so the namespace prefix the connector uses does not
		// matter.
		XmlElement fault = find(envelope, "Fault");
		if (null != fault)
		{
			XmlElement reason = find(fault, "faultstring");
			throw new StatusException("The connector refused GetCards: " + (null == reason ? fault.getTextContent() : reason.getTextValue()));
		}
		List<XmlElement> cardElements = new ArrayList<>();
		// Cards are gathered at any depth; those without a CardHandle child are dropped below.
		collect(envelope, "Card", cardElements);
		List<ConnectorCard> cards = new ArrayList<>();
		for (XmlElement card : cardElements)
		{
			String handle = childText(card, "CardHandle");
			if (null != handle)
				cards.add(new ConnectorCard(handle, childText(card, "CardType"), childText(card, "Iccsn"), childText(card, "CardHolderName")));
		}
		return cards.toArray(new ConnectorCard[0]);
	}

	/**
	 * Depth-first, the element itself first; returns the first match, or null if none.
	 */
	private static XmlElement find(XmlElement element, String localName)
	{
		if (localName.equals(element.getLocalName()))
			return element;
		for (XmlElement child : element.getChildren())
		{
			XmlElement found = find(child, localName);
			if (null != found)
				return found;
		}
		return null;
	}

	/**
	 * The element itself is not tested, and a match is not searched further, so a Card nested
	 * inside a Card is not collected.
	 */
	private static void collect(XmlElement element, String localName, List<XmlElement> out)
	{
		for (XmlElement child : element.getChildren())
		{
			if (localName.equals(child.getLocalName()))
				out.add(child);
			else
				collect(child, localName, out);
		}
	}

	/**
	 * Looks only at direct children; the first match wins, and null means none.
	 */
	private static String childText(XmlElement element, String localName)
	{
		for (XmlElement child : element.getChildren())
			if (localName.equals(child.getLocalName()))
				return child.getTextValue();
		return null;
	}
}

package seltato;

/**
 * The settings of the gematik connector (Konnektor) the program asks for the cards of the
 * telematics infrastructure: whether it is used, the address of its event service and the call
 * context (mandant, client system, workplace) every request names.
 */
public class ConnectorConfig
{
	/**
	 * A new instance is inactive, with every string null until set.
	 */
	private boolean active;
	private String eventServiceUrl;
	private String mandantId;
	private String clientSystemId;
	private String workplaceId;

	/**
	 * The setters check nothing.
	 */
	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	/**
	 * @return the URL of the connector's event service.
	 */
	public String getEventServiceUrl()
	{
		// ConnectorClient.getCards throws a StatusException before any request when this is null
		// or empty.
		return eventServiceUrl;
	}

	public void setEventServiceUrl(String eventServiceUrl)
	{
		this.eventServiceUrl = eventServiceUrl;
	}

	/**
	 * A null mandant, client system or workplace id is sent as an empty element.
	 */
	public String getMandantId()
	{
		return mandantId;
	}

	public void setMandantId(String mandantId)
	{
		this.mandantId = mandantId;
	}

	public String getClientSystemId()
	{
		return clientSystemId;
	}

	public void setClientSystemId(String clientSystemId)
	{
		this.clientSystemId = clientSystemId;
	}

	public String getWorkplaceId()
	{
		return workplaceId;
	}

	public void setWorkplaceId(String workplaceId)
	{
		this.workplaceId = workplaceId;
	}
}

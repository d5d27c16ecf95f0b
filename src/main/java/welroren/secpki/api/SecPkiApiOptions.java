package welroren.secpki.api;

import welroren.common.GeneralOptions;

/**
 * Options of the SecPKI API, based on GeneralOptions
 */
public class SecPkiApiOptions extends GeneralOptions {
	
	protected SecPkiApiOptions() {
		super();
	}

	public SecPkiApiOptions(welroren.common.PropertyUtil properties) {
		super(properties);
	}

	
	// getters corresponding to property names
	
	public String getSecAppServerPropName( int index ) {
		// A negative index gives the unindexed name, e.g. -1 gives welroren.secappserver and 2
		// gives welroren.secappserver.2.
		return "welroren.secappserver" + (index < 0 ? "" : "." + index);
	}
	
	public String getSecAppServer( int index ) {
		String hostname = getProperties().getProperty( getSecAppServerPropName(index) );
		// Only index 0 falls back to the unindexed property; other indices return null when unset.
		if ( null == hostname && index == 0 ) {
			return getProperties().getProperty( getSecAppServerPropName(-1) );
		} else {
			return hostname;
		}
	}
	
	
	public String getSecAppServerPortPropName( int index ) {
		return "welroren.secappserverport" + (index < 0 ? "" : "." + index);
	}
	
	public int getSecAppServerPort( int index ) {
		// -1 marks an unset port. Only index 0 falls back to the unindexed port property.
		int port = getProperties().getPropertyInt( getSecAppServerPortPropName(index), -1 );
		if ( port < 0 && index == 0 ) {
			return getProperties().getPropertyInt( getSecAppServerPortPropName(-1), -1 );
		} else {
			return port;
		}
	}
	
	
	/**
	 * The short name of the organization the requests are sent for (welroren.secappserver.orgshortname),
	 * or null.
	 */
	public String getOrgShortName() {
		return getProperties().getProperty( "welroren.secappserver.orgshortname" );
	}
	
	
	public String getSecAppServerDataFormat() {
		return getProperties().getProperty( "welroren.secappserver.dataformat", "default" );
	}
	
	
	/**
	 * the property name of a target's TLS certificate ends with the index of the target,
	 * e.g. welroren.secappservertlscert.1
	 */
	public String getSecAppServerTlsCert( int index ) {
		// Unlike the server names, a negative index still gets a suffix here, e.g.
		// welroren.secappservertlscert.-1.
		String tlsCert = getProperties().getProperty( "welroren.secappservertlscert." + index, null );
		String commonTlsCert = getProperties().getProperty( "welroren.secappservertlscert", null );

		// an index above 0 only uses its indexed certificate,
		// otherwise the common certificate is used if no indexed one is set
		return index > 0 ? tlsCert : tlsCert == null ? commonTlsCert : tlsCert;
	}



	public boolean isLoadbalancingReassignFailedSignRequests() {
		String value = getProperties().getProperty("welroren.loadbalancing.reassignfailedsignrequests", "off");
		// Only "on", in any letter case, enables this; any other value means off.
		return value.equalsIgnoreCase("on");
	}


	public boolean isLoadbalancingRoundRobin() {
		String value = getProperties().getProperty("welroren.loadbalancing.roundrobin", "off");
		return value.equalsIgnoreCase("on");
	}


	public int getLoadbalancingWaitBeforeNewContact() {
		// Defaults to 0 when the property is unset.
		return getProperties().getPropertyInt( "welroren.loadbalancing.waitbeforenewcontact", 0 );
	}


	/**
	 * Returns the configured Base64 string of a trusted TLS certificate.
	 * 
	 * @param indexOfTlsCert is the index of the trusted tls certificate
	 * @return the base64 string, or null if not set
	 */
	public String getTrustedSecPKIServerTlsCertBase64(int indexOfTlsCert) {
		return getProperties().getProperty( "secpki.trustedtlscert.base64." + indexOfTlsCert, null );
		
	}

	
}

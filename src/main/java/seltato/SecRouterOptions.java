/*
 * Maps server lookups to secrouter.secpki property names; a negative index drops the suffix, e.g.
 * index 2 gives secrouter.secpki.port.2, index -1 gives secrouter.secpki.port.
 */
package seltato;

import welroren.secpki.api.SecPkiApiOptions;

public class SecRouterOptions extends SecPkiApiOptions {
	
	@Override
	public String getSecAppServerPropName(int index) {
		return "secrouter.secpki.host" + ((index<0)?"":"."+index);	
	}
	
	@Override
	public String getSecAppServerPortPropName(int index) {
		return "secrouter.secpki.port" + ((index<0)?"":"."+index);	
	}	

	@Override
	public String getSecAppServerTlsCert(int index) {
		return getProperties().getProperty("secrouter.secpki.tlscert." + index, null);	
	}	

	
}

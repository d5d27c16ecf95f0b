/*
 * TLS server thread for the mobile service: it names the service, does nothing on stop, and turns
 * each accepted socket into a MobileDeviceRequestHandler thread.
 */
package seltato;

import java.net.Socket;

public class TlsMobileServiceThread extends TlsServerThread
{

	public TlsMobileServiceThread (AppContext context, TlsServerContext serverSettings, int maxSessionCount, int serviceSocket, String serviceInterface)
	{
		super (context, serverSettings, maxSessionCount, serviceSocket, serviceInterface);
	}


	@Override
	protected String getServiceName()
	{
		return "TLS Mobile Service";
	}


	@Override
	public void onServerStop()
	{
		/* Nothing */
	}


	@Override
	final Thread createSessionThread (Socket clientSocket)
	{
		// Only TLS sockets are accepted; any other socket type raises IllegalArgumentException
		// instead of starting a session.
		if (clientSocket instanceof TlsSocket == false)
			throw new IllegalArgumentException ("Session socket in TLSMobileServiceThread is not a TLSSocket.");
		final Thread ret = new MobileDeviceRequestHandler (getContext(), (TlsSocket)clientSocket);
		ret.setName ("Tls-" + ObjectIds.idOf (ret) + ">" + ObjectIds.currentId ());
		return ret;
	}

}

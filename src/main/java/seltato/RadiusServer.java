package seltato;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * The RADIUS listener: receives the packets of the RADIUS clients on its UDP port and hands each
 * to a new {@link RadiusRequestHandler}, which replies through the same socket.
 */
public class RadiusServer extends Thread
{
  private final DatagramSocket socket;

  private final RadiusAuthenticator authenticator;

  public RadiusServer(RadiusGeneralOptions options) throws IOException, StatusException
  {
    // The port in the thread name tells listeners on different ports apart.
    super("RADIUS-" + options.getPort());
    String bindAddress = options.getBindAddress();
    // Without a bind address the socket listens on all local addresses.
    socket = new DatagramSocket(bindAddress == null ? new InetSocketAddress(options.getPort())
      : new InetSocketAddress(InetAddress.getByName(bindAddress), options.getPort()));
    authenticator = new RadiusAuthenticator(options);
  }

  @Override
  public void run()
  {
    // A receive error is logged and listening goes on. Closing the socket makes a blocked receive
    // throw; that error is logged once and the loop then ends.
    while (!socket.isClosed())
    {
      try
      {
        // 4096 bytes hold the largest RADIUS packet.
        DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
        socket.receive(packet);
        // One thread per packet. All replies go out through this one shared socket.
        new RadiusRequestHandler(authenticator, socket, packet).start();
      }
      catch (IOException ex)
      {
        Logger.logException(ex, "The RADIUS listener could not receive a packet");
      }
    }
  }
}

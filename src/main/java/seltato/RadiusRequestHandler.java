package seltato;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.text.ParseException;
import java.util.LinkedList;

/**
 * Handler thread for a received RADIUS request.
 */
public class RadiusRequestHandler extends Thread
{
  //-------------------------------------------------------------------------------------------------------------------------------------
  // member variables
  //-------------------------------------------------------------------------------------------------------------------------------------

  /** Authenticator implementation. */
  private RadiusAuthenticator authenticator;

  /** UDP socket to use for sending a reply back to the client. */
  private DatagramSocket socket;

  /** The RADIUS request packet that this handler is processing. */
  private DatagramPacket packet;

  //-------------------------------------------------------------------------------------------------------------------------------------
  // construction
  //-------------------------------------------------------------------------------------------------------------------------------------

  /** A handler of the packet received on the socket, which the reply is sent from. */
  public RadiusRequestHandler(RadiusAuthenticator authenticator, DatagramSocket socket, DatagramPacket packet)
  {
    super("RADIUS-" + packet.getAddress().getHostAddress() + ":" + packet.getPort());
    this.authenticator = authenticator;
    this.socket = socket;
    this.packet = packet;
  }

  //-------------------------------------------------------------------------------------------------------------------------------------
  // methods
  //-------------------------------------------------------------------------------------------------------------------------------------

  @Override
  public void run()
  {
    // Stays null until this handler owns a login session, so the catch below releases only a
    // session it created.
    String sessionName = null;
    try
    {
      // Parse the received RADIUS packet and ignore duplicates.
      RadiusPacket requestPacket = new RadiusPacket(packet, null);
      // Duplicates are checked before the secret, so packets from unknown clients are remembered
      // too.
      if (!authenticator.addRequest(requestPacket))
      {
        Logger.logWarning("Ignored a duplicate RADIUS packet from a client.");
        return;
      }

      // Get the shared secret between the client and the authentication server for this client IP address.
      String clientIp = requestPacket.getAddress().getHostAddress();
      byte[] clientSecret = authenticator.getSharedSecret(clientIp);
      // Unknown clients get no reply at all.
      if (null == clientSecret)
      {
        Logger.logError("Ignored the RADIUS access request from " + clientIp + " since no shared secret has been configured for this IP address.");
        return;
      }

      // Decrypt the password with the client secret.
      requestPacket.decrypt(clientSecret, null);

      // Get the Windows user name of the machine from which the request came.
      String windowsUser = authenticator.getWindowsUser(clientIp);

      // If the request contains a state attribute (because the client responded to an AccessChallenge)
      // then return the stored access decision, or the same state in an AccessChallenge again.
      byte[] state = requestPacket.getState();
      String windowsUserName = requestPacket.getUserName();
      // A request carrying a state continues an earlier challenge. It never starts a new login
      // session or a password check.
      if (null != state)
      {
        // This is a reply to an Access-challenge. Give it back to the RADIUS client.
        Logger.logInfo("Received a reply to an AccessChallenge for state " + HexUtil.toHex(state) + ".");
        AccessDecision decision = authenticator.getDecision(state);
        byte[] buf;
        // With a decision, the reply ends the login session and drops the stored decision. Without
        // one, the same state is challenged again so the client retries.
        if (null != decision)
          buf = buildDecisionReply(decision, requestPacket, clientSecret, state, windowsUserName);
        else
        {
          Logger.logInfo("There is no access decision for state " + HexUtil.toHex(state) + " yet. Returning an AccessChallenge again.");
          buf = RadiusPacket.buildReply(windowsUser, state, requestPacket.getAuthenticator(), requestPacket.getAttributes(),
            requestPacket.getIdentifier(), clientSecret);
        }

        sendReply(buf);
        return;
      }

      // Since the packet does not contain a state attribute, check if there is a login session with
      // the user's Windows Domain login name.
      if (!authenticator.addLoginSession(windowsUserName))
      {
        // A running session for the same user name drops the request without a reply.
        Logger.logError("Ignored the RADIUS access request from " + clientIp + " for Windows user " + windowsUserName + "" +
          " since there is a log-in session for this user already.");
        return;
      }
      // Set only after the session was added, so a failure before this point leaves another
      // handler's session alone.
      sessionName = windowsUserName;

      // Map the user's Windows user name to a SecSign ID user name.
      String secSignUser = mapUserName(requestPacket.getUserName());

      // Determine whether the request should be forwarded.
      boolean forward = null != authenticator.getForwardAddress();

      // Either get the access decision from the primary RADIUS server or validate the user's password..
      int resultCode;
      LinkedList attrList;
      RadiusPacket forwarded = null;
      if (forward)
      {
        // Forward the authentication request to the real RADIUS server.
        try
        {
          forwarded = forwardToServer(requestPacket);
        }
        finally
        {
          // A failed or duplicate forward releases the session at once, and a thrown exception
          // still propagates.
          if (null == forwarded)
            authenticator.removeLoginSession(windowsUserName, null);
        }
        // A duplicate reply from the forward server ends the request without answering the client.
        if (null == forwarded)
          return;

        // Get the access decision of the real RADIUS server.
        resultCode = forwarded.getResultCode();
        attrList = forwarded.getAttributeList();
      }
      else
      {
        // Get the user's password.
        String userName = requestPacket.getUserName();
        String password = requestPacket.getPassword();

        // Validate the user name and password at the SecSign ID Server.
        resultCode = authenticator.validatePassword(secSignUser, password)
          ? 2 : 3;
        // A local password check carries no reply attributes into the decision.
        attrList = new LinkedList<>();
      }

      // Process the primary RADIUS server's decision.
      byte[] replyPacket = null, stateToForward = null;
      boolean accept;
      // Codes 2 and 3 are RADIUS Access-Accept and Access-Reject. The local password check is
      // mapped onto them so both paths share this switch.
      switch (resultCode)
      {
        case 2:
          if (forward)
            Logger.logTrace("The forward RADIUS server ACCEPTED the request.");
          else
            Logger.logTrace("The user's password in the RADIUS request is OK.");

          accept = true;

          // Log in only if both the SecSign ID user name and the Windows user are known.
          if ((null != secSignUser) && (null != windowsUser))
          {
            // Send an AccessChallenge with a new state to the RADIUS client.
            stateToForward = authenticator.newState();
            // The challenge tells the client to come back with stateToForward. The decision stored
            // for that state after the SecSign ID log-in answers the later request.
            replyPacket = RadiusPacket.buildReply(windowsUser, stateToForward, requestPacket.getAuthenticator(),
              requestPacket.getAttributes(), requestPacket.getIdentifier(), clientSecret);
          }
          // Without a SecSign ID name or a Windows user, no challenge is sent now, and the
          // decision goes out directly after the log-in step below.
          break;

        case 3:
          if (forward)
            Logger.logTrace("The forward RADIUS server REJECTED the request.");
          else
            Logger.logTrace("The user's password in the RADIUS request is wrong.");

          accept = false;

          // Tell the RADIUS client that access has been denied; the user may try again.
          replyPacket = RadiusPacket.buildRejectReply(requestPacket.getAuthenticator(),
            requestPacket.getAttributes(), requestPacket.getIdentifier(), clientSecret);
          // The session is released at once, so the user can try again right away.
          authenticator.removeLoginSession(windowsUserName, null);
          break;

        default:
          // Any other code throws, and the catch releases the session.
          throw new StatusException("The forward RADIUS server sent a packet with code " + resultCode + ".");
      }

      if (replyPacket != null)
        sendReply(replyPacket);

      // accept is assigned in every case that does not throw.
      if (accept)
      {
        // Wait for the user to log in.
        boolean authOk;

        // Only run a SecSign ID log-in if the user's SecSign ID is known.
        if (secSignUser != null)
        {
          String ipAddress = requestPacket.getCallingStationId();
          if (null == ipAddress)
          {
            InetAddress address = requestPacket.getSourceAddress();
            // Falls back to the packet's source address in InetAddress.toString form, which puts a
            // "/" before the address.
            ipAddress = address == null ? null : address.toString();
          }

          // Start a SecSign ID log-in session for this user name.
          authOk = authenticator.runSecSignLogin(secSignUser, ipAddress, requestPacket.getServerUrl());
          // runSecSignLogin blocks until the user acts or the session ends, so this thread waits
          // here.
          if (authOk)
            Logger.logInfo("SecSign ID log-in successful. " + (forward ? "Will forward the real RADIUS server's access decision." : "Will ACCEPT the log-in request."));
          else
            Logger.logWarning("SecSign ID log-in failed. Will REJECT this log-in request.");
        }
        else
          authOk = true;

        // Send the reply.
        AccessDecision decision = new AccessDecision(attrList, authOk || (secSignUser == null));
        // When a challenge was sent, the decision is stored for the client's follow-up request,
        // and the login session stays until that request arrives. Otherwise the reply goes out now
        // and ends the session.
        if (secSignUser != null && stateToForward != null)
          authenticator.storeDecision(stateToForward, decision);
        else
          sendReply(buildDecisionReply(decision, requestPacket, clientSecret, state, windowsUserName));
      }
    }
    catch (Exception ex)
    {
      // a failed request releases its log-in session, so that later log-ins of the user are not ignored
      if (sessionName != null)
        authenticator.removeLoginSession(sessionName, null);
      Logger.logException(ex, "Could not process a RADIUS packet");
    }
  }

  /**
   * Forwards a request to the real RADIUS server.
   */
  private final RadiusPacket forwardToServer(RadiusPacket packet) throws IOException, StatusException, SocketException
  {
    // Encode the packet for the forward RADIUS server.
    byte[] buffer = packet.encode();

    // Forward the RADIUS packet to the real RADIUS server.
    Logger.logVerbose("Forwarding the altered client's RADIUS packet to " + authenticator.getForwardAddress() + ":" + authenticator.getForwardPort());
    DatagramSocket clientSocket = new DatagramSocket();
    byte[] toForward = new byte[buffer.length];
    System.arraycopy(buffer, 0, toForward, 0, buffer.length);
    DatagramPacket receivedPacket = new DatagramPacket(toForward, toForward.length, authenticator.getForwardAddress(), authenticator.getForwardPort());
    clientSocket.send(receivedPacket);

    // Get the real RADIUS server's decision.
    byte[] datagram = new byte[1024 * 4];
    // DatagramSocket.receive truncates replies longer than 4096 bytes to the buffer length.
    receivedPacket = new DatagramPacket(datagram, datagram.length);
    clientSocket.receive(receivedPacket);
    clientSocket.close();
    // The request's authenticator is passed along because the server's reply is bound to it.
    RadiusPacket forwarded = new RadiusPacket(receivedPacket, packet.getAuthenticator());
    // The forward server's replies go through the same duplicate set as client requests.
    if (!authenticator.addRequest(forwarded))
    {
      Logger.logWarning("Ignored a duplicate RADIUS packet from the forward RADIUS server.");
      return null;
    }

    // Decrypt the password in the forwarded RADIUS packet.
    forwarded.decrypt(authenticator.getDefaultSecret(), packet.getAuthenticator());
    return forwarded;
  }

  /**
   * Maps a Windows user name to a SecSign ID user name.
   */
  private final String mapUserName(String userName) throws StatusException, ParseException
  {
    String userNameTemplate = authenticator.getUserNameTemplate(); 
    String secSignName, msg;
    if (null != userNameTemplate)
    {
      // Transform the Windows user name by applying a template.
      secSignName = userNameTemplate.replace("%username%", userName);
      msg = "User with Windows user name=\"" + userName + "\" mapped to SecSign ID user \"" + secSignName + "\".";
    }
    else
    {
      String groupDn = authenticator.getLdapUserGroup();
      // A configured group takes precedence over the attribute lookup, and the Windows name is
      // kept unchanged.
      if (null != groupDn)
      {
        // Start a SecSign ID log-in with the Windows user name only if the Active Directory shows that 
        // the Windows user is a member of the configured LDAP group.
        if (authenticator.isUserInLdapGroup(userName, groupDn))
        {
          msg = "Will start a SecSign ID log-in for the user with Windows user name=\"" + userName + "\"" +
            " mapped to SecSign ID user \"" + userName + "\" since he is a member of the LDAP user group '" + groupDn + "'.";
          Logger.logTrace(msg);
          return userName;
        }

        msg = "Will skip the SecSign ID log-in for the user with Windows user name=\"" + userName + "\"" +
          " since he is not a member of the LDAP user group '" + groupDn + "'.";
        Logger.logTrace(msg);
        // Null means no SecSign ID log-in takes place, and the password decision alone is
        // returned.
        return null;
      }

      // Find the SecSign ID user name in the Active Directory.
      secSignName = authenticator.lookupSecSignName(userName);
      msg = "User with Windows user name=\"" + userName + "\" mapped to SecSign ID user \"" + secSignName + "\".";
    }

    Logger.logTrace(msg);
    return secSignName;
  }

  /**
   * Builds the RADIUS reply with an access decision returned by the real RADIUS server or the Mobile App.
   */
  private final byte[] buildDecisionReply(AccessDecision decision, RadiusPacket requestPacket, byte[] clientSecret, byte[] state, String windowsUserName)
    throws StatusException
  {
    Logger.logInfo("Returning the decision " + (decision.isAccepted() ? "ACCEPT" : "REJECT") + " for state " + HexUtil.toHex(state) + ".");
    // A rejection echoes the request's attributes, not the decision's.
    byte[] buf = decision.isAccepted() ? RadiusPacket.buildReply(requestPacket.getAuthenticator(),
      decision.getAttributes(), requestPacket.getIdentifier(), clientSecret) : RadiusPacket.buildRejectReply(
        requestPacket.getAuthenticator(), requestPacket.getAttributes(), requestPacket.getIdentifier(), clientSecret);

    // Remove the login session for the user such that future log-ins can succeed.
    authenticator.removeLoginSession(windowsUserName, state);

    return buf;
  }

  /**
   * Sends a reply to the RADIUS client.
   */
  private final void sendReply(byte[] buf) throws IOException
  {
    byte[] data = new byte[buf.length];
    System.arraycopy(buf, 0, data, 0, buf.length);
    Logger.logVerbose("Forwarding the answer from the forward RADIUS server to the client at " + packet.getAddress() + ":" + packet.getPort());
    // The reply goes to the source address and port of the received request.
    DatagramPacket toSend = new DatagramPacket(data, data.length, packet.getAddress(), packet.getPort());
    socket.send(toSend);
  }

}

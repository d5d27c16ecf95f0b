/*
 * Sends a prepared message to an SMTP server over a plain or TLS socket, speaking the protocol
 * step by step. sendMail serializes a MailBody and passes the bytes to sendMailBytes.
 * sendMailBytes opens the socket, sends EHLO, optionally upgrades with STARTTLS, and optionally
 * logs in with AUTH LOGIN and XOAUTH2. It then sends MAIL FROM, one RCPT TO per recipient, DATA
 * with the dot-stuffed body, and QUIT, reading an SmtpResponse after each command. A static
 * listener, set through setListener, receives each newly opened socket; normalizeLines is a
 * separate helper for CRLF line endings.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import welroren.mail.SmtpHostPort;

/**
 * Main class for sending an e-mail via a remote SMTP server, optionally over TLS or STARTTLS.
 */
public class SmtpMailSender
{
    /**
     * Shared by all calls and threads; while null, sockets are not reported to any monitor.
     */
    private static SmtpClientConnectionsMonitorThread listener;
    /**
     * Try to send an e-mail with the given mail body and with given sender and recipients over the given SMTP connection.
     * @param port The SMTP connection.
     * @param mail The mail body.
     * @param sessionCache The TLS client context.
     * @throws SmtpResponseException If the e-mail could not be sent.
     * @throws IOException If a network error occurred.
     */
    public static void sendMail(String sender, String[] recipients, SmtpHostPort port, MailBody mail, TlsSessionCache sessionCache, int connectTimeout, int readTimeout) throws SmtpResponseException, IOException
    {
        // Only the byte form of the mail is used; all protocol handling happens in sendMailBytes.
        sendMailBytes(sender, recipients, port, mail.toBytes(), sessionCache, connectTimeout, readTimeout);
    }

    public static void sendMailBytes(String sender, String[] recipients, SmtpHostPort port, byte[] mailBytes, TlsSessionCache sessionCache, int connectTimeout, int readTimeout) throws SmtpResponseException, IOException
    {
        Logger.logVerbose("Opening a socket to the SMTP server at " + port.toString());
        Socket socket = null;

        // A null sender becomes the empty reverse path <>. Any other sender and every recipient
        // must already be wrapped in angle brackets, and violations are rejected before any socket
        // is opened.
        if (sender == null)
            sender = "<>";
        else if (!sender.startsWith("<"))
            throw new SmtpResponseException(true, "Sender must start with '<': " + sender);

        for (String recipient : recipients)
            if (!recipient.startsWith("<"))
                throw new SmtpResponseException(true, "Recipient must start with '<': " + recipient);

        try
        {
            // With implicit TLS the handshake starts at connect, so a TlsSessionCache is required.
            // The plain Socket is created without the connect and read timeouts passed in.
            if (port.isTls())
            {
                if (null == sessionCache)
                    throw new IOException("SMTP over TLS required, but no TLS client context given.");
                socket = new TlsSocket(sessionCache, connectTimeout, readTimeout,   port.getHostName(),   port.getPort(), true,   port.getHostName());
            }
            else
                socket = new Socket(port.getHostName(), port.getPort());

            // The monitor receives the socket opened here; the TlsSocket created later for
            // STARTTLS is not registered.
            if (null != listener)
                listener.addSocket(new TimedSocket(socket));
            OutputStream os = socket.getOutputStream();
            InputStream is = socket.getInputStream();
            // Reads the server greeting before anything is written.
            SmtpResponse response = new SmtpResponse(is);

            //EHLO
            String line = SmtpCommand.EHLO.toString() + ' ' + InetAddress.getLocalHost().getHostName();
            Logger.logFine("->" +  line);
            // Commands are encoded as ISO-8859-1 and ended with CRLF. The EHLO reply stays in
            // response for the STARTTLS check below.
            os.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            response = new SmtpResponse(is);

            Boolean startTlsToBeUsed = port.isStartTlsToBeUsed();
            final boolean startLog = Boolean.TRUE.equals(startTlsToBeUsed);
            // STARTTLS has three settings: TRUE makes it mandatory, so each blocker below throws;
            // null means opportunistic, so a blocker just switches it off; FALSE never uses it.
            // For example, with null and a server whose EHLO reply lacks STARTTLS, the mail is
            // sent unencrypted without error.
            boolean startTls = startTlsToBeUsed == null || startTlsToBeUsed;
            // Implicit TLS and STARTTLS exclude each other, since the connection is already
            // encrypted.
            if (startTls && port.isTls())
            {
                if (startLog)
                    throw new SmtpResponseException(true, "SMTP server " + port + " is not configured correctly. The options TLS and STARTTLS must not be used both.");
                startTls = false;
            }
            if (startTls && null == sessionCache)
            {

                if (startLog)
                    throw new SmtpResponseException(true, "SMTP server " + port + " is not configured correctly. STARTTLS must be used, but no TLS client context is available.");
                startTls = false;
            }

            // Availability is judged by the STARTTLS keyword appearing anywhere in the EHLO reply
            // text.
            if (startTls && !response.containsText(SmtpCommand.STARTTLS.toString()))
            {
                if (startLog)
                    throw new SmtpResponseException(true, "SMTP server " + port + " is not configured correctly. STARTTLS must be used, but the SMTP server does not offer it.");
                startTls = false;
            }


            if (startTls)
            {
                //STARTTLS
                line = SmtpCommand.STARTTLS.toString();
                Logger.logFine("->" +  line);
                os.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                response = new SmtpResponse(is);

                //get the updated streams
                socket = new TlsSocket(sessionCache, connectTimeout, readTimeout,
                                       port.getHostName(), port.getPort(), socket,
                                       true, port.getHostName());
                // From here on only the TLS streams may be used; writing to the old plain streams
                // would bypass the encryption.
                os = socket.getOutputStream();
                is = socket.getInputStream();

                //EHLO again over the TLS connection
                line = SmtpCommand.EHLO.toString() + ' ' + InetAddress.getLocalHost().getHostName();
                Logger.logFine("->" +  line);
                os.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                // The earlier EHLO is not carried over the upgrade, so the greeting is repeated
                // over TLS.
                response = new SmtpResponse(is);
            }

            /*
             * Login via AUTH LOGIN.
             */
            String authUserName = port.getAuthUserName();
            String authPassword = port.getAuthPassword();
            // AUTH LOGIN runs only when both user name and password are configured. Any exception
            // during it is logged, and sending continues without a login.
            if (null != authUserName && null != authPassword)
            {
                try
                {
                    line = SmtpCommand.AUTH_LOGIN.toString();
                    Logger.logFine("->" +  line);
                    os.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    response = new SmtpResponse(is);

                    // The user name, then the password, are each sent as a Base64 line in answer
                    // to the server's prompts.
                    line = new String(Base64Codec.encode(authUserName.getBytes(StandardCharsets.ISO_8859_1), false), StandardCharsets.ISO_8859_1);
                    Logger.logFine("->" +  line);
                    os.write(line.getBytes(StandardCharsets.ISO_8859_1));
                    os.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    response = new SmtpResponse(is);

                    line = new String(Base64Codec.encode(authPassword.getBytes(StandardCharsets.ISO_8859_1), false), StandardCharsets.ISO_8859_1);
                    // The encoded password is not logged, since Base64 is trivially reversible.
                    Logger.logFine("-><password hidden>");
                    os.write(line.getBytes(StandardCharsets.ISO_8859_1));
                    os.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    response = new SmtpResponse(is);
                }
                catch (Exception e)
                {
                    Logger.logException(e);
                    Logger.logWarning("SMTP login failed: \"" + e.getMessage() + "\". Trying to send the e-mail anyway.");
                }
            }

            /*
             * Login via XOAUTH2 with an OAuth access token.
             */
            Long oAuthIdentityProvID = port.getOAuthIdentityProvID();
            // XOAUTH2 is independent of AUTH LOGIN, so when both are configured both are
            // attempted.
            if (null != oAuthIdentityProvID)
            {
                // No session exists in this static context, so the directory resolver is queried
                // with a null session and the default organization.
                final SecSignSession session = null;
                final Long orgId = OrgDao.peekDefaultOrgId();
                String accessToken = null;

                try
                {
                    AzureAdDirectoryService oidcService = UserGroupResolver.fromCache(session, orgId)
                            .selectByType(UserDirectoryType.AZUREAD)
                            .findOidcService(oAuthIdentityProvID);
                    accessToken = oidcService.getAccessToken();
                }
                catch (StatusException ex)
                {
                    Logger.logException(ex);
                    Logger.logWarning("Could not get an Entra ID access token: \"" + ex.getMessage() + "\". Trying to send the e-mail anyway.");
                }

                // When no token is available, whether from a StatusException or a null result,
                // XOAUTH2 is skipped and the mail is sent without it.
                if (null == accessToken)
                    Logger.logWarning("Cannot send e-mail with OAuth since the access token is null. Trying to send the e-mail anyway.");
                else
                {
                    // Strips the angle brackets to get the SASL user: <x> gives x, and the
                    // null-sender form <> gives an empty user.
                    final String saslId = sender.substring(1, sender.length() - 1);
                    try
                    {
                        line = SmtpCommand.AUTH_XOAUTH2.toString();
                        Logger.logInfo("->" +  line);
                        os.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                        response = new SmtpResponse(is);

                        // The XOAUTH2 initial response puts the user and the bearer token apart
                        // with char 1 and ends with two char 1. It is then Base64-encoded and sent
                        // as one line.
                        String xoauth2Challenge = "user=" + saslId + (char)1 + "auth=Bearer " + accessToken + (char)1 + (char)1;
                        line = new String(Base64Codec.encode(xoauth2Challenge.getBytes(StandardCharsets.ISO_8859_1), false), StandardCharsets.ISO_8859_1);
                        Logger.logInfo("-><access token hidden>");
                        os.write(line.getBytes(StandardCharsets.ISO_8859_1));
                        os.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
                        response = new SmtpResponse(is);
                    }
                    catch (Exception e)
                    {
                        Logger.logException(e);
                        Logger.logWarning("SMTP XOAUTH2 failed: \"" + e.getMessage() + "\". Trying to send the e-mail anyway.");
                    }
                }
            }

            //MAIL FROM
            line = SmtpCommand.MAIL_FROM + ": " + sender;
            // MAIL FROM is built from SmtpCommand's string form, then a colon and space, then the
            // bracketed sender.
            Logger.logFine("->" +  line);
            os.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            response = new SmtpResponse(is);

            //RCPT TO
            for (String recipient : recipients)
            {
                // Sends one RCPT TO per recipient; only the last reply remains in response.
                line = SmtpCommand.RCPT_TO + ": " + recipient;
                Logger.logFine("->" +  line);
                os.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                response = new SmtpResponse(is);
            }

            //DATA
            Logger.logVerbose("SMTP: Sending the e-mail content.");
            line = SmtpCommand.DATA.toString();
            Logger.logFine("->" +  line);
            os.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            response = new SmtpResponse(is);
            // Unlike most replies, the reply to DATA is logged before the body is streamed.
            Logger.logFine("<-" +  response);

            //mail body
            ByteArrayInputStream bais = new ByteArrayInputStream(mailBytes);
            // The total byte count is used only for the progress log below.
            long total = mailBytes.length;
            long lastTime = System.currentTimeMillis();
            while (true)
            {
                // Each body line is sent with CRLF appended, so the original line endings are
                // replaced.
                line = LineReader.readLine(bais);
                if (null == line)
                    break;
                // A line starting with a dot gets a second dot, so a body line consisting of a
                // single dot is sent as two dots and cannot end DATA early.
                if (line.startsWith("."))
                    line = "." + line;
                os.write(line.getBytes(StandardCharsets.ISO_8859_1));
                os.write('\r');
                os.write('\n');
                //log status for e-mails taking long to transfer
                long curTime = System.currentTimeMillis();
                // Logs at most one progress entry per 10 seconds. Bytes sent are total minus what
                // the input stream still holds: 1000 total with 400 available logs 600 of 1000.
                if (curTime - lastTime > 10000)
                {
                    lastTime = curTime;
                    long avail = bais.available();
                    long cnt = total - avail;
                    Logger.logVerbose(cnt + " of " + total + " e-mail bytes sent.");
                }
            }
            // Writes CRLF, a lone dot and CRLF; the dot line marks the end of the message data.
            os.write('\r');
            os.write('\n');
            os.write('.');
            os.write('\r');
            os.write('\n');

            // This reply, read after the end-of-data line, is the server's answer to the message
            // itself.
            response = new SmtpResponse(is);
            Logger.logVerbose("SMTP: e-mail completely transferred to the server.");

            //QUIT
            line = SmtpCommand.QUIT.toString();
            Logger.logFine("->" +  line);
            os.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            response = new SmtpResponse(is);
        }
        catch (TlsAlertException ex)
        {
            // TLS alerts and network errors are both logged and rethrown as SmtpResponseException
            // naming the server.
            Logger.logException(ex);
            throw new SmtpResponseException(true, "Could not sent the e-mail via " + port + ": " + ex);
        }
        catch (IOException ex)
        {
            Logger.logException(ex);
            throw new SmtpResponseException(true, "Could not sent the e-mail via " + port + ": " + ex);
        }
        finally
        {
            // Closes whichever socket is current, which after STARTTLS is the TLS wrapper.
            if (null != socket)
                socket.close();
        }
    }

    /**
     * Normalize all newlines (i.e. 'CR', 'LF' or 'CR+LF') in <code>message</code> to canonical form ('CR+LF')
     * @param message Message to normalize
     * @return Normalized message.
     * @throws IOException
     */
    public static String normalizeLines(String message) throws IOException
    {
        // LineNumberReader treats CR, LF and CRLF alike, and every line, including the last, gets
        // CRLF appended. For example, a\nb becomes a\r\nb\r\n, and an empty string stays empty.
        LineNumberReader r = new LineNumberReader(new StringReader(message));
        StringBuilder res = new StringBuilder();
        while (true)
        {
            String line = r.readLine();
            if (line == null)
                return res.toString();
            else
                res.append(line).append("\r\n");
        }
    }

    public static void setListener(SmtpClientConnectionsMonitorThread l)
    {
        // Replaces the shared monitor for all later sends; passing null stops the reporting.
        listener = l;
    }

}

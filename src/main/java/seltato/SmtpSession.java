/*
 * Serves one inbound SMTP connection. The constructor greets the client and keeps reading commands
 * until QUIT, a rejection or an exception ends the session. processCommand parses each line, lets
 * only EHLO, NOOP, STARTTLS and QUIT through before TLS, and sends the command to a handler that
 * writes the reply. STARTTLS replaces the socket and stream fields, and the constructor then
 * resolves the organisation from the TLS socket and checks the client's address. A mail
 * transaction runs EHLO or HELO, optional AUTH LOGIN, MAIL, one or more RCPT, then DATA, which
 * passes the message to the MailStore inside a database transaction.
 */
package seltato;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SmtpSession {

    /**
     * Recipients accepted for the current transaction. Duplicates are kept. The list is replaced
     * by MAIL, RSET, STARTTLS and DATA.
     */
    private List<String> recipients = new ArrayList<String>();
    @Nullable
    private String reversePath;
    private String hostName;
    private String clientDomain;
    private InetAddress clientAddress;
    /**
     * Set only by a successful AUTH LOGIN. It holds the value returned by mailStore.authenticate
     * and is passed to store as its user argument.
     */
    private Long orgId;
    private int processingMode;
    private MailStore mailStore;
    /**
     * The lock is static, so at most one message is stored at a time across all sessions in the
     * JVM.
     */
    private static final Object storeLock = new Object();
    private Socket socket;
    private InputStream input;
    private OutputStream output;

    /**
     * The whole session runs inside this constructor, which returns only after QUIT or after a
     * rejected client.
     */
    public SmtpSession(Socket socket, InputStream input, OutputStream output, String hostName, InetAddress clientAddress, int processingMode, MailStore mailStore,  AppContext appContext, Connection conn) throws SmtpResponseException, IOException, TlsAlertException {

        this.socket = socket;
        this.mailStore = mailStore;
        this.clientAddress = clientAddress;
        this.processingMode = processingMode;
        this.hostName = hostName;
        this.input = input;
        this.output = output;

        sendReply(output, 220, hostName + " SecMailServer ready");

        Long orgID = null;

        // the streams and socket fields are replaced after STARTTLS
        while (processCommand(this.input, this.output, orgID, appContext, conn)) {
            // The organisation is resolved only once, on the first loop after the socket becomes a
            // TlsSocket. That value is passed as tlsOrgId to every later DATA. Before TLS it stays
            // null, but DATA is refused with 530 at that point anyway.
            if (orgID == null && this.socket instanceof TlsSocket) {
                orgID = resolveServerName((TlsSocket) this.socket);

                if (!isClientAllowed(orgID, appContext)) {
                    Logger.logWarning("SMTP client rejected " + clientAddress);
                    sendReply(this.output, 550, "Your IP address is not allowed.");
                    // Leaving the loop after the 550 reply ends the session without reading any
                    // further command.
                    break;
                }
            }
        }

    }

    /**
     * Returns false only for QUIT. Every other outcome, including an unknown command, returns true
     * so the loop goes on. End of input throws a non-permanent exception.
     */
    private boolean processCommand(InputStream input, OutputStream output, Long tlsOrgId, AppContext appContext, Connection conn) throws SmtpResponseException, IOException, TlsAlertException {
        String line = LineReader.readLine(input);
        Logger.logFine("<-" + line);

        if (null == line) {
            throw new SmtpResponseException(false, "Premature close of SMTP client");
        }

        String command;
        String arguments = null;
        int index = line.indexOf(' ');
        if (index >= 0) {
            command = line.substring(0, index);
            if (line.length() > index) {
                arguments = line.substring(index + 1);
            }
        } else {
            command = line;
        }

        command = command.toUpperCase();

        SmtpCommand smtpCommand;
        try {
            // Only single-word constant names can match here, so "AUTH LOGIN" arrives as AUTH with
            // the arguments "LOGIN".
            smtpCommand = SmtpCommand.valueOf(command);
        } catch (IllegalArgumentException ex) {
            sendReply(output, 500, "Syntax error, command unrecognized");
            return true;
        }

        // On a plain socket, any command not in the pre-TLS set, including HELO, gets 530 and the
        // session continues.
        if (!(socket instanceof TlsSocket)) {
            if (!SmtpCommand.isUnauthenticatedAllowed(smtpCommand)) {
                sendReply(output, 530, "Must issue a STARTTLS command first");
                return true;
            }
        }

        switch (smtpCommand) {
            case EHLO:
                handleEhlo(output, arguments, true);

                break;
            case HELO:
                handleEhlo(output, arguments, false);
                break;
            case MAIL:
                handleMail(output, arguments);
                break;
            case RCPT:
                handleRcpt(output, arguments);
                break;
            case DATA:
                // The organisation resolved from TLS selects where the message is stored. The AUTH
                // result travels separately in the orgId field.
                handleData(input, output, tlsOrgId, conn);
                break;
            case RSET:
                handleRset(output);
                break;
            case NOOP:
                handleNoop(output);
                break;
            case VRFY:
                handleVrfy(output);
                break;
            case AUTH:
                handleAuth(input, output, arguments, conn);
                break;
            case STARTTLS:
                handleStartTls(output, appContext);
                break;
            case QUIT:
                sendReply(output, 221, hostName + " Service closing transmission channel");
                return false;
            default:
                sendReply(output, 500, "Syntax error, command unrecognized");
        }

        return true;
    }


    /**
     * Every reply is a single "code message" line encoded as ISO-8859-1 and ended with CRLF.
     */
    private static void sendReply(OutputStream output, int code, String message) throws IOException {
        String line = code + " " + message;
        Logger.logFine("->" + line);
        output.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * The domain is stored even when it is null, as with a bare HELO. MAIL then refuses with 503
     * until a greeting that carries a domain arrives.
     */
    private void handleEhlo(OutputStream output, String domain, boolean ehlo) throws IOException {

        clientDomain = domain;
        Logger.logFine("client's domain is " + domain);
        // EHLO sends "250-" continuation lines before the final "250 host welcome domain". Before
        // TLS the client sees AUTH LOGIN and STARTTLS. After TLS it sees only AUTH LOGIN.
        if (ehlo) {
            List<String> extensions = new ArrayList<String>();
            extensions.add("250-AUTH LOGIN\r\n");

            if (!(socket instanceof TlsSocket)) {
                extensions.add("250-STARTTLS\r\n");
            }

            extensions.forEach(extension -> {
                Logger.logFine("->" + extension);
            });

            for (String extension : extensions) {
                output.write(extension.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        sendReply(output, 250, hostName + " welcome " + domain);
    }

    @NotNull
    private static Long resolveServerName(TlsSocket tlsSocket) throws SmtpResponseException {
        if (tlsSocket.getProtocolVersion() == null) {
            throw new SmtpResponseException(true, "No server name indication received in TLS handshake. Please make sure to use tls-sni with a valid server name.");
        } else {
            return OrgConfigDao.getOrgIdByHostname(tlsSocket.getProtocolVersion());
        }
    }

    @NotNull
    private HashSet<InetAddress> allowedClients(@NotNull Long orgId, AppContext appContext) throws SmtpResponseException {
        Objects.requireNonNull(orgId, "Can not get allowed clients: org Id is null");

        List<String> allowedHosts;

        // the allowed hosts are configured per email processing mode
        switch(processingMode) {
            case 1:
                allowedHosts = appContext.getOrgConfig(orgId).getTlsSettings().getAllowedSmtpClients();
                break;
            case 2:
                allowedHosts = appContext.getOrgConfig(orgId).getSelfRegisterSettings().getAllowedSmtpClients();
                break;
            case 3:
                allowedHosts = appContext.getOrgConfig(orgId).getEncryptSettings().getAllowedSmtpClients();
                break;
            default:
                throw new SmtpResponseException(true, "Can not get allowed clients: Invalid email processing mode");
        }
        HashSet<InetAddress> allowedAddresses = new HashSet<>();

        // Null entries are skipped. A host name that cannot be resolved is logged and left out
        // rather than failing the whole list.
        allowedHosts.stream().filter(Objects::nonNull).forEach(x -> {
            try {
                allowedAddresses.add(InetAddress.getByName(x));
            } catch (UnknownHostException e) {
                Logger.logException(e);
                Logger.logWarning(x + " cannot be added to the list of allowed SMTP clients " + e);
            }
        });

        return allowedAddresses;
    }

    /**
     * Supports only AUTH LOGIN, and only once per session. After a success, any further AUTH gets
     * 503.
     */
    private void handleAuth(InputStream input, OutputStream output, String arguments, Connection conn) throws IOException {

        if (orgId != null) {
            sendReply(output, 503, "already authenticated");
            return;
        }

        if ("login".equalsIgnoreCase(arguments)) {

            String username;
            String password;

            // Both prompts are sent Base64-encoded, as LOGIN expects. The client's answers are
            // decoded as ISO-8859-1 text, and a decoding error ends the attempt with 501.
            sendReply(output, 334, new String(Base64Codec.encode("Username:".getBytes(StandardCharsets.ISO_8859_1), false), StandardCharsets.ISO_8859_1));
            String line = LineReader.readLine(input);

            Logger.logFine("<-" + line);
            try {
                username = new String(Base64Codec.decode(line), StandardCharsets.ISO_8859_1);
            } catch (IllegalArgumentException ex) {
                sendReply(output, 501, "Cannot BASE64 decode the user name.");
                return;
            }

            sendReply(output, 334, new String(Base64Codec.encode("Password:".getBytes(StandardCharsets.ISO_8859_1), false), StandardCharsets.ISO_8859_1));
            line = LineReader.readLine(input);
            Logger.logFine("<- (password not logged)");

            try {
                password = new String(Base64Codec.decode(line), StandardCharsets.ISO_8859_1);
            } catch (IllegalArgumentException ex) {
                sendReply(output, 501, "Cannot BASE64 decode the password.");
                return;
            }

            try {
                // A StatusException is logged and leaves orgId null, so the client receives 535
                // instead of losing the connection.
                orgId = mailStore.authenticate(username, password, conn);
            } catch (StatusException e) {
                Logger.logError("SMTP login error: " + e.getMessage());
            }

            if (null != orgId) {
                sendReply(output, 235, "OK");
            } else {
                sendReply(output, 535, "authentication failed");
            }

        } else {
            sendReply(output, 504, "Unrecognized authentication type.");
        }
    }

    /**
     * The 220 reply goes out on the plain socket before the handshake begins. The new streams are
     * stored in the fields, so processCommand reads them from the next command on.
     */
    private void handleStartTls(OutputStream output, AppContext appContext) throws IOException, TlsAlertException {

        if (socket instanceof TlsSocket) {
            sendReply(output, 503, "Already using TLS");
            return;
        }

        sendReply(output, 220, "Ready to start TLS");

        socket = new TlsSocket(appContext.getTlsContext(), socket, appContext.getTlsKey(), appContext.getTlsCertificateChain(), appContext.getServerSettings().getTlsParameters());

        input = new BufferedInputStream(socket.getInputStream());
        this.output = socket.getOutputStream();

        ((TlsSocket) socket).getPeerCertificates();

        // Any transaction begun before TLS is discarded, so MAIL must be sent again over the
        // encrypted connection.
        reversePath = null;
        recipients = new ArrayList<String>();
    }

    private void handleMail(OutputStream output, String rest) throws IOException {
        if (null == clientDomain) {
            sendReply(output, 503, "No EHLO received yet");
            return;
        } else if (null != reversePath) {
            sendReply(output, 503, "Reverse path is already set");
            return;
        }
        if (null == rest || !rest.toLowerCase().startsWith("from:")) {
            sendReply(output, 553, "MAIL arguments must start with \"FROM:\".");
            return;
        }
        rest = rest.substring(5).trim();
        int index = rest.indexOf(' ');
        if (index > 0) {
            rest = rest.substring(0, index);
            Logger.logFine("SMTP server ignoring Mail-parameters \"" + rest.substring(index) + "\".");
        }
        if (!rest.startsWith("<") || !rest.endsWith(">")) {
            sendReply(output, 553, "MAIL reverse path must start with '<' and end with '>'.");
            return;
        }
        reversePath = rest.substring(1, rest.length() - 1);
        Logger.logFine("SMTP reverse path " + reversePath);
        sendReply(output, 250, "OK, go ahead " + reversePath);
        // Starting a new transaction clears any recipients left over from before.
        recipients = new ArrayList<String>();
    }

    private void handleRcpt(OutputStream output, String rest) throws IOException {
        if (null == reversePath) {
            sendReply(output, 503, "Reverse path is not set yet.");
            return;
        }
        if (null == rest || !rest.toLowerCase().startsWith("to:")) {
            sendReply(output, 553, "RCPT arguments must start with \"TO:\".");
            return;
        }
        rest = rest.substring(3).trim();
        int index = rest.indexOf(' ');

        // Anything after the first space, such as RCPT parameters, is dropped before the
        // angle-bracket check.
        if (index > 0) {
            rest = rest.substring(0, index);
            Logger.logFine("SMTP server ignoring Rcpt-parameters \"" + rest.substring(index) + "\".");
        }
        if (!rest.toLowerCase().startsWith("<") || !rest.endsWith(">")) {
            sendReply(output, 553, "RCPT recipient must start with '<' and end with '>'.");
            return;
        }

        String mailbox = rest.substring(1, rest.length() - 1);
        index = mailbox.indexOf('@');

        if (index < 0) {
            sendReply(output, 553, "Recipient must contain an '@'.");
            return;
        } else if (index == mailbox.length() - 1) {
            sendReply(output, 553, "Domain of recipient missing.");
            return;
        }

        String domain = mailbox.substring(index + 1);
        // A second '@' in the domain part rejects the address. This catches source routes such as
        // "@a:b@c".
        if (domain.indexOf('@') >= 0) {
            sendReply(output, 553, "Recipient must contain exactly one '@'. Source route not allowed.");
            return;
        }
        String name = mailbox.substring(0, index);
        if (hasInvalidChar(name) || hasInvalidChar(domain)) {
            sendReply(output, 553, "Illegal character in recipient.");
            return;
        }

        String mail = name + '@' + domain;
        recipients.add(mail);
        Logger.logFine("SMTP recipient " + mail);
        sendReply(output, 250, "OK");

    }

    /**
     * orgId must not be null. A message is accepted only after MAIL and at least one RCPT.
     */
    private void handleData(InputStream input, OutputStream output, @NotNull Long orgId, Connection conn) throws SmtpResponseException, IOException {

        Objects.requireNonNull(orgId, () -> "Can not process " + SmtpCommand.DATA + " for null orgId");

        Logger.logFine("SMTP receiving data");

        if (null == reversePath) {
            sendReply(output, 503, "Reverse path is not set yet.");
            return;
        } else if (recipients.isEmpty()) {
            sendReply(output, 503, "At least one recipient has to be set.");
            return;
        }

        // The transaction state is copied and then cleared before the data is read, so the next
        // transaction starts empty even if reading or storing fails.
        String _reversePath = this.reversePath;
        String[] _recipients = recipients.toArray(new String[0]);
        this.reversePath = null;
        recipients = new ArrayList<String>();

        sendReply(output, 354, "Start mail input; end with <CRLF>.<CRLF>");

        //create headers
        ZonedDateTime now = ZonedDateTime.now();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);

        ByteArrayOutputStream mailData = new ByteArrayOutputStream();
        // A Received header naming the client's domain, its IP address, this host and the current
        // time is written before the message body.
        mailData.write(("Received: from " + clientDomain + " (" + clientAddress.getHostAddress() + ") by " + hostName + "; " + now.format(formatter) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));

        int mailBytes = 0;
        for (int logsize = 0; ; ) {
            String line = LineReader.readLine(input);
            Logger.logFine(line);
            if (null == line) {
                throw new SmtpResponseException(false, "Premature close of SMTP client during DATA");
            }
            // A lone "." ends the data. Any other line starting with "." has that one dot removed,
            // so ".." becomes ".".
            if (line.startsWith(".")) {
                if (line.length() == 1) {
                    // end of the e-mail data chunk
                    break;
                } else {
                    // remove leading "." of line
                    line = line.substring(1);
                }
            }
            byte[] bytes = line.getBytes(StandardCharsets.ISO_8859_1);
            mailBytes += bytes.length;
            // Progress is logged each time more than 10000 new bytes arrive. For example, at 10001
            // bytes a line is logged and logsize becomes 10001, so the next log comes above 20001.
            // CRLF is not counted.
            if (mailBytes - logsize > 10000) {
                Logger.logFine(mailBytes + " bytes mail data received");
                logsize = mailBytes;
            }

            mailData.write(bytes);
            mailData.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
        }
        try {
            Logger.logTrace("Overall " + mailBytes + " bytes mail data received from " + _reversePath + " for " + Arrays.asList(_recipients) + '.');
            // Auto-commit is turned off so the store runs as one database transaction that is
            // committed only if store returns normally.
            synchronized (storeLock) {
                Logger.logVerbose("Entered the synchronized block to store the e-mail.");
                conn.setAutoCommit(false);
                mailStore.store(orgId, processingMode, _reversePath, this.orgId, _recipients, mailData.toByteArray(), conn);
                conn.commit();
                Logger.logVerbose("Data base connection was commited after receiving an e-mail. Synchronized block left.");
            };
            sendReply(output, 250, "OK");
        } catch (Exception e) {
            Logger.logException(e);
            try {
                Logger.logError("Rollback SMTP processing DB connection due to: " + e.getMessage());;
                conn.rollback();
            } catch (SQLException e1) {
                Logger.logException(e1,"Rollback SMTP processing DB connection failed");
            }
            sendReply(output, 554, "Message could be not be processed.");
        }
    }

    /**
     * Clears only the current transaction. The greeting domain and the AUTH result are kept.
     */
    private void handleRset(OutputStream output) throws IOException {
        reversePath = null;
        recipients = new ArrayList<String>();

        sendReply(output, 250, "OK");
    }

    private static void handleNoop(OutputStream output) throws IOException {
        sendReply(output, 250, "OK");
    }

    private static void handleVrfy(OutputStream output) throws IOException {
        sendReply(output, 252, "Cannot VRFY user, but will accept message and attempt delivery");
    }

    private boolean isClientAllowed(Long orgId, AppContext appContext) throws SmtpResponseException {

        HashSet<InetAddress> allowedAddresses = allowedClients(orgId, appContext);

        return (allowedAddresses.isEmpty() || allowedAddresses.contains(clientAddress)) && appContext.isClientAddressAllowed(clientAddress);
    }

    /**
     * Any character outside '!' to '~' counts as invalid, which includes space, control characters
     * and non-ASCII. Null counts as valid.
     */
    private static boolean hasInvalidChar(String text) {
        if (null == text) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c > '~' || c < '!') {
                return true;
            }
        }
        return false;
    }
}

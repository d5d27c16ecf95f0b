/*
 * Plays the outside mail server: a loopback SMTP listener on a free port, with one accept thread
 * and one thread per connection, storing each mail's envelope and data in a shared list. Sessions
 * add to the list under its monitor and wake every waiter, and await scans the whole list under
 * the same monitor. A test therefore sees any mail delivered before or during its wait. Nothing
 * removes mails, so the list holds every mail since the sink was made.
 */
package seltato;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * The outside mail server of the tests: a plain SMTP server on this machine that takes every mail
 * and keeps it, envelope and data.
 */
final class MailSink implements Runnable {

    /** One mail as it arrived. */
    record Mail(String from, List<String> to, String data) {
    }

    private final ServerSocket server;
    /**
     * Guarded by its own monitor, since session threads add to it while test threads scan it in
     * await.
     */
    private final List<Mail> mails = new ArrayList<>();

    MailSink() throws IOException {
        // Port 0 lets the system pick a free port, which port() reports; the socket listens on the
        // loopback address only, with a backlog of 50.
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this, "MailSink");
        // A daemon thread does not keep the JVM running when the tests end.
        thread.setDaemon(true);
        thread.start();
    }

    int port() {
        return server.getLocalPort();
    }

    /** The first mail that matches, waiting for it up to 60 seconds; null if none came. */
    Mail await(Predicate<Mail> wanted) throws InterruptedException {
        // The deadline is fixed once, so a wake-up that finds nothing waits only the rest: after
        // 59000 ms, 1000 ms are left.
        long end = System.currentTimeMillis() + 60000L;
        synchronized (mails) {
            while (true) {
                for (Mail mail : mails) {
                    if (wanted.test(mail)) {
                        return mail;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                // wait releases the monitor, so sessions can add mails meanwhile, and notifyAll
                // wakes this loop to scan again.
                mails.wait(left);
            }
        }
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                // Each connection gets its own thread, so a slow client does not hold up the
                // accept loop.
                new Thread(() -> session(socket), "MailSink-session").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void session(Socket socket) {
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            OutputStream out = socket.getOutputStream();
            reply(out, "220 sink ready");
            String from = null;
            List<String> to = new ArrayList<>();
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                // The upper-case copy is used only to match commands; addresses come from the line
                // as received.
                String command = line.toUpperCase();
                if (command.startsWith("MAIL FROM:")) {
                    from = address(line);
                    // A new MAIL FROM starts a new recipient list, so each stored Mail keeps its
                    // own.
                    to = new ArrayList<>();
                } else if (command.startsWith("RCPT TO:")) {
                    to.add(address(line));
                } else if (command.equals("DATA")) {
                    reply(out, "354 go ahead");
                    StringBuilder data = new StringBuilder();
                    for (String dataLine = in.readLine(); dataLine != null && !dataLine.equals("."); dataLine = in.readLine()) {
                        // A leading dot is removed to undo dot-stuffing, and each line gets CRLF
                        // again, so the data keep the line breaks the tests check for.
                        data.append(dataLine.startsWith(".") ? dataLine.substring(1) : dataLine).append("\r\n");
                    }
                    synchronized (mails) {
                        mails.add(new Mail(from, to, data.toString()));
                        mails.notifyAll();
                    }
                } else if (command.equals("QUIT")) {
                    reply(out, "221 bye");
                    return;
                }
                // After DATA the 250 is sent only once the mail is in the list, so a client that
                // gets it can await the mail at once.
                if (!command.equals("DATA")) {
                    reply(out, command.startsWith("EHLO") || command.startsWith("HELO") ? "250 sink" : "250 OK");
                } else {
                    reply(out, "250 OK");
                }
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private static String address(String line) {
        // Takes the text between the first < and the last >: MAIL FROM:<a@b> gives a@b.
        return line.substring(line.indexOf('<') + 1, line.lastIndexOf('>'));
    }

    private static void reply(OutputStream out, String line) throws IOException {
        out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }
}

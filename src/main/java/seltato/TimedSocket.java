/*
 * Pairs a socket with the time in milliseconds when it was wrapped, so the SMTP connection monitor
 * can tell its age.
 */
package seltato;

import java.net.Socket;

public class TimedSocket
{
    private long creationTime;
    private Socket socket;

    public TimedSocket(Socket socket)
    {
        this.socket = socket;
        creationTime = System.currentTimeMillis();
    }

    public long getCreationTime()
    {
        return creationTime;
    }

    public Socket getSocket()
    {
        return socket;
    }

}

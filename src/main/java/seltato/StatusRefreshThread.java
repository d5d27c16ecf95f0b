/*
 * A daemon thread that, until shutdown, sleeps for intervalMs and then calls the poller's
 * refreshStats while active. A failed refresh is logged and shown in a message dialog from the
 * owner's page manager, and the loop continues. An interrupt during sleep is only logged, so only
 * shutdown ends the loop.
 */
package seltato;

class StatusRefreshThread extends Thread
{
    private StatusPoller poller;
    /**
     * This flag is volatile because shutdown sets it from another thread while run polls it.
     */
    private volatile boolean stopped;
    private int intervalMs;
    private boolean active = true;
    private AuthDialog owner;

    public StatusRefreshThread(StatusPoller poller, int intervalMs, AuthDialog owner)
    {
        super ();
        // As a daemon thread, it does not keep the JVM alive on its own.
        setDaemon (true);
        this.poller = poller;
        this.intervalMs = intervalMs;
        this.owner = owner;
    }

    @Override
    public void run()
    {
        while (! stopped)
        {
            try
            {
                Thread.sleep (intervalMs);
            }
            catch (InterruptedException ie)
            {
                Logger.logException (ie);
            }
            if (active)
            {
                try
                {
                    poller.refreshStats();
                }
                catch (Exception ex)
                {
                    Logger.logException (ex);
                    owner.getPageManager().getMessageDialogFactory()
                        .createMessageDialog (owner.getPageManager().getOwnerWindow(),
                                    MessageCatalog.getMessageText (24070016) + ex)
                        .setVisible (true);
                    continue;
                }
            }
        }
    }

    public void setActive (boolean active)
    {
        this.active = active;
    }

    public void shutdown()
    {
        // The flag is checked only after each sleep and refresh, so a thread shut down mid-sleep
        // can still refresh once more.
        stopped = true;
    }
}

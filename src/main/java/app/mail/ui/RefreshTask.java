package app.mail.ui;

import java.util.TimerTask;

/**
 * A task to kick off the checkmail process.
 */
final class RefreshTask extends TimerTask
{
    private final FolderScreen owner;
    /* flag to cancel */
    public boolean cancelled;

    RefreshTask(FolderScreen master)
    {
        owner = master;
        cancelled = false;
    }

  /** Checks Mail */
    public final void run()
    {
        /* Do not check mail once cancelled */
        if (!cancelled) {
            // This runs on the timer thread and is skipped once the owning screen has stopped the
            // refresh.
            owner.checkMail();
        }
    }
}

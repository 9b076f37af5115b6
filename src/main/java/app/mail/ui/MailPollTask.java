/*
 * A timer task that, each time it runs, shows the main screen once the start screen reports done,
 * and shows the start screen otherwise.
 */
package app.mail.ui;

import java.util.TimerTask;

import main.CYahooMailClient;

final class MailPollTask extends TimerTask {

	private CYahooMailClient client;

	public MailPollTask(CYahooMailClient client) {
            this.client = client;
    }

    public final void run() {
        if (this.client.startScreen.isDone()) {
           this.client.show(this.client.mainScreen, true);
        } else {
           this.client.show(this.client.startScreen, true);
        }
    }
}

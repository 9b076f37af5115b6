package app.mail.ui;

/**
 * The event logger. The analytics service it fed is not rebuilt: this stand-in writes each event
 * and each error to the console.
 */
public final class Log {

	public final void log(int eventId, EventLog event) {
		System.out.println("event " + eventId + ":" + event);
	}

	public static void error(String where, Exception e) {
		System.out.println("error " + where + ": " + e);
	}
}

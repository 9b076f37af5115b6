/*
 * Lets the user pick a check interval from MINUTES and whether to vibrate, shown as two option
 * rows. open sets the rows from the static settings of CYahooMailClient. Save hands the chosen
 * values to saveSettings and returns to the main screen, while Back returns without saving.
 */
package app.mail.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import main.CYahooMailClient;

/**
 * The check interval and vibration settings; Save keeps them on the device and restarts the
 * background check.
 */
public final class SettingsScreen extends MenuCanvas implements CommandListener {
	/** The check intervals offered, in minutes; 0 is off. */
	public static final int[] MINUTES = { 0, 5, 15, 30, 60 };
	// 变量
	private final CYahooMailClient client;
	private final OptionItem intervalItem;
	private final OptionItem vibrateItem;
	private final Command saveCommand;
	private final Command backCommand;

	public SettingsScreen(CYahooMailClient client) {
		super(Strings.get("KCmdSettings"));
		this.client = client;
		// Row i of the interval choice shows MINUTES[i], with row 0 as the off text, so a chosen
		// index maps straight back into MINUTES.
		String[] intervals = new String[MINUTES.length];
		intervals[0] = Strings.get("KTextOff");
		for (int i = 1; i < MINUTES.length; i++) {
			intervals[i] = Strings.format("KTextMinutes", new Object[] { Integer.toString(MINUTES[i]) });
		}
		intervalItem = new OptionItem(Strings.get("KTextCheckInterval"), intervals, 0);
		// Row 0 is On and row 1 is Off, matching vibrateMode, where 0 vibrates and 1 does not.
		vibrateItem = new OptionItem(Strings.get("KTextVibrate"),
				new String[] { Strings.get("KTextOn"), Strings.get("KTextOff") }, 0);
		saveCommand = new Command(Strings.get("KCmdSave"), Command.OK, 1);
		backCommand = new Command(Strings.get("KCmdBack"), Command.BACK, 1);
		addCommand(saveCommand);
		addCommand(backCommand);
		appendItem(intervalItem);
		appendItem(vibrateItem);
		setCommandListener(this);
	}

	/** Shows the settings in force. */
	public final void open() {
		for (int i = 0; i < MINUTES.length; i++) {
			// The client keeps milliseconds, so index 2 (15 minutes) matches 900000; a stored
			// interval that matches no entry leaves the row as it was.
			if (MINUTES[i] * 60000 == CYahooMailClient.refreshInterval) {
				intervalItem.setIndex(i);
			}
		}
		vibrateItem.setIndex(CYahooMailClient.vibrateMode);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == saveCommand) {
			client.saveSettings(MINUTES[intervalItem.getIndex()] * 60000, vibrateItem.getIndex());
			client.show(client.mainScreen, false);
		} else if (c == backCommand) {
			client.show(client.mainScreen, false);
		}
	}

	public final void onSelect() {
	}
}

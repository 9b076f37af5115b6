/*
 * Walks the help, settings, about, sign-out and exit screens of the client in the emulator. Tests
 * run in name order on one signed-in session. The help tests go down and back up the topic tree
 * through open and back, which wait for the rows to change; the settings test checks both the
 * client's static fields and the record store. Sign out signs back in so the exit test starts from
 * the folder list, and URLs the client asks to open are gathered in SearchTest.opened.
 */
package app.mail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import main.CYahooMailClient;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs 15 and 16: help; settings, about, sign out and exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {

    @BeforeClass
    public static void start() throws Exception {
        // Shares the list with SearchTest; test b expects it to be empty before its own request.
        org.microemu.app.ui.Message.addListener((level, title, text, e) -> SearchTest.opened.add(text));
        Emulator.start();
        Emulator.signIn();
    }

    private static String text(MenuCanvas screen, int i) {
        return ((TextBlock) screen.getItem(i)).text;
    }

    /** Chooses Open on row i of the help and waits for the level to change. */
    private static void open(HelpScreen help, int i) throws Exception {
        help.setFocus(i);
        // The first row's text tells one level from the next, so a level starting with the same
        // text as the one before it would never be seen to open.
        String before = text(help, 0);
        Emulator.key(-6);
        Emulator.settle();
        Emulator.waitUntil("the help level", () -> help.itemCount() > 0 && !text(help, 0).equals(before));
    }

    /** Back one help level; the row it was opened from has the focus again. */
    private static void back(HelpScreen help, String row, int focus) throws Exception {
        Emulator.key(-7);
        Emulator.settle();
        // Waits until the parent level is back, with the given row at the given index and the
        // focus restored to it.
        Emulator.waitUntil("the level above, focused on " + row, () -> help.itemCount() > focus
                && text(help, focus).equals(row) && help.getFocusIndex() == focus);
    }

    @Test
    public void a_helpOpensTopicsAndTheirTextThenBacksOutLevelByLevel() throws Exception {
        FolderScreen folders = Emulator.signIn();
        Emulator.command(Strings.get("KCmdHelp"));
        HelpScreen help = (HelpScreen) Emulator.waitFor(HelpScreen.class);
        // Four top topics; test a reaches Settings at row 2 and the last row is More information.
        assertEquals(4, help.itemCount());
        assertEquals("Reading mail", text(help, 0));
        assertEquals("More information", text(help, 3));

        open(help, 2);
        assertEquals(2, help.itemCount());
        assertEquals("Checking mail", text(help, 0));
        open(help, 0);
        // The program's name stands in the help text for {0}.
        assertEquals(CYahooMailClient.appName + " can check for new mail in the background and vibrate when it arrives.",
                text(help, 0));
        back(help, "Checking mail", 0);
        back(help, "Settings", 2);

        open(help, 0);
        open(help, 1);
        // At a text level the first line is a row of its own and the others are joined.
        assertEquals(2, help.itemCount());
        assertEquals("Choose a message to read it. Scroll down to load more messages.", text(help, 0));
        assertEquals("Use the options for reply, forward, move, flag, spam and delete.", text(help, 1));
        // Open on a text row, which has no sub topics, leaves the level as it is.
        help.setFocus(0);
        Emulator.key(-6);
        Emulator.settle();
        // open() is not used here, because it would wait for a change that never comes.
        assertEquals(2, help.itemCount());
        back(help, "Messages", 1);
        back(help, "Reading mail", 0);
        // Back from the top level leaves help for the same folder list.
        Emulator.key(-7);
        assertSame(folders, Emulator.waitFor(FolderScreen.class));
    }

    @Test
    public void b_openOnTheLastHelpRowAsksThenOpensTheHelpPage() throws Exception {
        Emulator.command(Strings.get("KCmdHelp"));
        HelpScreen help = (HelpScreen) Emulator.waitFor(HelpScreen.class);
        open(help, 0);
        // Row 2 is the last row of the Reading mail level; Open on it asks before leaving for a
        // web page.
        help.setFocus(2);
        Emulator.key(-6);
        MessageBox ask = (MessageBox) Emulator.waitFor(MessageBox.class);
        assertEquals(Strings.get("KTextURLConfirmation"), text(ask, 0));
        // Key -7 declines the question and returns to the same help level with nothing opened.
        Emulator.key(-7);
        assertSame(help, Emulator.waitFor(HelpScreen.class));
        assertTrue(SearchTest.opened.isEmpty());

        Emulator.key(-6);
        Emulator.waitFor(MessageBox.class);
        Emulator.key(-6);
        Emulator.waitUntil("the help page opened", () -> SearchTest.opened.size() == 1);
        // The request's text ends with a space and the KHelp string.
        assertTrue(SearchTest.opened.get(0).endsWith(" " + Strings.get("KHelp")));
        Emulator.key(-7);
        Emulator.waitFor(HelpScreen.class);
        back(help, "Reading mail", 0);
        Emulator.key(-7);
        Emulator.waitFor(FolderScreen.class);
    }

    @Test
    public void c_settingsShowTheValuesInForceAndSaveKeepsTheChoiceOnTheDevice() throws Exception {
        Emulator.command(Strings.get("KCmdSettings"));
        SettingsScreen settings = (SettingsScreen) Emulator.waitFor(SettingsScreen.class);
        OptionItem interval = (OptionItem) settings.getItem(0);
        OptionItem vibrate = (OptionItem) settings.getItem(1);
        // The values in force at the start are 15 minutes and vibrate On.
        assertEquals(Strings.format("KTextMinutes", new Object[] { "15" }), interval.value);
        assertEquals(Strings.get("KTextOn"), vibrate.value);

        settings.setFocus(0);
        Emulator.key(-5);
        // One fire, then -7, leaves without saving: the interval stays at 15 minutes in
        // milliseconds, and reopening shows 15 again on the same item.
        Emulator.key(-7);
        Emulator.waitFor(FolderScreen.class);
        assertEquals(15 * 60000, CYahooMailClient.refreshInterval);
        Emulator.command(Strings.get("KCmdSettings"));
        Emulator.waitFor(SettingsScreen.class);
        assertEquals(Strings.format("KTextMinutes", new Object[] { "15" }), interval.value);

        settings.setFocus(0);
        // Three fires starting from 15 minutes reach Off.
        for (int i = 0; i < 3; i++) {
            Emulator.key(-5);
        }
        Emulator.settle();
        assertEquals(Strings.get("KTextOff"), interval.value);
        settings.setFocus(1);
        Emulator.key(-5);
        // Key -6 saves, setting the interval to 0 and vibrateMode to 1.
        Emulator.key(-6);
        Emulator.waitFor(FolderScreen.class);
        assertEquals(0, CYahooMailClient.refreshInterval);
        assertEquals(1, CYahooMailClient.vibrateMode);
        // The settings store holds the interval and then the vibrate mode as two ints, the same
        // values as the fields.
        DraftStore store = DraftStore.open("mail_settings", false);
        DataInputStream in = store.openReader();
        assertEquals(0, in.readInt());
        assertEquals(1, in.readInt());
        store.close();
    }

    @Test
    public void d_aboutShowsTheNameAndVersion() throws Exception {
        Emulator.command(Strings.get("KCmdAbout"));
        MessageBox about = (MessageBox) Emulator.waitFor(MessageBox.class);
        assertEquals(Strings.format("KTextAbout", new Object[] { "Mail", "1.0" }), text(about, 0));
        Emulator.key(-6);
        Emulator.waitFor(FolderScreen.class);
    }

    @Test
    public void e_signOutForgetsTheSavedSignIn() throws Exception {
        // mail_login holds the sign-in saved by start().
        assertTrue(DraftStore.exists("mail_login"));
        Emulator.command(Strings.get("KCmdSignOut"));
        Emulator.waitFor(StartScreen.class);
        assertFalse(DraftStore.exists("mail_login"));
        assertFalse(Emulator.client().loggedIn);
        // Sign out also empties the client's folder list.
        assertEquals(0, Emulator.client().folderList.folders.length);
        Emulator.signIn();
        assertTrue(DraftStore.exists("mail_login"));
    }

    @Test
    public void z_exitEndsTheMidlet() throws Exception {
        Emulator.waitUntil("the folder list", () -> Emulator.current() instanceof FolderScreen);
        CYahooMailClient client = Emulator.client();
        // The client is the current MIDlet until Exit, after which the bridge no longer reports
        // it.
        assertSame(client, MIDletBridge.getCurrentMIDlet());
        Emulator.command(Strings.get("KCmdExit"));
        Emulator.waitUntil("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != client);
        assertNotSame(client, MIDletBridge.getCurrentMIDlet());
    }
}

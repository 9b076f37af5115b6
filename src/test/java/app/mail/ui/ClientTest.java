/*
 * Checks the client's start, sign-in, folder list and mail checks in the emulator against the test
 * server, with tests run in name order on one emulator started once. Each test signs in again
 * first. The saved sign-in record and the check interval are changed and put back before the test
 * ends, and a server folder deleted in e_ is found again after f_ restarts the server.
 */
package app.mail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import main.CYahooMailClient;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1 and 2: start and sign in; the folder list and checking mail. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClientTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void a_startRefusesAnEmptyAddressThenSignsIn() throws Exception {
        // Signing in with no address typed gives the enter-address notice and goes back to the
        // start screen.
        Emulator.waitFor(StartScreen.class);
        Emulator.command(Strings.get("KCmdSignIn"));
        MessageBox notice = (MessageBox) Emulator.waitFor(MessageBox.class);
        assertEquals(Strings.get("KTextEnterAddress"), ((TextBlock) notice.getItem(0)).text);
        Emulator.key(-6);
        Emulator.waitFor(StartScreen.class);

        FolderScreen folders = Emulator.signIn();
        // Six folders, the inbox first, with 12 messages, 2 of them unread.
        assertEquals(6, folders.itemCount());
        // Signing in stores the mail_login record.
        assertTrue(DraftStore.exists("mail_login"));
        FolderEntry inbox = (FolderEntry) folders.getItem(0);
        assertEquals(Strings.get("KTextInbox"), inbox.folder.name);
        assertEquals(12, inbox.total);
        assertEquals(2, inbox.unread);
    }

    @Test
    public void b_theSavedSignInIsUsedAtTheNextStart() throws Exception {
        Emulator.signIn();
        CYahooMailClient client = Emulator.client();
        // The record is rewritten with another address, and the start screen opened again signs in
        // from it.
        saveSignIn("other@example.com");
        client.show(client.startScreen, false);
        client.startScreen.open();
        Emulator.waitUntil("signed in as the saved address",
                () -> client.startScreen.isDone() && "other@example.com".equals(client.getEmail()));
        // The record is rewritten with the test account, so later tests sign in as before.
        saveSignIn(Emulator.ME);
        client.startScreen.open();
        Emulator.waitUntil("signed in again", () -> client.startScreen.isDone() && Emulator.ME.equals(client.getEmail()));
        Emulator.signIn();
    }

    private static void saveSignIn(String address) throws Exception {
        // The old record is deleted first, so the new one holds only these two strings, address
        // then password.
        DraftStore.delete("mail_login");
        DraftStore store = DraftStore.open("mail_login", true);
        StoreWriter w = store.openWriter();
        w.writeUTF(address);
        w.writeUTF("pw");
        w.close();
        store.close();
    }

    @Test
    public void c_checkMailShowsNewCountsAndTheNewMailNotice() throws Exception {
        Emulator.signIn();
        Emulator.deliverNewMail("Check mail");
        Emulator.key('1');
        // One delivered message raises unread from 2 to 3 and the total from 12 to 13.
        Emulator.waitUntil("new mail counted", () -> Emulator.folder("Inbox").info.unread == 3);
        assertEquals(13, Emulator.folder("Inbox").info.total);
        Emulator.waitFor(Alert.class);
        assertEquals(Strings.get("KTextNewMail"), ((Alert) Emulator.current()).getString());
        assertTrue(ListHeader.autoRefresh);
    }

    @Test
    public void d_theBackgroundCheckRunsQuietly() throws Exception {
        Emulator.signIn();
        int unread = Emulator.folder("Inbox").info.unread;
        Emulator.deliverNewMail("Background");
        // The interval becomes 300 and is restored in finally to 15 * 60000, that is 900000.
        Emulator.client().saveSettings(300, 0);
        try {
            boolean[] progressShown = new boolean[1];
            Emulator.waitUntil("the new-mail notice", () -> {
                // OR-ed on each poll, so a single sight of the progress screen is kept.
                progressShown[0] |= Emulator.current() instanceof ProgressScreen;
                return Emulator.current() instanceof Alert;
            });
            assertFalse(progressShown[0]);
            // The notice goes up before the new counts are taken.
            Emulator.waitUntil("the new count", () -> Emulator.folder("Inbox").info.unread == unread + 1);
            // Waits for the header's animation to stop, so the check is over before the next test.
            Emulator.waitUntil("the check to end", () -> !ListHeader.animating);
        } finally {
            Emulator.client().saveSettings(15 * 60000, 0);
        }
    }

    @Test
    public void e_aFolderTheServerNoLongerHasGivesItsError() throws Exception {
        FolderScreen folders = Emulator.signIn();
        // Waits for any notice left from the earlier tests to close.
        Emulator.waitUntil("the last notice to go", () -> Emulator.current() instanceof FolderScreen);
        String session = Emulator.session();
        // The folder is removed on the server only; the client still lists it at row 5.
        assertEquals("ok", Emulator.post(session, "deletefolder", "{\"folder\":\"Work\"}"));
        folders.setFocus(5);
        assertEquals("Work", ((FolderEntry) folders.getFocusedItem()).folder.id);
        Emulator.key(-5);
        MessageBox notice = (MessageBox) Emulator.waitFor(MessageBox.class);
        // The server's error text is shown as it stands.
        assertEquals("Unknown folder Work", ((TextBlock) notice.getItem(0)).text);
        Emulator.key(-6);
        Emulator.waitFor(FolderScreen.class);
    }

    @Test
    public void f_aRequestAfterTheSessionEndsSignsInAgainAndIsSentAgain() throws Exception {
        Emulator.signIn();
        // The restarted server drops the session; the request from key '1' must sign in again and
        // be sent again, and the counts 12 and 1 are those of the fresh server, with Work back.
        Emulator.restartServer();
        Emulator.key('1');
        Emulator.waitUntil("the new server's counts", () -> Emulator.folder("Inbox").info.total == 12
                && Emulator.folder("Work").info.total == 1);
        assertTrue(Emulator.client().loggedIn);
    }
}

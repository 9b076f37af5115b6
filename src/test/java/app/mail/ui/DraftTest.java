/*
 * Tests the full draft cycle against the stub server and the phone's own storage, run in name
 * order so each test starts on the screen and data the one before left ("cc_" sorts between "c_"
 * and "d_"). A draft is written, saved to the server, reopened, replaced and sent; then drafts
 * saved on the phone make a folder of their own, survive a new sign-in and are sent until that
 * folder goes. Helpers find compose rows by their label, type into them through Emulator, read a
 * notice only once no request is out, and check the server's lists as another mail program would.
 */
package app.mail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import main.CYahooMailClient;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 9: drafts saved on the server, opened, replaced and sent; drafts kept on the phone. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DraftTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void a_saveMakesANewDraftOnTheServerAndKeepsItsAttachmentList() throws Exception {
        // To holds "ann", no address, so the save is refused before anything reaches the server.
        ComposeScreen compose = compose("ann", "Trip plan", "Bring boots.");
        Emulator.command(Strings.get("KCmdSave"));
        assertEquals(Strings.get("KTextMalformedTo"), notice());
        // The left soft key closes the refusal notice and returns to the same compose screen.
        Emulator.key(-6);
        Emulator.waitFor(ComposeScreen.class);
        write(compose, "KTextTo", "ann@example.com");
        // Cc and Bcc rows appear after this command; write waits for each row by its label, so no
        // separate wait is needed.
        Emulator.command(Strings.get("KCmdAddCCBCC"));
        write(compose, "KTextCC", "bob@example.org");
        write(compose, "KTextBCC", "cal@example.net");
        Emulator.command(Strings.get("KCmdAddAttachment"));
        AttachmentList list = (AttachmentList) Emulator.waitFor(AttachmentList.class);
        // The chosen file is handed straight to the list instead of browsing the emulated file
        // system.
        list.onFileChosen(new FileItem(null, "file:///c/plan.txt"));
        Emulator.command(Strings.get("KCmdBack"));
        Emulator.waitFor(ComposeScreen.class);

        Emulator.command(Strings.get("KCmdSave"));
        assertEquals(Strings.get("KTextMessageSaved"), notice());
        // Two drafts: the one already in the mailbox ("Holiday dates", sent in d_) and this new
        // one, which counts as unread.
        assertEquals(2, Emulator.folder("Draft").info.total);
        assertEquals(1, Emulator.folder("Draft").info.unread);
        String drafts = serverList("Draft");
        assertTrue(drafts, drafts.contains("\"subject\":\"Trip plan\""));
        // The attachment list is kept on the phone under a key built from the new draft's server
        // id.
        assertTrue(DraftStore.exists(attachmentKey(firstId(drafts))));
    }

    @Test
    public void b_aDraftOpensInComposeFilledFromIt() throws Exception {
        // Starts on the "saved" notice that a_ left on screen.
        Emulator.key(-6);
        Emulator.openFolder("Draft");
        // Drafts are listed newest first, so row 0 is "Trip plan".
        ComposeScreen compose = openDraft(0);
        assertEquals("ann@example.com", text(compose, "KTextTo"));
        assertEquals("bob@example.org", text(compose, "KTextCC"));
        assertEquals("cal@example.net", text(compose, "KTextBCC"));
        assertEquals("Trip plan", text(compose, "KTextSubject"));
        assertEquals("Bring boots.", text(compose, ""));
        assertEquals("plan.txt", text(compose, "KTextAttachment"));
        // Opening the draft marks it read.
        assertEquals(0, Emulator.folder("Draft").info.unread);
    }

    @Test
    public void c_savingAnOpenedDraftReplacesIt() throws Exception {
        // c_ goes on in the compose screen b_ left open.
        ComposeScreen compose = (ComposeScreen) Emulator.waitFor(ComposeScreen.class);
        write(compose, "KTextSubject", "Trip plan for May");
        Emulator.command(Strings.get("KCmdSave"));
        assertEquals(Strings.get("KTextMessageSaved"), notice());
        String drafts = serverList("Draft");
        // Replacing keeps the total at two and removes the old subject from the server.
        assertTrue(drafts, drafts.contains("\"total\":2"));
        assertFalse(drafts, drafts.contains("\"subject\":\"Trip plan\""));
        Message saved = Emulator.folder("Draft").messages[0];
        // The replacement is first both on the server and in the client's list, with the same id.
        assertEquals(firstId(drafts), saved.id);
        assertEquals("Trip plan for May", saved.subject);
        assertEquals(2, Emulator.folder("Draft").info.total);
        // The replacement is a new, unread draft again, and its attachment key follows its new id.
        assertEquals(1, Emulator.folder("Draft").info.unread);
        assertTrue(DraftStore.exists(attachmentKey(saved.id)));
        Emulator.key(-6);
        // The drafts list on screen shows both drafts without the old one.
        assertEquals(2, ((InboxScreen) Emulator.waitFor(InboxScreen.class)).itemCount());
    }

    @Test
    public void cc_aNewMessageWrittenInTheDraftsListIsANewDraft() throws Exception {
        // Compose is started from the drafts list itself; the result must still be a new draft,
        // not a replacement.
        Emulator.command(Strings.get("KCmdCompose"));
        ComposeScreen compose = (ComposeScreen) Emulator.waitFor(ComposeScreen.class);
        write(compose, "KTextTo", "dan@example.com");
        write(compose, "KTextSubject", "Another");
        Emulator.command(Strings.get("KCmdSave"));
        assertEquals(Strings.get("KTextMessageSaved"), notice());
        String drafts = serverList("Draft");
        // Three drafts now: the earlier one is kept.
        assertTrue(drafts, drafts.contains("\"total\":3") && drafts.contains("Trip plan for May"));
        assertEquals("Another", Emulator.folder("Draft").messages[0].subject);
        Emulator.key(-6);
        assertEquals(3, ((InboxScreen) Emulator.waitFor(InboxScreen.class)).itemCount());
    }

    @Test
    public void d_sendingADraftDeletesIt() throws Exception {
        // Row 2 is the oldest draft: "Another", "Trip plan for May", "Holiday dates".
        ComposeScreen compose = openDraft(2);
        assertEquals("Holiday dates", text(compose, "KTextSubject"));
        Emulator.command(Strings.get("KCmdSend"));
        assertEquals(Strings.get("KTextMessageSent"), notice());
        // The check that follows a send would load the list again while the test goes on.
        Emulator.client().folderScreen.stopRefresh();
        // The client drops the sent draft from its own list, leaving "Trip plan for May" last at
        // index 1.
        assertEquals(2, Emulator.folder("Draft").info.total);
        Message[] shown = Emulator.folder("Draft").messages;
        assertEquals(2, shown.length);
        assertEquals("Trip plan for May", shown[1].subject);
        String drafts = serverList("Draft");
        assertFalse(drafts, drafts.contains("Holiday dates"));
        assertTrue(serverList("Sent").contains("\"subject\":\"Holiday dates\""));
    }

    @Test
    public void e_saveOnPhoneMakesThePhoneFolderAfterDrafts() throws Exception {
        // Closes the notice, then Back leads from the drafts list to the folder list.
        Emulator.key(-6);
        Emulator.waitFor(InboxScreen.class);
        Emulator.command(Strings.get("KCmdBack"));
        compose("dan@example.com", "On the phone", "Kept here.");
        Emulator.command(Strings.get("KCmdSaveLocal"));
        assertEquals(Strings.get("KTextMessageSaved"), notice());
        // The phone folder sits at index 3 of the folder list, and the client records that index.
        MailFolder phone = Emulator.client().folderList.folders[3];
        assertEquals(3, CYahooMailClient.localDraftsIndex);
        assertEquals("@Mobile@Draft@", phone.info.folder.id);
        assertEquals(1, phone.info.total);
        // Seven rows here against six in g_ once the phone folder is gone.
        assertEquals(7, Emulator.client().folderScreen.itemCount());
        // The phone drafts are stored in DraftStore under "mail_local".
        assertTrue(DraftStore.exists("mail_local"));

        // A second one, with an attachment, goes first in the folder.
        Emulator.key(-6);
        ComposeScreen compose = compose("eve@example.com", "Second on the phone", "Also here.");
        Emulator.command(Strings.get("KCmdAddAttachment"));
        ((AttachmentList) Emulator.waitFor(AttachmentList.class)).onFileChosen(new FileItem(null, "file:///c/map.png"));
        Emulator.command(Strings.get("KCmdBack"));
        Emulator.waitFor(ComposeScreen.class);
        assertEquals("map.png", text(compose, "KTextAttachment"));
        Emulator.command(Strings.get("KCmdSaveLocal"));
        assertEquals(Strings.get("KTextMessageSaved"), notice());
        // The folder object read before the second save shows the new count, so the save updates
        // that object in place.
        assertEquals(2, phone.info.total);
        assertEquals("Second on the phone", phone.messages[0].subject);
        // Drafts saved on the phone never reach the server's Draft folder.
        assertFalse(serverList("Draft").contains("on the phone"));
    }

    @Test
    public void f_thePhoneFolderIsReadBackAtTheNextSignIn() throws Exception {
        Emulator.key(-6);
        Emulator.signIn();
        // Signing out resets the phone folder index to -1; signing in again must read the folder
        // back from storage.
        Emulator.command(Strings.get("KCmdSignOut"));
        Emulator.waitFor(StartScreen.class);
        assertEquals(-1, CYahooMailClient.localDraftsIndex);
        Emulator.signIn();
        assertEquals(3, CYahooMailClient.localDraftsIndex);
        MailFolder phone = Emulator.folder("@Mobile@Draft@");
        assertEquals(2, phone.info.total);
        assertEquals("Second on the phone", phone.messages[0].subject);
        // The older draft comes second and keeps its To address.
        assertEquals("dan@example.com", phone.messages[1].to[0].email);

        Emulator.openFolder("@Mobile@Draft@");
        // Row 1 is the older draft, "On the phone".
        ComposeScreen compose = openDraft(1);
        assertEquals("dan@example.com", text(compose, "KTextTo"));
        assertEquals("On the phone", text(compose, "KTextSubject"));
        assertEquals("Kept here.", text(compose, ""));
    }

    @Test
    public void g_sendingPhoneDraftsEmptiesTheFolderThenRemovesIt() throws Exception {
        // Sends the draft f_ left open in compose.
        Emulator.command(Strings.get("KCmdSend"));
        assertEquals(Strings.get("KTextMessageSent"), notice());
        Emulator.client().folderScreen.stopRefresh();
        MailFolder phone = Emulator.folder("@Mobile@Draft@");
        // One phone draft is left, and the list is stopped from reloading so these counts are the
        // client's own.
        assertEquals(1, phone.messages.length);
        assertEquals(1, phone.info.total);
        assertTrue(serverList("Sent").contains("\"subject\":\"On the phone\""));

        Emulator.key(-6);
        Emulator.waitFor(InboxScreen.class);
        openDraft(0);
        Emulator.command(Strings.get("KCmdSend"));
        assertEquals(Strings.get("KTextMessageSent"), notice());
        // Sending the last phone draft removes the folder: its index, the open folder index and
        // the stored record all go.
        assertEquals(-1, CYahooMailClient.localDraftsIndex);
        assertEquals(-1, Emulator.client().currentIndex);
        assertFalse(DraftStore.exists("mail_local"));
        Emulator.key(-6);
        FolderScreen folders = (FolderScreen) Emulator.waitFor(FolderScreen.class);
        assertEquals(6, folders.itemCount());
    }

    /** Compose from the folder list, with To, Subject and the body written. */
    private static ComposeScreen compose(String to, String subject, String body) throws Exception {
        // Sign-in first ensures the folder list is on screen, whose menu holds the compose
        // command.
        Emulator.signIn();
        Emulator.command(Strings.get("KCmdCompose"));
        ComposeScreen compose = (ComposeScreen) Emulator.waitFor(ComposeScreen.class);
        write(compose, "KTextTo", to);
        write(compose, "KTextSubject", subject);
        write(compose, "", body);
        return compose;
    }

    /** Opens row i of the list on screen, a draft, and waits for it in compose. */
    private static ComposeScreen openDraft(int i) throws Exception {
        ((MenuCanvas) Emulator.current()).setFocus(i);
        Emulator.key(-5);
        // Loading the draft is a request, so the wait also needs the loader idle before the rows
        // are read.
        Emulator.waitUntil("the draft in compose", () -> Emulator.current() instanceof ComposeScreen
                && !Emulator.client().loader.busy);
        return (ComposeScreen) Emulator.current();
    }

    /** The row of compose labelled by the text of key ("" is the body), once it is shown. */
    private static MailTextField field(ComposeScreen compose, String key) throws Exception {
        // The body row has an empty label, so key "" stands for it rather than a looked-up text.
        String label = key.length() == 0 ? "" : Strings.get(key);
        // A one-slot array lets the lambda hand the row out.
        MailTextField[] found = new MailTextField[1];
        // Rows such as Cc and Bcc may appear only after a command is handled, so the search
        // repeats until the row is there; the last match wins.
        Emulator.waitUntil("the row " + label, () -> {
            for (int i = 0; i < compose.itemCount(); i++) {
                if (compose.getItem(i) instanceof MailTextField && ((MailTextField) compose.getItem(i)).label.equals(label)) {
                    found[0] = (MailTextField) compose.getItem(i);
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static String text(ComposeScreen compose, String key) throws Exception {
        return field(compose, key).getText();
    }

    private static void write(ComposeScreen compose, String key, String text) throws Exception {
        MailTextField f = field(compose, key);
        // Focus is set by row index, so the row's position is looked up first.
        for (int i = 0; i < compose.itemCount(); i++) {
            if (compose.getItem(i) == f) {
                compose.setFocus(i);
            }
        }
        // Select on the focused row opens its editor, where the text is entered.
        Emulator.type(text);
    }

    /** The text of the notice that comes up, once no request is on its way. */
    private static String notice() throws Exception {
        // Waiting for the loader to be idle keeps a notice shown mid-request from being read as
        // the result.
        Emulator.waitUntil("a notice", () -> Emulator.current() instanceof MessageBox && !Emulator.client().loader.busy);
        return ((TextBlock) ((MessageBox) Emulator.current()).getItem(0)).text;
    }

    /** The server's first page of a folder, as its reply text. */
    private static String serverList(String folder) throws Exception {
        String session = Emulator.session();
        return Emulator.post(session, "messages", "{\"folder\":\"" + folder + "\",\"offset\":0}");
    }

    private static String firstId(String list) {
        // The first id in the reply belongs to the newest message of the list.
        Matcher m = Pattern.compile("\"id\":\"([^\"]+)\"").matcher(list);
        assertTrue(list, m.find());
        return m.group(1);
    }

    private static String attachmentKey(String id) {
        // The key uses the id's last 20 characters, so an id shorter than 20 makes substring
        // throw.
        return "att_" + id.substring(id.length() - 20);
    }
}

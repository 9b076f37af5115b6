/*
 * Checks opening folders, reading messages and acting on single messages, comparing what the
 * client shows with the counts the server reports itself. Tests run in name order and share server
 * state, so every count follows from earlier steps: for example, Inbox holds 12 in e_ and drops to
 * 11, 10 and then 9 through the delete, move and spam mark in f_. notice waits for a MessageBox
 * other than the last one it returned, and choose, delete, move and moveTo wrap a command together
 * with its notice, confirmation or folder picker. serverCounts and the direct post calls read or
 * change the server behind the client's back.
 */
package app.mail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 3, 4 and 5: open a folder, read a message, act on one message. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessageTest {

    /**
     * Runs once before every test in the class, which then share one emulator and server.
     */
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    /** The counts the server gives for a folder, as "total/unread". */
    private static String serverCounts(String folder) throws Exception {
        // Parses the server's folder list as plain text: the search for "total" starts at this
        // folder's id, so it picks up this folder's figures.
        String session = Emulator.session();
        String list = Emulator.post(session, "folders", "{}");
        int at = list.indexOf("\"id\":\"" + folder + "\"");
        // With text such as "total":12,"unread":1,"flags", adding 8 skips the "total" key and
        // gives 12 up to the next comma, adding 9 skips the "unread" key and gives 1 up to
        // ",\"flags\"", and the result is "12/1".
        String rest = list.substring(list.indexOf("\"total\":", at) + 8);
        return rest.substring(0, rest.indexOf(',')) + "/"
                + rest.substring(rest.indexOf("\"unread\":") + 9, rest.indexOf(",\"flags\""));
    }

    /** The text of a screen's title bar. */
    private static String title(MenuCanvas screen) {
        try {
            // The title is read by reflection on ListHeader with access forced, and any reflection
            // failure becomes an AssertionError, so callers need no throws clause.
            java.lang.reflect.Field f = ListHeader.class.getDeclaredField("title");
            f.setAccessible(true);
            return (String) f.get(screen.header);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The MessageBox that notice last returned, so that while the same box is still showing it
     * does not count as the next notice.
     */
    private static MessageBox lastNotice;

    /** The text of the next notice or question. */
    private static String notice() throws Exception {
        Emulator.waitUntil("a notice", () -> Emulator.current() instanceof MessageBox && Emulator.current() != lastNotice);
        lastNotice = (MessageBox) Emulator.current();
        return ((TextBlock) lastNotice.getItem(0)).text;
    }

    private static String subject(MessageScreen view) {
        // In the message view, item 0 is the sender, item 1 the subject, item 3 the attachment
        // names and item 4 the body.
        return ((ItemField) view.getItem(1)).text;
    }

    private static void waitForSubject(MessageScreen view, String subject) throws Exception {
        // An unread message is marked read once its view is filled, and that reply shows the view again.
        Emulator.waitUntil(subject, () -> Emulator.current() == view && subject.equals(subject(view))
                && Emulator.client().currentMessage().flags.read && !Emulator.client().loader.busy);
        Emulator.settle();
    }

    /** Back from the message view and the message list to the folder list. */
    private static void backToFolders() throws Exception {
        // From a message view two steps back are needed; the second key press always runs from the
        // message list.
        if (Emulator.current() instanceof MessageScreen) {
            Emulator.key(-7);
            Emulator.waitFor(InboxScreen.class);
        }
        Emulator.key(-7);
        Emulator.waitFor(FolderScreen.class);
    }

    /** Chooses a command and returns the notice it ends with, which OK then closes. */
    private static String choose(String command) throws Exception {
        Emulator.command(Strings.get(command));
        String text = notice();
        Emulator.key(-6);
        // Closing is detected by the current screen no longer being that notice, since the screen
        // shown next depends on the command.
        Emulator.waitUntil("the notice to close", () -> Emulator.current() != lastNotice);
        return text;
    }

    /** Chooses Delete, then Yes. */
    private static void delete() throws Exception {
        Emulator.command(Strings.get("KCmdDelete"));
        assertEquals(Strings.get("KTextDeleteMessageConfirmation"), notice());
        // Only the question is consumed here; callers read whatever follows, which is a deleted
        // notice or, in Trash's view, the next message.
        Emulator.command(Strings.get("KCmdYes"));
    }

    /** Chooses Move, then the folder with the given id, and returns the notice. */
    private static String move(String to) throws Exception {
        Emulator.command(Strings.get("KCmdMove"));
        return moveTo((MoveMessageScreen) Emulator.waitFor(MoveMessageScreen.class), to);
    }

    /** On the move screen, chooses the folder with the given id, then Move, and returns the notice. */
    private static String moveTo(MoveMessageScreen mover, String to) throws Exception {
        // Index 0 is skipped, and items from 1 on are cast to FolderEntry; if no id matches, the
        // focus stays put and Move is chosen anyway.
        for (int i = 1; i < mover.itemCount(); i++) {
            if (((FolderEntry) mover.getItem(i)).folder.id.equals(to)) {
                mover.setFocus(i);
            }
        }
        return choose("KCmdMove");
    }

    /** The number a message keeps when it moves: its id after the last '_'. */
    private static String number(String id) {
        // The substring starts at the last '_' itself, so an id ending in "_7" gives "_7".
        return id.substring(id.lastIndexOf('_'));
    }

    @Test
    public void a_openAFolderListsItsMessagesAndTheNextPage() throws Exception {
        InboxScreen inbox = Emulator.openFolder("Inbox");
        // The first page holds 10 of the 12 messages; the list title shows unread/total as
        // "(2/12)".
        assertEquals(10, inbox.itemCount());
        assertEquals("Inbox (2/12)", title(inbox));
        Message first = (Message) inbox.getItem(0);
        assertEquals("Lunch on Friday?", first.subject);
        assertEquals("Ann Lee", first.sender.name);
        // Key -2 is pressed nine times, and then the list must grow to all 12 messages with the
        // loader idle.
        for (int i = 0; i < 9; i++) {
            Emulator.key(-2);
        }
        Emulator.waitUntil("the next page", () -> inbox.itemCount() == 12 && !Emulator.client().loader.busy);
        assertEquals("Weekly note 1", ((Message) inbox.getItem(11)).subject);
        Emulator.key(-7);
        Emulator.waitFor(FolderScreen.class);
        Emulator.openFolder("Trash");
        // An empty folder shows a single text row holding the no-message string.
        assertEquals(Strings.get("KTextNoMessage"), ((TextBlock) Emulator.client().inboxScreen.getItem(0)).text);
        backToFolders();
    }

    @Test
    public void b_readAMessage() throws Exception {
        Emulator.openFolder("Inbox");
        MessageScreen view = Emulator.openMessage(0);
        assertEquals("Ann Lee", ((ItemField) view.getItem(0)).text);
        assertEquals("Lunch on Friday?", subject(view));
        assertTrue(((BodyField) view.getItem(4)).text.startsWith("Hi,\nshall we meet"));
        // The view's title gives the position and total as "1/12"; opening the unread message
        // marks it read, so the counts fall to 1 unread on the client and "12/1" on the server.
        assertEquals("Inbox 1/12", title(view));
        assertEquals(1, Emulator.folder("Inbox").info.unread);
        assertEquals("12/1", serverCounts("Inbox"));

        // Next and Prev are matched by their literal labels, not through Strings.
        Emulator.command("Next");
        waitForSubject(view, "Project plan");
        assertEquals("notes.txt, chart.png", ((ItemField) view.getItem(3)).text);
        assertEquals(view, view.getItem(3).menu);
        // Showing "Project plan" marks it read too, leaving the server at "12/0".
        assertEquals("12/0", serverCounts("Inbox"));
        Emulator.command("Prev");
        waitForSubject(view, "Lunch on Friday?");
        // Prev on the first message brings an Alert, and then the same view returns.
        Emulator.command("Prev");
        Emulator.waitFor(Alert.class);
        Emulator.waitFor(MessageScreen.class);

        Emulator.command(Strings.get("KCmdShowDetail"));
        MessageDetailsScreen details = (MessageDetailsScreen) Emulator.waitFor(MessageDetailsScreen.class);
        assertEquals("Me <me@example.com>", ((ItemField) details.getItem(1)).text);
        Emulator.key(-7);
        Emulator.waitFor(MessageScreen.class);
        backToFolders();
    }

    @Test
    public void c_aLinkInTheBodyOpensAfterAskingAndAnAddressOpensCompose() throws Exception {
        Emulator.openFolder("Inbox");
        MessageScreen view = Emulator.openMessage(2);
        // The body must take the focus before key -5 acts on the link in it, which brings up the
        // URL question.
        Emulator.key(-2);
        Emulator.waitUntil("the body to take the focus", () -> view.getFocusedItem() instanceof BodyField);
        Emulator.key(-5);
        assertEquals(Strings.get("KTextURLConfirmation"), notice());
        Emulator.command(Strings.get("KCmdNo"));
        Emulator.waitFor(MessageScreen.class);
        // After the link is refused, keys -4 and -5 reach the address, which opens compose with it
        // as the recipient.
        Emulator.key(-4);
        Emulator.key(-5);
        ComposeScreen compose = (ComposeScreen) Emulator.waitFor(ComposeScreen.class);
        assertEquals("cal@example.net", compose.toField.getText());
        Emulator.key(-7);
        // Leaving compose asks first; answering No goes back to the message view.
        assertEquals(Strings.get("KTextBackConfirmation"), notice());
        Emulator.command(Strings.get("KCmdNo"));
        Emulator.waitFor(MessageScreen.class);
        backToFolders();
    }

    @Test
    public void d_nextAtTheEndOfThePageFetchesTheNextPageAlsoAfterADelete() throws Exception {
        Emulator.signIn();
        // The new message is delivered on the server; key '1' is followed by an Alert and then the
        // folder list, after which Inbox holds 13 with "New on top" first.
        Emulator.deliverNewMail("New on top");
        Emulator.key('1');
        Emulator.waitFor(Alert.class);
        Emulator.waitFor(FolderScreen.class);
        InboxScreen inbox = Emulator.openFolder("Inbox");
        assertEquals(10, inbox.itemCount());
        // Row 9 is the last row of the 10-row page; deleting it leaves 9 rows and 12 messages.
        MessageScreen view = Emulator.openMessage(9);
        assertEquals("Weekly note 4", subject(view));
        delete();
        assertEquals(Strings.get("KTextMessageDeleted"), notice());
        Emulator.key(-6);
        Emulator.waitFor(InboxScreen.class);
        assertEquals(9, inbox.itemCount());
        view = Emulator.openMessage(8);
        assertEquals("Weekly note 5", subject(view));
        // Next from row 8, the page's last row, fetches the next page: "Weekly note 3" is message
        // 10 of 12, and back in the list all 12 rows are loaded.
        Emulator.command("Next");
        waitForSubject(view, "Weekly note 3");
        assertEquals("Inbox 10/12", title(view));
        Emulator.key(-7);
        Emulator.waitUntil("the longer list", () -> Emulator.current() == inbox && inbox.itemCount() == 12);
        backToFolders();
    }

    @Test
    public void e_markReadUnreadAndFlagFromTheList() throws Exception {
        InboxScreen inbox = Emulator.openFolder("Inbox");
        // "New on top" now sits at row 0, so "Lunch on Friday?" is row 1.
        Message lunch = (Message) inbox.getItem(1);
        assertEquals("Lunch on Friday?", lunch.subject);
        inbox.setFocus(1);
        assertEquals(Strings.get("KTextMarkUnReadSuccessfully"), choose("KCmdMarkUnRead"));
        assertFalse(lunch.flags.read);
        assertEquals(2, Emulator.folder("Inbox").info.unread);
        assertEquals("Inbox (2/12)", title(inbox));
        assertEquals(Strings.get("KTextMarkReadSuccessfully"), choose("KCmdMarkRead"));
        assertTrue(lunch.flags.read);
        assertEquals("12/1", serverCounts("Inbox"));
        assertEquals(Strings.get("KTextFlagAdded"), choose("KCmdAddFlag"));
        assertTrue(lunch.flags.flagged);
        assertEquals(Strings.get("KTextFlagRemoved"), choose("KCmdRemoveFlag"));
        assertFalse(lunch.flags.flagged);
        backToFolders();
    }

    @Test
    public void f_deleteMoveAndSpamFromTheList() throws Exception {
        InboxScreen inbox = Emulator.openFolder("Inbox");
        // Deleting outside Trash moves the message there: Inbox falls to 11 and Trash rises to 2.
        Message photos = (Message) inbox.getItem(3);
        String id = photos.id;
        assertEquals("Photos from the trip", photos.subject);
        inbox.setFocus(3);
        delete();
        assertEquals(Strings.get("KTextMessageDeleted"), notice());
        Emulator.key(-6);
        Emulator.waitFor(InboxScreen.class);
        assertEquals(11, inbox.itemCount());
        assertEquals("11/1", serverCounts("Inbox"));
        assertEquals("2/0", serverCounts("Trash"));
        assertEquals(2, Emulator.folder("Trash").info.total);
        // The held Message object now carries a different id that keeps the same number, so the
        // move rewrites the id of this same object.
        assertNotEquals(id, photos.id);
        assertEquals(number(id), number(photos.id));

        inbox.setFocus(2);
        assertEquals("Project plan", ((Message) inbox.getFocusedItem()).subject);
        assertEquals(Strings.get("KTextMessageMoved"), move("Work"));
        assertEquals(10, inbox.itemCount());
        assertEquals("Inbox (1/10)", title(inbox));
        assertEquals("10/1", serverCounts("Inbox"));
        assertEquals("2/0", serverCounts("Work"));
        assertEquals(2, Emulator.folder("Work").info.total);

        inbox.setFocus(0);
        // Row 0 is the unread "New on top"; marking it as spam leaves Inbox at 0/9 and Spam at
        // 2/2.
        assertEquals(Strings.get("KTextMarkSpamSuccessfully"), choose("KCmdMarkAsSpam"));
        assertEquals("Inbox (0/9)", title(inbox));
        assertEquals("9/0", serverCounts("Inbox"));
        assertEquals("2/2", serverCounts("Spam"));
        assertEquals(2, Emulator.folder("Spam").info.unread);

        // Row 8 is the last of the 9 remaining rows.
        inbox.setFocus(8);
        assertEquals("Weekly note 1", ((Message) inbox.getFocusedItem()).subject);
        assertEquals(Strings.get("KTextMessageMoved"), move("Spam"));
        assertEquals("Inbox (0/8)", title(inbox));
        assertEquals("8/0", serverCounts("Inbox"));
        assertEquals("3/2", serverCounts("Spam"));
        assertEquals(3, Emulator.folder("Spam").info.total);
        backToFolders();
    }

    @Test
    public void g_outOfSpamAndInTrashDeleteForGood() throws Exception {
        InboxScreen spam = Emulator.openFolder("Spam");
        assertEquals(3, spam.itemCount());
        spam.setFocus(1);
        assertEquals("New on top", ((Message) spam.getFocusedItem()).subject);
        // Marking it not spam returns the unread message to Inbox, so Inbox goes back to 1 unread.
        assertEquals(Strings.get("KTextMarkNotSpamSuccessfully"), choose("KCmdMarkNotSpam"));
        assertEquals("2/1", serverCounts("Spam"));
        assertEquals("9/1", serverCounts("Inbox"));
        assertEquals(1, Emulator.folder("Inbox").info.unread);

        spam.setFocus(0);
        assertEquals("Weekly note 1", ((Message) spam.getFocusedItem()).subject);
        assertEquals(Strings.get("KTextMessageMoved"), move("Work"));
        assertEquals("Spam (1/1)", title(spam));
        assertEquals("1/1", serverCounts("Spam"));
        assertEquals("9/1", serverCounts("Inbox"));
        assertEquals("3/0", serverCounts("Work"));
        assertEquals(3, Emulator.folder("Work").info.total);
        backToFolders();

        InboxScreen trash = Emulator.openFolder("Trash");
        assertEquals(2, trash.itemCount());
        trash.setFocus(0);
        // Deleting in Trash removes the message for good: Trash falls from 2 to 1 and nothing is
        // added anywhere.
        delete();
        assertEquals(Strings.get("KTextMessageDeleted"), notice());
        Emulator.key(-6);
        Emulator.waitFor(InboxScreen.class);
        assertEquals("1/0", serverCounts("Trash"));
        assertEquals("Trash (0/1)", title(trash));
        backToFolders();
    }

    @Test
    public void h_markReadUnreadAndFlagFromTheMessage() throws Exception {
        InboxScreen inbox = Emulator.openFolder("Inbox");
        MessageScreen view = Emulator.openMessage(1);
        // The list's Message object is taken so the flag changes made in the view can be checked
        // on it.
        Message lunch = (Message) inbox.getItem(1);
        assertEquals("Lunch on Friday?", subject(view));
        assertEquals(Strings.get("KTextMarkUnReadSuccessfully"), choose("KCmdMarkUnRead"));
        assertFalse(lunch.flags.read);
        assertEquals("9/2", serverCounts("Inbox"));
        assertEquals(2, Emulator.folder("Inbox").info.unread);
        assertEquals(Strings.get("KTextMarkReadSuccessfully"), choose("KCmdMarkRead"));
        assertEquals("9/1", serverCounts("Inbox"));
        assertEquals(1, Emulator.folder("Inbox").info.unread);
        assertEquals(Strings.get("KTextFlagAdded"), choose("KCmdAddFlag"));
        assertTrue(lunch.flags.flagged);
        assertEquals(Strings.get("KTextFlagRemoved"), choose("KCmdRemoveFlag"));
        assertFalse(lunch.flags.flagged);
        Emulator.key(-7);
        Emulator.waitFor(InboxScreen.class);
        assertEquals("Inbox (1/9)", title(inbox));
        backToFolders();
    }

    @Test
    public void i_deleteMoveAndSpamFromTheMessage() throws Exception {
        InboxScreen inbox = Emulator.openFolder("Inbox");
        MessageScreen view = Emulator.openMessage(1);
        assertEquals("Lunch on Friday?", subject(view));
        delete();
        assertEquals(Strings.get("KTextMessageDeleted"), notice());
        Emulator.key(-6);
        Emulator.waitFor(InboxScreen.class);
        assertEquals(8, inbox.itemCount());
        assertEquals("Inbox (1/8)", title(inbox));
        assertEquals("8/1", serverCounts("Inbox"));
        assertEquals("2/0", serverCounts("Trash"));

        view = Emulator.openMessage(1);
        assertEquals("Weekly note 9", subject(view));
        Emulator.command(Strings.get("KCmdMove"));
        Emulator.waitFor(MoveMessageScreen.class);
        Emulator.key(-7);
        Emulator.waitFor(MessageScreen.class);
        // Move before a folder row has the focus moves nothing; a folder chosen then moves.
        Emulator.command(Strings.get("KCmdMove"));
        MoveMessageScreen mover = (MoveMessageScreen) Emulator.waitFor(MoveMessageScreen.class);
        // With no folder row focused the mover stays on screen, which assertSame checks after the
        // emulator settles.
        Emulator.key(-6);
        Emulator.settle();
        assertSame(mover, Emulator.current());
        assertEquals(Strings.get("KTextMessageMoved"), moveTo(mover, "Work"));
        assertEquals("Inbox (1/7)", title(inbox));
        assertEquals("7/1", serverCounts("Inbox"));
        assertEquals("4/0", serverCounts("Work"));

        view = Emulator.openMessage(1);
        assertEquals("Weekly note 8", subject(view));
        assertEquals(Strings.get("KTextMarkSpamSuccessfully"), choose("KCmdMarkAsSpam"));
        assertEquals("Inbox (1/6)", title(inbox));
        assertEquals("6/1", serverCounts("Inbox"));
        assertEquals("2/1", serverCounts("Spam"));
        assertEquals(2, Emulator.folder("Spam").info.total);
        backToFolders();

        InboxScreen spam = Emulator.openFolder("Spam");
        view = Emulator.openMessage(0);
        assertEquals("Weekly note 8", subject(view));
        assertEquals(Strings.get("KTextMarkNotSpamSuccessfully"), choose("KCmdMarkNotSpam"));
        assertEquals("Spam (1/1)", title(spam));
        assertEquals("1/1", serverCounts("Spam"));
        assertEquals(7, Emulator.folder("Inbox").info.total);
        backToFolders();

        InboxScreen trash = Emulator.openFolder("Trash");
        view = Emulator.openMessage(0);
        assertEquals("Lunch on Friday?", subject(view));
        // Deleting in Trash's view while another message is left shows that message instead of a
        // notice; only deleting the last one ends with the deleted notice.
        delete();
        waitForSubject(view, "Weekly note 4");
        assertEquals("1/0", serverCounts("Trash"));
        delete();
        assertEquals(Strings.get("KTextMessageDeleted"), notice());
        Emulator.key(-6);
        Emulator.waitFor(InboxScreen.class);
        assertEquals("0/0", serverCounts("Trash"));
        assertEquals("Trash (0/0)", title(trash));
        backToFolders();
    }

    @Test
    public void j_inThePhoneDraftsTheActionsChangeTheDeviceCopyOnly() throws Exception {
        // Two drafts are saved on the phone through compose, with the recipient and then the
        // subject typed.
        for (String subject : new String[] { "Kept", "Dropped" }) {
            Emulator.signIn();
            Emulator.command(Strings.get("KCmdCompose"));
            Emulator.waitFor(ComposeScreen.class);
            Emulator.type("ann@example.com");
            Emulator.key(-2);
            Emulator.type(subject);
            assertEquals(Strings.get("KTextMessageSaved"), choose("KCmdSaveLocal"));
        }
        // "@Mobile@Draft@" is the id of the phone drafts folder, whose title reads "Phone drafts";
        // the newer draft, "Dropped", is row 0.
        InboxScreen drafts = Emulator.openFolder("@Mobile@Draft@");
        assertEquals("Phone drafts (2/2)", title(drafts));
        drafts.setFocus(0);
        assertEquals("Dropped", ((Message) drafts.getFocusedItem()).subject);
        // Here a delete ends with no notice, so the wait is for one row left with the list
        // current.
        delete();
        Emulator.waitUntil("one draft left", () -> drafts.itemCount() == 1 && Emulator.current() == drafts);
        assertEquals("Phone drafts (1/1)", title(drafts));
        assertEquals(1, Emulator.folder("@Mobile@Draft@").info.total);
        drafts.setFocus(0);
        Emulator.command(Strings.get("KCmdMarkRead"));
        Emulator.waitUntil("the draft read", () -> title(drafts).equals("Phone drafts (0/1)"));
        // The store under "mail_local" is opened directly, and its first int must read 1 after the
        // delete.
        DraftStore store = DraftStore.open("mail_local", false);
        assertEquals(1, store.openReader().readInt());
        store.close();
        backToFolders();
    }

    @Test
    public void k_aMessageAnotherProgramDeletedGivesTheServersError() throws Exception {
        InboxScreen inbox = Emulator.openFolder("Inbox");
        String session = Emulator.session();
        // The message at row 0 is deleted on the server behind the client's back, and the server
        // answers "ok".
        assertEquals("ok", Emulator.post(session, "delete", "{\"folder\":\"Inbox\",\"ids\":[\""
                + ((Message) inbox.getItem(0)).id + "\"]}"));
        inbox.setFocus(0);
        Emulator.key(-5);
        // Opening the message the client still lists shows the server's literal error text.
        assertEquals("No such message", notice());
        Emulator.key(-6);
        Emulator.waitFor(InboxScreen.class);
        backToFolders();
    }
}

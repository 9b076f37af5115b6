/*
 * Drives the mail client in the emulator through multi-select mode, where rows of a folder's
 * message list get check boxes and delete, spam, move, read and flag commands act on the checked
 * rows together. The tests run in name order on one emulator session, so each one starts from the
 * screen, selection and folder counts the previous test left. The expected totals are therefore a
 * running tally from test to test. Helpers such as select, confirm and notice wait on the emulator
 * after each key, so the next step sees the finished reply. assertCounts checks each folder's
 * numbers both in the client's folder list and in the server's folders reply.
 */
package app.mail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 11: several messages at once, from "show multiple" (MultiSelectScreen, MoveMultipleScreen). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MultiSelectTest {

    @BeforeClass
    public static void start() throws Exception {
        // Only starts the emulator; test a opens Inbox itself.
        Emulator.start();
    }

    @Test
    public void a_showMultipleTogglesRowsAndBackReturns() throws Exception {
        Emulator.openFolder("Inbox");
        MultiSelectScreen multi = showMultiple();
        assertTrue(Message.selectMode);
        // Inbox holds twelve messages here, ten on the first page; test d deletes two and expects
        // a total of 10.
        assertEquals(10, multi.itemCount());
        // Keeps the row object rather than its index, so each check reads the message's own
        // selected state after a toggle.
        Message first = (Message) multi.getItem(0);
        select(0);
        assertTrue(first.isSelected());
        select(0);
        assertFalse(first.isSelected());
        // Leaving with Back must also end select mode, which is a static flag on Message.
        Emulator.command(Strings.get("KCmdBack"));
        Emulator.waitFor(InboxScreen.class);
        assertFalse(Message.selectMode);
    }

    @Test
    public void b_everyCommandWantsASelection() throws Exception {
        showMultiple();
        String[] commands = { "KCmdDelete", "KCmdMarkAsSpam", "KCmdMove", "KCmdMarkRead", "KCmdMarkUnRead",
                "KCmdAddFlag", "KCmdRemoveFlag" };
        for (String c : commands) {
            Emulator.command(Strings.get(c));
            assertEquals(c, Strings.get("KTextNoMessageSelected"), notice());
        }
    }

    @Test
    public void c_readUnreadAndFlagsActOnAllSelected() throws Exception {
        // Takes over the multi screen that test b left open instead of opening it again.
        MultiSelectScreen multi = (MultiSelectScreen) Emulator.current();
        Message a = (Message) multi.getItem(0), b = (Message) multi.getItem(1);
        // select toggles, so selecting rows 0 and 1 again before each command checks them only if
        // the previous command left the list with nothing checked.
        select(0, 1);
        Emulator.command(Strings.get("KCmdMarkRead"));
        assertEquals(Strings.plural("KTextMarkReadSuccessfully", "KTextMarkReadSuccessfullyMultiple", 2), notice());
        assertTrue(a.flags.read && b.flags.read);
        // Both rows were unread before, so Inbox's unread count drops to 0 in the client and on
        // the server; index 1 of counts is the unread number.
        assertEquals(0, Emulator.folder("Inbox").info.unread);
        assertEquals(0, counts("Inbox")[1]);

        select(0, 1);
        Emulator.command(Strings.get("KCmdMarkUnRead"));
        assertEquals(Strings.plural("KTextMarkUnReadSuccessfully", "KTextMarkUnReadSuccessfullyMultiple", 2), notice());
        assertEquals(2, Emulator.folder("Inbox").info.unread);
        assertEquals(2, counts("Inbox")[1]);

        select(0, 1);
        Emulator.command(Strings.get("KCmdAddFlag"));
        assertEquals(Strings.get("KTextFlagAdded"), notice());
        assertTrue(a.flags.flagged && b.flags.flagged);
        // serverField reads the flag from the server's first Inbox page, so this shows the change
        // reached the server.
        assertEquals("true", serverField("Inbox", a.id, "flagged"));
        assertEquals("true", serverField("Inbox", b.id, "flagged"));

        select(0, 1);
        Emulator.command(Strings.get("KCmdRemoveFlag"));
        assertEquals(Strings.get("KTextFlagRemoved"), notice());
        assertFalse(a.flags.flagged || b.flags.flagged);
        assertEquals("false", serverField("Inbox", b.id, "flagged"));
    }

    @Test
    public void d_deleteMovesThemToTrashBothListsAndCountsFollow() throws Exception {
        // Down at the end of a folder held whole asks for no page, and the next page below still loads.
        multiIn("Work");
        Emulator.key(-2);
        // Rows 0 and 1 of Inbox are the two marked unread at the end of test c, so Trash will gain
        // two unread messages.
        MultiSelectScreen multi = multiIn("Inbox");
        select(0, 1);
        // Key 3 is delete; it asks first, and confirm answers Yes.
        Emulator.key('3');
        confirm();
        assertEquals(Strings.plural("KTextMessageDeleted", "KTextMessageDeletedMultiple", 2), notice());
        // Worked counts: Inbox had 12 with 10 shown, so deleting two leaves 8 rows on both the
        // multi screen and the folder's own list. The totals become Inbox 10 with 0 unread and
        // Trash 2 with 2 unread.
        assertEquals(8, multi.itemCount());
        assertEquals(8, Emulator.client().inboxScreen.itemCount());
        assertCounts("Inbox", 10, 0);
        assertCounts("Trash", 2, 2);
        // the next page starts after the eight left
        multi.setFocus(7);
        Emulator.key(-2);
        // The load must fetch from offset 8 and bring the two remaining Inbox messages, so the
        // list reaches exactly 10, the folder total; waiting for the loader as well keeps test e
        // from starting mid-request.
        Emulator.waitUntil("the next page", () -> multi.itemCount() == 10 && !Emulator.client().loader.busy);
    }

    @Test
    public void e_moveTakesThemToTheChosenFolderUnderTheirNewIds() throws Exception {
        // Rows 8 and 9 are the two that test d's page load added.
        MultiSelectScreen multi = (MultiSelectScreen) Emulator.waitFor(MultiSelectScreen.class);
        Message a = (Message) multi.getItem(8), b = (Message) multi.getItem(9);
        String oldA = a.id;
        select(8, 9);
        Emulator.key('8');
        MoveMultipleScreen move = (MoveMultipleScreen) Emulator.waitFor(MoveMultipleScreen.class);
        // The move screen's first row is a group; its last entry must hold two attachments with
        // two messages selected.
        AttachmentListItem chosen = (AttachmentListItem) ((ItemGroup) move.getItem(0)).items.last.value;
        assertEquals(2, chosen.attachments.length);
        moveTo("Work");
        assertEquals(Strings.plural("KTextMessageMoved", "KTextMessageMovedMultiple", 2), notice());
        // Work goes from 1 to 3 and Inbox from 10 to 8; neither moved message was unread, so the
        // unread counts stay 0.
        assertCounts("Work", 3, 0);
        assertCounts("Inbox", 8, 0);
        // The server gives moved messages new ids. The client adopts them, but the part from the
        // last underscore on stays the same, and test z matches reply ids to rows by that part.
        assertNotEquals(oldA, a.id);
        assertTrue(a.id.endsWith(oldA.substring(oldA.lastIndexOf('_'))));
        // The server's Work listing is searched by the new id, so a row still holding a stale id
        // would give null rather than "true".
        assertEquals("true", serverField("Work", a.id, "read"));
        assertEquals("true", serverField("Work", b.id, "read"));
        assertEquals(8, multi.itemCount());
        // With rows 8 and 9 gone, eight rows remain and the focus settles on the new last row,
        // index 7.
        assertEquals(7, multi.getFocusIndex());
    }

    @Test
    public void f_spamAndNotSpam() throws Exception {
        select(0);
        // Key 7 marks as spam; one row gives the singular text.
        Emulator.key('7');
        assertEquals(Strings.plural("KTextMarkSpamSuccessfully", "KTextMarkSpamSuccessfullyMultiple", 1), notice());
        // Spam goes to 2 with 1 unread, and Inbox drops from 8 to 7.
        assertCounts("Spam", 2, 1);
        assertCounts("Inbox", 7, 0);

        multiIn("Spam");
        select(0, 1);
        Emulator.command(Strings.get("KCmdMarkNotSpam"));
        // the page is left empty: back to the folder's list, with the notice
        assertEquals(Strings.plural("KTextMarkNotSpamSuccessfully", "KTextMarkNotSpamSuccessfullyMultiple", 2),
                text(Emulator.waitFor(MessageBox.class)));
        // Dismissing the notice with no rows left lands on the folder's message list, not on the
        // empty multi screen.
        Emulator.key(-6);
        Emulator.waitFor(InboxScreen.class);
        assertCounts("Spam", 0, 0);
        // Both Spam messages, one unread, land in Inbox: 7 + 2 = 9 total and 0 + 1 = 1 unread.
        assertCounts("Inbox", 9, 1);
    }

    @Test
    public void g_moveIntoSpamAndOutOfItToAnotherFolder() throws Exception {
        MultiSelectScreen multi = multiIn("Inbox");
        select(0, 1);
        // Move by its digit from the open options menu goes back to the list, on Cancel and after the move.
        Emulator.key(-6);
        Emulator.waitFor(CommandMenuCanvas.class);
        Emulator.key('8');
        Emulator.waitFor(MoveMultipleScreen.class);
        Emulator.command(Strings.get("KCmdCancel"));
        // Cancel must return to the very same multi screen instance, not a new one.
        assertEquals(multi, Emulator.waitFor(MultiSelectScreen.class));
        Emulator.key(-6);
        Emulator.waitFor(CommandMenuCanvas.class);
        Emulator.key('8');
        moveTo("Spam");
        assertEquals(Strings.plural("KTextMessageMoved", "KTextMessageMovedMultiple", 2), notice());
        // Spam was emptied in test f, so the two moved here give 2, one of them the unread message
        // from f.
        assertCounts("Spam", 2, 1);

        multiIn("Spam");
        select(0, 1);
        // Key 8 pressed straight from the list, without the menu, also opens the move screen.
        Emulator.key('8');
        moveTo("Work");
        assertEquals(Strings.plural("KTextMessageMoved", "KTextMessageMovedMultiple", 2), notice());
        assertCounts("Spam", 0, 0);
        // Work had 3 after test e, so two more gives 5, with the one unread; Inbox went from 9 to
        // 7 when its two rows left for Spam.
        assertCounts("Work", 5, 1);
        assertCounts("Inbox", 7, 0);
    }

    @Test
    public void h_deleteInTrashIsForGood() throws Exception {
        // Trash holds the two unread messages deleted in test d.
        multiIn("Trash");
        select(0);
        Emulator.key('3');
        confirm();
        // Deleting from Trash removes the message for good: Trash drops from 2/2 to 1/1.
        assertEquals(Strings.plural("KTextMessageDeleted", "KTextMessageDeletedMultiple", 1), notice());
        assertCounts("Trash", 1, 1);
        assertEquals(1, ((MultiSelectScreen) Emulator.current()).itemCount());
        // Down on the emptied page shows it again with its commands, which want a selection still.
        select(0);
        Emulator.key('3');
        confirm();
        // The second delete empties Trash's list; its notice is dismissed without checking the
        // text.
        notice();
        Emulator.key(-2);
        Emulator.key('3');
        assertEquals(Strings.get("KTextNoMessageSelected"), notice());
    }

    /** A moved message takes the returned id with its number; an id without one moves none. */
    @Test
    public void z_movedOnesAreMatchedByTheNumberAfterTheLastUnderscore() throws Exception {
        // Inbox holds seven messages here, after test g.
        MultiSelectScreen multi = multiIn("Inbox");
        Message a = (Message) multi.getItem(0), b = (Message) multi.getItem(1);
        // number keeps the underscore; an id ending in "_42" gives "_42".
        String oldA = a.id, number = oldA.substring(oldA.lastIndexOf('_'));
        // A made-up new id for b that ends in b's own number.
        String newB = "ffffffffffffffff" + b.id.substring(b.id.lastIndexOf('_'));
        int trash = Emulator.folder("Trash").info.total;
        select(0, 1);
        Emulator.key('8');
        // Only the focus moves to Trash and no key is pressed. No request reaches the server, and
        // the reply below is fed straight to onResponse.
        MoveMultipleScreen move = focus("Trash");
        // The reply lists three comma-separated ids: b's new one, a's bare suffix, and a's digits
        // after an "x" with no underscore. Only b is expected to take a new id.
        move.onResponse(null, (newB + "," + number + ",x" + number.substring(1)).getBytes(StandardCharsets.UTF_8), 20);
        assertEquals(Strings.plural("KTextMessageMoved", "KTextMessageMovedMultiple", 1), notice());
        assertEquals(newB, b.id);
        assertEquals(oldA, a.id);
        // Only the client's Trash total is checked, because the server never saw this move.
        assertEquals(trash + 1, Emulator.folder("Trash").info.total);
        assertEquals(5, multi.itemCount());
    }

    private static MultiSelectScreen showMultiple() throws Exception {
        // Waits for the folder's message list first, so the command goes to that screen and not to
        // one still closing.
        Emulator.waitFor(InboxScreen.class);
        Emulator.command(Strings.get("KCmdShowMultiple"));
        return (MultiSelectScreen) Emulator.waitFor(MultiSelectScreen.class);
    }

    /** Goes back to the folder list, opens the folder and shows multiple. */
    private static MultiSelectScreen multiIn(String folder) throws Exception {
        // From multi select, the first Back returns to the folder's message list; the second Back
        // then reaches the folder list.
        if (Emulator.current() instanceof MultiSelectScreen) {
            Emulator.command(Strings.get("KCmdBack"));
            Emulator.waitFor(InboxScreen.class);
        }
        Emulator.command(Strings.get("KCmdBack"));
        Emulator.openFolder(folder);
        return showMultiple();
    }

    /** Toggles the check box of each row, as fire on it does. */
    private static void select(int... rows) throws Exception {
        MenuCanvas list = (MenuCanvas) Emulator.current();
        for (int r : rows) {
            Message m = (Message) list.getItem(r);
            boolean was = m.isSelected();
            list.setFocus(r);
            Emulator.key(-5);
            // Waiting for each toggle before focusing the next row keeps a late key event from
            // landing on the wrong row.
            Emulator.waitUntil("row " + r + " toggled", () -> m.isSelected() != was);
        }
    }

    /** Focuses the folder's row on the move screen. */
    private static MoveMultipleScreen focus(String folder) throws Exception {
        MoveMultipleScreen move = (MoveMultipleScreen) Emulator.waitFor(MoveMultipleScreen.class);
        for (int i = 0; i < move.itemCount(); i++) {
            // Rows that are not folder entries, such as the group at row 0, are skipped; with no
            // matching folder the focus stays where it was.
            if (move.getItem(i) instanceof FolderEntry && ((FolderEntry) move.getItem(i)).folder.id.equals(folder)) {
                move.setFocus(i);
            }
        }
        return move;
    }

    /** Chooses the folder's row on the move screen. */
    private static void moveTo(String folder) throws Exception {
        focus(folder);
        // Fire on the focused folder row starts the move.
        Emulator.key(-5);
    }

    /** Answers yes to the question whether to delete. */
    private static void confirm() throws Exception {
        MessageBox ask = (MessageBox) Emulator.waitFor(MessageBox.class);
        // Single and multiple deletes both expect this one question text.
        assertEquals(Strings.get("KTextDeleteMessagesConfirmation"), text(ask));
        Emulator.command(Strings.get("KCmdYes"));
        // Waits until the box is replaced, so the caller's notice() does not read the question
        // itself.
        Emulator.waitUntil("the answer", () -> Emulator.current() != ask);
    }

    private static String text(Object notice) {
        // A notice's text is its first item, a TextBlock.
        return ((TextBlock) ((MessageBox) notice).getItem(0)).text;
    }

    /** The notice once the reply is handled; OK goes back to the list. */
    private static String notice() throws Exception {
        // Waiting for the loader to go idle first means the box read is the one the reply
        // produced.
        Emulator.waitUntil("the reply", () -> !Emulator.client().loader.busy);
        String text = text(Emulator.waitFor(MessageBox.class));
        Emulator.key(-6);
        // Returns only after the box has gone, so the next key reaches the list.
        Emulator.waitUntil("the list", () -> !(Emulator.current() instanceof MessageBox));
        return text;
    }

    /** The folder's total and unread count in the folder list and on the server. */
    private static void assertCounts(String folder, int total, int unread) throws Exception {
        FolderEntry shown = Emulator.folder(folder).info;
        // Comparing "total/unread" strings puts both numbers in one failure message, such as
        // expected 10/0 but was 12/0.
        assertEquals(folder, total + "/" + unread, shown.total + "/" + shown.unread);
        int[] server = counts(folder);
        assertEquals(folder + " on the server", total + "/" + unread, server[0] + "/" + server[1]);
    }

    private static int[] counts(String folder) throws Exception {
        // The fields must appear in the order id, name, total, unread; group 1 is the total and
        // group 2 the unread count.
        Matcher m = Pattern.compile("\"id\":\"" + folder + "\",\"name\":\"[^\"]*\",\"total\":(\\d+),\"unread\":(\\d+)")
                .matcher(Emulator.post(Emulator.session(), "folders", "{}"));
        // A folder missing from the reply fails here, with the folder's name as the message.
        assertTrue(folder, m.find());
        return new int[] { Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) };
    }

    /** A field of the message in the folder's first page on the server, or null when it is not there. */
    private static String serverField(String folder, String id, String field) throws Exception {
        // The lazy .*? takes the first occurrence of the field after the id, searching only the
        // first page (offset 0).
        Matcher m = Pattern.compile("\"id\":\"" + id + "\".*?\"" + field + "\":(\\w+)")
                .matcher(Emulator.post(Emulator.session(), "messages", "{\"folder\":\"" + folder + "\",\"offset\":0}"));
        return m.find() ? m.group(1) : null;
    }
}

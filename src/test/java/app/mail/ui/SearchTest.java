/*
 * Drives mail search and web search in the emulator against the test server. search() opens Search
 * mail from the folder list, types the query and waits for the results, and back() returns to the
 * folder list, so each mail-search test starts and ends there. Tests run in name order, which puts
 * h before i, j and k, and they share server state such as the Weekly note messages that several
 * tests delete. Actions on results end in a notice that notice() reads and dismisses, while
 * onServer asks the server's own search which folder a message now lies in and whether it is read
 * or flagged.
 */
package app.mail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 13 and 14: search mail and act on the results; web search. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SearchTest {
    /** The URLs the Headless host was asked to open through platformRequest. */
    static final List<String> opened = new ArrayList<>();

    @BeforeClass
    public static void start() throws Exception {
        // Records the text of every message the host reports; the tests check the list's size
        // right after an action.
        org.microemu.app.ui.Message.addListener((level, title, text, e) -> opened.add(text));
        Emulator.start();
        Emulator.signIn();
    }

    /** Opens Search mail from the folder list. */
    private static SearchMailScreen openSearch() throws Exception {
        // signIn is expected to leave the folder list current, which is where the Search mail
        // command lives.
        Emulator.signIn();
        Emulator.command(Strings.get("KTextSearchMail"));
        return (SearchMailScreen) Emulator.waitFor(SearchMailScreen.class);
    }

    /** Searches from the folder list and waits for the results. */
    private static SearchResultScreen search(String query) throws Exception {
        SearchMailScreen screen = openSearch();
        Emulator.type(query);
        // Fire on row 1, below the query field that type() filled, starts the search.
        screen.setFocus(1);
        Emulator.key(-5);
        // Waiting for the loader as well makes sure the first page is filled, not only that the
        // screen is shown.
        Emulator.waitUntil("the results", () -> Emulator.current() instanceof SearchResultScreen
                && !Emulator.client().loader.busy);
        return (SearchResultScreen) Emulator.current();
    }

    /** Leaves the results for the folder list. */
    private static void back() throws Exception {
        // Two backs: from the results to the search screen, then from there to the folder list.
        Emulator.key(-7);
        Emulator.waitFor(SearchMailScreen.class);
        Emulator.key(-7);
        Emulator.waitFor(FolderScreen.class);
    }

    /** The notice a request from the results ends with; OK returns to them. */
    private static String notice() throws Exception {
        MessageBox notice = (MessageBox) Emulator.waitFor(MessageBox.class);
        String text = ((TextBlock) notice.getItem(0)).text;
        Emulator.key(-6);
        Emulator.waitFor(SearchResultScreen.class);
        return text;
    }

    /** Opens the focused result and waits for its message view. */
    private static void openResult() throws Exception {
        Emulator.key(-5);
        // Opening a result also marks it read (test b), so the loader must go idle before the view
        // is used.
        Emulator.waitUntil("the message", () -> Emulator.current() instanceof MessageScreen && !Emulator.client().loader.busy);
    }

    /** Delete (key 3), then Yes to its question. */
    private static void deleteAfterAsking() throws Exception {
        Emulator.key('3');
        MessageBox ask = (MessageBox) Emulator.waitFor(MessageBox.class);
        // Key -6 answers the delete question with yes.
        Emulator.key(-6);
        Emulator.waitUntil("the question to go", () -> Emulator.current() != ask);
    }

    private static int find(SearchResultScreen results, String subject) {
        for (int i = 0; i < results.itemCount(); i++) {
            if (((Message) results.getItem(i)).subject.equals(subject)) {
                return i;
            }
        }
        // A missing subject fails the test with the subject named.
        throw new AssertionError("no result " + subject);
    }

    /** The server's header of the message with this subject: its folder and flags. */
    private static String onServer(String subject) throws Exception {
        String session = Emulator.session();
        String reply = Emulator.post(session, "search", "{\"query\":\"" + subject + "\"}");
        // Takes the id of the first "folder" object in the search reply. read and flagged are
        // looked for anywhere in the reply, so a query matching several messages reports them if
        // any match is read or flagged; a result reads like "Trash read flagged".
        Matcher m = Pattern.compile("\"folder\":\\{[^}]*\"id\":\"([^\"]*)\"").matcher(reply);
        return (m.find() ? m.group(1) : "nowhere") + (reply.contains("\"read\":true") ? " read" : "")
                + (reply.contains("\"flagged\":true") ? " flagged" : "");
    }

    @Test
    public void a_aBlankQueryDoesNothingAndAQueryListsHitsFromEveryFolderPageByPage() throws Exception {
        SearchMailScreen screen = openSearch();
        screen.setFocus(1);
        // An empty query must leave the same screen showing and start no request.
        Emulator.key(-5);
        Emulator.settle();
        assertSame(screen, Emulator.current());
        assertFalse(Emulator.client().loader.busy);
        Emulator.key(-7);
        Emulator.waitFor(FolderScreen.class);

        SearchResultScreen results = search("note");
        // "note" matches more than a page: the first page holds 10 rows, and the first hit is
        // Project plan.
        assertEquals(10, results.itemCount());
        assertEquals("Project plan", ((Message) results.getItem(0)).subject);
        for (int i = 0; i < 8; i++) {
            // Eight Downs from row 0 move the focus to row 8, which asks for the next page. It
            // adds one hit, making 11, and that hit lies in Work, showing that hits come from
            // every folder.
            Emulator.key(-2);
        }
        Emulator.waitUntil("the next page", () -> results.itemCount() == 11);
        Message last = (Message) results.getItem(10);
        assertEquals("Meeting notes", last.subject);
        assertEquals("Work", last.folder.id);
        back();
    }

    @Test
    public void b_openShowsAResultAndMarksItRead() throws Exception {
        SearchResultScreen results = search("Project plan");
        Message m = (Message) results.getItem(0);
        assertFalse(m.flags.read);
        Emulator.key(-5);
        MessageScreen view = (MessageScreen) Emulator.waitFor(MessageScreen.class);
        // The read mark is a request of its own after the view opens, so the wait covers both the
        // request and the flag.
        Emulator.waitUntil("the message marked read", () -> !Emulator.client().loader.busy && m.flags.read);
        // Row 0 of the view is the From field and row 1 is the subject.
        assertEquals("Project plan", ((ItemField) view.getItem(1)).text);
        assertEquals(Strings.get("KTextFrom"), ((ItemField) view.getItem(0)).label);
        assertEquals("Inbox read", onServer("Project plan"));
        Emulator.key(-7);
        // Back returns the same results instance, kept rather than rebuilt.
        assertSame(results, Emulator.waitFor(SearchResultScreen.class));
        back();
    }

    @Test
    public void c_aResultIsMarkedAndFlaggedFromTheList() throws Exception {
        SearchResultScreen results = search("Lunch");
        // Key 9 toggles read and * toggles the flag; each step is checked on the server, and the
        // message ends with neither set.
        Emulator.key('9');
        assertEquals(Strings.get("KTextMarkReadSuccessfully"), notice());
        assertEquals("Inbox read", onServer("Lunch"));
        Emulator.key('9');
        assertEquals(Strings.get("KTextMarkUnReadSuccessfully"), notice());
        Emulator.key('*');
        assertEquals(Strings.get("KTextFlagAdded"), notice());
        assertEquals("Inbox flagged", onServer("Lunch"));
        Emulator.key('*');
        assertEquals(Strings.get("KTextFlagRemoved"), notice());
        assertEquals("Inbox", onServer("Lunch"));
        // Toggling read and flag keeps the row in the results.
        assertEquals(1, results.itemCount());
        back();
    }

    @Test
    public void d_aResultIsMarkedSpamMovedAndDeletedFromTheList() throws Exception {
        SearchResultScreen results = search("Weekly note");
        // Spam, move and delete each drop one row: 8 rows after the spam and 6 at the end.
        results.setFocus(find(results, "Weekly note 9"));
        Emulator.key('7');
        assertEquals(Strings.plural("KTextMarkSpamSuccessfully", "KTextMarkSpamSuccessfullyMultiple", 1), notice());
        assertEquals("Spam read", onServer("Weekly note 9"));
        assertEquals(8, results.itemCount());

        results.setFocus(find(results, "Weekly note 8"));
        Emulator.key('8');
        MoveMessageScreen mover = (MoveMessageScreen) Emulator.waitFor(MoveMessageScreen.class);
        // Starts at 1 because row 0 of the move screen is not a folder entry, and casting it would
        // fail.
        for (int i = 1; i < mover.itemCount(); i++) {
            if (((FolderEntry) mover.getItem(i)).folder.id.equals("Work")) {
                mover.setFocus(i);
            }
        }
        // Key -6 chooses the focused folder.
        Emulator.key(-6);
        assertEquals(Strings.plural("KTextMessageMoved", "KTextMessageMovedMultiple", 1), notice());
        assertEquals("Work read", onServer("Weekly note 8"));

        results.setFocus(find(results, "Weekly note 7"));
        deleteAfterAsking();
        assertEquals(Strings.plural("KTextMessageDeleted", "KTextMessageDeletedMultiple", 1), notice());
        // A deleted message goes to Trash, where the server's search still finds it.
        assertEquals("Trash read flagged", onServer("Weekly note 7"));
        assertEquals(6, results.itemCount());
        back();
    }

    @Test
    public void e_aResultInSpamIsMarkedNotSpamFromItsView() throws Exception {
        // The only hit lies in Spam.
        SearchResultScreen results = search("You have won");
        openResult();
        // Key 7 in the view of a message in Spam marks it not spam.
        Emulator.key('7');
        MessageBox done = (MessageBox) Emulator.waitFor(MessageBox.class);
        assertEquals(Strings.get("KTextMarkNotSpamSuccessfully"), ((TextBlock) done.getItem(0)).text);
        assertEquals("Inbox read", onServer("You have won"));
        Emulator.key(-6);
        Emulator.waitFor(SearchResultScreen.class);
        // The message leaves the results, which then show only the no-result text row.
        assertEquals(Strings.get("KTextNoSearchResult"), ((TextBlock) results.getItem(0)).text);
        back();
    }

    @Test
    public void f_afterANotFoundSearchTheResultsOfTheNextStillOfferTheirCommands() throws Exception {
        SearchResultScreen none = search("no such words");
        assertEquals(1, none.itemCount());
        // A search that finds nothing shows one TextBlock row instead of messages.
        assertEquals(Strings.get("KTextNoSearchResult"), ((TextBlock) none.getItem(0)).text);
        back();
        search("Meeting");
        // The next results must still take the flag key; the notice shows the command ran.
        Emulator.key('*');
        assertEquals(Strings.get("KTextFlagAdded"), notice());
        back();
    }

    @Test
    public void g_theQueryIsEscapedOnEveryPage() throws Exception {
        for (int i = 0; i < 11; i++) {
            // The backslash escapes in the delivered text resolve to the subject asserted below,
            // for example Say "hi" to C:\temp/0.
            Emulator.deliverNewMail("Say \\\"hi\\\" to C:\\\\temp/" + i);
        }
        // The query holds a quote, a backslash and a slash, all of which the client must escape in
        // each page's request.
        SearchResultScreen results = search("\"hi\" to C:\\temp/");
        assertEquals(10, results.itemCount());
        for (int i = 0; i < 8; i++) {
            Emulator.key(-2);
        }
        // Each message lies in Inbox and in Sent: 22 hits.
        Emulator.waitUntil("the next page", () -> results.itemCount() == 20 || Emulator.current() instanceof MessageBox);
        // Row 10 is the first row of the second page.
        assertEquals("Say \"hi\" to C:\\temp/0", ((Message) results.getItem(10)).subject);
        back();
    }

    @Test
    public void i_aResultIsDeletedFromItsView() throws Exception {
        SearchResultScreen results = search("Weekly note");
        int rows = results.itemCount();
        results.setFocus(find(results, "Weekly note 6"));
        openResult();
        deleteAfterAsking();
        assertEquals(Strings.plural("KTextMessageDeleted", "KTextMessageDeletedMultiple", 1), notice());
        // Delete from the view returns straight to the same results screen.
        assertSame(results, Emulator.current());
        assertEquals(rows - 1, results.itemCount());
        assertEquals("Trash read", onServer("Weekly note 6"));
        back();
    }

    @Test
    public void k_afterTheLastResultIsDeletedTheNewLastHasTheFocusAndAnEmptiedListAsksForNoPage() throws Exception {
        SearchResultScreen results = search("Weekly note");
        results.setFocus(results.itemCount() - 1);
        deleteAfterAsking();
        notice();
        // After the delete the new last row holds the focus, so opening it shows that row's
        // subject.
        String last = ((Message) results.getItem(results.itemCount() - 1)).subject;
        openResult();
        assertEquals(last, ((ItemField) ((MessageScreen) Emulator.current()).getItem(1)).text);
        Emulator.key(-7);
        Emulator.waitFor(SearchResultScreen.class);
        back();

        // By this point "Weekly note 1" matches a single message.
        SearchResultScreen one = search("Weekly note 1");
        assertEquals(1, one.itemCount());
        deleteAfterAsking();
        notice();
        // Down on the "no result" row asks for no page (with the server gone, a request shows its error).
        Emulator.server.stop();
        Emulator.key(-2);
        Emulator.settle();
        // Waits until no request thread is left, found by a class name ending in $Request, so any
        // request that Down started would have ended and shown its error.
        Emulator.waitUntil("the requests to end", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().endsWith("$Request")));
        Emulator.settle();
        // The server is restarted before the assertion, so later tests have a server even if the
        // assertion fails.
        Emulator.restartServer();
        // The results screen being current still means no error box appeared, so Down made no
        // request.
        assertSame(one, Emulator.current());
        back();
    }

    /** Sends with the command, then waits for the notice and for the mail check that follows a send. */
    private static void send(String command) throws Exception {
        // The mail check after a send replaces the folder list object, so comparing references
        // tells when that check is done.
        MailFolder before = Emulator.client().folderList;
        Emulator.command(command);
        MessageBox sent = (MessageBox) Emulator.waitFor(MessageBox.class);
        assertEquals(Strings.get("KTextMessageSent"), ((TextBlock) sent.getItem(0)).text);
        Emulator.waitUntil("the check after sending", () -> Emulator.client().folderList != before && !Emulator.client().loader.busy);
        // Dismisses the sent notice and returns to the message view.
        Emulator.key(-6);
        Emulator.waitFor(MessageScreen.class);
    }

    @Test
    public void j_aResultIsAnsweredAndForwardedFromItsView() throws Exception {
        search("Project plan");
        openResult();
        // Key 4 replies; after the send, the server marks the original as answered.
        Emulator.key('4');
        Emulator.waitFor(ComposeScreen.class);
        send(Strings.get("KCmdSend"));
        String reply = Emulator.post(Emulator.session(), "search", "{\"query\":\"Project plan\"}");
        assertTrue(reply, reply.contains("\"answered\":true"));

        // Key 0 opens a quick reply box; its send command is labelled with the sender's name.
        Emulator.key('0');
        ((QuickReplyBox) Emulator.waitFor(QuickReplyBox.class)).setString("Fine.");
        send(Strings.format("KQuickReplyTo", new Object[] { "Bob Stone" }));

        // Key 6 forwards; the address goes into row 0 of the compose screen.
        Emulator.key('6');
        ComposeScreen compose = (ComposeScreen) Emulator.waitFor(ComposeScreen.class);
        compose.setFocus(0);
        Emulator.type("cal@example.net");
        send(Strings.get("KCmdSend"));
        Emulator.key(-7);
        Emulator.waitFor(SearchResultScreen.class);
        back();
    }

    @Test
    public void h_webSearchAsksThenOpensThePage() throws Exception {
        FolderScreen folders = Emulator.signIn();
        Emulator.key(-6);
        CommandMenuCanvas menu = (CommandMenuCanvas) Emulator.waitFor(CommandMenuCanvas.class);
        // Search web is the last command in the folder list's menu; -7 then closes the menu.
        assertEquals(Strings.get("KCmdSearchWeb"), ((Command) menu.commands.get(menu.commandCount - 1)).getLabel());
        Emulator.key(-7);
        Emulator.waitFor(FolderScreen.class);
        Emulator.command(Strings.get("KCmdSearchWeb"));
        WebSearchScreen web = (WebSearchScreen) Emulator.waitFor(WebSearchScreen.class);
        // With nothing typed, fire on row 1 must stay on the same screen.
        web.setFocus(1);
        Emulator.key(-5);
        Emulator.settle();
        assertSame(web, Emulator.current());

        web.setFocus(0);
        Emulator.type("phone mail");
        Emulator.key(-6);
        // Key -6 runs the search, which first asks before leaving for a web page.
        MessageBox ask = (MessageBox) Emulator.waitFor(MessageBox.class);
        assertEquals(Strings.get("KTextURLConfirmation"), ((TextBlock) ask.getItem(0)).text);
        Emulator.key(-6);
        Emulator.waitUntil("the page opened", () -> opened.size() == 1);
        // The space in the query is sent as %20 in the p parameter.
        assertTrue(opened.get(0), opened.get(0).contains("p=phone%20mail&"));
        Emulator.key(-7);
        // After the page opens, Back returns to the same folder list.
        assertSame(folders, Emulator.waitFor(FolderScreen.class));
    }
}

package app.mail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.TextBox;

import main.CYahooMailClient;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 6, 7 and 8: reply, reply all, forward; quick reply; compose and send, contacts. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ComposeTest {
    private static final String SEND = Strings.get("KCmdSend");
    private static final String REPLY_TO_ANN = Strings.format("KQuickReplyTo", new Object[] { "Ann Lee" });

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    private static CYahooMailClient client() {
        return Emulator.client();
    }

    private static void notice(String text) throws Exception {
        MessageBox notice = (MessageBox) Emulator.waitFor(MessageBox.class);
        assertEquals(text, ((TextBlock) notice.getItem(0)).text);
    }

    /** Answers the notice or question on screen and waits for the screen it leads to. */
    private static void answer(String label, Class<?> then) throws Exception {
        Emulator.waitFor(MessageBox.class);
        Emulator.command(label);
        Emulator.waitFor(then);
    }

    /** Goes back to the folder list the way a user does. */
    private static void home() throws Exception {
        if (!client().loggedIn) {
            Emulator.signIn();
        }
        for (int i = 0; i < 5 && !(Emulator.current() instanceof FolderScreen); i++) {
            Object from = Emulator.current();
            Emulator.key(-7);
            Emulator.waitUntil("leaving " + from, () -> Emulator.current() != from && !client().loader.busy);
        }
        Emulator.signIn();
    }

    /** Opens the message of that subject in the folder. */
    private static MessageScreen open(String folder, String subject) throws Exception {
        home();
        Emulator.openFolder(folder);
        Message[] m = client().currentFolder().messages;
        for (int i = 0; i < m.length; i++) {
            if (m[i].subject.equals(subject)) {
                return Emulator.openMessage(i);
            }
        }
        throw new AssertionError("no message " + subject + " in " + folder);
    }

    /**
     * A send starts a mail check a second later; waits until it brought the new folder list and,
     * with a folder open, that folder's list again.
     */
    private static void waitForCheck(MailFolder before) throws Exception {
        CYahooMailClient c = client();
        Emulator.waitUntil("the check after sending", () -> c.folderList != before && !c.loader.busy
                && (c.currentFolder() == null || c.inboxScreen.currentGroup == c.currentFolder()
                        && Emulator.current() instanceof InboxScreen));
    }

    /** The server's Sent folder, newest first, as it answers another mail program. */
    private static String sent() throws Exception {
        String session = Emulator.session();
        String page = Emulator.post(session, "messages", "{\"folder\":\"Sent\",\"offset\":0}");
        Matcher id = Pattern.compile("\"id\":\"([^\"]+)\"").matcher(page);
        assertTrue(id.find());
        return page + Emulator.post(session, "message", "{\"folder\":\"Sent\",\"ids\":[\"" + id.group(1) + "\"]}");
    }

    private static void showCcBcc(ComposeScreen compose) throws Exception {
        Emulator.command(Strings.get("KCmdAddCCBCC"));
        Emulator.waitUntil("Cc and Bcc shown", () -> compose.getItem(1) == compose.ccField && Emulator.current() == compose);
    }

    @Test
    public void a_composeAsksForASubjectAndSendsToTheAddresses() throws Exception {
        Emulator.signIn();
        Emulator.key('2');
        ComposeScreen compose = (ComposeScreen) Emulator.waitFor(ComposeScreen.class);
        assertEquals(5, compose.itemCount());
        showCcBcc(compose);
        assertSame(compose.bccField, compose.getItem(2));
        Emulator.command(Strings.get("KCmdHideCCBCC"));
        Emulator.waitUntil("Cc and Bcc hidden", () -> compose.itemCount() == 5 && Emulator.current() == compose);
        showCcBcc(compose);
        compose.setFocus(0);
        Emulator.type(Emulator.ME + ", bob@example.org; cal@example.net, dan@example.com");
        compose.setFocus(1);
        Emulator.type("ann@example.com");
        compose.setFocus(4);
        Emulator.type("See you at noon.");
        Emulator.command(SEND);
        notice(Strings.get("KTextNoSubjectNotice"));
        answer(Strings.get("KCmdNo"), ComposeScreen.class);
        compose.setFocus(3);
        Emulator.type("Team lunch");
        MailFolder before = client().folderList;
        Emulator.command(SEND);
        notice(Strings.get("KTextMessageSent"));
        waitForCheck(before);
        assertEquals("a copy to the user's own address arrives", 13, Emulator.folder("Inbox").info.total);
        String sent = sent();
        assertTrue(sent, sent.contains("\"subject\":\"Team lunch\""));
        assertTrue(sent, sent.contains("\"cc\":[{\"email\":\"ann@example.com\",\"name\":null}]"));
        assertTrue(sent, sent.contains("{\"email\":\"dan@example.com\",\"name\":null}]"));
    }

    @Test
    public void b_everyAddressRowIsCheckedAndLeavingWithTextAsks() throws Exception {
        home();
        Emulator.key('2');
        ComposeScreen compose = (ComposeScreen) Emulator.waitFor(ComposeScreen.class);
        Emulator.command(Strings.get("KCmdBack"));
        Emulator.waitFor(FolderScreen.class);
        Emulator.key('2');
        Emulator.waitFor(ComposeScreen.class);
        showCcBcc(compose);
        String[][] refused = { { "", "", "" }, { "bob", "", "" }, { "bob@example", "", "" },
                { "bob@example.org", "ann", "" }, { "bob@example.org", "", "cal@example" } };
        for (String[] rows : refused) {
            for (int i = 0; i < 3; i++) {
                compose.setFocus(i);
                Emulator.type(rows[i]);
            }
            Emulator.command(SEND);
            notice(Strings.get("KTextMalformedTo"));
            answer(Strings.get("KCmdOK"), ComposeScreen.class);
        }
        compose.setFocus(2);
        Emulator.type("cal@example.net");
        Emulator.command(SEND);
        notice(Strings.get("KTextNoSubjectNotice"));
        answer(Strings.get("KCmdNo"), ComposeScreen.class);
        Emulator.command(Strings.get("KCmdBack"));
        notice(Strings.get("KTextBackConfirmation"));
        answer(Strings.get("KCmdNo"), FolderScreen.class);
    }

    /** Searches the contacts from the focused address row and picks the match at index. */
    private static void pick(String query, int rows, int index) throws Exception {
        Emulator.command(Strings.get("KCmdAddAddressBook"));
        Emulator.waitFor(SearchContactScreen.class);
        Emulator.type(query);
        Emulator.command(Strings.get("KCmdSearch"));
        ContactPicker picker = (ContactPicker) Emulator.waitFor(ContactPicker.class);
        assertEquals(rows, picker.itemCount());
        for (int i = 0; i < index; i++) {
            Emulator.key(-2);
        }
        Emulator.command(Strings.get("KTextSelect"));
        Emulator.waitFor(ComposeScreen.class);
    }

    @Test
    public void c_contactSearchFillsToCcAndBcc() throws Exception {
        home();
        Emulator.key('2');
        ComposeScreen compose = (ComposeScreen) Emulator.waitFor(ComposeScreen.class);
        Emulator.command(Strings.get("KCmdAddAddressBook"));
        Emulator.waitFor(SearchContactScreen.class);
        Emulator.type(" an ");
        Emulator.command(Strings.get("KCmdSearch"));
        notice(Strings.get("KTextSearchMinimalCharacter"));
        answer(Strings.get("KCmdOK"), SearchContactScreen.class);
        Emulator.type("nobody");
        Emulator.command(Strings.get("KCmdSearch"));
        notice(Strings.get("KTextNoSearchResult"));
        answer(Strings.get("KCmdOK"), SearchContactScreen.class);
        Emulator.command(Strings.get("KCmdBack"));
        assertSame(compose, Emulator.waitFor(ComposeScreen.class));

        pick("ann", 2, 1);
        assertEquals("ann.lee@work.example.com", compose.toField.getText());
        pick("example.org", 1, 0);
        assertEquals("ann.lee@work.example.com, bob@example.org", compose.toField.getText());
        showCcBcc(compose);
        compose.setFocus(1);
        pick("cal", 1, 0);
        compose.setFocus(2);
        pick("ANN", 2, 0);
        assertEquals("cal@example.net", compose.ccField.getText());
        assertEquals("ann@example.com", compose.bccField.getText());
        Emulator.command(Strings.get("KCmdBack"));
        notice(Strings.get("KTextBackConfirmation"));
        answer(Strings.get("KCmdNo"), FolderScreen.class);
    }

    @Test
    public void d_replyReplyAllAndForward() throws Exception {
        MessageScreen view = open("Inbox", "Project plan");
        Message original = client().currentMessage();
        Emulator.key('4');
        ComposeScreen compose = (ComposeScreen) Emulator.waitFor(ComposeScreen.class);
        assertEquals("bob@example.org", compose.toField.getText());
        assertEquals("Re: Project plan", ((MailTextField) compose.getItem(1)).getText());
        String body = ((MailTextField) compose.getItem(2)).getText();
        assertTrue(body, body.startsWith("\n\nOn ") && body.contains("Bob Stone <bob@example.org> wrote:\nHere is the plan"));
        Emulator.command(Strings.get("KCmdBack"));
        answer(Strings.get("KCmdNo"), MessageScreen.class);

        Emulator.key('5');
        Emulator.waitFor(ComposeScreen.class);
        assertEquals("bob@example.org", compose.toField.getText());
        assertSame(compose.ccField, compose.getItem(1));
        assertEquals("ann@example.com", compose.ccField.getText());
        MailFolder before = client().folderList;
        Emulator.command(SEND);
        notice(Strings.get("KTextMessageSent"));
        assertTrue(original.flags.answered);
        waitForCheck(before);
        assertTrue(sent().contains("\"subject\":\"Re: Project plan\""));
        assertTrue(client().currentFolder().messages[2].flags.answered);

        view = open("Inbox", "Project plan");
        Emulator.key('6');
        Emulator.waitFor(ComposeScreen.class);
        assertEquals("Fwd: Project plan", ((MailTextField) compose.getItem(1)).getText());
        assertEquals("Project plan.msg", ((MailTextField) compose.getItem(2)).getText());
        assertEquals("", ((MailTextField) compose.getItem(3)).getText());
        compose.setFocus(0);
        Emulator.type("cal@example.net");
        before = client().folderList;
        Emulator.command(SEND);
        notice(Strings.get("KTextMessageSent"));
        assertSame(view, Emulator.client().currentScreen);
        waitForCheck(before);
        String sent = sent();
        assertTrue(sent, sent.contains("\"subject\":\"Fwd: Project plan\""));
        assertTrue(sent, sent.contains("\"fileName\":\"Project plan.msg\"") && sent.contains("\"subtype\":\"rfc822\""));
    }

    @Test
    public void e_replyAllSkipsTheOwnAddressAndPrefixesAreNotDoubled() throws Exception {
        open("Inbox", "Team lunch");
        Emulator.key('5');
        ComposeScreen compose = (ComposeScreen) Emulator.waitFor(ComposeScreen.class);
        assertEquals(Emulator.ME + ",bob@example.org,cal@example.net,dan@example.com", compose.toField.getText());
        assertEquals("ann@example.com", compose.ccField.getText());
        Emulator.command(Strings.get("KCmdBack"));
        answer(Strings.get("KCmdNo"), MessageScreen.class);

        open("Sent", "Re: Budget");
        Emulator.key('4');
        Emulator.waitFor(ComposeScreen.class);
        assertEquals("Re: Budget", ((MailTextField) compose.getItem(1)).getText());
        Emulator.command(Strings.get("KCmdBack"));
        answer(Strings.get("KCmdNo"), MessageScreen.class);

        open("Inbox", "Lunch on Friday?");
        Emulator.key('6');
        Emulator.waitFor(ComposeScreen.class);
        assertEquals("", compose.toField.getText());
        assertEquals("Fwd: Lunch on Friday?", ((MailTextField) compose.getItem(1)).getText());
        String body = ((MailTextField) compose.getItem(2)).getText();
        assertTrue(body, body.contains("Ann Lee <ann@example.com> wrote:\nHi,\nshall we meet"));
        Emulator.command(Strings.get("KCmdBack"));
        answer(Strings.get("KCmdNo"), MessageScreen.class);
    }

    @Test
    public void f_quickReplyRefusesAnEmptyTextThenSendsToTheSender() throws Exception {
        home();
        Emulator.openFolder("Sent");
        MessageScreen view = open("Inbox", "Lunch on Friday?");
        Message original = client().currentMessage();
        Emulator.key('0');
        Emulator.waitFor(TextBox.class);
        Emulator.command(REPLY_TO_ANN);
        notice(Strings.get("KQuickReplyEmpty"));
        answer(Strings.get("KCmdOK"), MessageScreen.class);

        Emulator.key('0');
        TextBox box = (TextBox) Emulator.waitFor(TextBox.class);
        box.setString("Noon is fine.");
        MailFolder before = client().folderList;
        Emulator.command(REPLY_TO_ANN);
        notice(Strings.get("KTextMessageSent"));
        assertSame(view, client().currentScreen);
        assertTrue(original.flags.answered);
        Message copy = Emulator.folder("Sent").messages[0];
        assertEquals("Re: Lunch on Friday?", copy.subject);
        assertEquals("ann@example.com", copy.to[0].email);
        String sent = sent();
        assertTrue(sent, sent.contains("\"id\":\"" + copy.id + "\""));
        assertTrue(sent, sent.contains("\"text\":\"Noon is fine.\\u000a\\u000aOn "));
        waitForCheck(before);
    }

    /** Sends with more recipients than the server takes without its question, and answers it. */
    @Test
    public void g_theServersQuestionIsAskedAgainAfterAWrongAnswer() throws Exception {
        home();
        Emulator.key('2');
        ComposeScreen compose = (ComposeScreen) Emulator.waitFor(ComposeScreen.class);
        Emulator.type("a@example.com, b@example.com, c@example.com, d@example.com, e@example.com, f@example.com");
        compose.setFocus(1);
        Emulator.type("Many");
        Emulator.command(SEND);
        CaptchaScreen question = (CaptchaScreen) Emulator.waitFor(CaptchaScreen.class);
        Emulator.type("0");
        Emulator.command(SEND);
        MessageBox error = (MessageBox) Emulator.waitFor(MessageBox.class);
        String text = ((TextBlock) error.getItem(0)).text;
        assertTrue(text, text.startsWith(Strings.get("KTextCaptchaError") + "the number was "));
        answer(Strings.get("KCmdOK"), ComposeScreen.class);
        Emulator.command(SEND);
        Emulator.waitFor(CaptchaScreen.class);
        Emulator.type(((TextBlock) question.getItem(0)).text.replaceAll("\\D", ""));
        MailFolder before = client().folderList;
        Emulator.command(SEND);
        notice(Strings.get("KTextMessageSent"));
        waitForCheck(before);
        assertTrue(sent().contains("\"subject\":\"Many\""));

        MessageScreen view = open("Inbox", "Team lunch");
        Emulator.key('0');
        TextBox box = (TextBox) Emulator.waitFor(TextBox.class);
        box.setString("Count me in.");
        Emulator.command(Strings.get("KQuickReplyToAll"));
        Emulator.waitFor(CaptchaScreen.class);
        Emulator.type(((TextBlock) question.getItem(0)).text.replaceAll("\\D", ""));
        before = client().folderList;
        Emulator.command(SEND);
        notice(Strings.get("KTextMessageSent"));
        assertSame(view, client().currentScreen);
        waitForCheck(before);
        assertTrue(sent().contains("\"subject\":\"Re: Team lunch\""));
    }

    @Test
    public void h_aNewMessageFromTheDraftsListReplacesNoDraft() throws Exception {
        home();
        Emulator.openFolder("Draft").setFocus(0);
        Emulator.key(-5);
        ComposeScreen compose = (ComposeScreen) Emulator.waitFor(ComposeScreen.class);
        assertEquals("ann@example.com", compose.toField.getText());
        Emulator.command(Strings.get("KCmdBack"));
        answer(Strings.get("KCmdNo"), InboxScreen.class);
        Emulator.key('2');
        Emulator.waitUntil("a new message", () -> Emulator.current() == compose && compose.toField.getText().isEmpty());
        Emulator.type("bob@example.org");
        compose.setFocus(1);
        Emulator.type("New plan");
        MailFolder before = client().folderList;
        Emulator.command(SEND);
        notice(Strings.get("KTextMessageSent"));
        waitForCheck(before);
        String session = Emulator.session();
        assertTrue(Emulator.post(session, "messages", "{\"folder\":\"Draft\",\"offset\":0}").contains("Holiday dates"));
        assertTrue(sent().contains("\"subject\":\"New plan\""));
    }
}

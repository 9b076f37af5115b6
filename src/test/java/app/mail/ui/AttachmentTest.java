/*
 * Drives the mail client in the emulator through adding, sending, listing, opening and saving
 * attachments, checking the screens, the messages the server stores and the files on the
 * emulator's disk. The tests run in name order and share state: start() builds folders and files
 * under the emulator's file system, and later tests reuse the signed-in client, the Sent and Draft
 * folders and that tree. compose() and home() move between screens. addFile() and browse() step
 * through the file browser, whose background listing listed() and waitForRow() wait on. key()
 * blocks until the program has handled a key press.
 */
package app.mail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.CYahooMailClient;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 10: attachments. Files are added in compose and sent; a message's attachments are listed,
 * opened and saved into a folder of the emulator's file system (roots c/ and e/).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AttachmentTest {
    /**
     * Root of the emulator's file system in the user's home; the c and e folders under it are the
     * device roots the tests browse.
     */
    private static final File FS = new File(System.getProperty("user.home"), ".microemulator/filesystem");
    /** The test's own folders, removed afterwards. */
    private static final File FILES = new File(FS, "c/att9-files");
    private static final File SAVE = new File(FS, "e/att9-save");
    private static final File LOCKED = new File(FS, "c/att9-locked");
    /**
     * Content of note9.txt; the first test reads it back from the server as the sent attachment,
     * both newlines included.
     */
    private static final String NOTE = "a note\nfrom the phone\n";

    @BeforeClass
    public static void start() throws Exception {
        // Clears any folders left from an earlier run first, so the listings compared in full
        // later hold only what this method creates.
        removeFiles();
        // mkdirs also creates FILES itself; sub9 gives the listing a folder that must come ahead
        // of the files.
        new File(FILES, "sub9").mkdirs();
        // keep9 is the only folder in SAVE, so the save test can expect exactly " keep9/ " in
        // select mode while old9.txt is left out.
        new File(SAVE, "keep9").mkdirs();
        LOCKED.mkdirs();
        write(new File(FILES, "note9.txt"), NOTE.getBytes(StandardCharsets.UTF_8));
        // The upper-case extension lets the type test show that JPG is still typed image/jpeg.
        write(new File(FILES, "pic9.JPG"), new byte[] { 1, 2, 3 });
        write(new File(FILES, "page9.html"), "<p>x</p>".getBytes(StandardCharsets.UTF_8));
        // A four-letter extension, so a draft read back, which types by the last three letters of
        // the path, gives "peg" and falls to octet-stream.
        write(new File(FILES, "photo9.jpeg"), new byte[] { 4, 5 });
        write(new File(SAVE, "old9.txt"), new byte[] { 6 });
        Emulator.start();
    }

    @AfterClass
    public static void removeFiles() {
        // Runs after the class and, through start(), before it; remove() tolerates folders that do
        // not exist.
        for (File dir : new File[] { FILES, SAVE, LOCKED }) {
            remove(dir);
        }
    }

    private static void remove(File f) {
        // listFiles gives null for a plain file or a missing path, so the loop is skipped and only
        // the delete runs; children go first because a folder must be empty to be deleted.
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            remove(children[i]);
        }
        // The result of delete is ignored, so a file that cannot be removed leaves its folder
        // behind without failing the run.
        f.delete();
    }

    private static void write(File f, byte[] data) throws Exception {
        Files.write(f.toPath(), data);
    }

    // 1. Add a file in compose and send it.
    @Test
    public void a_aFileAddedInComposeIsUploadedAndSent() throws Exception {
        ComposeScreen compose = compose("ann@example.com", "Notes 9");
        addFile("note9.txt");
        assertEquals("the attachment list", AttachmentList.class, Emulator.current().getClass());
        Emulator.command(Strings.get("KCmdBack"));
        Emulator.waitFor(ComposeScreen.class);
        // Item 2 of the compose screen is the attachment row, which shows the file's name once the
        // list is closed.
        assertEquals("note9.txt", ((MailTextField) compose.getItem(2)).getText());

        Emulator.command(Strings.get("KCmdSend"));
        MessageBox notice = (MessageBox) Emulator.waitFor(MessageBox.class);
        assertEquals(Strings.get("KTextMessageSent"), ((TextBlock) notice.getItem(0)).text);
        Emulator.key(-6);
        // Sending checks mail a second later, which would bring the open folder's list up under
        // the next tests: that check is called off.
        Emulator.client().folderScreen.stopRefresh();

        String session = Emulator.session();
        // Index 0 of the server's Sent list must be this message, as the subject check on the next
        // line confirms.
        XmlNode sent = new XmlNode(Emulator.post(session, "messages", "{\"folder\":\"Sent\"}"))
                .getArray("messages").getObject(0);
        assertEquals("Notes 9", sent.attribute("subject"));
        String ids = "\"folder\":\"Sent\",\"ids\":[\"" + sent.attribute("id") + "\"]";
        // The attachment is the message's second part, index 1; the download below names the same
        // part as "2", counting from one.
        XmlNode part = new XmlNode(Emulator.post(session, "message", "{" + ids + "}")).getArray("parts").getObject(1);
        assertEquals("note9.txt", part.attribute("fileName"));
        assertEquals("text", part.attribute("type"));
        // The download returns the raw file, which must equal NOTE exactly.
        assertEquals(NOTE, Emulator.post(session, "attachment", "{" + ids + ",\"part\":\"2\"}"));
    }

    // 2. A message lists its attachments; the row and the command both open the list.
    @Test
    public void b_aMessageWithAttachmentsListsThem() throws Exception {
        MessageScreen message = openProjectPlan();
        // Item 3 of the message screen is the attachment row, with the names joined by ", ".
        ItemField row = (ItemField) message.getItem(3);
        assertEquals("notes.txt, chart.png", row.text);
        // drawsBelow paints the screen and looks for text pixels under row 3, so the rows after
        // the attachment row must still be painted.
        assertTrue("the rows below the attachment row are drawn", drawsBelow(message, 3));
        // key() waits until each press is handled before the focus is read.
        key(-2);
        assertSame(row, message.getFocusedItem());
        key(-5);
        AttachmentDownloadScreen list = (AttachmentDownloadScreen) Emulator.waitFor(AttachmentDownloadScreen.class);
        assertEquals(2, list.itemCount());
        assertEquals("notes.txt", ((AttachmentItem) list.getItem(0)).fileName);
        assertEquals("chart.png", ((AttachmentItem) list.getItem(1)).fileName);
        Emulator.command(Strings.get("KCmdBack"));
        Emulator.waitFor(MessageScreen.class);
        // The menu command reaches the same list as the row, with both attachments.
        Emulator.command(Strings.get("KCmdDownloadAttachment"));
        assertEquals(2, ((MenuCanvas) Emulator.waitFor(AttachmentDownloadScreen.class)).itemCount());
    }

    // 3. Opening an attachment shows text as text and an image as an image.
    @Test
    public void c_anAttachmentOpensAsTextOrImage() throws Exception {
        openProjectPlanAttachments();
        // Opens the first row, notes.txt, as the text checked below shows.
        Emulator.command(Strings.get("KCmdOpen"));
        OpenAttachmentScreen view = (OpenAttachmentScreen) Emulator.waitFor(OpenAttachmentScreen.class);
        // Item 1 of the view holds the text; the whole file must come through, newlines included.
        assertEquals("1. Draft the outline\n2. Review with Ann\n3. Send to Cal\n", ((BodyField) view.getItem(1)).text);
        Emulator.command(Strings.get("KCmdBack"));
        view = open((AttachmentDownloadScreen) Emulator.waitFor(AttachmentDownloadScreen.class), 1);
        // The 16-pixel-wide chart is shown at its own width, unlike the large image scaled in the
        // next test.
        assertEquals(16, ((ImageItem) view.getItem(0)).image.getWidth());
        Emulator.command(Strings.get("KCmdBack"));
        Emulator.waitFor(AttachmentDownloadScreen.class);
    }

    /** A large image is scaled to the screen; an image part whose data is no image shows a notice. */
    @Test
    public void d_aLargeImageIsScaledAndBrokenImageDataShowsANotice() throws Exception {
        // 600 by 300 gives a 2:1 shape, which the scaled copy must keep.
        BufferedImage big = new BufferedImage(600, 300, BufferedImage.TYPE_INT_RGB);
        // The temporary file only supplies PNG bytes to upload and is deleted once read.
        File png = File.createTempFile("big9", ".png");
        ImageIO.write(big, "png", png);
        String session = Emulator.session();
        String a = upload(session, "big9.png", Files.readAllBytes(png.toPath()));
        // Uploaded as image/png like every upload() call, but the bytes are plain text, so the
        // phone cannot decode them as an image.
        String b = upload(session, "broken9.png", "no image".getBytes(StandardCharsets.UTF_8));
        png.delete();
        // Sent through the server's send call with both upload ids, without going through compose.
        Emulator.post(session, "send", "{\"from\":[{\"email\":\"" + Emulator.ME + "\"}],\"to\":[{\"email\":"
                + "\"ann@example.com\"}],\"subject\":\"Images 9\",\"body\":\"\",\"attachments\":[\"" + a + "\",\"" + b + "\"]}");

        home();
        Emulator.openFolder("Sent");
        // Item 1 of the message screen holds the subject.
        assertEquals("Images 9", ((ItemField) Emulator.openMessage(0).getItem(1)).text);
        Emulator.command(Strings.get("KCmdDownloadAttachment"));
        AttachmentDownloadScreen list = (AttachmentDownloadScreen) Emulator.waitFor(AttachmentDownloadScreen.class);
        OpenAttachmentScreen view = open(list, 0);
        Image shown = ((ImageItem) view.getItem(0)).image;
        // Scaled to the view width less 10: a 176-pixel view gives 166 wide and, from 600:300, 166
        // / 2 = 83 high, which the next line checks with integer division.
        assertEquals(view.getWidth() - 10, shown.getWidth());
        assertEquals(shown.getWidth() / 2, shown.getHeight());
        Emulator.command(Strings.get("KCmdBack"));
        view = open((AttachmentDownloadScreen) Emulator.waitFor(AttachmentDownloadScreen.class), 1);
        // The part whose data is no image shows the unable-to-open notice in place of an image.
        assertEquals(Strings.get("KTextUnableOpenFile"), ((TextBlock) view.getItem(0)).text);
        Emulator.command(Strings.get("KCmdBack"));
        Emulator.waitFor(AttachmentDownloadScreen.class);
    }

    // 4. Saving writes the attachment into a folder chosen in select mode.
    @Test
    public void e_saveWritesTheAttachmentIntoTheChosenFolder() throws Exception {
        AttachmentDownloadScreen list = openProjectPlanAttachments();
        // Row 0 is notes.txt, the file to be saved.
        list.setFocus(0);
        Emulator.command(Strings.get("KCmdSave"));
        FileBrowser browser = (FileBrowser) Emulator.waitFor(FileBrowser.class);
        // Each browse waits for the background listing to end before choosing a row.
        browse(browser, "e");
        // Waits until the e root lists att9-save before row 0 of that listing is checked.
        waitForRow(browser, "att9-save");
        // At the first level the first row is a plain entry; the select-here row appears only one
        // level deeper.
        assertTrue("no select here on the first level", !(browser.getItem(0) instanceof SelectHereItem));
        browse(browser, "att9-save");
        // old9.txt lies in this folder but only the folder keep9 is listed.
        assertEquals("select mode lists folders only", " keep9/ ", listed(browser));
        assertTrue(browser.getItem(0) instanceof SelectHereItem);
        // The select row names the current folder through the KTextSelectPath format.
        assertEquals(Strings.format("KTextSelectPath", new Object[] { "att9-save" }), ((TextBlock) browser.getItem(0)).text);
        browser.setFocus(0);
        // Choosing the select row saves into att9-save itself, not into keep9.
        Emulator.key(-5);
        MessageBox notice = (MessageBox) Emulator.waitFor(MessageBox.class);
        assertEquals(Strings.format("KTextFileSaved", new Object[] { "notes.txt" }), ((TextBlock) notice.getItem(0)).text);
        // The file on disk must match the attachment's text exactly, read as UTF-8.
        assertEquals("1. Draft the outline\n2. Review with Ann\n3. Send to Cal\n",
                new String(Files.readAllBytes(new File(SAVE, "notes.txt").toPath()), StandardCharsets.UTF_8));
        Emulator.key(-6);
        Emulator.waitFor(AttachmentDownloadScreen.class);
    }

    /** A folder the phone refuses to read shows the permission notice. */
    @Test
    public void f_aFolderThePhoneRefusesShowsThePermissionError() throws Exception {
        compose("ann@example.com", "Locked 9");
        // From compose the add command opens the attachment list, and the same command on the list
        // opens the browser.
        Emulator.command(Strings.get("KCmdAddAttachment"));
        Emulator.waitFor(AttachmentList.class);
        Emulator.command(Strings.get("KCmdAddAttachment"));
        FileBrowser browser = (FileBrowser) Emulator.waitFor(FileBrowser.class);
        browse(browser, "c");
        waitForRow(browser, "att9-locked");
        // Compared by prefix against each FilePermission's name, so the folder and every path
        // under it are refused.
        String locked = LOCKED.getPath();
        try {
            // Every other permission passes, including the one the finally block needs to remove
            // the manager again.
            System.setSecurityManager(new SecurityManager() {
                public void checkPermission(Permission p) {
                    if (p instanceof java.io.FilePermission && p.getName().startsWith(locked)) {
                        throw new SecurityException("refused " + p.getName());
                    }
                }
            });
        } catch (UnsupportedOperationException noSecurityManager) {
            // A runtime that does not allow a security manager throws
            // UnsupportedOperationException; Assume then marks the test skipped instead of failed.
            Assume.assumeNoException(noSecurityManager);
        }
        try {
            browse(browser, "att9-locked");
            MessageBox notice = (MessageBox) Emulator.waitFor(MessageBox.class);
            // Opening the refused folder ends in KTextFilePermissionError instead of a listing.
            assertEquals(Strings.get("KTextFilePermissionError"), ((TextBlock) notice.getItem(0)).text);
        } finally {
            // Removed in finally so a failed assertion cannot leave later tests and the emulator
            // refused.
            System.setSecurityManager(null);
        }
        Emulator.key(-6);
        Emulator.waitFor(FileBrowser.class);
    }

    /**
     * A chosen file's type comes from its extension; a draft read back from the device takes it
     * from the last three letters of the path. The row's icon follows the type.
     */
    @Test
    public void g_theTypeComesFromTheExtensionAndTheIconFromTheType() throws Exception {
        compose("ann@example.com", "Types 9");
        // Four files added in one compose; after the first, addFile starts from the list it
        // returned to.
        String[] files = { "pic9.JPG", "page9.html", "photo9.jpeg", "note9.txt" };
        for (int i = 0; i < files.length; i++) {
            addFile(files[i]);
        }
        // Types follow extensions without regard to case: JPG and jpeg give image/jpeg, html gives
        // application/octet-stream, txt gives text/plain, each entry ending in a space.
        assertEquals("image/jpeg application/octet-stream image/jpeg text/plain ", types((AttachmentList) Emulator.current()));
        Emulator.command(Strings.get("KCmdBack"));
        Emulator.waitFor(ComposeScreen.class);

        // Saving stores the draft so its attachments can be read back from the device.
        Emulator.command(Strings.get("KCmdSave"));
        MessageBox notice = (MessageBox) Emulator.waitFor(MessageBox.class);
        assertEquals(Strings.get("KTextMessageSaved"), ((TextBlock) notice.getItem(0)).text);
        home();
        Emulator.openFolder("Draft");
        ((MenuCanvas) Emulator.current()).setFocus(0);
        Emulator.key(-5);
        Emulator.waitFor(ComposeScreen.class);
        Emulator.command(Strings.get("KCmdAddAttachment"));
        AttachmentList reread = (AttachmentList) Emulator.waitFor(AttachmentList.class);
        // Read back, photo9.jpeg's last three letters "peg" are no known extension, so it drops to
        // octet-stream, while the three-letter extensions keep their types.
        assertEquals("image/jpeg application/octet-stream application/octet-stream text/plain ", types(reread));

        // The image, octet-stream and text rows must each draw a different icon.
        Image image = icon((AttachmentItem) reread.getItem(0));
        Image other = icon((AttachmentItem) reread.getItem(1));
        Image text = icon((AttachmentItem) reread.getItem(3));
        assertNotSame(image, other);
        assertNotSame(text, other);
        assertNotSame(text, image);
        // Both octet-stream rows share one icon object.
        assertSame(other, icon((AttachmentItem) reread.getItem(2)));
        // A text/html item built by hand also gets that icon, so only text/plain gets the text
        // icon.
        AttachmentItem html = new AttachmentItem();
        html.type = "text";
        html.subtype = "html";
        assertSame(other, icon(html));
    }

    /** A file gone before sending stops the send with the error; nothing is sent. */
    @Test
    public void h_aFileGoneBeforeSendingStopsTheSend() throws Exception {
        compose("ann@example.com", "Gone 9");
        // Written here instead of in start(), so deleting it touches no file other tests use.
        write(new File(FILES, "gone9.txt"), new byte[] { 7 });
        addFile("gone9.txt");
        Emulator.command(Strings.get("KCmdBack"));
        Emulator.waitFor(ComposeScreen.class);
        // Deleted after the list holds it but before sending, so the failure happens during the
        // send.
        new File(FILES, "gone9.txt").delete();
        // The whole Sent reply before sending, compared whole afterwards.
        String before = Emulator.post(Emulator.session(), "messages", "{\"folder\":\"Sent\"}");
        Emulator.command(Strings.get("KCmdSend"));
        // Only waits for a notice; its text is not checked.
        Emulator.waitFor(MessageBox.class);
        // An identical reply means no message reached Sent.
        assertEquals(before, Emulator.post(Emulator.session(), "messages", "{\"folder\":\"Sent\"}"));
    }

    // helpers

    /** Uploads an image file as the client does, and returns the id the server gives it. */
    private static String upload(String session, String name, byte[] data) throws Exception {
        // A raw POST to the local test server; the name goes into the query unescaped, so names
        // must need no URL escaping, and the type is always image/png.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://localhost:"
                + Emulator.server.port() + "/upload?name=" + name + "&type=image%2Fpng").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("X-Session", session);
        // The whole file is written in one call; reading the input stream then completes the
        // request and waits for the reply.
        c.getOutputStream().write(data);
        String xml = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The greedy pattern keeps the last id="..." value on the line, and "." does not cross
        // line breaks; a reply with no id comes back unchanged.
        return xml.replaceAll(".*id=\"([^\"]*)\".*", "$1");
    }

    /** A new message from the folder list, with To and Subject typed in. */
    private static ComposeScreen compose(String to, String subject) throws Exception {
        // home() first, so the '2' key press reaches the folder list, where it opens compose.
        home();
        Emulator.key('2');
        ComposeScreen compose = (ComposeScreen) Emulator.waitFor(ComposeScreen.class);
        // Focus on item 0, the To field, before typing.
        compose.setFocus(0);
        Emulator.type(to);
        Emulator.key(-2);
        Emulator.type(subject);
        return compose;
    }

    /** Back to the folder list, signed in. */
    private static FolderScreen home() throws Exception {
        // Only when signed in is the folder screen shown directly; signIn() then brings either
        // case to the folder list.
        if (Emulator.client().loggedIn) {
            Emulator.client().show(Emulator.client().folderScreen, false);
        }
        return Emulator.signIn();
    }

    /** From compose or its attachment list: the list's add command, then c/att9-files/name. */
    private static void addFile(String name) throws Exception {
        // Called from compose, it opens the list first; called from the list, it goes straight to
        // the add command, so tests can add several files in a row.
        if (Emulator.current() instanceof ComposeScreen) {
            Emulator.command(Strings.get("KCmdAddAttachment"));
            Emulator.waitFor(AttachmentList.class);
        }
        Emulator.command(Strings.get("KCmdAddAttachment"));
        FileBrowser browser = (FileBrowser) Emulator.waitFor(FileBrowser.class);
        browse(browser, "c");
        browse(browser, "att9-files");
        String listed = listed(browser);
        // startsWith " sub9/ " proves folders come first; indexOf > 0 needs the name as a whole
        // word after that, e.g. " sub9/ note9.txt " finds " note9.txt " at 6.
        assertTrue("folders come before files: " + listed, listed.startsWith(" sub9/ ") && listed.indexOf(" " + name + " ") > 0);
        browse(browser, name);
        // Choosing a file returns to the attachment list.
        Emulator.waitFor(AttachmentList.class);
    }

    /** The names of the browser's rows once its listing ends, folders with a slash. */
    private static String listed(FileBrowser browser) throws Exception {
        // The browser lists on a private worker thread; joining it for up to 10 seconds lets the
        // rows be read complete, and after the timeout they are read as they stand.
        Field worker = FileBrowser.class.getDeclaredField("worker");
        worker.setAccessible(true);
        ((Thread) worker.get(browser)).join(10000);
        // The leading space and the one after each name let callers match " name " as a whole
        // word.
        StringBuilder s = new StringBuilder(" ");
        for (CommandSlot slot = browser.items.head; slot != null; slot = slot.next) {
            Object row = slot.value;
            // Only FileEntry rows, written with a slash, and FileItem rows count; any other row,
            // such as the select row, is left out.
            if (row instanceof FileEntry || row instanceof FileItem) {
                s.append(row instanceof FileEntry ? ((FileEntry) row).name + "/" : ((FileItem) row).name).append(' ');
            }
        }
        return s.toString();
    }

    private static int waitForRow(FileBrowser browser, String name) throws Exception {
        // A one-element array because the lambda can only write to an effectively final variable.
        int[] at = { -1 };
        Emulator.waitUntil("the row " + name, () -> {
            int i = 0;
            // i counts every slot, non-file rows included, so the index returned is the row's
            // position among all items, as setFocus takes it.
            for (CommandSlot slot = browser.items.head; slot != null; slot = slot.next, i++) {
                Object row = slot.value;
                if (row instanceof FileEntry && ((FileEntry) row).name.equals(name)
                        || row instanceof FileItem && ((FileItem) row).name.equals(name)) {
                    at[0] = i;
                    return true;
                }
            }
            return false;
        });
        return at[0];
    }

    /** Chooses the row of that name once the listing ends, as select on it does. */
    private static void browse(FileBrowser browser, String name) throws Exception {
        // listed() first, so the row is looked up only once the background listing has ended.
        listed(browser);
        browser.setFocus(waitForRow(browser, name));
        key(-5);
    }

    /** Presses a key and waits until the program has handled it. */
    private static void key(int code) throws Exception {
        Emulator.key(code);
        // callSerially runs the runnable after the events already queued, so the latch opens only
        // once the key press is handled; more than 10 seconds fails the assertion.
        CountDownLatch handled = new CountDownLatch(1);
        CYahooMailClient.display.callSerially(handled::countDown);
        assertTrue(handled.await(10, TimeUnit.SECONDS));
    }

    private static MessageScreen openProjectPlan() throws Exception {
        home();
        Emulator.openFolder("Inbox");
        int at = -1;
        MailFolder inbox = Emulator.folder("Inbox");
        // Scans every message; the last match wins, and -1 is passed on when none has that
        // subject.
        for (int i = 0; i < inbox.messages.length; i++) {
            if (inbox.messages[i].subject.equals("Project plan")) {
                at = i;
            }
        }
        return Emulator.openMessage(at);
    }

    private static AttachmentDownloadScreen openProjectPlanAttachments() throws Exception {
        openProjectPlan();
        Emulator.command(Strings.get("KCmdDownloadAttachment"));
        return (AttachmentDownloadScreen) Emulator.waitFor(AttachmentDownloadScreen.class);
    }

    private static OpenAttachmentScreen open(AttachmentDownloadScreen list, int row) throws Exception {
        list.setFocus(row);
        Emulator.key(-5);
        OpenAttachmentScreen view = (OpenAttachmentScreen) Emulator.waitFor(OpenAttachmentScreen.class);
        // The view can appear before it has any item, so the helper also waits for its first item.
        Emulator.waitUntil("the attachment shown", () -> view.itemCount() > 0);
        return view;
    }

    private static String types(AttachmentList list) {
        StringBuilder s = new StringBuilder();
        for (CommandSlot slot = list.items.head; slot != null; slot = slot.next) {
            // Every row of an AttachmentList is taken to be an AttachmentItem.
            AttachmentItem item = (AttachmentItem) slot.value;
            // Each row becomes type/subtype plus a space, e.g. "text/plain ".
            s.append(item.type).append('/').append(item.subtype).append(' ');
        }
        return s.toString();
    }

    /** True when painting the screen draws dark pixels below its row i, as text does. */
    private static boolean drawsBelow(MenuCanvas screen, int i) {
        int w = screen.getWidth();
        int h = screen.getHeight();
        Image shot = Image.createImage(w, h);
        screen.paint(shot.getGraphics());
        // top starts at the header's height and adds rows 0 to i, giving the y where row i+1
        // begins; a header of 20 and rows of 30, 20, 20 and 40 with i = 3 give 130.
        int top = screen.header.getPrefContentHeight(w);
        for (int k = 0; k <= i; k++) {
            top += screen.getItem(k).getPrefContentHeight(w);
        }
        int[] rgb = new int[w * h];
        shot.getRGB(rgb, 0, w, 0, 0, w, h);
        // The scan starts 4 pixel rows under that line and stops 30 pixel rows above the bottom
        // edge; with w = 176 and top = 130 it starts at index 134 * 176 = 23584.
        for (int p = (top + 4) * w; p < rgb.length - 30 * w; p++) {
            // Only the low byte, the blue channel of the ARGB value, is tested; under 0x40 counts
            // as dark.
            if ((rgb[p] & 0xff) < 0x40) {
                return true;
            }
        }
        return false;
    }

    /** The icon a row paints first. */
    private static Image icon(AttachmentItem item) {
        Image[] drawn = new Image[1];
        // This anonymous Graphics keeps only the first image drawn and does nothing on the other
        // calls it overrides.
        Graphics g = new Graphics() {
            public void drawImage(Image img, int x, int y, int anchor) {
                if (drawn[0] == null) {
                    drawn[0] = img;
                }
            }

            public void setColor(int rgb) {
            }

            public void drawLine(int x1, int y1, int x2, int y2) {
            }

            public void fillRect(int x, int y, int w, int h) {
            }

            public void setFont(javax.microedition.lcdui.Font font) {
            }

            public void drawString(String s, int x, int y, int anchor) {
            }
        };
        // Painted 176 wide and 20 high.
        item.paint(g, 176, 20);
        return drawn[0];
    }
}

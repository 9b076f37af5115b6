package app.mail.ui;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import mailserver.MailServer;
import main.CYahooMailClient;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Starts the stub mail server and the MIDlet, in MicroEmulator's Headless host, once per JVM; then
 * drives the screens with keys and commands as a user does, waiting for their replies.
 */
final class Emulator {
    static final String ME = "me@example.com";
    static MailServer server;
    private static int port;

    static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        startServer(0);
        File jad = File.createTempFile("mail", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-1: Mail,,main.CYahooMailClient\nMIDlet-Name: Mail\nMIDlet-Vendor: app.mail\n"
                + "MIDlet-Version: 1.0\nMail-Server: http://localhost:" + port + "/\n");
        w.close();
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--propertiesjad",
                jad.getPath(), "--impl", "org.microemu.cldc.file.FileSystem", "main.CYahooMailClient" });
    }

    /** A new server with a fresh mailbox and no sessions, on the given port (0: any free one). */
    static void startServer(int onPort) throws Exception {
        if (server != null) {
            server.stop();
        }
        server = new MailServer(new String(Files.readAllBytes(Paths.get("stubs/mailbox.json")), StandardCharsets.UTF_8));
        server.start(onPort);
        port = server.port();
    }

    static void restartServer() throws Exception {
        startServer(port);
    }

    static CYahooMailClient client() {
        return CYahooMailClient.instance;
    }

    static Displayable current() {
        return CYahooMailClient.display == null ? null : CYahooMailClient.display.getCurrent();
    }

    /** Waits, ten seconds at most, until the condition holds. */
    static void waitUntil(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited for " + what + "; current screen is " + current() + ", "
                        + client().folderScreen.itemCount() + " folders shown of " + client().folderList.folders.length
                        + (client().loader.busy ? ", a request on its way" : ""));
            }
            Thread.sleep(20);
        }
    }

    /** The current screen once it is of the given kind. */
    static Displayable waitFor(Class<?> kind) throws Exception {
        waitUntil(kind.getSimpleName(), () -> kind.isInstance(current()));
        return current();
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key, on one display: a command such as Exit may end the MIDlet between. */
    static void key(int code) {
        DisplayAccess display = display();
        display.keyPressed(code);
        display.keyReleased(code);
    }

    /** Chooses a command of the current screen by its label: from the options menu of a MenuCanvas. */
    static void command(String label) throws Exception {
        Displayable d = current();
        if (d instanceof MenuCanvas) {
            MenuCanvas m = (MenuCanvas) d;
            if (m.backCommand != null && m.backCommand.getLabel().equals(label)) {
                key(-7);
                return;
            }
            if (m.softCommands.size == 1) {
                key(-6);
                return;
            }
            key(-6);
            CommandMenuCanvas menu = (CommandMenuCanvas) waitFor(CommandMenuCanvas.class);
            int i = 0;
            for (CommandSlot s = menu.commands.head; s != null; s = s.next, i++) {
                if (((Command) s.value).getLabel().equals(label)) {
                    for (int k = 0; k < i; k++) {
                        key(-2);
                    }
                    key(-5);
                    return;
                }
            }
            throw new AssertionError("no command " + label + " on " + d);
        }
        Vector<?> commands = display().getCurrentUI().getCommandsUI();
        for (Object o : commands) {
            Command c = ((CommandUI) o).getCommand();
            if (c.getLabel().equals(label)) {
                display().commandAction(c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d);
    }

    /** Types text into the focused text row: select opens its editor, OK takes the text. */
    static void type(String text) throws Exception {
        key(-5);
        TextBox box = (TextBox) waitFor(TextBox.class);
        box.setString(text);
        command(Strings.get("KCmdOK"));
        waitUntil("the editor to close", () -> current() != box);
    }

    /**
     * Waits until the keys sent so far, the screens they ask for and the commands they start (each
     * on a thread of its own) are handled.
     */
    static void settle() throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        CYahooMailClient.display.callSerially(() -> CYahooMailClient.display.callSerially(() -> done.set(true)));
        waitUntil("the keys to be handled", done::get);
        waitUntil("the commands to end", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t instanceof CommandThread || t instanceof CommandRunner));
    }

    /**
     * Signs in through the start screen, unless signed in already, and waits for the folder list
     * and for the new-mail notice of its first check, if any, to go.
     */
    static FolderScreen signIn() throws Exception {
        if (!client().loggedIn) {
            waitFor(StartScreen.class);
            ((MenuCanvas) current()).setFocus(0);
            type(ME);
            key(-2);
            type("secret");
            command(Strings.get("KCmdSignIn"));
        }
        waitUntil("the folder list", () -> current() instanceof FolderScreen && !client().loader.busy
                && client().folderList.folders.length > 0
                && client().folderScreen.itemCount() == client().folderList.folders.length);
        settle();
        waitUntil("the notice to go", () -> current() instanceof FolderScreen);
        return (FolderScreen) current();
    }

    /** The folder named by id in the client's folder list. */
    static MailFolder folder(String id) {
        for (MailFolder f : client().folderList.folders) {
            if (f.info.folder.id.equals(id)) {
                return f;
            }
        }
        throw new AssertionError("no folder " + id);
    }

    /** Opens the folder named by id from the folder list and waits for its message list. */
    static InboxScreen openFolder(String id) throws Exception {
        FolderScreen folders = signIn();
        MailFolder[] f = client().folderList.folders;
        for (int i = 0; i < f.length; i++) {
            if (f[i].info.folder.id.equals(id)) {
                folders.setFocus(i);
            }
        }
        key(-5);
        waitUntil("the folder " + id, () -> current() instanceof InboxScreen && !client().loader.busy
                && client().currentFolder() != null && client().currentFolder().info.folder.id.equals(id));
        return (InboxScreen) current();
    }

    /** Opens row i of the message list on screen and waits for the message view. */
    static MessageScreen openMessage(int i) throws Exception {
        ((MenuCanvas) current()).setFocus(i);
        key(-5);
        waitUntil("message " + i, () -> current() instanceof MessageScreen && !client().loader.busy);
        return (MessageScreen) current();
    }

    /** A session of the account on the stub server, as another mail program signs in. */
    static String session() throws Exception {
        return post(null, "signin", "{\"email\":\"" + ME + "\",\"password\":\"x\"}");
    }

    /** Posts a request to the stub server as another mail program would, and returns the reply. */
    static String post(String session, String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        if (session != null) {
            c.setRequestProperty("X-Session", session);
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        if (c.getResponseCode() != 200) {
            return "error " + c.getResponseCode() + " " + c.getHeaderField("X-Error");
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** New mail for the account: a message it sends to itself lands in its Inbox. */
    static void deliverNewMail(String subject) throws Exception {
        String session = session();
        post(session, "send", "{\"from\":[{\"email\":\"" + ME + "\"}],\"to\":[{\"email\":\"" + ME
                + "\"}],\"subject\":\"" + subject + "\",\"body\":\"hello\"}");
    }
}

package main;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import app.mail.ui.AttachmentItem;
import app.mail.ui.CaptchaScreen;
import app.mail.ui.CommandMenu;
import app.mail.ui.ComposeScreen;
import app.mail.ui.ContactEntry;
import app.mail.ui.ContactPicker;
import app.mail.ui.DraftStore;
import app.mail.ui.FolderEntry;
import app.mail.ui.FolderScreen;
import app.mail.ui.HelpScreen;
import app.mail.ui.InboxScreen;
import app.mail.ui.MultiSelectScreen;
import app.mail.ui.InvalidMessageIdException;
import app.mail.ui.LocalizedText;
import app.mail.ui.Log;
import app.mail.ui.MailFolder;
import app.mail.ui.MenuCanvas;
import app.mail.ui.Message;
import app.mail.ui.MessageScreen;
import app.mail.ui.MoveMessageScreen;
import app.mail.ui.MoveMultipleScreen;
import app.mail.ui.ProgressScreen;
import app.mail.ui.ResponseListener;
import app.mail.ui.SearchContactScreen;
import app.mail.ui.SearchMailScreen;
import app.mail.ui.SearchResultScreen;
import app.mail.ui.SettingsScreen;
import app.mail.ui.StartScreen;
import app.mail.ui.StoreWriter;
import app.mail.ui.StringUtil;
import app.mail.ui.Strings;
import app.mail.ui.WebSearchScreen;
import app.mail.ui.XmlException;
import app.mail.ui.XmlNode;
import app.mail.ui.XmlParser;

/**
 * The MIDlet: it holds the screens and the folder list, and sends each request to the mail server
 * (the MIDlet property Mail-Server) as one HTTP POST on a thread of its own; the reply goes to the
 * listener's onResponse with the request's code.
 */
public final class CYahooMailClient extends MIDlet implements CommandListener {
    public static final String appName = "Mail";
    /** Request code of the sign-in. */
    public static final int SIGN_IN = 6;
    /** Request code of an attachment download. */
    public static final int DOWNLOAD = 12;
    /** Messages in one page of a folder. */
    public static final int PAGE = 10;

    public static CYahooMailClient instance;
    public static Display display;
    public static final Log eventLog = new Log();

    /** The folder indexes in the folder list, -1 when absent. */
    public static int inboxIndex = -1, sentIndex = -1, draftsIndex = -1, spamIndex = -1,
            trashIndex = -1, chatsIndex = -1, localDraftsIndex = -1;
    /** Milliseconds between background mail checks; 0 is off. */
    public static int refreshInterval = 15 * 60000;
    /** 0 vibrates on new mail, 1 does not. */
    public static int vibrateMode = 0;

    public Command settingsCommand, helpCommand, aboutCommand, signOutCommand, exitCommand, webSearchCommand;

    public StartScreen startScreen;
    public FolderScreen folderScreen;
    public InboxScreen inboxScreen;
    public MultiSelectScreen multiScreen;
    public MessageScreen messageScreen;
    public ComposeScreen composeScreen;
    public MoveMessageScreen mover;
    public MoveMultipleScreen moveScreen;
    public SearchMailScreen searchScreen;
    public SearchResultScreen resultScreen;
    public SearchContactScreen addressBook;
    public ContactPicker contactPicker;
    public CaptchaScreen captchaScreen;
    public HelpScreen helpScreen;
    public SettingsScreen settingsScreen;
    public WebSearchScreen webSearchScreen;
    public ProgressScreen loader;
    /** The screen that comes up once signed in. */
    public Displayable mainScreen;
    /** The listener folder rows go back to after a move screen borrowed them. */
    public FolderScreen defaultListener;
    /** The screen that merges a new folder list into the old one. */
    public ResponseListener responseHandler;
    public Displayable currentScreen;

    public MailFolder folderList;
    public ContactEntry contactResults;
    /** The open folder, -1 when none is open. */
    public int currentIndex = -1;
    /** The open message in the open folder, -1 when none. */
    public int messageIndex = -1;
    public int savedFocus;
    public int pendingRequest;
    /** Set once signed in. */
    public boolean loggedIn;
    /** The folder list changed since the device's own folder was last stored. */
    public boolean dirty;

    private String server;
    private String session;
    private String email;
    private String password;
    /** The device's own drafts folder read at sign-in, until the folder list takes it. */
    private MailFolder storedLocal;
    private final Object replies = new Object();
    /** The last request, which resume sends again. */
    private Request last;
    private String lastSend;
    /** The escaped query of the last search's first page. */
    private String searchQuery;

    // 生命周期
    protected void startApp() {
        if (instance != null) {
            return;
        }
        instance = this;
        display = Display.getDisplay(this);
        server = getAppProperty("Mail-Server");
        if (server == null) {
            server = "http://localhost:8025/";
        }
        loadSettings();
        settingsCommand = new Command(Strings.get("KCmdSettings"), Command.SCREEN, 3);
        helpCommand = new Command(Strings.get("KCmdHelp"), Command.SCREEN, 3);
        aboutCommand = new Command(Strings.get("KCmdAbout"), Command.SCREEN, 3);
        signOutCommand = new Command(Strings.get("KCmdSignOut"), Command.SCREEN, 3);
        exitCommand = new Command(Strings.get("KCmdExit"), Command.EXIT, 3);
        webSearchCommand = new Command(Strings.get("KCmdSearchWeb"), Command.SCREEN, 3);
        folderList = new MailFolder(null, new MailFolder[0]);
        loader = new ProgressScreen();
        folderScreen = new FolderScreen(this);
        folderScreen.addCommand(webSearchCommand);
        mainScreen = folderScreen;
        defaultListener = folderScreen;
        inboxScreen = new InboxScreen(this);
        responseHandler = inboxScreen;
        multiScreen = new MultiSelectScreen(this);
        messageScreen = new MessageScreen(this);
        composeScreen = new ComposeScreen(this);
        mover = new MoveMessageScreen(this);
        moveScreen = new MoveMultipleScreen(this);
        searchScreen = new SearchMailScreen(this);
        resultScreen = new SearchResultScreen(this);
        addressBook = new SearchContactScreen(this);
        contactPicker = new ContactPicker(this);
        captchaScreen = new CaptchaScreen(this);
        helpScreen = new HelpScreen(this);
        settingsScreen = new SettingsScreen(this);
        webSearchScreen = new WebSearchScreen(this);
        startScreen = new StartScreen(this);
        show(startScreen, true);
        startScreen.open();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (folderScreen != null) {
            folderScreen.stopRefresh();
        }
        if (dirty) {
            saveLocalFolders();
        }
    }

    // 屏幕
    /** Shows d and remembers it; select logs the screen view. */
    public void show(Displayable d, boolean select) {
        currentScreen = d;
        display.setCurrent(d);
        if (select && d instanceof MenuCanvas) {
            ((MenuCanvas) d).onSelect();
        }
    }

    public static void setCurrent(Displayable d) {
        display.setCurrent(d);
    }

    public void showProgress(String text, Displayable screen) {
        loader.setText(text);
        display.setCurrent(loader);
    }

    /** The alert goes over the current screen once the screens asked for before it are shown. */
    public void showAlert(String text, AlertType type) {
        final Alert alert = new Alert(appName, text, null, type);
        alert.setTimeout(2000);
        display.callSerially(new Runnable() {
            public void run() {
                display.setCurrent(alert, currentScreen);
            }
        });
    }

    public void notifyNew() {
        showAlert(Strings.get("KTextNewMail"), AlertType.INFO);
    }

    /** Commands are refused while a request is on its way. */
    public boolean acceptCommand(Command c, Displayable screen) {
        return !loader.busy;
    }

    /** Declining the web page goes back to the main screen. */
    public static void dismissWebSearch(WebSearchScreen screen) {
        instance.show(instance.mainScreen, false);
    }

    public void openUrl(String url) {
        try {
            platformRequest(url);
        } catch (Exception e) {
            Log.error("openUrl", e);
        }
    }

    public String getEmail() {
        return email;
    }

    public String getStatusText() {
        return email == null ? appName : email;
    }

    /** The settings, help, about, sign out and exit commands of the main screens. */
    public void commandAction(Command c, Displayable d) {
        if (c == settingsCommand) {
            settingsScreen.open();
            show(settingsScreen, true);
        } else if (c == helpCommand) {
            helpScreen.show(d);
            show(helpScreen, true);
        } else if (c == aboutCommand) {
            ((MenuCanvas) d).showMessage(Strings.format("KTextAbout",
                    new Object[] { appName, getAppProperty("MIDlet-Version") }));
        } else if (c == signOutCommand) {
            folderScreen.stopRefresh();
            DraftStore.delete("mail_login");
            session = null;
            loggedIn = false;
            folderList = new MailFolder(null, new MailFolder[0]);
            rebuildFolders();
            currentIndex = -1;
            folderScreen.showFolder(folderList);
            show(startScreen, true);
        } else if (c == webSearchCommand) {
            webSearchScreen.resetQuery();
            show(webSearchScreen, true);
        } else if (c == exitCommand) {
            destroyApp(true);
            notifyDestroyed();
        }
    }

    public void saveSettings(int interval, int vibrate) {
        refreshInterval = interval;
        vibrateMode = vibrate;
        try {
            DraftStore.delete("mail_settings");
            DraftStore store = DraftStore.open("mail_settings", true);
            StoreWriter w = store.openWriter();
            w.writeInt(interval);
            w.writeInt(vibrate);
            w.close();
            store.close();
        } catch (Exception e) {
            Log.error("saveSettings", e);
        }
        folderScreen.scheduleRefresh(false);
    }

    private void loadSettings() {
        if (DraftStore.exists("mail_settings")) {
            try {
                DraftStore store = DraftStore.open("mail_settings", false);
                DataInputStream in = store.openReader();
                refreshInterval = in.readInt();
                vibrateMode = in.readInt();
                store.close();
            } catch (Exception e) {
                Log.error("loadSettings", e);
            }
        }
    }

    // 文件夹
    public MailFolder currentFolder() {
        return currentIndex < 0 || currentIndex >= folderList.folders.length ? null
                : folderList.folders[currentIndex];
    }

    public Message currentMessage() {
        MailFolder f = currentFolder();
        return f == null || f.messages == null || messageIndex < 0
                || messageIndex >= f.messages.length ? null : f.messages[messageIndex];
    }

    /** The inbox screen becomes the one that merges folder lists. */
    public void prepareInbox() {
        responseHandler = inboxScreen;
    }

    /** A sent draft leaves the open folder; then the inbox screen shows that folder again. */
    public void showInbox() {
        clearCache();
        prepareInbox();
    }

    public void refreshFolders() {
        folderScreen.showFolder(folderList);
    }

    /** Sets the folder indexes from the folder ids of the folder list. */
    public static void rebuildFolders() {
        inboxIndex = sentIndex = draftsIndex = spamIndex = trashIndex = chatsIndex = localDraftsIndex = -1;
        // With no chats folder, no open folder (currentIndex -1) must not read as the chats folder.
        chatsIndex = -2;
        MailFolder[] f = instance.folderList.folders;
        for (int i = 0; i < f.length; i++) {
            String id = f[i].info.folder.id;
            if (f[i].info.local) {
                localDraftsIndex = i;
            } else if (id.equals("Inbox")) {
                inboxIndex = i;
            } else if (id.equals("Sent")) {
                sentIndex = i;
            } else if (id.equals("Draft")) {
                draftsIndex = i;
            } else if (id.equals("Spam")) {
                spamIndex = i;
            } else if (id.equals("Trash")) {
                trashIndex = i;
            } else if (id.equals("%40C%40Chats")) {
                chatsIndex = i;
            }
        }
    }

    /**
     * Takes a new folder list. A folder keeps the messages loaded so far unless it must be
     * refreshed, and the device's own drafts folder read at sign-in goes after the first three
     * folders (four with the chats folder).
     */
    public void applyFolders(MailFolder tree) {
        MailFolder[] old = folderList.folders;
        for (int i = 0; i < tree.folders.length; i++) {
            for (int k = 0; k < old.length; k++) {
                if (old[k] != tree.folders[i] && !tree.folders[i].needsRefresh
                        && old[k].info.folder.id.equals(tree.folders[i].info.folder.id)) {
                    tree.folders[i].messages = old[k].messages;
                }
            }
        }
        if (storedLocal != null && localDraftsIndex < 0) {
            int at = Math.min(tree.folders.length, chatsIndex >= 0 ? 4 : 3);
            MailFolder[] all = new MailFolder[tree.folders.length + 1];
            System.arraycopy(tree.folders, 0, all, 0, at);
            all[at] = storedLocal;
            System.arraycopy(tree.folders, at, all, at + 1, tree.folders.length - at);
            tree.folders = all;
            storedLocal = null;
        }
        folderList = tree;
        rebuildFolders();
    }

    // 本地草稿
    /** Stores the device's own drafts folder, or removes it from the device when it is gone. */
    public static void saveLocalFolders() {
        if (localDraftsIndex < 0) {
            DraftStore.delete("mail_local");
            return;
        }
        Message[] m = instance.folderList.folders[localDraftsIndex].messages;
        try {
            DraftStore.delete("mail_local");
            DraftStore store = DraftStore.open("mail_local", true);
            StoreWriter w = store.openWriter();
            w.writeInt(m == null ? 0 : m.length);
            for (int i = 0; m != null && i < m.length; i++) {
                w.writeUTF(m[i].id);
                w.writeLong(m[i].date);
                w.writeUTF(m[i].subject == null ? "" : m[i].subject);
                writeAddresses(w, m[i].sender == null ? null : new ContactEntry[] { m[i].sender });
                writeAddresses(w, m[i].to);
                writeAddresses(w, m[i].cc);
                writeAddresses(w, m[i].bcc);
                w.writeBoolean(m[i].flags.read);
                w.writeBoolean(m[i].flags.flagged);
                int n = m[i].parts == null ? 0 : m[i].parts.length;
                w.writeInt(n);
                for (int k = 0; k < n; k++) {
                    w.writeUTF(m[i].parts[k].partName == null ? "" : m[i].parts[k].partName);
                }
                m[i].storeParts();
            }
            w.close();
            store.close();
            instance.dirty = false;
        } catch (Exception e) {
            Log.error("saveLocalFolders", e);
        }
    }

    private static void writeAddresses(StoreWriter w, ContactEntry[] a) throws java.io.IOException {
        w.writeInt(a == null ? -1 : a.length);
        for (int i = 0; a != null && i < a.length; i++) {
            w.writeUTF(a[i].email == null ? "" : a[i].email);
            w.writeUTF(a[i].name == null ? "" : a[i].name);
        }
    }

    private static ContactEntry[] readAddresses(DataInputStream in) throws java.io.IOException {
        int n = in.readInt();
        if (n < 0) {
            return null;
        }
        ContactEntry[] a = new ContactEntry[n];
        for (int i = 0; i < n; i++) {
            a[i] = new ContactEntry(in.readUTF(), in.readUTF());
        }
        return a;
    }

    private void loadLocalFolders() {
        if (!DraftStore.exists("mail_local")) {
            return;
        }
        try {
            DraftStore store = DraftStore.open("mail_local", false);
            DataInputStream in = store.openReader();
            Message[] m = new Message[in.readInt()];
            int unread = 0;
            for (int i = 0; i < m.length; i++) {
                m[i] = new Message(in.readUTF(), in.readLong(), in.readUTF());
                ContactEntry[] sender = readAddresses(in);
                m[i].sender = sender == null ? null : sender[0];
                m[i].to = readAddresses(in);
                m[i].cc = readAddresses(in);
                m[i].bcc = readAddresses(in);
                m[i].flags.read = in.readBoolean();
                m[i].flags.flagged = in.readBoolean();
                unread += m[i].flags.read ? 0 : 1;
                m[i].parts = new AttachmentItem[in.readInt()];
                for (int k = 0; k < m[i].parts.length; k++) {
                    m[i].parts[k] = new AttachmentItem();
                    m[i].parts[k].partName = in.readUTF();
                    m[i].parts[k].loadPart(m[i].id);
                }
            }
            store.close();
            String name = Strings.get("KTextMobileDraft");
            FolderEntry entry = new FolderEntry(new LocalizedText("@Mobile@Draft@", name, name),
                    m.length, unread, 0, true);
            entry.local = true;
            storedLocal = new MailFolder(entry, null);
            storedLocal.messages = m.length == 0 ? null : m;
        } catch (Exception e) {
            Log.error("loadLocalFolders", e);
        }
    }

    // 分页
    /** The page of the open message; the server sends PAGE messages a page. */
    public int pageIndex() {
        return messageIndex < 0 ? 0 : messageIndex / PAGE;
    }

    /**
     * True when page p of the open folder is loaded, or nothing is left to load: the next page
     * starts after the loaded messages, which are fewer than p pages once some have left.
     */
    public boolean hasPage(int p) {
        MailFolder f = currentFolder();
        int n = f.messages == null ? 0 : f.messages.length;
        return p * PAGE < n || n >= f.info.total;
    }

    public int currentPosition() {
        return messageIndex;
    }

    /** True when message i is loaded, or lies past the folder's total so there is none to load. */
    public boolean isLoaded(int i) {
        MailFolder f = currentFolder();
        int n = f.messages == null ? 0 : f.messages.length;
        return i < n || i >= f.info.total;
    }

    /** Moves to the last loaded message, so that the next page follows it. */
    public void prepareNextPage() {
        MailFolder f = currentFolder();
        if (f.messages != null) {
            messageIndex = f.messages.length - 1;
        }
    }

    public boolean showNext(ResponseListener listener) {
        MailFolder f = currentFolder();
        if (f.messages == null || messageIndex + 1 >= f.messages.length) {
            return false;
        }
        openMessage(messageIndex + 1, listener);
        return true;
    }

    public boolean showPrevious(ResponseListener listener) {
        if (messageIndex <= 0) {
            return false;
        }
        openMessage(messageIndex - 1, listener);
        return true;
    }

    /** Drops the open message from the open folder and its counters. */
    public void clearCache() {
        MailFolder f = currentFolder();
        Message m = currentMessage();
        if (m == null) {
            return;
        }
        f.removeMessage(messageIndex);
        f.uncount(m);
        int n = f.messages == null ? 0 : f.messages.length;
        if (messageIndex >= n) {
            messageIndex = n - 1;
        }
    }

    // 请求
    public void signIn(String email, String password, ResponseListener listener) {
        this.email = email;
        this.password = password;
        send(SIGN_IN, "signin", "{\"email\":" + json(email) + ",\"password\":" + json(password) + "}", listener);
    }

    public void checkMail(ResponseListener listener) {
        send(2, "folders", "{}", listener);
    }

    /** The folder becomes the open one when its first page arrives. */
    public void openFolder(int index, boolean refresh, ResponseListener listener) {
        MailFolder f = folderList.folders[index];
        if (refresh) {
            f.needsRefresh = true;
        }
        send(new Request(3, f.info.local ? null : "messages", "{\"folder\":" + json(f.info.folder.id)
                + ",\"offset\":0}", listener, index));
    }

    /** Asks for the page of the open folder that follows the loaded messages. */
    public void fetchSummary(ResponseListener listener) {
        MailFolder f = currentFolder();
        send(3, "messages", "{\"folder\":" + json(f.info.folder.id) + ",\"offset\":"
                + (f.messages == null ? 0 : f.messages.length) + "}", listener);
    }

    public void openMessage(int index, ResponseListener listener) {
        messageIndex = index;
        if (currentFolder().info.local) {
            send(new Request(4, null, null, listener, -1));
        } else {
            fetchMessage(currentFolder().info.folder, currentMessage().id, listener);
        }
    }

    public void fetchMessage(LocalizedText folder, String id, ResponseListener listener) {
        send(4, "message", "{" + folderAndIds(folder, id) + "}", listener);
    }

    public void markRead(LocalizedText folder, String ids, boolean read, boolean answered,
            ResponseListener listener) {
        send(7, "mark", "{" + folderAndIds(folder, ids) + ",\"read\":" + read + ",\"answered\":"
                + answered + "}", listener);
    }

    public void markMessage(LocalizedText folder, String ids, boolean read, ResponseListener listener) {
        markRead(folder, ids, read, false, listener);
    }

    public void deleteMessage(LocalizedText folder, String ids, ResponseListener listener) {
        send(8, "delete", "{" + folderAndIds(folder, ids) + "}", listener);
    }

    public void createFolder(String name, ResponseListener listener) {
        send(9, "createfolder", "{\"name\":" + json(name) + "}", listener);
    }

    public void deleteFolder(String id, ResponseListener listener) {
        send(10, "deletefolder", "{\"folder\":" + json(id) + "}", listener);
    }

    public void renameFolder(LocalizedText folder, String name, ResponseListener listener) {
        send(11, "renamefolder", "{\"folder\":" + json(folder.id) + ",\"name\":" + json(name) + "}", listener);
    }

    public void downloadAttachment(LocalizedText folder, String id, String part, ResponseListener listener) {
        send(DOWNLOAD, "attachment", "{" + folderAndIds(folder, id) + ",\"part\":" + json(part) + "}", listener);
    }

    /** Uploads the file of a new attachment, or names the message a forwarded one stands for. */
    public void uploadAttachment(AttachmentItem item, ResponseListener listener) {
        if (item.partName != null && item.partName.startsWith("message://")) {
            send(13, "upload", "{\"message\":" + json(item.partName) + "}", listener);
        } else {
            send(13, "upload", "{\"name\":" + json(item.fileName) + ",\"type\":"
                    + json(item.type + "/" + item.subtype) + ",\"file\":" + json(item.filePath) + "}",
                    listener);
        }
    }

    public void markSpam(LocalizedText folder, String ids, boolean spam, ResponseListener listener) {
        send(spam ? 16 : 17, "spam", "{" + folderAndIds(folder, ids) + ",\"spam\":" + spam + "}", listener);
    }

    public void setFlag(LocalizedText folder, String ids, boolean flag, ResponseListener listener) {
        send(flag ? 18 : 19, "flag", "{" + folderAndIds(folder, ids) + ",\"flag\":" + flag + "}", listener);
    }

    public void moveMessage(LocalizedText from, LocalizedText to, String ids, ResponseListener listener) {
        send(20, "move", "{" + folderAndIds(from, ids) + ",\"to\":" + json(to.id) + "}", listener);
    }

    /**
     * The query comes escaped for a JSON string. The result screen asks for a next page with the
     * text of the query field, so a next page (offset above 0) asks again with the first page's query.
     */
    public void searchMessages(String query, int offset, ResponseListener listener) {
        searchQuery = offset == 0 ? query : searchQuery;
        send(21, "search", "{\"query\":\"" + searchQuery + "\",\"offset\":" + offset + "}", listener);
    }

    public void saveDraft(String id, ContactEntry from, ContactEntry[] to, ContactEntry[] cc,
            ContactEntry[] bcc, String subject, String body, ResponseListener listener) {
        send(22, "savedraft", "{\"id\":" + json(id) + "," + message(from, to, cc, bcc, subject, body, null)
                + "}", listener);
    }

    /** Step 0 finds the contacts, step 1 their addresses; the query comes escaped. */
    public void searchContacts(String query, ResponseListener listener, byte step) {
        send(step == 0 ? 23 : 28, "contacts", "{\"query\":\"" + query + "\",\"step\":" + step + "}", listener);
    }

    public void emptyFolder(LocalizedText folder, ResponseListener listener) {
        send(24, "empty", "{\"folder\":" + json(folder.id) + "}", listener);
    }

    public void sendMessage(ContactEntry from, ContactEntry[] to, ContactEntry[] cc, ContactEntry[] bcc,
            String subject, String body, ResponseListener listener) {
        sendMessage(from, to, cc, bcc, subject, body, null, listener);
    }

    /** The attachments are uploaded ones, named by their part names. */
    public void sendMessage(ContactEntry from, ContactEntry[] to, ContactEntry[] cc, ContactEntry[] bcc,
            String subject, String body, AttachmentItem[] attachments, ResponseListener listener) {
        lastSend = message(from, to, cc, bcc, subject, body, attachments);
        send(5, "send", "{" + lastSend + "}", listener);
    }

    /** Sends the last message again with the answer to the server's question. */
    public void sendCaptcha(String answer, ResponseListener listener) {
        send(5, "send", "{" + lastSend + ",\"captcha\":" + json(answer) + "}", listener);
    }

    /** Sends the last request again, after the session was renewed. */
    public void resume(ResponseListener listener, Displayable screen) {
        send(new Request(last.code, last.action, last.body, listener, last.folderIndex));
    }

    private void send(int code, String action, String body, ResponseListener listener) {
        send(new Request(code, action, body, listener, -1));
    }

    private void send(Request request) {
        if (request.code != SIGN_IN) {
            last = request;
        }
        loader.busy = true;
        request.start();
    }

    /**
     * One request on its own thread. Without an action it asks nothing of the server: the device's
     * own folder answers it.
     */
    private final class Request extends Thread {
        private final int code;
        private final String action;
        private final String body;
        private final ResponseListener listener;
        /** The folder a page request opens, or -1. */
        private final int folderIndex;

        Request(int code, String action, String body, ResponseListener listener, int folderIndex) {
            this.code = code;
            this.action = action;
            this.body = body;
            this.listener = listener;
            this.folderIndex = folderIndex;
        }

        public void run() {
            byte[] data = null;
            Exception error = null;
            try {
                if (action != null) {
                    try {
                        data = post(action, body);
                    } catch (SecurityException expired) {
                        // The server no longer knows the session: sign in again and let the
                        // screen send its request again.
                        session = parseId(post("signin", "{\"email\":" + json(email) + ",\"password\":"
                                + json(password) + "}"));
                        synchronized (replies) {
                            loader.busy = false;
                            listener.onResponse(null, null, 1);
                        }
                        return;
                    }
                    if (code == SIGN_IN) {
                        session = parseId(data);
                        loggedIn = true;
                    }
                }
            } catch (Exception e) {
                error = e;
            }
            // Replies are handled one at a time, so that two of them never change the screens at once.
            synchronized (replies) {
                if (error == null && folderIndex >= 0) {
                    if (folderIndex != currentIndex) {
                        messageIndex = -1;
                    }
                    currentIndex = folderIndex;
                }
                loader.busy = false;
                listener.onResponse(error, data, code);
                // Rename and delete borrow the open folder's index on the folder list, where no
                // folder is open, so that a later check does not open that folder.
                if (code == 10 || code == 11) {
                    currentIndex = -1;
                }
                // The device's own folder is read once the sign-in is stored, as its parts need it.
                if (code == SIGN_IN && error == null) {
                    loadLocalFolders();
                }
            }
        }
    }

    /**
     * Posts body to the server's action. An upload sends the file its body names. A reply with an
     * error status throws with the server's X-Error text; 401 throws SecurityException.
     */
    private byte[] post(String action, String body) throws Exception {
        byte[] bytes = body.getBytes("UTF-8");
        String file = null;
        if (action.equals("upload") && body.indexOf("\"file\":") > 0) {
            XmlNode node = new XmlNode(body);
            file = node.attribute("file");
            action = "upload?name=" + StringUtil.urlEncode(node.attribute("name")) + "&type="
                    + StringUtil.urlEncode(node.attribute("type"));
            bytes = readFile(file);
        }
        HttpConnection c = (HttpConnection) Connector.open(server + action);
        try {
            c.setRequestMethod(HttpConnection.POST);
            c.setRequestProperty("Content-Type", file == null ? "application/json; charset=utf-8"
                    : "application/octet-stream");
            if (session != null) {
                c.setRequestProperty("X-Session", session);
            }
            OutputStream out = c.openOutputStream();
            out.write(bytes);
            out.close();
            int status = c.getResponseCode();
            if (status == HttpConnection.HTTP_UNAUTHORIZED && !action.equals("signin")) {
                throw new SecurityException();
            }
            if (status != HttpConnection.HTTP_OK) {
                String text = c.getHeaderField("X-Error");
                throw new java.io.IOException(text == null ? "HTTP " + status : text);
            }
            return readAll(c.openInputStream());
        } finally {
            c.close();
        }
    }

    private static byte[] readFile(String path) throws Exception {
        FileConnection fc = (FileConnection) Connector.open(path, Connector.READ);
        try {
            return readAll(fc.openInputStream());
        } finally {
            fc.close();
        }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    // JSON
    /** s as a JSON string, or null. */
    private static String json(String s) {
        if (s == null) {
            return "null";
        }
        StringBuffer sb = new StringBuffer("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c == '\n') {
                sb.append("\\n");
            } else if (c == '\r') {
                sb.append("\\r");
            } else if (c == '\t') {
                sb.append("\\t");
            } else if (c < ' ') {
                String hex = Integer.toHexString(c);
                sb.append("\\u").append("0000".substring(hex.length())).append(hex);
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    /** The screens give one bare id, or quoted ids joined by commas. */
    private static String folderAndIds(LocalizedText folder, String ids) {
        return "\"folder\":" + json(folder.id) + ",\"ids\":[" + (ids.startsWith("\"") ? ids : json(ids)) + "]";
    }

    private static String addresses(ContactEntry[] a) {
        if (a == null) {
            return "[]";
        }
        StringBuffer sb = new StringBuffer("[");
        for (int i = 0; i < a.length; i++) {
            sb.append(i > 0 ? "," : "").append("{\"email\":").append(json(a[i].email))
                    .append(",\"name\":").append(json(a[i].name)).append('}');
        }
        return sb.append(']').toString();
    }

    private static String message(ContactEntry from, ContactEntry[] to, ContactEntry[] cc,
            ContactEntry[] bcc, String subject, String body, AttachmentItem[] attachments) {
        StringBuffer sb = new StringBuffer("\"from\":").append(addresses(new ContactEntry[] { from }))
                .append(",\"to\":").append(addresses(to)).append(",\"cc\":").append(addresses(cc))
                .append(",\"bcc\":").append(addresses(bcc)).append(",\"subject\":").append(json(subject))
                .append(",\"body\":").append(json(body)).append(",\"attachments\":[");
        for (int i = 0; attachments != null && i < attachments.length; i++) {
            sb.append(i > 0 ? "," : "").append(json(attachments[i].partName));
        }
        return sb.append(']').toString();
    }

    private static String text(byte[] data) {
        try {
            return data == null ? "" : new String(data, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return new String(data);
        }
    }

    // 解析
    /** The reply as text, such as new ids joined by commas. */
    public static String decodeText(byte[] data) {
        return text(data).trim();
    }

    /** The new id a reply gives for one message: its text up to the first comma. */
    public static String parseId(byte[] data) {
        String s = decodeText(data);
        return s.indexOf(',') < 0 ? s : s.substring(0, s.indexOf(','));
    }

    /** A send reply: null when it is the sent message's new id, else the question ("@") or error ("#"). */
    public static String parseStatus(byte[] data) {
        String s = text(data).trim();
        return s.startsWith("@") || s.startsWith("#") ? s : null;
    }

    public static boolean isSuccess(byte[] data) {
        return text(data).trim().equals("ok");
    }

    private static final String[][] SYSTEM_FOLDERS = { { "Inbox", "KTextInbox" }, { "Sent", "KTextSent" },
            { "Draft", "KTextDraft" }, { "Spam", "KTextSpam" }, { "Trash", "KTextTrash" },
            { "%40C%40Chats", "KTextConversation" } };

    private static MailFolder folder(XmlNode n) {
        String id = n.attribute("id");
        String name = n.optString("name", id);
        String shown = name;
        for (int i = 0; i < SYSTEM_FOLDERS.length; i++) {
            if (SYSTEM_FOLDERS[i][0].equals(id)) {
                shown = Strings.get(SYSTEM_FOLDERS[i][1]);
            }
        }
        return new MailFolder(new FolderEntry(new LocalizedText(id, shown, name), (int) n.optLong("total"),
                (int) n.optLong("unread"), (int) n.optLong("flags"), id.equals("%40C%40Chats")), null);
    }

    public static MailFolder[] parseFolders(byte[] data) throws XmlException {
        XmlParser list = new XmlNode(text(data)).getArray("folders");
        MailFolder[] folders = new MailFolder[list.items.size()];
        for (int i = 0; i < folders.length; i++) {
            folders[i] = folder(list.getObject(i));
        }
        return folders;
    }

    public static MailFolder parseFolder(byte[] data) throws XmlException {
        return folder(new XmlNode(text(data)));
    }

    private static ContactEntry address(Object o) {
        XmlNode n = (XmlNode) o;
        return new ContactEntry(n.attribute("email"), n.attribute("name"));
    }

    private static ContactEntry[] addresses(XmlNode n, String key) throws XmlException {
        if (n.values.get(key) == null) {
            return null;
        }
        XmlParser list = n.getArray(key);
        if (list.items.size() == 0) {
            return null;
        }
        ContactEntry[] a = new ContactEntry[list.items.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = address(list.items.elementAt(i));
        }
        return a;
    }

    private static boolean flag(XmlNode n, String key) {
        return Boolean.TRUE.equals(n.values.get(key));
    }

    /** A page of message headers; the folder takes the total the reply gives. */
    public static Message[] parseMessages(byte[] data, MailFolder folder) throws XmlException {
        XmlNode reply = new XmlNode(text(data));
        XmlParser list = reply.getArray("messages");
        if (folder != null && folder.info != null && reply.optLong("total") >= 0) {
            folder.info.total = (int) reply.optLong("total");
        }
        Message[] messages = new Message[list.items.size()];
        for (int i = 0; i < messages.length; i++) {
            XmlNode n = list.getObject(i);
            Message m = new Message(n.attribute("id"), n.optLong("date"), n.optString("subject", ""));
            m.sender = address(n.values.get("from"));
            m.to = addresses(n, "to");
            m.cc = addresses(n, "cc");
            m.bcc = addresses(n, "bcc");
            m.flags.read = flag(n, "read");
            m.flags.answered = flag(n, "answered");
            m.flags.flagged = flag(n, "flagged");
            m.flags.spam = flag(n, "spam");
            m.flags.draft = flag(n, "draft");
            if (n.values.get("folder") != null) {
                XmlNode f = (XmlNode) n.values.get("folder");
                m.folder = new LocalizedText(f.attribute("id"), f.attribute("name"), f.attribute("name"));
            }
            messages[i] = m;
        }
        return messages;
    }

    /** Fills in the parts of a message from its body reply; no reply leaves it as it is. */
    public void parseMessage(byte[] data, Message message) throws XmlException, InvalidMessageIdException {
        if (data == null) {
            return;
        }
        XmlNode reply = new XmlNode(text(data));
        if (reply.values.get("parts") == null) {
            throw new InvalidMessageIdException(message.id);
        }
        XmlParser list = reply.getArray("parts");
        AttachmentItem[] parts = new AttachmentItem[list.items.size()];
        for (int i = 0; i < parts.length; i++) {
            XmlNode n = list.getObject(i);
            AttachmentItem p = new AttachmentItem();
            p.partName = n.attribute("part");
            p.contentId = n.optString("section", p.partName);
            p.type = n.optString("type", "text");
            p.subtype = n.optString("subtype", "plain");
            p.disposition = n.attribute("disposition");
            p.fileName = n.attribute("fileName");
            p.size = (int) n.optLong("size");
            p.text = n.attribute("text");
            parts[i] = p;
        }
        message.parts = parts;
        ContactEntry[] to = addresses(reply, "to");
        ContactEntry[] cc = addresses(reply, "cc");
        ContactEntry[] bcc = addresses(reply, "bcc");
        message.to = to != null ? to : message.to;
        message.cc = cc != null ? cc : message.cc;
        message.bcc = bcc != null ? bcc : message.bcc;
    }

    /** The contacts a search found, by id, each a list holding the contact without its address yet. */
    public static Hashtable parseContacts(byte[] data) throws XmlException {
        XmlParser list = new XmlNode(text(data)).getArray("contacts");
        Hashtable results = new Hashtable();
        for (int i = 0; i < list.items.size(); i++) {
            XmlNode n = list.getObject(i);
            CommandMenu entries = new CommandMenu();
            entries.add(new ContactEntry(null, n.attribute("name")));
            results.put(n.attribute("id"), entries);
        }
        return results;
    }

    /** Gives each contact its addresses, one entry each; a contact without one is dropped. */
    public static void fillContacts(byte[] data, Hashtable results) throws XmlException {
        XmlParser list = new XmlNode(text(data)).getArray("contacts");
        for (int i = 0; i < list.items.size(); i++) {
            XmlNode n = list.getObject(i);
            CommandMenu entries = (CommandMenu) results.get(n.attribute("id"));
            if (entries == null) {
                continue;
            }
            ContactEntry contact = (ContactEntry) entries.head.value;
            XmlParser emails = n.getArray("emails");
            if (emails.items.size() == 0) {
                results.remove(n.attribute("id"));
                continue;
            }
            contact.email = (String) emails.items.elementAt(0);
            for (int k = 1; k < emails.items.size(); k++) {
                entries.add(new ContactEntry((String) emails.items.elementAt(k), contact.name));
            }
        }
    }

    // 日期
    public static String formatDate(long millis) {
        return formatDate(millis, true, true);
    }

    /** "2026-12-17", "14:05" or both. */
    public static String formatDate(long millis, boolean date, boolean time) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(millis));
        StringBuffer sb = new StringBuffer();
        if (date) {
            sb.append(c.get(Calendar.YEAR)).append('-').append(two(c.get(Calendar.MONTH) + 1))
                    .append('-').append(two(c.get(Calendar.DAY_OF_MONTH)));
        }
        if (time) {
            sb.append(date ? " " : "").append(two(c.get(Calendar.HOUR_OF_DAY))).append(':')
                    .append(two(c.get(Calendar.MINUTE)));
        }
        return sb.toString();
    }

    private static String two(int n) {
        return n < 10 ? "0" + n : Integer.toString(n);
    }
}

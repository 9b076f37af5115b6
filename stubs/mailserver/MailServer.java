/*
 * Stand-in for the mail service the client was written against, which cannot be had. A small
 * working replacement written from the client's requests: a Java SE HTTP server (JDK only) that
 * keeps each account's folders, messages, parts, contacts and uploaded attachments in memory and
 * computes every reply from that state. Each account starts with a copy of the mailbox in
 * stubs/mailbox.json. Sign-in is a plain stand-in: any address and password are accepted.
 *
 * Run: java stubs/mailserver/MailServer.java [port] [mailbox.json]
 */
package mailserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public final class MailServer {
    /** Messages in one page of a folder. */
    static final int PAGE = 10;
    /** More recipients than this and a message must pass the question first. */
    static final int CAPTCHA_RECIPIENTS = 5;

    private final Map<String, Object> mailbox;
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Account> sessions = new ConcurrentHashMap<>();
    private final Random random = new Random();
    private HttpServer http;

    public MailServer(String mailboxJson) {
        mailbox = Json.object(Json.parse(mailboxJson));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8025;
        String data = args.length > 1 ? args[1] : "stubs/mailbox.json";
        MailServer server = new MailServer(new String(Files.readAllBytes(Paths.get(data)), StandardCharsets.UTF_8));
        server.start(port);
        System.out.println("mail server on http://localhost:" + server.port() + "/");
    }

    public void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The account of an address, made from the mailbox file on first use. */
    public Account account(String email) {
        return accounts.computeIfAbsent(email.toLowerCase(), e -> new Account(mailbox));
    }

    /** A request that cannot be done; its text goes to the client in the X-Error header. */
    static final class Refused extends Exception {
        final int status;

        Refused(int status, String text) {
            super(text);
            this.status = status;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] reply;
        int status = 200;
        String type = "text/plain; charset=utf-8";
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            byte[] body = readAll(ex.getRequestBody());
            if (path.equals("signin")) {
                Map<String, Object> req = Json.object(Json.parse(new String(body, StandardCharsets.UTF_8)));
                String email = Json.string(req, "email");
                if (email == null || email.isEmpty()) {
                    throw new Refused(400, "No address");
                }
                String session = Long.toHexString(random.nextLong());
                sessions.put(session, account(email));
                reply = session.getBytes(StandardCharsets.UTF_8);
            } else {
                Account account = sessions.get(String.valueOf(ex.getRequestHeaders().getFirst("X-Session")));
                if (account == null) {
                    throw new Refused(401, "Not signed in");
                }
                synchronized (account) {
                    Object result;
                    if (path.equals("upload")) {
                        result = account.upload(query(ex.getRequestURI().getRawQuery()), body);
                    } else {
                        result = account.request(path, Json.object(Json.parse(new String(body, StandardCharsets.UTF_8))));
                    }
                    if (result instanceof byte[]) {
                        reply = (byte[]) result;
                        type = "application/octet-stream";
                    } else if (result instanceof String) {
                        reply = ((String) result).getBytes(StandardCharsets.UTF_8);
                    } else {
                        reply = Json.write(result).getBytes(StandardCharsets.UTF_8);
                        type = "application/json; charset=utf-8";
                    }
                }
            }
        } catch (Refused r) {
            status = r.status;
            reply = new byte[0];
            ex.getResponseHeaders().add("X-Error", r.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            reply = new byte[0];
            ex.getResponseHeaders().add("X-Error", "Bad request: " + e.getMessage());
        }
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    /** A message: its header, its parts and, for attachments, their bytes. */
    static final class Mail {
        String prefix;
        int number;
        long date;
        String subject;
        Map<String, Object> from;
        List<Object> to = new ArrayList<>(), cc = new ArrayList<>(), bcc = new ArrayList<>();
        boolean read, answered, flagged, draft;
        String text = "";
        final List<Part> attachments = new ArrayList<>();

        String id() {
            return prefix + "_" + number;
        }
    }

    /** An attachment of a message. */
    static final class Part {
        String fileName;
        String type;
        byte[] data;
    }

    static final class Folder {
        final String id;
        String name;
        final boolean system;
        final List<Mail> mails = new ArrayList<>();

        Folder(String id, String name, boolean system) {
            this.id = id;
            this.name = name;
            this.system = system;
        }
    }

    /** One account's folders, contacts and uploads. */
    public final class Account {
        final List<Folder> folders = new ArrayList<>();
        final List<Map<String, Object>> contacts = new ArrayList<>();
        final Map<String, Part> uploads = new LinkedHashMap<>();
        int nextNumber = 1001;
        String captcha;

        Account(Map<String, Object> data) {
            for (Object o : Json.list(data.get("folders"))) {
                Map<String, Object> f = Json.object(o);
                Folder folder = new Folder(Json.string(f, "id"), Json.string(f, "name"), Boolean.TRUE.equals(f.get("system")));
                folders.add(folder);
                for (Object m : Json.list(f.get("messages"))) {
                    folder.mails.add(mail(Json.object(m)));
                }
            }
            for (Object c : Json.list(data.get("contacts"))) {
                contacts.add(Json.object(c));
            }
        }

        private Mail mail(Map<String, Object> m) {
            Mail mail = new Mail();
            mail.prefix = newPrefix();
            mail.number = nextNumber++;
            mail.date = Json.number(m, "date", System.currentTimeMillis() / 1000);
            mail.subject = Json.string(m, "subject");
            mail.from = Json.object(m.get("from"));
            mail.to = Json.list(m.get("to"));
            mail.cc = Json.list(m.get("cc"));
            mail.read = Boolean.TRUE.equals(m.get("read"));
            mail.flagged = Boolean.TRUE.equals(m.get("flagged"));
            mail.draft = Boolean.TRUE.equals(m.get("draft"));
            mail.text = Json.string(m, "text");
            for (Object a : Json.list(m.get("attachments"))) {
                Map<String, Object> att = Json.object(a);
                Part p = new Part();
                p.fileName = Json.string(att, "fileName");
                p.type = Json.string(att, "type");
                p.data = att.containsKey("base64") ? Base64.getDecoder().decode(Json.string(att, "base64"))
                        : Json.string(att, "text").getBytes(StandardCharsets.UTF_8);
                mail.attachments.add(p);
            }
            return mail;
        }

        /** Sixteen hex digits, so that ids are at least 20 characters long. */
        private String newPrefix() {
            return String.format("%016x", random.nextLong());
        }

        public Folder folder(String id) throws Refused {
            for (Folder f : folders) {
                if (f.id.equals(id)) {
                    return f;
                }
            }
            throw new Refused(404, "Unknown folder " + id);
        }

        private Mail mail(Folder f, String id) throws Refused {
            for (Mail m : f.mails) {
                if (m.id().equals(id)) {
                    return m;
                }
            }
            throw new Refused(404, "No such message");
        }

        private List<Mail> mails(Map<String, Object> req) throws Refused {
            Folder f = folder(Json.string(req, "folder"));
            List<Mail> found = new ArrayList<>();
            for (Object id : Json.list(req.get("ids"))) {
                found.add(mail(f, (String) id));
            }
            return found;
        }

        /** A search result names no folder: the one that holds the first of the messages. */
        private String holder(List<Object> ids) throws Refused {
            for (Folder f : folders) {
                for (Mail m : f.mails) {
                    if (!ids.isEmpty() && m.id().equals(ids.get(0))) {
                        return f.id;
                    }
                }
            }
            throw new Refused(404, "No such message");
        }

        /** Moves the messages into another folder: each keeps its number and gets a new prefix. */
        private String move(Folder from, List<Mail> mails, Folder to) {
            StringBuilder ids = new StringBuilder();
            for (Mail m : mails) {
                from.mails.remove(m);
                m.prefix = newPrefix();
                to.mails.add(0, m);
                ids.append(ids.length() > 0 ? "," : "").append(m.id());
            }
            return ids.toString();
        }

        Object request(String path, Map<String, Object> req) throws Refused {
            if ("".equals(req.get("folder")) && req.containsKey("ids")) {
                req.put("folder", holder(Json.list(req.get("ids"))));
            }
            switch (path) {
            case "folders":
                return Map.of("folders", folderList());
            case "messages":
                return page(folder(Json.string(req, "folder")).mails, (int) Json.number(req, "offset", 0), null);
            case "message":
                return body(folder(Json.string(req, "folder")), mails(req).get(0));
            case "mark":
                for (Mail m : mails(req)) {
                    m.read = Boolean.TRUE.equals(req.get("read"));
                    m.answered |= Boolean.TRUE.equals(req.get("answered"));
                }
                return "ok";
            case "flag":
                for (Mail m : mails(req)) {
                    m.flagged = Boolean.TRUE.equals(req.get("flag"));
                }
                return "ok";
            case "delete":
                folder(Json.string(req, "folder")).mails.removeAll(mails(req));
                return "ok";
            case "empty":
                folder(Json.string(req, "folder")).mails.clear();
                return "ok";
            case "move":
                return move(folder(Json.string(req, "folder")), mails(req), folder(Json.string(req, "to")));
            case "spam":
                return move(folder(Json.string(req, "folder")), mails(req),
                        folder(Boolean.TRUE.equals(req.get("spam")) ? "Spam" : "Inbox"));
            case "createfolder":
                return createFolder(Json.string(req, "name"));
            case "renamefolder":
                return renameFolder(folder(Json.string(req, "folder")), Json.string(req, "name"));
            case "deletefolder":
                Folder gone = folder(Json.string(req, "folder"));
                if (gone.system) {
                    throw new Refused(400, "This folder cannot be deleted");
                }
                folders.remove(gone);
                return "ok";
            case "attachment":
                Mail m = mails(req).get(0);
                int index = Integer.parseInt(Json.string(req, "part")) - 2;
                if (index < 0 || index >= m.attachments.size()) {
                    throw new Refused(404, "No such part");
                }
                return m.attachments.get(index).data;
            case "search":
                return search(Json.string(req, "query"), (int) Json.number(req, "offset", 0));
            case "contacts":
                return contacts(Json.string(req, "query"), Json.number(req, "step", 0));
            case "savedraft":
                return saveDraft(req);
            case "send":
                return send(req);
            default:
                throw new Refused(404, "Unknown request " + path);
            }
        }

        private List<Object> folderList() {
            List<Object> list = new ArrayList<>();
            for (Folder f : folders) {
                list.add(folderJson(f));
            }
            return list;
        }

        private Map<String, Object> folderJson(Folder f) {
            int unread = 0;
            for (Mail m : f.mails) {
                unread += m.read ? 0 : 1;
            }
            Map<String, Object> j = new LinkedHashMap<>();
            j.put("id", f.id);
            j.put("name", f.name);
            j.put("total", f.mails.size());
            j.put("unread", unread);
            j.put("flags", f.system ? 1 : 0);
            return j;
        }

        private Map<String, Object> header(Mail m, Folder in) {
            Map<String, Object> j = new LinkedHashMap<>();
            j.put("id", m.id());
            j.put("date", m.date);
            j.put("subject", m.subject);
            j.put("from", m.from);
            j.put("to", m.to);
            j.put("cc", m.cc);
            j.put("read", m.read);
            j.put("answered", m.answered);
            j.put("flagged", m.flagged);
            j.put("spam", in != null && in.id.equals("Spam"));
            j.put("draft", m.draft);
            if (in != null) {
                j.put("folder", Map.of("id", in.id, "name", in.name));
            }
            return j;
        }

        /** The messages from offset on, PAGE at most; a search gives the folder of each. */
        private Map<String, Object> page(List<Mail> mails, int offset, List<Folder> in) {
            List<Object> list = new ArrayList<>();
            for (int i = offset; i < mails.size() && i < offset + PAGE; i++) {
                list.add(header(mails.get(i), in == null ? null : in.get(i)));
            }
            return Map.of("total", mails.size(), "messages", list);
        }

        private Map<String, Object> body(Folder f, Mail m) {
            List<Object> parts = new ArrayList<>();
            parts.add(Map.of("part", "1", "section", "1", "type", "text", "subtype", "plain", "text", m.text));
            for (int i = 0; i < m.attachments.size(); i++) {
                Part p = m.attachments.get(i);
                String[] type = p.type.split("/");
                parts.add(Map.of("part", Integer.toString(i + 2), "section", Integer.toString(i + 2), "type", type[0],
                        "subtype", type[1], "disposition", "attachment", "fileName", p.fileName, "size", p.data.length));
            }
            return Map.of("parts", parts, "to", m.to, "cc", m.cc, "bcc", m.bcc);
        }

        private Map<String, Object> search(String query, int offset) {
            String q = query.toLowerCase();
            List<Mail> found = new ArrayList<>();
            List<Folder> in = new ArrayList<>();
            for (Folder f : folders) {
                for (Mail m : f.mails) {
                    String from = Json.string(m.from, "name") + " " + Json.string(m.from, "email");
                    if ((m.subject + " " + m.text + " " + from).toLowerCase().contains(q)) {
                        found.add(m);
                        in.add(f);
                    }
                }
            }
            return page(found, offset, in);
        }

        /** Step 0 names the contacts a query finds, step 1 gives their addresses. */
        private Map<String, Object> contacts(String query, long step) {
            String q = query.toLowerCase();
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> c : contacts) {
                boolean match = Json.string(c, "name").toLowerCase().contains(q);
                for (Object e : Json.list(c.get("emails"))) {
                    match |= ((String) e).toLowerCase().contains(q);
                }
                if (match) {
                    list.add(step == 0 ? Map.of("id", c.get("id"), "name", c.get("name"))
                            : Map.of("id", c.get("id"), "emails", c.get("emails")));
                }
            }
            return Map.of("contacts", list);
        }

        private Map<String, Object> createFolder(String name) throws Refused {
            if (name == null || name.trim().isEmpty()) {
                throw new Refused(400, "No folder name");
            }
            refuseTaken(name, null);
            String id = name.trim();
            for (int n = 2; exists(id); n++) {
                id = name.trim() + n;
            }
            Folder f = new Folder(id, name.trim(), false);
            folders.add(f);
            sortFolders();
            return folderJson(f);
        }

        /** No two folders share a name, ignoring case; the folder renamed may keep its own. */
        private void refuseTaken(String name, Folder renamed) throws Refused {
            for (Folder f : folders) {
                if (f != renamed && f.name.equalsIgnoreCase(name.trim())) {
                    throw new Refused(400, "A folder of that name exists");
                }
            }
        }

        /** A renamed folder keeps its id, so a new folder may not take the id as its name. */
        private boolean exists(String id) {
            for (Folder f : folders) {
                if (f.id.equals(id)) {
                    return true;
                }
            }
            return false;
        }

        /** The fixed folders stay first, in their order; the others follow by name, ignoring case. */
        private void sortFolders() {
            folders.sort((a, b) -> a.system || b.system ? Boolean.compare(b.system, a.system)
                    : a.name.toLowerCase().compareTo(b.name.toLowerCase()));
        }

        private Map<String, Object> renameFolder(Folder f, String name) throws Refused {
            if (f.system) {
                throw new Refused(400, "This folder cannot be renamed");
            }
            if (name == null || name.trim().isEmpty()) {
                throw new Refused(400, "No folder name");
            }
            refuseTaken(name, f);
            f.name = name.trim();
            sortFolders();
            return folderJson(f);
        }

        /** Keeps an uploaded file, or the message a forwarded one stands for, as an attachment. */
        Object upload(Map<String, String> query, byte[] body) throws Refused {
            Part p = new Part();
            if (query.containsKey("name")) {
                p.fileName = query.get("name");
                p.type = query.getOrDefault("type", "application/octet-stream");
                p.data = body;
            } else {
                String ref = Json.string(Json.object(Json.parse(new String(body, StandardCharsets.UTF_8))), "message");
                String[] at = ref.substring("message://".length()).split("/");
                String id = URLDecoder.decode(at[1], StandardCharsets.UTF_8);
                // A forwarded search result names no folder, as its other requests do.
                String in = at[0].isEmpty() ? holder(List.of(id)) : URLDecoder.decode(at[0], StandardCharsets.UTF_8);
                Mail m = mail(folder(in), id);
                p.fileName = m.subject + ".msg";
                p.type = "message/rfc822";
                p.data = ("Subject: " + m.subject + "\n\n" + m.text).getBytes(StandardCharsets.UTF_8);
            }
            String id = "u" + (uploads.size() + 1);
            uploads.put(id, p);
            return "<?xml version=\"1.0\"?><attachment id=\"" + id + "\"/>";
        }

        private Mail compose(Map<String, Object> req) throws Refused {
            Mail m = new Mail();
            m.prefix = newPrefix();
            m.number = nextNumber++;
            m.date = System.currentTimeMillis() / 1000;
            m.subject = Json.string(req, "subject");
            List<Object> from = Json.list(req.get("from"));
            m.from = from.isEmpty() ? Map.of() : Json.object(from.get(0));
            m.to = Json.list(req.get("to"));
            m.cc = Json.list(req.get("cc"));
            m.bcc = Json.list(req.get("bcc"));
            m.text = Json.string(req, "body");
            m.read = true;
            for (Object id : Json.list(req.get("attachments"))) {
                Part p = uploads.get(id);
                if (p == null) {
                    throw new Refused(400, "Unknown attachment " + id);
                }
                m.attachments.add(p);
            }
            return m;
        }

        /** A draft with an id replaces that draft; a saved draft is unread. The reply is the new draft's id. */
        private String saveDraft(Map<String, Object> req) throws Refused {
            Folder drafts = folder("Draft");
            String old = Json.string(req, "id");
            if (old != null) {
                drafts.mails.remove(mail(drafts, old));
            }
            Mail m = compose(req);
            m.draft = true;
            m.read = false;
            drafts.mails.add(0, m);
            return m.id();
        }

        /**
         * Sends a message: it goes to Sent, and to the Inbox too when it is addressed to the
         * account itself. The reply is the sent copy's id on success, "@" and a question when the
         * message has many recipients, "#" and a text when the answer is wrong.
         */
        private String send(Map<String, Object> req) throws Refused {
            Mail m = compose(req);
            if (m.to.isEmpty() && m.cc.isEmpty() && m.bcc.isEmpty()) {
                throw new Refused(400, "No recipient");
            }
            if (m.to.size() + m.cc.size() + m.bcc.size() > CAPTCHA_RECIPIENTS) {
                String answer = Json.string(req, "captcha");
                if (answer == null) {
                    captcha = Integer.toString(1000 + random.nextInt(9000));
                    return "@Type the number " + captcha;
                }
                if (!answer.equals(captcha)) {
                    return "#the number was " + captcha;
                }
            }
            folder("Sent").mails.add(0, m);
            String self = Json.string(m.from, "email");
            for (Object r : m.to) {
                if (self != null && self.equalsIgnoreCase(Json.string(Json.object(r), "email"))) {
                    Mail copy = compose(req);
                    copy.read = false;
                    folder("Inbox").mails.add(0, copy);
                    break;
                }
            }
            return m.id();
        }
    }

    /** A small JSON reader and writer: objects are Maps, arrays Lists, numbers Longs. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json j = new Json(text);
            Object v = j.value();
            j.space();
            if (j.i != text.length()) {
                throw new IllegalArgumentException("text after JSON at " + j.i);
            }
            return v;
        }

        @SuppressWarnings("unchecked")
        static Map<String, Object> object(Object o) {
            if (o == null) {
                return new LinkedHashMap<>();
            }
            if (!(o instanceof Map)) {
                throw new IllegalArgumentException("not an object");
            }
            return (Map<String, Object>) o;
        }

        @SuppressWarnings("unchecked")
        static List<Object> list(Object o) {
            return o == null ? new ArrayList<>() : new ArrayList<>((List<Object>) o);
        }

        static String string(Map<String, Object> m, String key) {
            Object v = m.get(key);
            return v == null ? null : v.toString();
        }

        static long number(Map<String, Object> m, String key, long fallback) {
            Object v = m.get(key);
            return v instanceof Number ? ((Number) v).longValue() : fallback;
        }

        private void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private char next() {
            if (i >= s.length()) {
                throw new IllegalArgumentException("JSON ends early");
            }
            return s.charAt(i++);
        }

        private void expect(char c) {
            space();
            if (next() != c) {
                throw new IllegalArgumentException("expected " + c + " at " + (i - 1));
            }
        }

        private Object value() {
            space();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                space();
                if (s.charAt(i) == '}') {
                    i++;
                    return m;
                }
                do {
                    space();
                    String k = string();
                    expect(':');
                    m.put(k, value());
                    space();
                } while (next() == ',');
                if (s.charAt(i - 1) != '}') {
                    throw new IllegalArgumentException("expected } at " + (i - 1));
                }
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                space();
                if (s.charAt(i) == ']') {
                    i++;
                    return l;
                }
                do {
                    l.add(value());
                    space();
                } while (next() == ',');
                if (s.charAt(i - 1) != ']') {
                    throw new IllegalArgumentException("expected ] at " + (i - 1));
                }
                return l;
            }
            if (c == '"') {
                return string();
            }
            int start = i;
            while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) {
                i++;
            }
            String w = s.substring(start, i);
            if (w.equals("true") || w.equals("false")) {
                return Boolean.valueOf(w);
            }
            if (w.equals("null")) {
                return null;
            }
            // Only whole numbers are read, each as a Long. Standard JSON also allows a fraction or
            // an exponent, as in 1.5 or 2e3, but here Long.parseLong throws on them, and handle
            // turns that into a 400 reply with the message in X-Error.
            return Long.parseLong(w);
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            for (char c = next(); c != '"'; c = next()) {
                if (c == '\\') {
                    c = next();
                    switch (c) {
                    case 'n': c = '\n'; break;
                    case 't': c = '\t'; break;
                    case 'r': c = '\r'; break;
                    case 'b': c = '\b'; break;
                    case 'f': c = '\f'; break;
                    case 'u': c = (char) Integer.parseInt(s.substring(i, i + 4), 16); i += 4; break;
                    // Any other escaped character is kept as it stands. This gives the right
                    // result for \", \\ and \/, but an escape that standard JSON forbids, such as
                    // \x, is accepted here as a plain x instead of being refused.
                    default: break;
                    }
                }
                b.append(c);
            }
            return b.toString();
        }

        static String write(Object o) {
            StringBuilder b = new StringBuilder();
            write(o, b);
            return b.toString();
        }

        private static void write(Object o, StringBuilder b) {
            if (o instanceof Map) {
                b.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                    b.append(first ? "" : ",");
                    first = false;
                    write(e.getKey().toString(), b);
                    b.append(':');
                    write(e.getValue(), b);
                }
                b.append('}');
            } else if (o instanceof List) {
                b.append('[');
                boolean first = true;
                for (Object v : (List<?>) o) {
                    b.append(first ? "" : ",");
                    first = false;
                    write(v, b);
                }
                b.append(']');
            } else if (o instanceof String) {
                b.append('"');
                for (char c : ((String) o).toCharArray()) {
                    if (c == '"' || c == '\\') {
                        b.append('\\').append(c);
                    } else if (c < ' ') {
                        b.append(String.format("\\u%04x", (int) c));
                    } else {
                        b.append(c);
                    }
                }
                b.append('"');
            } else {
                b.append(o);
            }
        }
    }
}

/*
 * Serves the app's API from in-memory state on the loopback address. The constructor loads
 * categories, books with their EPUB files, accounts with their markings and history, and the
 * message texts for each language, then starts an HttpServer that sends every request to handle.
 * handle parses the query, form or JSON body, bearer token and Accept-Language, then runs route
 * under the server's lock, so the four pool threads never change state at the same time. An
 * uncaught runtime exception becomes a 500 envelope. Sync compares timestamps as text after norm.
 */
package bookserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * STAND-IN BOOK SERVER for development and tests of the app. It is not the real service: a small
 * replacement written from what the app's code sends and reads (accounts, catalogue, My Books,
 * codes, book download and content, sync, images). It listens on 127.0.0.1 only, keeps all state in
 * memory, loads it at start from the data folder (stubs/server/data relative to the working
 * directory, or the system property {@code bookserver.data}) and computes every answer from that
 * state and the request.
 *
 * <p>Run: {@code java -cp <classes>:gson.jar bookserver.BookServer [port]} (default 8080); it prints
 * its base URL, which the app takes through {@code -Dca.dalviro.android.apiBaseUrl=...}.
 */
public final class BookServer {

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    // ---------------------------------------------------------------------------------------------
    // State

    static final class Category {
        int id;
        String name;
        String nameFr;
        String color;
        String image;
        String image2;
    }

    static final class Book {
        int booksBookID;
        int productId;
        String folder;
        String title;
        String description;
        String author;
        String publisher;
        String version;
        String bookVersion;
        String date;
        List<Integer> categories = new ArrayList<>();
        String cover;
        boolean codeRequired;
        boolean featured;
        String parent;
        Epub epub;
    }

    static final class Code {
        String code;
        int productId;
        int days;
        Integer usedBy;
    }

    /** A book in an account's My Books. */
    static final class Owned {
        int productId;
        String datePurchased;
        int downloads;
        Integer accountCodeId;
    }

    /** An access period granted by a redeemed code. */
    static final class Grant {
        int id;
        int productId;
        String startDate;
        String endDate;
        String date;
        String modified;
        int downloads;
    }

    /** A marking or history entry in the shape the app reads, plus the time the server last changed it. */
    static final class Entry {
        JsonObject json;
        String modified;

        Entry(JsonObject json, String modified) {
            this.json = json;
            this.modified = modified;
        }
    }

    static final class Account {
        int id;
        int applicationId;
        String email;
        String password;
        String firstName;
        String lastName;
        Integer fontSize;
        String fontColor;
        String backgroundColor;
        Integer pageView;
        String settingsTimestamp = "";
        final Map<Integer, Owned> books = new LinkedHashMap<>();
        final List<Grant> grants = new ArrayList<>();
        final Map<String, Entry> markings = new LinkedHashMap<>();
        final Map<String, Entry> history = new LinkedHashMap<>();
    }

    private final Map<Integer, Category> categories = new LinkedHashMap<>();
    private final Map<Integer, Book> booksByProduct = new LinkedHashMap<>();
    /** Access codes by upper-case code: the stand-in starts with none, so every code entered is refused. */
    private final Map<String, Code> codes = new HashMap<>();
    private final Map<Integer, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, Map<String, String>> messages = new HashMap<>();
    private final Path imagesDir;
    private int nextGrantId = 5000;
    private int nextEntryId = 1000000;

    private final HttpServer http;
    private final ExecutorService executor;

    private BookServer(Path dataDir, int port) throws IOException {
        imagesDir = dataDir.resolve("images");
        load(dataDir);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "bookserver");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on 127.0.0.1; port 0 takes a free port. */
    public static BookServer start(int port) {
        Path dataDir = Paths.get(System.getProperty("bookserver.data", "stubs/server/data"));
        try {
            return new BookServer(dataDir, port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/api/";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) {
        BookServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(server.baseUrl());
    }

    private void load(Path dataDir) throws IOException {
        JsonObject catalogue = readJson(dataDir.resolve("catalogue.json"));
        for (JsonElement e : catalogue.getAsJsonArray("categories")) {
            Category c = GSON.fromJson(e, Category.class);
            categories.put(c.id, c);
        }
        for (JsonElement e : catalogue.getAsJsonArray("books")) {
            JsonObject o = e.getAsJsonObject();
            Book b = GSON.fromJson(o, Book.class);
            b.productId = o.get("ProductId").getAsInt();
            b.epub = Epub.load(dataDir.resolve("books").resolve(b.folder));
            booksByProduct.put(b.productId, b);
        }
        for (JsonElement e : readJson(dataDir.resolve("accounts.json")).getAsJsonArray("accounts")) {
            JsonObject o = e.getAsJsonObject();
            Account a = new Account();
            a.id = o.get("AccountId").getAsInt();
            a.applicationId = o.get("AccountApplicationId").getAsInt();
            a.email = o.get("Email").getAsString();
            a.password = o.get("Password").getAsString();
            a.firstName = o.get("FirstName").getAsString();
            a.lastName = o.get("LastName").getAsString();
            a.fontSize = intOrNull(o.get("FontSize"));
            a.fontColor = str(o.get("FontColor"), null);
            a.backgroundColor = str(o.get("BackgroundColor"), null);
            a.pageView = intOrNull(o.get("PageView"));
            for (JsonElement be : o.getAsJsonArray("books")) {
                Owned owned = new Owned();
                owned.productId = be.getAsJsonObject().get("ProductId").getAsInt();
                owned.datePurchased = be.getAsJsonObject().get("DatePurchased").getAsString();
                a.books.put(owned.productId, owned);
            }
            for (JsonElement me : o.getAsJsonArray("markings")) {
                JsonObject m = me.getAsJsonObject().deepCopy();
                m.addProperty("id", nextEntryId++);
                m.addProperty("AccountId", a.id);
                m.addProperty("version", versionOf(m.get("bookID").getAsInt()));
                a.markings.put(m.get("syncGuid").getAsString(), new Entry(m, m.get("Timestamp").getAsString()));
            }
            for (JsonElement he : o.getAsJsonArray("history")) {
                JsonObject h = he.getAsJsonObject().deepCopy();
                h.addProperty("id", nextEntryId++);
                h.addProperty("AccountId", a.id);
                h.addProperty("groupId", "");
                a.history.put(h.get("syncGuid").getAsString(), new Entry(h, h.get("Timestamp").getAsString()));
            }
            accounts.put(a.id, a);
        }
        JsonObject m = readJson(dataDir.resolve("messages.json"));
        for (String lang : m.keySet()) {
            Map<String, String> texts = new HashMap<>();
            for (String key : m.getAsJsonObject(lang).keySet()) {
                texts.put(key, m.getAsJsonObject(lang).get(key).getAsString());
            }
            messages.put(lang, texts);
        }
    }

    private static JsonObject readJson(Path file) throws IOException {
        return new JsonParser().parse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP

    /** One request: its parameters (query and form), JSON body, caller and language. */
    private static final class Request {
        String method;
        String path;
        final Map<String, String> params = new HashMap<>();
        JsonObject json;
        Account account;
        String lang;
        String host;
    }

    /** An answer: a status and either a JSON body or bytes. */
    private static final class Answer {
        final int status;
        final String contentType;
        final byte[] body;

        Answer(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Answer json(int status, JsonElement json) {
            return new Answer(status, "application/json; charset=utf-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            Request req = read(exchange);
            synchronized (this) {
                answer = route(req);
            }
        } catch (RuntimeException e) {
            answer = Answer.json(500, envelope(errors(String.valueOf(e)), null));
        }
        exchange.getResponseHeaders().set("Content-Type", answer.contentType);
        exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer.body);
        }
    }

    private Request read(HttpExchange exchange) throws IOException {
        Request req = new Request();
        req.method = exchange.getRequestMethod();
        req.path = exchange.getRequestURI().getPath();
        parseParams(exchange.getRequestURI().getRawQuery(), req.params);
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String text = new String(body, StandardCharsets.UTF_8);
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            parseParams(text, req.params);
        } else if (text.trim().startsWith("{")) {
            req.json = new JsonParser().parse(text).getAsJsonObject();
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("Bearer ")) {
            synchronized (this) {
                Integer id = tokens.get(auth.substring(7).trim());
                req.account = id == null ? null : accounts.get(id);
            }
        }
        String language = exchange.getRequestHeaders().getFirst("Accept-Language");
        req.lang = language != null && language.toLowerCase(Locale.ROOT).startsWith("fr") ? "fr" : "en";
        String host = exchange.getRequestHeaders().getFirst("Host");
        req.host = host != null ? host : "127.0.0.1:" + port();
        return req;
    }

    private static void parseParams(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            into.put(key, value);
        }
    }

    private Answer route(Request req) throws RuntimeException {
        String p = req.path;
        boolean get = req.method.equals("GET");
        boolean post = req.method.equals("POST");
        if (get && p.startsWith("/images/")) return image(p.substring("/images/".length()));
        if (get && p.equals("/api/ePub/Books")) return books(req);
        if (get && p.equals("/api/ePub/booksApps")) return booksApps(req);
        if (post && p.equals("/api/ePub/addToMyBooks")) return addToMyBooks(req);
        if (post && p.equals("/api/codes/codeRedeemApp16")) return redeemCode(req);
        if (post && p.equals("/api/Account/Register")) return register(req);
        if (post && p.equals("/api/Account/Login")) return login(req);
        if (post && p.equals("/api/Account/ChangePassword")) return changePassword(req);
        if (post && p.equals("/api/Account/ForgotPassword")) return forgotPassword(req);
        if (get && p.equals("/api/synchronization/downloadInitialContent")) return initialContent(req);
        if (post && p.equals("/api/synchronization/syncApp")) return sync(req);
        if (get && p.equals("/api/ePub/downloadBook")) return downloadBook(req);
        if (get && p.equals("/api/ePub/downloadBookContentAndUserData")) return bookContent(req);
        if (post && p.equals("/api/ePub/confirmDownload")) return confirmDownload(req);
        return Answer.json(404, envelope(errors("No such call: " + req.method + " " + p), null));
    }

    // ---------------------------------------------------------------------------------------------
    // Envelope and small helpers

    private static JsonObject errors(String... texts) {
        JsonObject errors = new JsonObject();
        JsonArray list = new JsonArray();
        for (String t : texts) {
            list.add(t);
        }
        errors.addProperty("ErrorsNumber", texts.length);
        errors.addProperty("MessagesString", String.join(" ", texts));
        errors.add("Messages", list);
        return errors;
    }

    private static JsonObject envelope(JsonObject errors, JsonElement result) {
        JsonObject o = new JsonObject();
        o.add("Errors", errors);
        o.add("Result", result);
        return o;
    }

    private static Answer ok(JsonElement result) {
        return Answer.json(200, envelope(errors(), result));
    }

    /** A refusal the app reads from the envelope: HTTP 200 with Errors. */
    private Answer refuse(Request req, String key) {
        return Answer.json(200, envelope(errors(text(req, key)), null));
    }

    private String text(Request req, String key) {
        return messages.get(req.lang).getOrDefault(key, messages.get("en").get(key));
    }

    private Answer notLoggedIn(Request req) {
        return Answer.json(401, envelope(errors(text(req, "not_logged_in")), null));
    }

    static String now() {
        return LocalDateTime.now(ZoneOffset.UTC).format(STAMP);
    }

    /** A timestamp cut to "yyyy-MM-ddTHH:mm:ss", so timestamps compare as text. */
    static String norm(String stamp) {
        if (stamp == null) {
            return "";
        }
        String s = stamp.trim().replace(' ', 'T');
        return s.length() > 19 ? s.substring(0, 19) : s;
    }

    private static String plusDays(String stamp, int days) {
        return LocalDateTime.parse(norm(stamp), STAMP).plusDays(days).format(STAMP);
    }

    private static Integer intOrNull(JsonElement e) {
        return e == null || e.isJsonNull() ? null : e.getAsInt();
    }

    private static String str(JsonElement e, String fallback) {
        return e == null || e.isJsonNull() ? fallback : e.getAsString();
    }

    private static int intParam(Request req, String name, int fallback) {
        String v = param(req, name);
        return v == null || v.isEmpty() ? fallback : Integer.parseInt(v.trim());
    }

    /** Request parameter by name, ignoring case. */
    private static String param(Request req, String name) {
        for (Map.Entry<String, String> e : req.params.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return null;
    }

    /** Member of a JSON object under any of the names, ignoring case (the app's model classes name the keys). */
    private static JsonElement member(JsonObject o, String... names) {
        if (o == null) {
            return null;
        }
        for (String name : names) {
            for (String key : o.keySet()) {
                if (key.equalsIgnoreCase(name) && !o.get(key).isJsonNull()) {
                    return o.get(key);
                }
            }
        }
        return null;
    }

    private String url(Request req, String image) {
        return "http://" + req.host + "/images/" + image;
    }

    private Book bookById(int booksBookID) {
        for (Book b : booksByProduct.values()) {
            if (b.booksBookID == booksBookID) {
                return b;
            }
        }
        return null;
    }

    private Book parentOf(Book b) {
        return b.parent == null || b.parent.isEmpty() ? null : bookById(Integer.parseInt(b.parent));
    }

    private String versionOf(int booksBookID) {
        Book b = bookById(booksBookID);
        return b == null ? "" : b.version;
    }

    /** True when the account holds a code whose period covers now for this book or an earlier version of it. */
    private boolean hasActiveGrant(Account a, Book b) {
        String now = now();
        for (Book v = b; v != null; v = parentOf(v)) {
            for (Grant g : a.grants) {
                if (g.productId == v.productId && norm(g.startDate).compareTo(now) <= 0 && norm(g.endDate).compareTo(now) > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean lockedFor(Account a, Book b) {
        return b.codeRequired && (a == null || !hasActiveGrant(a, b));
    }

    /** The account's own entry for the book, or for an earlier version it holds (which opens the new one). */
    private Owned ownedOrParent(Account a, Book b) {
        for (Book v = b; v != null; v = parentOf(v)) {
            Owned o = a.books.get(v.productId);
            if (o != null) {
                return o;
            }
        }
        return null;
    }

    private boolean isSuperseded(Book b) {
        for (Book other : booksByProduct.values()) {
            if (String.valueOf(b.booksBookID).equals(other.parent)) {
                return true;
            }
        }
        return false;
    }

    private Grant grantById(Account a, Integer id) {
        if (id == null) {
            return null;
        }
        for (Grant g : a.grants) {
            if (g.id == id) {
                return g;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------------
    // Catalogue

    private Answer image(String name) {
        Path file = imagesDir.resolve(name).normalize();
        if (!file.startsWith(imagesDir) || !Files.isRegularFile(file)) {
            return Answer.json(404, envelope(errors("No such image: " + name), null));
        }
        try {
            return new Answer(200, "image/png", Files.readAllBytes(file));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Top-level totalCount and categories, names in the caller's language; no envelope. */
    private Answer books(Request req) {
        JsonArray list = new JsonArray();
        for (Category c : categories.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("id", c.id);
            o.addProperty("name", req.lang.equals("fr") ? c.nameFr : c.name);
            o.addProperty("image", url(req, c.image));
            o.addProperty("image2", url(req, c.image2));
            o.addProperty("color", c.color);
            list.add(o);
        }
        JsonObject o = new JsonObject();
        o.addProperty("totalCount", catalogue().size());
        o.add("categories", list);
        return Answer.json(200, o);
    }

    /** The books on sale: the latest version of each. */
    private List<Book> catalogue() {
        List<Book> list = new ArrayList<>();
        for (Book b : booksByProduct.values()) {
            if (!isSuperseded(b)) {
                list.add(b);
            }
        }
        return list;
    }

    private Answer booksApps(Request req) {
        List<Book> list = new ArrayList<>();
        String search = param(req, "search");
        String category = param(req, "categoryID");
        for (Book b : catalogue()) {
            if (category != null && !category.isEmpty() && !b.categories.contains(Integer.parseInt(category.trim()))) {
                continue;
            }
            if (search != null && !search.trim().isEmpty()) {
                String s = search.trim().toLowerCase(Locale.ROOT);
                String hay = (b.title + " " + b.author + " " + b.description + " " + b.publisher).toLowerCase(Locale.ROOT);
                if (!hay.contains(s)) {
                    continue;
                }
            }
            list.add(b);
        }
        String sortBy = param(req, "sortBy");
        Comparator<Book> order = "date".equalsIgnoreCase(sortBy)
                ? Comparator.comparing((Book b) -> b.date)
                : Comparator.comparing((Book b) -> b.title.toLowerCase(Locale.ROOT));
        if ("descending".equalsIgnoreCase(param(req, "sortOrder"))) {
            order = order.reversed();
        }
        list.sort(order);
        int total = list.size();
        int pageSize = intParam(req, "pageSize", 10);
        int page = intParam(req, "page", 1);
        int from = Math.min(total, Math.max(0, (page - 1) * pageSize));
        JsonArray items = new JsonArray();
        for (Book b : list.subList(from, Math.min(total, from + pageSize))) {
            items.add(catalogueItem(req, b));
        }
        JsonObject result = new JsonObject();
        result.addProperty("totalCount", total);
        result.add("books", items);
        return ok(result);
    }

    private JsonObject catalogueItem(Request req, Book b) {
        JsonObject o = new JsonObject();
        o.addProperty("booksBookID", b.booksBookID);
        o.addProperty("ProductId", b.productId);
        o.addProperty("title", b.title);
        o.addProperty("description", b.description);
        o.addProperty("author", b.author);
        o.addProperty("publisher", b.publisher);
        o.addProperty("version", b.version);
        o.addProperty("bookVersion", b.bookVersion);
        o.addProperty("cover", url(req, b.cover));
        o.addProperty("locked", lockedFor(req.account, b));
        o.addProperty("isInMyBooks", req.account != null && req.account.books.containsKey(b.productId));
        o.addProperty("parent", b.parent == null ? "" : b.parent);
        o.addProperty("fileSize", b.epub.zip.length);
        o.addProperty("date", b.date);
        return o;
    }

    /** The book as the app stores it in My Books (initial content, sync, redeem, book content). */
    private JsonObject accountBookItem(Request req, Account a, Book b, Owned owned) {
        JsonObject o = new JsonObject();
        Epub epub = b.epub;
        o.addProperty("booksBookID", b.booksBookID);
        o.addProperty("ProductId", b.productId);
        o.addProperty("title", b.title);
        o.addProperty("description", b.description);
        o.addProperty("bookIdentifier", epub.identifier);
        o.addProperty("cover", url(req, b.cover));
        o.addProperty("url", "http://" + req.host + "/api/ePub/downloadBook?productId=" + b.productId);
        o.addProperty("locked", lockedFor(a, b));
        o.addProperty("new", String.valueOf(owned == null || owned.downloads == 0));
        o.addProperty("featured", String.valueOf(b.featured));
        o.addProperty("isInMyBooks", a.books.containsKey(b.productId));
        o.addProperty("version", b.version);
        o.addProperty("bookVersion", b.bookVersion);
        o.addProperty("publisher", b.publisher);
        o.addProperty("author", b.author);
        o.addProperty("datePurchased", owned == null ? "" : owned.datePurchased);
        o.addProperty("account_code_id", owned == null ? null : owned.accountCodeId);
        o.addProperty("tableOfContentHTML", epub.tocHtml);
        o.add("tableOfContentEpub30File", null);
        o.addProperty("contentOpfPath", epub.opfDir);
        o.addProperty("spineContent", epub.spineXml);
        o.addProperty("manifestElementContent", epub.manifestXml);
        o.addProperty("lastHistoryActivityDate", lastHistoryDate(a, b));
        o.addProperty("parent", b.parent == null ? "" : b.parent);
        o.addProperty("fileSize", epub.zip.length);
        return o;
    }

    private String lastHistoryDate(Account a, Book b) {
        String last = null;
        for (Entry e : a.history.values()) {
            String t = str(e.json.get("Timestamp"), "");
            if (e.json.get("bookID").getAsInt() == b.booksBookID && (last == null || norm(t).compareTo(norm(last)) > 0)) {
                last = t;
            }
        }
        return last;
    }

    private Answer addToMyBooks(Request req) {
        Account a = req.account;
        if (a == null) {
            return notLoggedIn(req);
        }
        Book b = booksByProduct.get(intParam(req, "ProductId", -1));
        if (b == null) {
            return Answer.json(404, envelope(errors(text(req, "book_unknown")), null));
        }
        if (intParam(req, "AccountApplicationId", a.applicationId) != a.applicationId) {
            return Answer.json(403, envelope(errors(text(req, "application_wrong")), null));
        }
        if (lockedFor(a, b)) {
            return Answer.json(403, envelope(errors(text(req, "book_locked")), null));
        }
        Owned owned = a.books.get(b.productId);
        if (owned == null) {
            owned = new Owned();
            owned.productId = b.productId;
            owned.datePurchased = now();
            a.books.put(b.productId, owned);
        }
        JsonObject result = new JsonObject();
        result.addProperty("ProductId", b.productId);
        result.addProperty("booksBookID", b.booksBookID);
        result.addProperty("DatePurchased", owned.datePurchased);
        return ok(result);
    }

    // ---------------------------------------------------------------------------------------------
    // Codes

    private JsonObject grantJson(Grant g) {
        JsonObject o = new JsonObject();
        o.addProperty("Id", g.id);
        o.addProperty("BookId", booksByProduct.get(g.productId).booksBookID);
        o.addProperty("ProductId", g.productId);
        o.addProperty("StartDate", g.startDate);
        o.addProperty("EndDate", g.endDate);
        o.addProperty("NumberOfDownloads", g.downloads);
        o.addProperty("Date", g.date);
        return o;
    }

    /**
     * A code grants its product from now for its number of days; with AccountCodeId of one of the
     * caller's codes for the same book it renews that code from its end (or from now once ended).
     */
    private Answer redeemCode(Request req) {
        Account a = req.account;
        if (a == null) {
            return notLoggedIn(req);
        }
        String value = param(req, "Code");
        Code code = value == null ? null : codes.get(value.trim().toUpperCase(Locale.ROOT));
        if (code == null) {
            return refuse(req, "code_wrong");
        }
        if (code.usedBy != null) {
            return refuse(req, "code_used");
        }
        Book target = booksByProduct.get(code.productId);
        String productParam = param(req, "ProductId");
        if (productParam != null && !productParam.isEmpty()) {
            boolean matches = false;
            for (Book v = booksByProduct.get(Integer.parseInt(productParam.trim())); v != null; v = parentOf(v)) {
                matches |= v.productId == code.productId;
            }
            if (!matches) {
                return refuse(req, "code_other_book");
            }
        }
        String now = now();
        String accountCodeParam = param(req, "AccountCodeId");
        Grant grant = grantById(a, accountCodeParam == null || accountCodeParam.isEmpty() ? null : Integer.parseInt(accountCodeParam.trim()));
        if (grant != null && grant.productId == code.productId) {
            String from = norm(grant.endDate).compareTo(now) > 0 ? grant.endDate : now;
            grant.endDate = plusDays(from, code.days);
        } else {
            grant = new Grant();
            grant.id = nextGrantId++;
            grant.productId = code.productId;
            grant.startDate = now;
            grant.endDate = plusDays(now, code.days);
            grant.date = now;
            a.grants.add(grant);
        }
        grant.modified = now;
        code.usedBy = a.id;
        Owned owned = a.books.get(target.productId);
        if (owned == null) {
            owned = new Owned();
            owned.productId = target.productId;
            owned.datePurchased = now;
            a.books.put(target.productId, owned);
        }
        owned.accountCodeId = grant.id;
        JsonArray list = new JsonArray();
        list.add(grantJson(grant));
        JsonObject result = new JsonObject();
        result.add("AccountCodes", list);
        result.addProperty("StartDate", grant.startDate);
        result.addProperty("EndDate", grant.endDate);
        return ok(result);
    }

    // ---------------------------------------------------------------------------------------------
    // Accounts

    private JsonObject tokenResult(Account a) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, a.id);
        JsonObject result = new JsonObject();
        result.addProperty("access_token", token);
        result.addProperty("token_type", "bearer");
        result.addProperty("userId", a.id);
        return result;
    }

    private Account byEmail(String email) {
        for (Account a : accounts.values()) {
            if (email != null && a.email.equalsIgnoreCase(email.trim())) {
                return a;
            }
        }
        return null;
    }

    private Answer register(Request req) {
        String email = param(req, "Email");
        String password = param(req, "Password");
        String confirm = param(req, "ConfirmPassword");
        String first = param(req, "FirstName");
        String last = param(req, "LastName");
        List<String> problems = new ArrayList<>();
        if (email == null || !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            problems.add(text(req, "email_invalid"));
        } else if (byEmail(email) != null) {
            problems.add(text(req, "email_taken"));
        }
        if (password == null || password.length() < 6) {
            problems.add(text(req, "password_short"));
        } else if (!password.equals(confirm)) {
            problems.add(text(req, "password_mismatch"));
        }
        if (first == null || first.trim().isEmpty() || last == null || last.trim().isEmpty()) {
            problems.add(text(req, "name_missing"));
        }
        if (!problems.isEmpty()) {
            return Answer.json(200, envelope(errors(problems.toArray(new String[0])), null));
        }
        Account a = new Account();
        a.id = accounts.keySet().stream().max(Integer::compare).orElse(0) + 1;
        a.applicationId = 100 + a.id;
        a.email = email.trim();
        a.password = password;
        a.firstName = first.trim();
        a.lastName = last.trim();
        accounts.put(a.id, a);
        return ok(tokenResult(a));
    }

    private Answer login(Request req) {
        Account a = byEmail(param(req, "Email"));
        if (a == null || !a.password.equals(param(req, "Password"))) {
            return refuse(req, "login_failed");
        }
        return ok(tokenResult(a));
    }

    private Answer changePassword(Request req) {
        Account a = req.account;
        if (a == null) {
            return notLoggedIn(req);
        }
        String newPassword = param(req, "NewPassword");
        if (!a.password.equals(param(req, "OldPassword"))) {
            return refuse(req, "old_password_wrong");
        }
        if (newPassword == null || newPassword.length() < 6) {
            return refuse(req, "password_short");
        }
        if (!newPassword.equals(param(req, "ConfirmPassword"))) {
            return refuse(req, "password_mismatch");
        }
        a.password = newPassword;
        return ok(null);
    }

    /** Known e-mail: "sent" (nothing is mailed). Unknown: the email_not_exist text. */
    private Answer forgotPassword(Request req) {
        Account a = byEmail(param(req, "Email"));
        if (a == null) {
            return refuse(req, "email_not_exist");
        }
        JsonObject result = new JsonObject();
        result.addProperty("Email", a.email);
        return ok(result);
    }

    private JsonObject accountJson(Account a) {
        JsonObject o = new JsonObject();
        o.addProperty("AccountId", a.id);
        o.addProperty("Email", a.email);
        o.addProperty("FirstName", a.firstName);
        o.addProperty("LastName", a.lastName);
        o.addProperty("FontSize", a.fontSize);
        o.addProperty("FontColor", a.fontColor);
        o.addProperty("BackgroundColor", a.backgroundColor);
        o.addProperty("PageView", a.pageView);
        return o;
    }

    private Answer initialContent(Request req) {
        Account a = req.account;
        if (a == null) {
            return notLoggedIn(req);
        }
        JsonArray books = new JsonArray();
        for (Owned owned : a.books.values()) {
            books.add(accountBookItem(req, a, booksByProduct.get(owned.productId), owned));
        }
        JsonArray grants = new JsonArray();
        for (Grant g : a.grants) {
            grants.add(grantJson(g));
        }
        JsonObject result = new JsonObject();
        result.add("Account", accountJson(a));
        result.addProperty("AccountApplicationId", a.applicationId);
        result.add("Books", books);
        result.add("AccountCodes", grants);
        return ok(result);
    }

    // ---------------------------------------------------------------------------------------------
    // Book download and content

    /** The account may have this book (or an earlier version of it) and it is not locked for it. */
    private String refusalFor(Account a, Book b) {
        if (ownedOrParent(a, b) == null) {
            return "book_not_in_account";
        }
        return lockedFor(a, b) ? "book_locked" : null;
    }

    private Answer downloadBook(Request req) {
        Account a = req.account;
        if (a == null) {
            return notLoggedIn(req);
        }
        Book b = booksByProduct.get(intParam(req, "productId", -1));
        if (b == null) {
            return Answer.json(404, envelope(errors(text(req, "book_unknown")), null));
        }
        String refusal = refusalFor(a, b);
        if (refusal != null) {
            return Answer.json(403, envelope(errors(text(req, refusal)), null));
        }
        return new Answer(200, "application/epub+zip", b.epub.zip);
    }

    private Answer bookContent(Request req) {
        Account a = req.account;
        if (a == null) {
            return notLoggedIn(req);
        }
        Book b = booksByProduct.get(intParam(req, "productId", -1));
        if (b == null) {
            return refuse(req, "book_unknown");
        }
        if (intParam(req, "accountApplicationId", a.applicationId) != a.applicationId) {
            return refuse(req, "application_wrong");
        }
        String refusal = refusalFor(a, b);
        if (refusal != null) {
            return refuse(req, refusal);
        }
        if (!a.books.containsKey(b.productId)) {
            // A new version taken in place of the earlier one the account holds.
            Owned previous = ownedOrParent(a, b);
            Owned owned = new Owned();
            owned.productId = b.productId;
            owned.datePurchased = now();
            owned.accountCodeId = previous.accountCodeId;
            a.books.remove(previous.productId);
            a.books.put(b.productId, owned);
        }
        Epub epub = b.epub;
        JsonArray pages = new JsonArray();
        JsonArray sheets = new JsonArray();
        int n = 0;
        for (Epub.Item item : epub.manifest) {
            n++;
            String content = epub.text(item.href);
            if (content == null) {
                continue;
            }
            if (item.mediaType.equals("application/xhtml+xml")) {
                String body = Epub.find(content, "<body[^>]*>(.*)</body>", 1);
                String title = Epub.find(content, "<title>(.*?)</title>", 1);
                JsonObject page = new JsonObject();
                page.addProperty("BookHtmlPageId", b.booksBookID * 1000 + n);
                page.addProperty("BookId", b.booksBookID);
                page.addProperty("FileName", item.href);
                page.addProperty("RelativePathFromOpfFile", item.href);
                page.addProperty("HtmlPageTitle", title);
                page.addProperty("BodyContentForTinyMCE", body);
                page.addProperty("BodyContent", body);
                page.addProperty("BodyContentWithoutHtmlTags", body == null ? "" : Epub.withoutTags(body));
                page.addProperty("Content", content);
                pages.add(page);
            } else if (item.mediaType.equals("text/css")) {
                JsonObject sheet = new JsonObject();
                sheet.addProperty("BookStyleSheetId", b.booksBookID * 1000 + 500 + n);
                sheet.addProperty("BookId", b.booksBookID);
                sheet.addProperty("Title", item.href);
                sheet.addProperty("FilePath", epub.opfDir + item.href);
                sheet.addProperty("OriginalContent", content);
                sheet.add("ModifiedContent", null);
                sheets.add(sheet);
            }
        }
        boolean userData = !"false".equalsIgnoreCase(param(req, "userData"));
        JsonArray markings = new JsonArray();
        JsonArray history = new JsonArray();
        if (userData) {
            for (Entry e : a.markings.values()) {
                if (e.json.get("bookID").getAsInt() == b.booksBookID) {
                    markings.add(e.json);
                }
            }
            for (Entry e : a.history.values()) {
                if (e.json.get("bookID").getAsInt() == b.booksBookID) {
                    history.add(e.json);
                }
            }
        }
        JsonObject result = new JsonObject();
        result.add("BookHtmlPages", pages);
        result.add("BookStyleSheets", sheets);
        result.add("Book", accountBookItem(req, a, b, a.books.get(b.productId)));
        result.add("EPubHistoryActivities", history);
        result.add("Markings", markings);
        return ok(result);
    }

    /** Counts a finished download of a book in the caller's My Books. */
    private Answer confirmDownload(Request req) {
        Account a = req.account;
        if (a == null) {
            return notLoggedIn(req);
        }
        Book b = booksByProduct.get(intParam(req, "ProductId", -1));
        Owned owned = b == null ? null : a.books.get(b.productId);
        if (owned == null) {
            return refuse(req, "book_not_in_account");
        }
        boolean success = !"false".equalsIgnoreCase(param(req, "Success"));
        if (success) {
            owned.downloads++;
            Grant grant = grantById(a, owned.accountCodeId);
            if (grant != null) {
                grant.downloads++;
                grant.modified = now();
            }
        }
        JsonObject o = envelope(errors(), null);
        o.addProperty("NumberOfDownloads", owned.downloads);
        o.addProperty("Success", success);
        return Answer.json(200, o);
    }

    // ---------------------------------------------------------------------------------------------
    // Sync

    /**
     * Takes the markings, history entries and settings the app sends (an entry replaces the
     * server's copy unless the server's has a later Timestamp; the settings, whose timestamp is
     * the app's last sync, replace the server's unless those changed after that sync) and answers with what changed on the
     * server from the app's lastSyncTimestamp on (times have whole seconds, so that second is included) and is not what the app just sent (or is newer than
     * what it sent): markings, history, settings, books added to My Books and codes.
     */
    private Answer sync(Request req) {
        Account a = req.account;
        if (a == null) {
            return notLoggedIn(req);
        }
        JsonObject in = req.json == null ? new JsonObject() : req.json;
        JsonElement appId = member(in, "accountApplicationId");
        if (appId != null && appId.getAsInt() != a.applicationId) {
            return refuse(req, "application_wrong");
        }
        String cutoff = norm(str(member(in, "lastSyncTimestamp"), ""));
        String now = now();
        Set<String> taken = new HashSet<>();
        Set<String> newerHere = new HashSet<>();

        JsonElement markings = member(in, "markings");
        if (markings != null) {
            for (JsonElement e : markings.getAsJsonArray()) {
                JsonObject m = e.getAsJsonObject();
                String guid = str(member(m, "syncGuid"), null);
                if (guid == null || guid.isEmpty()) {
                    continue;
                }
                Entry stored = a.markings.get(guid);
                String stamp = str(member(m, "timestamp", "timeStamp"), now);
                if (stored != null && norm(str(stored.json.get("Timestamp"), "")).compareTo(norm(stamp)) > 0) {
                    newerHere.add(guid);
                    continue;
                }
                int bookId = member(m, "bookId", "bookID").getAsInt();
                JsonObject o = new JsonObject();
                o.addProperty("id", stored != null ? stored.json.get("id").getAsInt() : nextEntryId++);
                o.addProperty("AccountId", a.id);
                o.addProperty("bookID", bookId);
                o.addProperty("syncGuid", guid);
                o.addProperty("groupId", str(member(m, "groupId"), ""));
                o.addProperty("version", versionOf(bookId));
                o.addProperty("chapter", str(member(m, "chapter"), ""));
                o.addProperty("chapterId", str(member(m, "chapterId"), ""));
                o.addProperty("CharIndexStart", member(m, "charIndexStart") == null ? 0 : member(m, "charIndexStart").getAsInt());
                o.addProperty("CharIndexEnd", member(m, "charIndexEnd") == null ? null : member(m, "charIndexEnd").getAsInt());
                o.addProperty("type", member(m, "type") == null ? 0 : member(m, "type").getAsInt());
                o.addProperty("textLength", member(m, "textLength") == null ? null : member(m, "textLength").getAsInt());
                o.addProperty("isMarkedForDeletion", member(m, "isMarkedForDeletion") == null ? 0 : member(m, "isMarkedForDeletion").getAsInt());
                for (String key : new String[]{"selectionOuterHtml", "selectionInnerHtml", "selectionParentOuterHtml",
                        "content", "color", "note", "section", "subsection1", "subsection2", "ignoreParentChildRelationship"}) {
                    o.addProperty(key, str(member(m, key), ""));
                }
                o.addProperty("Timestamp", stamp);
                o.addProperty("SyncIsRemoved", str(member(m, "syncIsRemoved"), "false"));
                a.markings.put(guid, new Entry(o, now));
                taken.add(guid);
            }
        }

        JsonElement history = member(in, "ePubHistoryActivities", "epubHistoryActivities");
        if (history != null) {
            for (JsonElement e : history.getAsJsonArray()) {
                JsonObject h = e.getAsJsonObject();
                String guid = str(member(h, "syncGuid", "ePubActivityHistoryId"), null);
                if (guid == null || guid.isEmpty()) {
                    continue;
                }
                Entry stored = a.history.get(guid);
                String stamp = str(member(h, "timestamp"), now);
                if (stored != null && norm(str(stored.json.get("Timestamp"), "")).compareTo(norm(stamp)) > 0) {
                    newerHere.add(guid);
                    continue;
                }
                JsonObject o = new JsonObject();
                o.addProperty("id", stored != null ? stored.json.get("id").getAsInt() : nextEntryId++);
                o.addProperty("AccountId", a.id);
                o.addProperty("bookID", member(h, "bookId", "bookID").getAsInt());
                o.addProperty("actionType", member(h, "actionType") == null ? 1 : member(h, "actionType").getAsInt());
                o.addProperty("syncGuid", guid);
                o.addProperty("groupId", "");
                o.addProperty("chapter", str(member(h, "chapter"), ""));
                o.addProperty("chapterId", str(member(h, "chapterId"), ""));
                o.addProperty("productVersion", str(member(h, "productVersion"), ""));
                o.addProperty("Timestamp", stamp);
                o.addProperty("SyncIsRemoved", str(member(h, "syncIsRemoved"), "false"));
                a.history.put(guid, new Entry(o, now));
                taken.add(guid);
            }
        }

        JsonElement account = member(in, "account");
        if (account != null && account.isJsonObject()) {
            JsonObject s = account.getAsJsonObject();
            String stamp = norm(str(member(s, "timestamp"), now));
            if (stamp.compareTo(norm(a.settingsTimestamp)) >= 0) {
                if (member(s, "fontSize") != null) a.fontSize = member(s, "fontSize").getAsInt();
                if (member(s, "fontColor") != null) a.fontColor = member(s, "fontColor").getAsString();
                if (member(s, "backgroundColor") != null) a.backgroundColor = member(s, "backgroundColor").getAsString();
                if (member(s, "pageView") != null) a.pageView = member(s, "pageView").getAsInt();
                a.settingsTimestamp = now;
            }
        }

        JsonObject result = new JsonObject();
        result.add("Markings", changedSince(a.markings, cutoff, taken, newerHere));
        result.add("EPubHistoryActivities", changedSince(a.history, cutoff, taken, newerHere));
        result.add("Account", accountJson(a));
        JsonArray books = new JsonArray();
        for (Owned owned : a.books.values()) {
            if (norm(owned.datePurchased).compareTo(cutoff) >= 0) {
                books.add(accountBookItem(req, a, booksByProduct.get(owned.productId), owned));
            }
        }
        result.add("Books", books);
        JsonArray grants = new JsonArray();
        for (Grant g : a.grants) {
            if (norm(g.modified).compareTo(cutoff) >= 0) {
                grants.add(grantJson(g));
            }
        }
        result.add("AccountCodes", grants);
        return ok(result);
    }

    /** Entries changed after the cutoff that the app did not just send, and those the app sent in an older state. */
    private static JsonArray changedSince(Map<String, Entry> entries, String cutoff, Set<String> taken, Set<String> newerHere) {
        JsonArray list = new JsonArray();
        for (Map.Entry<String, Entry> e : entries.entrySet()) {
            if (newerHere.contains(e.getKey()) || !taken.contains(e.getKey()) && norm(e.getValue().modified).compareTo(cutoff) >= 0) {
                list.add(e.getValue().json);
            }
        }
        return list;
    }
}

/*
 * Stand-in for the 河马读书 bookstore server, which can't be had: a small working replacement bound to
 * 127.0.0.1, written from what the app's code sends and parses.
 * Every reply is computed from the request and the stand-in's data (catalog.txt, loaded at start:
 * -Dbookstore.data=FILE, else stubs/bookstore/catalog.txt, else the class path). JDK only.
 * Run from the project root: java stubs/bookstore/BookstoreServer.java [port]   (default 18080)
 * App side: JAD "url: http://127.0.0.1:<port>/reader/". Any path prefix works; WAP-proxy requests
 * (X-Online-Host) are served the same. Test hooks: markPaid(bookId), requests(), news(on), hold(part).
 */
package bookstore;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.*;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import static java.nio.charset.StandardCharsets.*;

public class BookstoreServer {
    static final String XML = "text/XML; charset=UTF-8", NBP = "application/nbp", TEXT = "text/plain; charset=UTF-8";
    static final String SMS_NO = "10661234";
    static final int CHUNK = 102400; // the app asks for the book file in 100 KB ranges

    static final class Book {
        String id, sub, billing, name, author, provider, score, desc = "";
        int price;
        final List<String[]> chapters = new ArrayList<>(); // {chapter id, title, paragraphs}
    }

    private final HttpServer http;
    private final List<String[]> cats = new ArrayList<>(), subs = new ArrayList<>(), items = new ArrayList<>(),
            msgs = new ArrayList<>(), reviews = new ArrayList<>(), history = new ArrayList<>();
    private final List<String> keys = new ArrayList<>();
    private final Map<String, Book> books = new LinkedHashMap<>(), chapterBook = new HashMap<>();
    private final Map<String, String[]> cards = new HashMap<>();
    private final Map<String, String> sids = new HashMap<>();           // issued purchase session -> book id
    private final Map<String, Set<Integer>> delivered = new HashMap<>(); // uid -> news messages sent
    private final Map<String, byte[]> files = new HashMap<>();
    private final Set<String> paid = new HashSet<>(), usedCards = new HashSet<>();
    private final ArrayDeque<String> requests = new ArrayDeque<>();
    private int nextUid = 105, balance, sidSeq;
    private boolean newsOn = true;
    private String held;

    public static BookstoreServer start(int port) throws IOException { return new BookstoreServer(port); }

    private BookstoreServer(int port) throws IOException {
        load(data());
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::serve);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; }));
        http.start();
    }

    public void stop() { http.stop(0); }

    public int port() { return http.getAddress().getPort(); }

    public static void main(String[] args) throws IOException {
        BookstoreServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        System.out.println("bookstore stand-in: http://127.0.0.1:" + s.port() + "/reader/");
    }

    /** Test hook (no HTTP route): the purchase of this book is paid from now on. */
    public synchronized void markPaid(String bookId) {
        Book b = books.get(bookId);
        if (b == null) throw new IllegalArgumentException("no book " + bookId);
        if (b.price > 0 && paid.add(bookId)) history.add(0, new String[]{now("yyyy-MM-dd HH:mm"), "购买《" + b.name + "》 " + b.price + "元"});
    }

    /** Test hook: the last requests received (path?query), oldest first. */
    public synchronized List<String> requests() { return new ArrayList<>(requests); }

    /** Test hook: requests whose path?query ends with this text wait, while others are served, until hold(null). */
    public synchronized void hold(String part) { held = part; notifyAll(); }

    /** Test hook: whether replies carry the news messages (<msgs>); on unless a test turns them off. */
    public synchronized void news(boolean on) { newsOn = on; }

    private static List<String> data() throws IOException {
        Path f = Paths.get(System.getProperty("bookstore.data", "stubs/bookstore/catalog.txt"));
        if (Files.exists(f)) return Files.readAllLines(f, UTF_8);
        try (InputStream in = BookstoreServer.class.getResourceAsStream("catalog.txt")) {
            if (in == null) throw new FileNotFoundException(f.toAbsolutePath().toString());
            return new String(in.readAllBytes(), UTF_8).lines().toList();
        }
    }

    private void load(List<String> lines) {
        Book b = null;
        String[] ch = null;
        for (String line : lines) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("* ")) {
                ch = new String[]{b.id + String.format("%02d", b.chapters.size() + 1), line.substring(2).strip(), ""};
                b.chapters.add(ch);
                chapterBook.put(ch[0], b);
            } else if (line.startsWith("desc=")) {
                b.desc = line.substring(5);
            } else if (!line.startsWith("@")) {
                ch[2] += (ch[2].isEmpty() ? "" : "\n") + line;
            } else {
                String[] f = line.substring(1).split("\\|", -1);
                String[] rest = Arrays.copyOfRange(f, 1, f.length);
                ch = null;
                switch (f[0]) {
                    case "account" -> { nextUid = Integer.parseInt(f[1]); balance = Integer.parseInt(f[2]); }
                    case "cat" -> cats.add(rest);
                    case "sub" -> subs.add(rest);
                    case "item" -> items.add(rest);
                    case "keys" -> keys.addAll(List.of(rest));
                    case "msg" -> msgs.add(rest);
                    case "review" -> reviews.add(rest);
                    case "pay" -> history.add(rest);
                    case "card" -> cards.put(f[1], new String[]{f[2], f[3]});
                    case "book" -> {
                        b = new Book();
                        b.id = f[1]; b.sub = f[2]; b.price = Integer.parseInt(f[3]); b.billing = f[4];
                        b.name = f[5]; b.author = f[6]; b.provider = f[7]; b.score = f[8];
                        books.put(b.id, b);
                    }
                    default -> throw new IllegalArgumentException("catalog: " + line);
                }
            }
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange ex) throws IOException {
        try {
            synchronized (this) { route(ex); }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, TEXT, bytes(e.toString()), null);
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex) throws IOException {
        URI u = ex.getRequestURI(); // absolute-form (proxy) requests give the same path
        String path = u.getRawPath(), q = u.getRawQuery(), asked = path + (q == null ? "" : "?" + q);
        requests.addLast(asked);
        while (held != null && asked.endsWith(held))
            try { wait(); } catch (InterruptedException e) { throw new InterruptedIOException(); }
        if (requests.size() > 1000) requests.removeFirst();
        Map<String, String> p = query(q);
        Headers h = ex.getRequestHeaders();
        String host = h.getFirst("X-Online-Host");
        if (host == null) host = h.getFirst("Host");
        if (host == null) host = "127.0.0.1:" + port();
        int slash = path.lastIndexOf('/');
        String base = "http://" + host + path.substring(0, slash + 1), action = path.substring(slash + 1);
        String uid = p.get("uid");
        String xml = switch (action) {
            case "userlogin.action" -> login(uid);
            case "library.action", "smscallback.action" -> library(p, base, uid);
            case "search.action" -> p.containsKey("keyword") ? search(p, base, uid) : list(p, base, uid);
            case "keywords.action" -> keywords(base, uid);
            case "bookinfo.action" -> bookinfo(p.getOrDefault("bookid", ""));
            case "comment.action" -> comment(p, uid);
            case "commentlist.action" -> commentList(p, base, uid);
            case "myaccountinfo.action" -> account(p, base, uid);
            case "payhistory.action" -> page("payhistory", history, p,
                    r -> "<item" + a("date", r[0]) + ">" + esc(r[1]) + "</item>", "");
            case "drmcheck.action" -> pop("版权验证未通过，无法阅读本书。", false); // the licence stand-in always refuses
            default -> null;
        };
        if (xml != null) send(ex, 200, XML, bytes(xml), null);
        else if (action.equals("download.action")) download(ex, p, base);
        else if (action.equals("book.action")) bookFile(ex, p.getOrDefault("id", ""));
        else if (action.equals("cover.action")) send(ex, 200, "image/png", cover(p.getOrDefault("id", ""), p.get("size")), null);
        else if (action.startsWith("wap")) send(ex, 200, "text/html; charset=UTF-8", bytes("<html><body>WAP stand-in: nothing is charged here.</body></html>"), null);
        else send(ex, 404, TEXT, bytes("no such action: " + action), null);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body, Map<String, String> hdr) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (hdr != null) hdr.forEach(ex.getResponseHeaders()::set);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    /** Query parameters; the app sends "&&", repeats uid/ua and leaves most values unencoded (last one wins). */
    private static Map<String, String> query(String q) {
        Map<String, String> m = new HashMap<>();
        if (q != null) for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            if (!kv.isEmpty()) m.put(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : decode(kv.substring(i + 1)));
        }
        return m;
    }

    /** %XX as UTF-8 bytes (UrlCodec.encode), tolerant of stray '%' and raw bytes. */
    private static String decode(String s) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                o.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c == '+') o.write(' ');
            else if (c < 256) o.write(c);
            else o.writeBytes(String.valueOf(c).getBytes(UTF_8));
        }
        return o.toString(UTF_8);
    }

    // ---------------------------------------------------------------- XML replies

    /** Text escaping: only '&' and '<' (fewest entities for the app's parser); attributes also '"'. */
    private static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;"); }

    private static String a(String name, Object v) { return " " + name + "=\"" + esc(String.valueOf(v)).replace("\"", "&quot;") + "\""; }

    private static String el(String name, Object text) { return "<" + name + ">" + esc(String.valueOf(text)) + "</" + name + ">"; }

    /** The notice document; no "drm" in it, so ResponseHandler takes it as a notice. */
    private static String pop(String msg, boolean autohide) {
        return "<nr ret=\"pop\" pop=\"1\" center=\"false\"" + a("autohide", autohide) + ">" + el("title", "提示") + el("msg", msg) + "</nr>";
    }

    /** A paged list: pageidx/numperpage from the request, clamped. */
    private static <T> String page(String ret, List<T> all, Map<String, String> p, Function<T, String> row, String head) {
        int n = Math.max(1, Math.min(50, num(p.get("numperpage"), 10))), total = all.size(), pages = (total + n - 1) / n;
        int idx = Math.max(1, Math.min(num(p.get("pageidx"), 1), pages));
        StringBuilder sb = new StringBuilder("<nb" + a("ret", ret) + a("totalpage", pages) + a("pageidx", idx) + a("totalitem", total) + ">" + head);
        all.subList(Math.min(total, (idx - 1) * n), Math.min(total, idx * n)).forEach(t -> sb.append(row.apply(t)));
        boolean empty = sb.indexOf("<", 1) < 0; // no children: self-closing root, no empty text piece
        return empty ? sb.insert(sb.length() - 1, "/").toString() : sb.append("</nb>").toString();
    }

    private String row(Book b, boolean withDesc) {
        String type = subs.stream().filter(s -> s[0].equals(b.sub)).map(s -> s[3]).findFirst().orElse("booklist");
        String r = "<item" + a("id", b.id) + a("name", b.name) + a("author", b.author) + a("score", b.score) + a("type", type);
        return withDesc ? r + ">" + esc(b.desc) + "</item>" : r + "/>";
    }

    private List<Book> inSub(String sub) { return books.values().stream().filter(b -> b.sub.equals(sub)).toList(); }

    /** News not yet sent to this uid, as <msgs> whose text is the escaped message XML (raw '&' inside: MessageCenter escapes it). */
    private String news(String uid, String base) {
        if (uid == null || !newsOn) return "";
        Set<Integer> got = delivered.computeIfAbsent(uid, k -> new HashSet<>());
        StringBuilder in = new StringBuilder();
        for (int i = 0; i < msgs.size(); i++) {
            if (!got.add(i)) continue;
            String[] m = msgs.get(i); // pos, center, title, text, ok label, action, url [, smscallback]
            in.append("<nr ret=\"pop\" pos=\"").append(m[0]).append("\" center=\"").append(m[1]).append("\" autohide=\"false\"><title>")
              .append(m[2]).append("</title><msg>").append(m[3]).append("</msg><btn><ok text=\"").append(m[4]).append("\" action=\"")
              .append(m[5]).append("\" url=\"").append(m[6].replace("{base}", base)).append('"');
            if (m.length > 7) in.append(" smsrept=\"1\" smscallback=\"").append(m[7].replace("{base}", base)).append('"');
            in.append("/><cancel text=\"返回\" action=\"back\"/></btn></nr>");
        }
        return in.length() == 0 ? "" : el("msgs", in);
    }

    private String login(String uid) {
        if (uid == null || !uid.matches("\\d{1,9}")) uid = String.valueOf(nextUid++);
        return "<nb ret=\"reg\">" + el("uid", uid) + el("prefix", "0") + "<about ver=\"2.0.1\">河马读书</about></nb>";
    }

    /** The store tab: the catlist (with the home tab only: the app rebuilds all its tabs, loaded or not, from a catlist),
     *  then the tab with up to 3 books per subcategory and its service rows. */
    private String library(Map<String, String> p, String base, String uid) {
        String want = p.getOrDefault("cat", "novel");
        String[] cat = cats.stream().filter(c -> c[0].equals(want)).findFirst()
                .orElse(cats.stream().filter(c -> want.startsWith(c[0])).findFirst().orElse(cats.get(0)));
        StringBuilder sb = new StringBuilder("<nb ret=\"library\">").append(news(uid, base));
        if (cat == cats.get(0)) {
            sb.append("<catlist>");
            for (String[] c : cats) sb.append("<cat").append(a("id", c[0])).append(a("name", c[1])).append(c == cat ? a("focus", 1) : "").append("/>");
            sb.append("</catlist>");
        }
        sb.append("<cat").append(a("id", cat[0])).append(">");
        for (String[] s : subs) {
            if (!s[1].equals(cat[0])) continue;
            sb.append("<subcat").append(a("id", s[0])).append(a("name", s[2])).append(">");
            inSub(s[0]).stream().limit(3).forEach(b -> sb.append(row(b, false)));
            sb.append("</subcat>");
        }
        StringBuilder svc = new StringBuilder();
        for (String[] i : items) {
            if (!i[0].equals(cat[0])) continue; // tab, type, href, label [, smsrept, smscallback]
            svc.append("<item").append(a("type", i[1])).append(a("href", i[2].replace("{base}", base)));
            if (i.length > 5) svc.append(a("smsrept", i[4])).append(a("smscallback", i[5].replace("{base}", base)));
            svc.append(">").append(esc(i[3])).append("</item>");
        }
        if (svc.length() > 0) sb.append("<subcat name=\"书城服务\">").append(svc).append("</subcat>");
        return sb.append("</cat></nb>").toString();
    }

    /** A whole subcategory. */
    private String list(Map<String, String> p, String base, String uid) {
        String catid = p.getOrDefault("catid", "");
        String name = subs.stream().filter(s -> s[0].equals(catid)).map(s -> el("tips", s[2])).findFirst().orElse("");
        return page("booklist", inSub(catid), p, b -> row(b, false), news(uid, base) + name);
    }

    /** Keyword search over titles, authors and the names of the book's subcategory and tab. */
    private String search(Map<String, String> p, String base, String uid) {
        String kw = p.get("keyword").strip();
        // every term in the title, author or category; title marks are no part of a term (the app searches "<<name>>")
        List<String> terms = Arrays.stream(kw.toLowerCase(Locale.ROOT).split("[\\s<>《》]+")).filter(t -> !t.isEmpty()).toList();
        List<Book> hits = terms.isEmpty() ? List.of() : books.values().stream()
                .filter(b -> terms.stream().allMatch((b.name + " " + b.author + " " + shelf(b)).toLowerCase(Locale.ROOT)::contains)).toList();
        String tips = kw.isEmpty() ? "请输入书名或作者" : hits.isEmpty() ? "没有找到与“" + kw + "”相关的书籍"
                : "共找到" + hits.size() + "本与“" + kw + "”相关的书籍";
        return page("booklist", hits, p, b -> row(b, true), news(uid, base) + el("tips", tips));
    }

    /** The names of the book's subcategory and its tab, e.g. "古典小说 小说". */
    private String shelf(Book b) {
        return subs.stream().filter(s -> s[0].equals(b.sub)).findFirst()
                .map(s -> s[2] + " " + cats.stream().filter(c -> c[0].equals(s[1])).map(c -> c[1]).findFirst().orElse("")).orElse("");
    }

    /** Hot keywords and the best-scored books. */
    private String keywords(String base, String uid) {
        StringBuilder sb = new StringBuilder("<nb ret=\"keywords\">").append(news(uid, base)).append("<keys").append(a("count", keys.size())).append(">");
        keys.forEach(k -> sb.append(el("key", k)));
        sb.append("</keys>");
        books.values().stream().sorted(Comparator.comparing((Book b) -> b.score).reversed()).limit(4).forEach(b -> sb.append(row(b, false)));
        return sb.append("</nb>").toString();
    }

    /** The book info reply and the NBP's entry 0: the book's metadata (the reply adds size, price state and reviews). */
    private String meta(Book b, boolean online) {
        String price = b.price == 0 ? "免费" : "全本" + b.price + "元" + (online && paid.contains(b.id) ? "（已购买）" : "");
        StringBuilder sb = new StringBuilder("<nb ret=\"bookinfo\"" + a("title", b.name) + a("comment_flag", 1) + a("type", "bookinfo") + ">")
                .append(el("id", b.id)).append("<keys>").append(el("author", b.author)).append(el("publisher", b.provider))
                .append(el("score", b.score)).append(el("paper_link", 0)).append("</keys>")
                .append(el("display_lines", "共" + b.chapters.size() + "章　" + price)).append(el("description", b.desc));
        if (online) {
            sb.append(el("size", nbp(b).length));
            List<String[]> rs = reviews.stream().filter(r -> r[0].equals(b.id)).limit(3).toList();
            sb.append(rs.isEmpty() ? "<comments/>" : "<comments>");
            rs.forEach(r -> sb.append("<item").append(a("date", r[3])).append(a("user", r[1])).append(">").append(esc(r[4])).append("</item>"));
            sb.append(rs.isEmpty() ? "" : "</comments>");
        }
        sb.append("<chapters").append(a("total", b.chapters.size())).append(">");
        b.chapters.forEach(c -> sb.append("<item").append(a("capt", 0)).append(a("id", c[0])).append(">").append(esc(c[1])).append("</item>"));
        return sb.append("</chapters></nb>").toString();
    }

    private String bookinfo(String id) {
        Book b = books.get(id);
        return b == null ? pop("没有找到该书籍。", false) : meta(b, true);
    }

    /** A whole book (cid = book id) or a chapter (cid = chapter id); unpaid paid books get the billing stand-in. */
    private void download(HttpExchange ex, Map<String, String> p, String base) throws IOException {
        String cid = p.getOrDefault("cid", "");
        Book b = books.containsKey(cid) ? books.get(cid) : chapterBook.get(cid);
        String xml;
        if (b == null) xml = pop("没有找到该书籍。", false);
        else if (b.price > 0 && !paid.contains(b.id)) xml = billing(b, p, base);
        else if (!cid.equals(b.id)) {
            String[] c = b.chapters.stream().filter(x -> x[0].equals(cid)).findFirst().get();
            send(ex, 200, NBP, chapter(b, c), null);
            return;
        } else {
            byte[] f = nbp(b);
            String url = base + "book.action?id=" + b.id; // the book file; no "pop/pay/form/charge/drm" in this reply
            // the app lists <content> as the download's title (Book.fileUrl -> DownloadTask.title) and fetches <link>
            xml = "<nb ret=\"download\">" + el("title", b.name) + el("text", "已加入下载中心") + el("content", b.name) + el("link", url)
                    + el("md5", HexFormat.of().formatHex(md5(f))) + el("size", f.length) + "</nb>";
        }
        send(ex, 200, XML, bytes(xml), null);
    }

    /** Billing stand-in: a purchase is only ever paid through markPaid; sid/pid follow-ups stay unpaid. */
    private String billing(Book b, Map<String, String> p, String base) {
        String sid = p.get("sid");
        if (sid != null && b.id.equals(sids.get(sid))) {
            if (p.get("pid") != null) return pop("订购请求已提交，确认支付后即可阅读《" + b.name + "》。", false);
            if (p.containsKey("cardno")) { // the charge menu's card form: a wrong card gets the form again
                String[] c = cards.get(p.get("cardno"));
                return c != null && c[0].equals(p.get("password")) ? pop("订购请求已提交，确认支付后即可阅读《" + b.name + "》。", false)
                        : "<nb" + a("ret", "form") + a("sid", sid) + ">" + cardForm(b) + "</nb>";
            }
            return charges("charge", sid, "请选择支付方式", b, base);
        }
        sid = "S" + b.id + "-" + (++sidSeq);
        sids.put(sid, b.id);
        return switch (b.billing) {
            case "pay" -> "<nb ret=\"pay\"" + a("sid", sid) + ">" + el("title", "购买确认")
                    + el("text", "《" + b.name + "》全本" + b.price + "元，确定购买吗？") + "</nb>";
            case "chargedef" -> charges("chargedef", sid, "短信购买", b, base);
            default -> charges("charge", sid, "请选择支付方式", b, base);
        };
    }

    private static String charges(String ret, String sid, String msg, Book b, String base) {
        StringBuilder sb = new StringBuilder("<nb" + a("ret", ret) + a("sid", sid) + ">" + el("msg", msg) + "<chargelist>");
        sb.append("<item").append(a("name", "短信购买")).append(a("type", "sms")).append(a("id", "P" + b.id + "S"))
          .append(a("url", "sms://" + SMS_NO + ":BUY" + b.id)).append(a("smsrept", 1))
          .append(a("text", "发送BUY" + b.id + "到" + SMS_NO + "购买《" + b.name + "》，资费" + b.price + "元。")).append("/>");
        if (ret.equals("charge")) {
            sb.append("<item").append(a("name", "WAP购买")).append(a("type", "wap")).append(a("id", "P" + b.id + "W"))
              .append(a("url", base + "wapbuy.action?id=" + b.id)).append("/>");
            sb.append("<item").append(a("name", "资费说明")).append(a("type", "txt")).append(a("id", "P" + b.id + "T"))
              .append(a("text", "《" + b.name + "》全本" + b.price + "元，购买后可下载全本并在线阅读。")).append("/>");
            sb.append("<item").append(a("name", "充值卡购买")).append(a("type", "form")).append(a("id", "P" + b.id + "F"))
              .append(a("url", base + "download.action?cid=" + b.id)).append(">").append(cardForm(b)).append("</item>");
        }
        return sb.append("</chargelist></nb>").toString();
    }

    /** The card form of a purchase (a charge item of type form, and the ret="form" reply): card number, password, value. */
    private static String cardForm(Book b) {
        return el("title", "充值卡购买") + el("text", "用充值卡支付《" + b.name + "》" + b.price + "元")
                + "<input title=\"卡号\" name=\"cardno\" type=\"text\" maxlength=\"19\" minlength=\"10\"/>"
                + "<input title=\"密码\" name=\"password\" type=\"text\" maxlength=\"18\" minlength=\"6\"/>"
                + "<select title=\"面值\" name=\"price\"><option" + a("value", b.price) + " selected=\"true\">" + b.price + "元</option></select>";
    }

    /** Post a review. */
    private String comment(Map<String, String> p, String uid) {
        Book b = books.get(p.getOrDefault("cid", ""));
        String text = p.getOrDefault("content", "").strip();
        if (b == null) return pop("没有找到该书籍。", false);
        if (text.isEmpty()) return pop("评论不能为空,请重新输入", false);
        if (text.length() > 200) text = text.substring(0, 200);
        reviews.add(0, new String[]{b.id, uid == null ? "游客" : "读者" + uid, uid == null ? "" : uid, now("yyyy-MM-dd"), text});
        return pop("书评发表成功", true);
    }

    /** A book's reviews (cid) or the requesting user's own. */
    private String commentList(Map<String, String> p, String base, String uid) {
        String cid = p.getOrDefault("cid", "");
        List<String[]> l = reviews.stream().filter(r -> cid.isEmpty() ? r[2].equals(uid) : r[0].equals(cid)).toList();
        return page("comments", l, p, r -> "<item" + a("user", r[1]) + a("uid", r[2]) + a("cname", books.get(r[0]).name)
                + a("date", r[3]) + ">" + esc(r[4]) + "</item>", news(uid, base));
    }

    /** The account page; a recharge-card form submit or a recharge SMS follow-up adds a result line. */
    private String account(Map<String, String> p, String base, String uid) {
        if (uid == null) return pop("您的帐户正在建立中。", false);
        String result = p.containsKey("cardno") ? recharge(p.get("cardno"), p.get("password"), p.get("price"))
                : "C2".equals(p.get("pid")) ? "短信充值请求已发送，到帐后余额自动更新" : null;
        StringBuilder sb = new StringBuilder("<nb ret=\"myaccount\">").append(news(uid, base)).append("<lines>")
                .append(line("用户ID：", uid)).append(line("帐户余额：", balance + "元")).append(line("已购书籍：", paid.size() + "本"));
        if (result != null) sb.append(line("充值结果：", result));
        sb.append("</lines><chargelist><item name=\"充值卡充值\" type=\"form\" id=\"C1\">").append(el("title", "充值卡充值"))
          .append(el("text", "请输入充值卡卡号和密码"))
          .append("<input name=\"cardno\" value=\"卡号\" type=\"text\" maxlength=\"19\" minlength=\"10\"/>")
          .append("<input name=\"password\" value=\"密码\" type=\"text\" maxlength=\"18\" minlength=\"6\"/>")
          .append("<select name=\"price\" title=\"面值\" tips=\"请选择面值\">");
        for (String v : List.of("10", "30", "50", "100")) sb.append("<option").append(a("value", v)).append(v.equals("10") ? a("selected", true) : "").append(">").append(v).append("元</option>");
        sb.append("</select></item>")
          .append("<item").append(a("name", "短信充值")).append(a("type", "sms")).append(a("id", "C2")).append(a("url", "sms://" + SMS_NO + ":CZ10")).append("/>")
          .append("<item").append(a("name", "WAP充值")).append(a("type", "wap")).append(a("id", "C3")).append(a("url", base + "wapcharge.action?uid=" + uid)).append("/>")
          .append("<item").append(a("name", "充值说明")).append(a("type", "txt")).append(a("id", "C4"))
          .append(a("text", "充值卡支持10、30、50、100元面值；短信充值每条10元。")).append("/>");
        return sb.append("</chargelist></nb>").toString();
    }

    private static String line(String name, String value) { return "<line" + a("name", name) + a("value", value) + "/>"; }

    private String recharge(String cardno, String password, String price) {
        String[] c = cards.get(cardno);
        if (c == null || !c[0].equals(password)) return "充值失败：卡号或密码错误";
        if (usedCards.contains(cardno)) return "充值失败：该卡已使用";
        if (!c[1].equals(price)) return "充值失败：所选面值与卡面值不符";
        usedCards.add(cardno);
        balance += Integer.parseInt(c[1]);
        history.add(0, new String[]{now("yyyy-MM-dd HH:mm"), "充值卡充值 " + c[1] + "元"});
        return "充值成功：" + c[1] + "元已到帐";
    }

    // ---------------------------------------------------------------- book file, NBP, covers

    /** The whole-book NBP, honouring "range: bytes=a-b" (206 + Content-Range), at most 100 KB a reply. */
    private void bookFile(HttpExchange ex, String id) throws IOException {
        Book b = books.get(id);
        if (b == null) { send(ex, 404, TEXT, bytes("no book " + id), null); return; }
        if (b.price > 0 && !paid.contains(id)) { send(ex, 403, TEXT, bytes("book " + id + " is not paid"), null); return; }
        byte[] f = nbp(b);
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range == null ? "" : range.strip());
        if (!m.matches() || m.group(1).isEmpty() && m.group(2).isEmpty()) { send(ex, 200, NBP, f, Map.of("Accept-Ranges", "bytes")); return; }
        long len = f.length, from, to;
        if (m.group(1).isEmpty()) { from = Math.max(0, len - Long.parseLong(m.group(2))); to = len - 1; }
        else { from = Long.parseLong(m.group(1)); to = m.group(2).isEmpty() ? len - 1 : Math.min(Long.parseLong(m.group(2)), len - 1); }
        to = Math.min(to, from + CHUNK - 1);
        if (from >= len || to < from) { send(ex, 416, TEXT, bytes("bad range " + range), Map.of("Content-Range", "bytes */" + len)); return; }
        send(ex, 206, NBP, Arrays.copyOfRange(f, (int) from, (int) to + 1), Map.of("Content-Range", "bytes " + from + "-" + to + "/" + len, "Accept-Ranges", "bytes"));
    }

    /** Whole-book NBP: entry 0 metadata, one embedded chapter container per chapter, the 35x50 cover. */
    private byte[] nbp(Book b) {
        return files.computeIfAbsent(b.id, k -> {
            List<String> names = new ArrayList<>(List.of("info.xml"));
            List<byte[]> data = new ArrayList<>(List.of(bytes(meta(b, false))));
            for (String[] c : b.chapters) { names.add(c[0] + ".npb"); data.add(chapter(b, c)); }
            names.add(b.id + "_35_50.png");
            data.add(cover(b.id, "35_50"));
            return container(b, b.id, names, data);
        });
    }

    /** Chapter container (a chapter download's body): the .xml entry first, then the UTF-16LE CRLF text, then pictures:
     *  a paragraph "[图 WxH]" becomes <img src="pN.png"/> between two <text offset length/> pieces. */
    private static byte[] chapter(Book b, String[] c) {
        StringBuilder t = new StringBuilder(c[1]).append("\r\n"), x = new StringBuilder("<chapter>");
        List<String> names = new ArrayList<>(List.of(c[0] + ".xml", c[0] + ".txt"));
        List<byte[]> data = new ArrayList<>(Arrays.asList(null, null));
        int from = 0;
        for (String para : c[2].split("\n")) {
            Matcher m = Pattern.compile("\\[图 (\\d+)x(\\d+)]").matcher(para);
            if (!m.matches()) { t.append("\r\n　　").append(para); continue; }
            x.append("<text offset=\"").append(from).append("\" length=\"").append(t.length() * 2 - from).append("\"/>");
            from = t.length() * 2;
            names.add("p" + (names.size() - 1) + ".png");
            x.append("<img src=\"").append(names.get(names.size() - 1)).append("\"/>");
            data.add(picture(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), c[0].hashCode() + names.size()));
        }
        data.set(1, t.append("\r\n").toString().getBytes(UTF_16LE));
        data.set(0, bytes(x + "<text offset=\"" + from + "\" length=\"" + (data.get(1).length - from) + "\"/></chapter>"));
        return container(b, c[0], names, data);
    }

    /** An illustration: a shaded, grainy PNG (large on purpose, so that its book spans several 100 KB ranges). */
    private static byte[] picture(int w, int h, long seed) {
        Random r = new Random(seed);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                img.setRGB(x, y, (x * 127 / w + r.nextInt(128)) << 16 | (y * 127 / h + r.nextInt(128)) << 8 | 96 + r.nextInt(128));
        return png(img);
    }

    /** Header: magic, xorKey 0, id[16], title[32] (shown on the shelf as BookReader.title, i.e. "sec0"),
     *  author[32] ("sec1"), count, entries {name[40], offset from this container's start, flag 0, length u24}. */
    private static byte[] container(Book b, String id, List<String> names, List<byte[]> data) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes(bytes("NBP1"));
        le(o, 0, 4);
        o.writeBytes(fixed(id, 16, 0));
        o.writeBytes(fixed(b.name, 32, ' '));
        o.writeBytes(fixed(b.author, 32, ' '));
        le(o, names.size(), 4);
        int off = 92 + 48 * names.size();
        for (int i = 0; i < names.size(); i++) {
            o.writeBytes(fixed(names.get(i), 40, 0));
            le(o, off, 4);
            o.write(0); // not encrypted: no DRM check
            le(o, data.get(i).length, 3);
            off += data.get(i).length;
        }
        data.forEach(o::writeBytes);
        return o.toByteArray();
    }

    private static void le(ByteArrayOutputStream o, int v, int n) { for (int i = 0; i < n; i++) o.write(v >>> (8 * i)); }

    private static byte[] fixed(String s, int n, int pad) {
        while (bytes(s).length > n) s = s.substring(0, s.length() - 1);
        byte[] r = new byte[n], v = bytes(s);
        Arrays.fill(r, (byte) pad);
        System.arraycopy(v, 0, r, 0, v.length);
        return r;
    }

    /** A PNG cover of the asked size ("35_50"), coloured per book; grey for unknown ids. */
    private byte[] cover(String id, String size) {
        int w = 35, h = 50;
        try {
            String[] s = size.split("_");
            w = Math.max(8, Math.min(480, Integer.parseInt(s[0])));
            h = Math.max(8, Math.min(480, Integer.parseInt(s[1])));
        } catch (RuntimeException e) { /* default size */ }
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Color c = books.containsKey(id) ? Color.getHSBColor(Integer.parseInt(id) * 47 % 360 / 360f, 0.55f, 0.7f) : Color.GRAY;
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        g.setColor(c.darker());
        g.fillRect(0, 0, Math.max(2, w / 8), h);
        g.setColor(new Color(0xF5F0E1));
        g.fillRect(w / 4, h / 6, w / 2 + 1, h / 3);
        g.setColor(c.darker());
        for (int y = h / 6 + 3; y < h / 6 + h / 3 - 2; y += 4) g.drawLine(w / 4 + 2, y, w * 3 / 4 - 2, y);
        g.dispose();
        return png(img);
    }

    private static byte[] png(BufferedImage img) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        try { ImageIO.write(img, "png", o); } catch (IOException e) { throw new UncheckedIOException(e); }
        return o.toByteArray();
    }

    // ---------------------------------------------------------------- small helpers

    private static byte[] bytes(String s) { return s.getBytes(UTF_8); }

    private static int num(String s, int dflt) {
        try { return Integer.parseInt(s.strip()); } catch (RuntimeException e) { return dflt; }
    }

    private static String now(String fmt) { return new SimpleDateFormat(fmt).format(new Date()); }

    private static byte[] md5(byte[] b) {
        try { return MessageDigest.getInstance("MD5").digest(b); } catch (Exception e) { throw new IllegalStateException(e); }
    }
}

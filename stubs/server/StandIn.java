/*
 * Stand-in for the art site's servers (RSS feed, images, Sta.sh API, OAuth), for tests only.
 *
 * Start:  java stubs/server/StandIn.java <keystore.p12> <storepass> <dataDir>
 *         with the JVM pointed at stubs/server/hosts (e.g. -Djdk.net.hosts.file=stubs/server/hosts)
 *         on the client side, so backend.deviantart.com, www.deviantart.com, img.deviantart.net
 *         and a.deviantart.net resolve to 127.0.0.1.
 *
 * Serves HTTP on 127.0.0.1:80 and HTTPS on 127.0.0.1:443 (key "standin" in the PKCS12 keystore),
 * prints "STAND-IN READY" once both listen, and exits when stdin reaches EOF or on SIGTERM.
 * Data: <dataDir>/catalogue.tsv (RSS items) and <dataDir>/stash.tsv (Sta.sh seed, user, space).
 * One line per request goes to stderr. JDK 17 only, no external libraries.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.*;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandIn {

    static final String CLIENT_ID = "YOUR_CLIENT_ID";
    static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    static final String IMG = "https://img.deviantart.net";
    static final String AVATARS = "https://a.deviantart.net/avatars/";
    static final String WWW = "https://www.deviantart.com/";
    static final int PAGE_SIZE = 10;
    static final int STASH_PAGE_SIZE = 5;
    static final long EXPIRES_IN = 3600;
    static final long START = System.currentTimeMillis();
    static final String EXPIRED = "Expired oAuth2 user token. The client should request a new one with an access code or a refresh token.";

    static final Map<String, String> LABELS = Map.of(
            "digitalart/paintings/fantasy", "Fantasy",
            "digitalart/paintings/landscapes", "Landscapes & Scenery",
            "digitalart/pixelart", "Pixel Art",
            "photography/nature/macro", "Macro",
            "photography/nature/animals", "Animals",
            "photography/people/portraits", "Portraits",
            "photography/people/artnude", "Artistic Nude",
            "traditional/drawings", "Drawings",
            "literature/poetry", "Poetry");

    static final List<Item> catalogue = new ArrayList<>();
    static final Map<String, Boolean> authors = new HashMap<>(); // lower-case name -> icon is GIF
    static final Stash stash = new Stash();
    static final Auth auth = new Auth();
    static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: java StandIn.java <keystore.p12> <storepass> <dataDir>");
            System.exit(2);
        }
        Path dir = Path.of(args[2]);
        loadCatalogue(dir.resolve("catalogue.tsv"));
        stash.load(dir.resolve("stash.tsv"));

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext(args[0], args[1].toCharArray())));
        for (HttpServer server : List.of(http, https)) {
            server.createContext("/", StandIn::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        System.out.println("STAND-IN READY");
        System.out.flush();

        // The parent stops us by closing stdin; SIGTERM ends the JVM the usual way.
        byte[] buf = new byte[256];
        while (System.in.read(buf) != -1) {
        }
        System.exit(0);
    }

    static SSLContext sslContext(String file, char[] pass) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(file))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    // ---------------------------------------------------------------- requests and replies

    static class Req {
        String method, scheme, host, hostHeader, path, rawQuery;
        Map<String, String> params = new HashMap<>();
        byte[] file;
        String fileName;
    }

    record Reply(int status, String type, byte[] body, String location) {
        Reply(int status, String type, byte[] body) {
            this(status, type, body, null);
        }
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            Req req = new Req();
            req.method = ex.getRequestMethod();
            req.scheme = ex instanceof HttpsExchange ? "https" : "http";
            String host = ex.getRequestHeaders().getFirst("Host");
            req.hostHeader = host != null ? host : "127.0.0.1";
            req.host = req.hostHeader.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            req.path = ex.getRequestURI().getRawPath();
            req.rawQuery = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
            System.err.println(req.method + " " + req.scheme + "://" + req.host + " " + req.path);

            parseForm(req.rawQuery, req.params);
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
                parseMultipart(body, type, req);
            } else if (body.length > 0) {
                parseForm(new String(body, StandardCharsets.UTF_8), req.params);
            }

            Reply reply = route(req);
            if (reply.location() != null) {
                ex.getResponseHeaders().set("Location", reply.location());
            }
            if (reply.type() != null) {
                ex.getResponseHeaders().set("Content-Type", reply.type());
            }
            // One request a connection: a client never holds a connection to a stand-in that was
            // restarted since.
            ex.getResponseHeaders().set("Connection", "close");
            boolean empty = reply.body() == null || reply.body().length == 0 || req.method.equals("HEAD");
            ex.sendResponseHeaders(reply.status(), empty ? -1 : reply.body().length);
            if (!empty) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(reply.body());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    static Reply route(Req req) throws IOException {
        String path = req.path;
        switch (req.host) {
        case "backend.deviantart.com":
            return path.equals("/rss.xml") ? rss(req) : notFound();
        case "www.deviantart.com":
            if (path.equals("/oauth2/authorize")) {
                return authorize(req);
            } else if (path.equals("/oauth2/token")) {
                return token(req);
            } else if (path.startsWith("/api/")) {
                return api(req);
            }
            return page(path);
        case "img.deviantart.net":
            return image(path);
        case "a.deviantart.net":
            return avatar(path);
        default:
            return notFound();
        }
    }

    static Reply notFound() {
        return new Reply(404, "text/plain; charset=UTF-8", "Not found\n".getBytes(StandardCharsets.UTF_8));
    }

    static Reply json(int status, Object value) {
        return new Reply(status, "application/json; charset=UTF-8", toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    static Reply error(int status, String error, String description) {
        return json(status, map("error", error, "error_description", description));
    }

    static Reply redirect(String location) {
        return new Reply(302, null, null, location);
    }

    static void parseForm(String text, Map<String, String> params) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(decode(key), decode(value));
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?");
    static final Pattern NAME = Pattern.compile("(?i)(?:^|[;\\s])name=\"([^\"]*)\"");
    static final Pattern FILENAME = Pattern.compile("(?i)filename=\"([^\"]*)\"");

    /** Splits a multipart/form-data body; text parts go to params, the part with a filename is the file. */
    static void parseMultipart(byte[] body, String contentType, Req req) {
        Matcher m = BOUNDARY.matcher(contentType);
        if (!m.find()) {
            return;
        }
        byte[] delimiter = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] separator = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') {
                start += 2;
            }
            int end = indexOf(body, separator, start);
            int headerEnd = indexOf(body, blank, start);
            if (end < 0 || headerEnd < 0 || headerEnd > end) {
                break;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headerEnd + 4, end);
            String name = null, fileName = null;
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) {
                    Matcher n = NAME.matcher(line);
                    name = n.find() ? n.group(1) : null;
                    Matcher f = FILENAME.matcher(line);
                    fileName = f.find() ? f.group(1) : null;
                }
            }
            if (fileName != null) {
                req.file = data;
                req.fileName = fileName;
            } else if (name != null) {
                req.params.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = end + 2;
        }
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- JSON and XML text

    static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            m.put((String) keyValues[i], keyValues[i + 1]);
        }
        return m;
    }

    static String toJson(Object value) {
        if (value == null) {
            return "null";
        } else if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        } else if (value instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                sb.append(sb.length() > 1 ? "," : "").append(toJson(e.getKey().toString())).append(':').append(toJson(e.getValue()));
            }
            return sb.append('}').toString();
        } else if (value instanceof List) {
            StringBuilder sb = new StringBuilder("[");
            for (Object o : (List<?>) value) {
                sb.append(sb.length() > 1 ? "," : "").append(toJson(o));
            }
            return sb.append(']').toString();
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : value.toString().toCharArray()) {
            sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return sb.append('"').toString();
    }

    static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    static String slug(String title) {
        String s = title.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        return s.isEmpty() ? "untitled" : s;
    }

    // ---------------------------------------------------------------- RSS catalogue

    record Item(long id, String title, String author, String category, int age, int popularity, int width, int height,
            String format, String rating, String keywords, String description) {
        String file(int w, int h) {
            return IMG + "/" + id + "/" + w + "x" + h + "/" + slug(title) + "." + format;
        }
    }

    static void loadCatalogue(Path file) throws IOException {
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        for (String line : lines.subList(1, lines.size())) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\t", -1);
            Item item = new Item(Long.parseLong(f[0]), f[1], f[2], f[3], Integer.parseInt(f[4]), Integer.parseInt(f[5]),
                    Integer.parseInt(f[6]), Integer.parseInt(f[7]), f[8], f[9], f[10], f[11]);
            catalogue.add(item);
            authors.putIfAbsent(item.author().toLowerCase(Locale.ROOT), false);
        }
        // PixelPip's icon is a GIF; every other author has a PNG icon.
        authors.put("pixelpip", true);
    }

    static String iconUrl(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        String ext = Boolean.TRUE.equals(authors.get(lower)) ? ".gif" : ".png";
        return AVATARS + lower.charAt(0) + "/" + (lower.length() > 1 ? lower.charAt(1) : lower.charAt(0)) + "/" + lower + ext;
    }

    static final String ITEM = """
            <item>
            <title>%s</title>
            <link>%s</link>
            <guid isPermaLink="true">%s</guid>
            <pubDate>%s</pubDate>
            <media:title type="plain">%s</media:title>
            <media:keywords>%s</media:keywords>
            <media:rating>%s</media:rating>
            <media:category label="%s">%s</media:category>
            <media:credit role="author" scheme="urn:ebu">%s</media:credit>
            <media:credit role="author" scheme="urn:ebu">%s</media:credit>
            <media:copyright url="%s">%s</media:copyright>
            <media:description type="html"><![CDATA[<p>%s</p>]]></media:description>
            <media:thumbnail url="%s" height="%d" width="150"/>
            <media:thumbnail url="%s" height="%d" width="300"/>
            <media:content url="%s" height="%d" width="%d" medium="image"/>
            </item>
            """;

    /**
     * Answers only from the catalogue loaded at start, whereas the real feed searches the whole
     * site. Only boost:popular, sort:time, max_age, in:, by: and meta:all are understood, and
     * max_age:3d becomes 72 hours. Every other term must appear as a substring of the title plus
     * keywords.
     */
    static Reply rss(Req req) {
        String q = req.params.getOrDefault("q", "");
        boolean popular = false, byTime = false;
        Integer maxAge = null;
        String in = null, by = null;
        List<String> words = new ArrayList<>();
        for (String term : q.trim().split("\\s+")) {
            String lower = term.toLowerCase(Locale.ROOT);
            if (lower.isEmpty() || lower.equals("meta:all")) {
                continue;
            } else if (lower.equals("boost:popular")) {
                popular = true;
            } else if (lower.equals("sort:time")) {
                byTime = true;
            } else if (lower.matches("max_age:\\d+[hd]")) {
                int n = Integer.parseInt(lower.substring(8, lower.length() - 1));
                maxAge = lower.endsWith("d") ? n * 24 : n;
            } else if (lower.startsWith("in:")) {
                in = lower.substring(3);
            } else if (lower.startsWith("by:")) {
                by = lower.substring(3);
            } else {
                words.add(lower);
            }
        }

        List<Item> found = new ArrayList<>();
        for (Item item : catalogue) {
            String category = item.category().toLowerCase(Locale.ROOT);
            String text = (item.title() + " " + item.keywords()).toLowerCase(Locale.ROOT);
            if (maxAge != null && item.age() > maxAge
                    || in != null && !(category.equals(in) || category.startsWith(in + "/"))
                    || by != null && !item.author().equalsIgnoreCase(by)
                    || words.stream().anyMatch(w -> !text.contains(w))) {
                continue;
            }
            found.add(item);
        }
        Comparator<Item> order = !byTime && popular
                ? Comparator.comparingInt((Item i) -> -i.popularity())
                : Comparator.comparingInt((Item i) -> i.age());
        found.sort(order.thenComparingLong(i -> i.id()));

        int offset = 0;
        try {
            offset = Math.max(0, Integer.parseInt(req.params.getOrDefault("offset", "0")));
        } catch (NumberFormatException ignored) {
        }
        String base = req.scheme + "://" + req.hostHeader + req.path + "?";
        SimpleDateFormat dates = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
        dates.setTimeZone(TimeZone.getTimeZone("GMT"));
        SimpleDateFormat year = new SimpleDateFormat("yyyy", Locale.ENGLISH);
        year.setTimeZone(TimeZone.getTimeZone("GMT"));

        StringBuilder sb = new StringBuilder("""
                <?xml version="1.0" encoding="UTF-8"?>
                <rss version="2.0" xmlns:media="http://search.yahoo.com/mrss/" xmlns:atom="http://www.w3.org/2005/Atom">
                <channel>
                <title>%s</title><link>%s</link><description>%s</description>
                <atom:link rel="self" href="%s"/>
                """.formatted(xml("DeviantArt: " + q), WWW, xml("Stand-in results for " + q), xml(base + req.rawQuery)));
        if (offset + PAGE_SIZE < found.size()) {
            sb.append("<atom:link rel=\"next\" href=\"").append(xml(base + withOffset(req.rawQuery, offset + PAGE_SIZE))).append("\"/>\n");
        }
        for (Item item : found.subList(Math.min(offset, found.size()), Math.min(offset + PAGE_SIZE, found.size()))) {
            // Dates are the process start time minus the item's age in hours, so an item of age 24
            // is dated one day before start and every restart shifts all dates. A real deviation
            // keeps its publish date.
            Date date = new Date(START - item.age() * 3600_000L);
            String link = WWW + item.author() + "/art/" + item.title().replaceAll("[^A-Za-z0-9]+", "-") + "-" + item.id();
            String label = LABELS.getOrDefault(item.category(), item.category().substring(item.category().lastIndexOf('/') + 1));
            int h150 = Math.round(150f * item.height() / item.width()), h300 = Math.round(300f * item.height() / item.width());
            sb.append(ITEM.formatted(xml(item.title()), xml(link), xml(link), dates.format(date), xml(item.title()), xml(item.keywords()),
                    xml(item.rating()), xml(label), xml(item.category()), xml(item.author()), xml(iconUrl(item.author())),
                    xml(WWW + item.author()), xml("Copyright " + year.format(date) + " " + item.author()),
                    item.description().replace("]]>", "]]&gt;"), xml(item.file(150, h150)), h150, xml(item.file(300, h300)), h300,
                    xml(item.file(item.width(), item.height())), item.height(), item.width()));
        }
        sb.append("</channel>\n</rss>\n");
        return new Reply(200, "application/rss+xml; charset=UTF-8", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The request's query with only the offset parameter replaced (or appended). */
    static String withOffset(String rawQuery, int offset) {
        String rest = rawQuery.replaceAll("(^|&)offset=[^&]*", "").replaceFirst("^&", "");
        return rest.isEmpty() ? "offset=" + offset : rest + "&offset=" + offset;
    }

    // ---------------------------------------------------------------- images and pages

    static final Pattern DEVIATION = Pattern.compile("/(\\d+)/(\\d+)x(\\d+)/[^/]+\\.(png|gif)");
    static final Pattern STASH_FILE = Pattern.compile("/stash/(\\d+)/(300W/)?[^/]+");
    static final Pattern FOLDER_THUMB = Pattern.compile("/stash/folder/(\\d+)/300W/[^/]+\\.png");
    static final Pattern AVATAR = Pattern.compile("/avatars/[^/]+/[^/]+/([^/]+)\\.(png|gif)");

    static Reply image(String path) throws IOException {
        Matcher m = DEVIATION.matcher(path);
        if (m.matches()) {
            long id = Long.parseLong(m.group(1));
            int w = Integer.parseInt(m.group(2)), h = Integer.parseInt(m.group(3));
            Item item = catalogue.stream().filter(i -> i.id() == id).findFirst().orElse(null);
            if (item == null || !item.format().equals(m.group(4)) || w < 1 || h < 1 || w > 4096 || h > 4096) {
                return notFound();
            }
            return picture(w, h, "deviation" + id, item.format().equals("gif"));
        }
        m = FOLDER_THUMB.matcher(path);
        if (m.matches()) {
            return picture(300, 225, "folder" + m.group(1), false);
        }
        m = STASH_FILE.matcher(path);
        if (m.matches()) {
            byte[] bytes = stash.file(Long.parseLong(m.group(1)), m.group(2) != null);
            return bytes == null ? notFound() : new Reply(200, contentType(bytes), bytes);
        }
        return notFound();
    }

    static Reply avatar(String path) throws IOException {
        Matcher m = AVATAR.matcher(path);
        String name = m.matches() ? m.group(1).toLowerCase(Locale.ROOT) : null;
        if (name == null || !authors.containsKey(name) && !name.equalsIgnoreCase(stash.user)) {
            return notFound();
        }
        return picture(50, 50, "avatar" + name, m.group(2).equals("gif"));
    }

    /**
     * Pictures are generated, not stored: one flat colour taken from the seed's hashCode, or two
     * alternating colours for GIFs, so the same URL always returns the same image. The real image
     * host returns the uploaded artwork; here only stash files hold uploaded bytes.
     */
    static Reply picture(int w, int h, String seed, boolean gif) throws IOException {
        Color color = new Color(seed.hashCode() & 0xFFFFFF);
        byte[] bytes = gif ? gif(w, h, color, new Color(~seed.hashCode() & 0xFFFFFF)) : png(solid(w, h, color));
        return new Reply(200, gif ? "image/gif" : "image/png", bytes);
    }

    static BufferedImage solid(int w, int h, Color color) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        g.dispose();
        return img;
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** A looping two-frame animated GIF, half a second per frame. */
    static byte[] gif(int w, int h, Color first, Color second) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(ios);
            writer.prepareWriteSequence(null);
            for (Color color : new Color[] { first, second }) {
                BufferedImage img = solid(w, h, color);
                ImageWriteParam param = writer.getDefaultWriteParam();
                IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(img), param);
                String format = meta.getNativeMetadataFormatName();
                IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(format);
                IIOMetadataNode control = child(root, "GraphicControlExtension");
                control.setAttribute("disposalMethod", "none");
                control.setAttribute("userInputFlag", "FALSE");
                control.setAttribute("transparentColorFlag", "FALSE");
                control.setAttribute("delayTime", "50");
                control.setAttribute("transparentColorIndex", "0");
                IIOMetadataNode loop = new IIOMetadataNode("ApplicationExtension");
                loop.setAttribute("applicationID", "NETSCAPE");
                loop.setAttribute("authenticationCode", "2.0");
                loop.setUserObject(new byte[] { 1, 0, 0 });
                child(root, "ApplicationExtensions").appendChild(loop);
                meta.setFromTree(format, root);
                writer.writeToSequence(new IIOImage(img, null, meta), param);
            }
            writer.endWriteSequence();
        }
        writer.dispose();
        return out.toByteArray();
    }

    static IIOMetadataNode child(IIOMetadataNode root, String name) {
        for (int i = 0; i < root.getLength(); i++) {
            if (root.item(i).getNodeName().equals(name)) {
                return (IIOMetadataNode) root.item(i);
            }
        }
        IIOMetadataNode node = new IIOMetadataNode(name);
        root.appendChild(node);
        return node;
    }

    static String contentType(byte[] b) {
        if (b.length > 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') {
            return "image/gif";
        } else if (b.length > 2 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8) {
            return "image/jpeg";
        } else if (b.length > 3 && (b[0] & 0xFF) == 0x89 && b[1] == 'P') {
            return "image/png";
        }
        return "application/octet-stream";
    }

    /** Tiny HTML pages for author and artwork links on www. */
    static Reply page(String path) {
        // Any path whose first segment is a catalogue author or the stash user gets a 200 page
        // titled with the decoded path, even for an artwork that does not exist. The real site
        // serves the actual page and answers unknown artworks with an error page.
        String[] segments = path.split("/");
        String first = segments.length > 1 ? decode(segments[1]).toLowerCase(Locale.ROOT) : "";
        if (!authors.containsKey(first) && !first.equalsIgnoreCase(stash.user)) {
            return notFound();
        }
        String title = xml(decode(path));
        String html = "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>" + title + "</title></head>"
                + "<body><h1>" + title + "</h1></body></html>\n";
        return new Reply(200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- OAuth

    static String newToken() {
        byte[] b = new byte[20];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    /**
     * Codes and tokens live only in these maps, so restarting the server invalidates every token a
     * client holds. The real server keeps issued tokens valid until they expire.
     */
    static class Auth {
        final Map<String, String> codes = new HashMap<>(); // code -> redirect_uri
        final Map<String, Long> access = new HashMap<>(); // access token -> expiry (ms)
        final Map<String, Boolean> refresh = new HashMap<>(); // refresh tokens still valid

        synchronized String issueCode(String redirectUri) {
            String code = newToken();
            codes.put(code, redirectUri);
            return code;
        }

        /** Returns the redirect_uri the code was issued for, or null if unknown; a code works once. */
        synchronized String useCode(String code) {
            return code == null ? null : codes.remove(code);
        }

        synchronized boolean useRefresh(String token) {
            return token != null && refresh.remove(token) != null;
        }

        synchronized Map<String, Object> issueTokens() {
            String accessToken = newToken(), refreshToken = newToken();
            access.put(accessToken, System.currentTimeMillis() + EXPIRES_IN * 1000);
            refresh.put(refreshToken, true);
            // scope is always basic, whatever the client asked for; the real server reports the
            // scopes it granted.
            return map("expires_in", EXPIRES_IN, "status", "success", "access_token", accessToken, "token_type", "Bearer",
                    "refresh_token", refreshToken, "scope", "basic");
        }

        synchronized boolean valid(String token) {
            Long expiry = token == null ? null : access.get(token);
            return expiry != null && expiry > System.currentTimeMillis();
        }
    }

    /**
     * No login or consent page appears: a known client_id is redirected at once with a new code,
     * whereas the real authorize step first asks the user to sign in and approve the app.
     * response_type and scope are never read.
     */
    static Reply authorize(Req req) {
        Map<String, String> p = req.params;
        String uri = p.get("redirect_uri");
        if (uri == null || uri.isEmpty()) {
            return error(400, "invalid_request", "The redirect_uri parameter is missing.");
        }
        String join = uri.contains("?") ? "&" : "?";
        String state = p.containsKey("state") ? "&state=" + URLEncoder.encode(p.get("state"), StandardCharsets.UTF_8) : "";
        if (!CLIENT_ID.equals(p.get("client_id"))) {
            return redirect(uri + join + "error=unauthorized_client&error_description="
                    + URLEncoder.encode("Unknown client_id.", StandardCharsets.UTF_8) + state);
        }
        return redirect(uri + join + "code=" + auth.issueCode(uri) + state);
    }

    static Reply token(Req req) {
        Map<String, String> p = req.params;
        if (!CLIENT_ID.equals(p.get("client_id")) || !CLIENT_SECRET.equals(p.get("client_secret"))) {
            return error(401, "invalid_client", "Client authentication failed: wrong client_id or client_secret.");
        }
        String grant = p.getOrDefault("grant_type", "");
        if (grant.equals("authorization_code")) {
            String redirectUri = auth.useCode(p.get("code"));
            if (redirectUri == null) {
                return error(400, "invalid_request", "Incorrect authorization code.");
            }
            if (p.containsKey("redirect_uri") && !p.get("redirect_uri").equals(redirectUri)) {
                return error(400, "invalid_request", "The redirect_uri does not match the one the code was issued for.");
            }
        } else if (grant.equals("refresh_token")) {
            if (!auth.useRefresh(p.get("refresh_token"))) {
                return error(400, "invalid_request", "Incorrect refresh_token.");
            }
        } else {
            return error(400, "invalid_request", "Unsupported grant_type: " + grant);
        }
        return json(200, auth.issueTokens());
    }

    // ---------------------------------------------------------------- API

    static Reply api(Req req) throws IOException {
        Map<String, String> p = req.params;
        // The token is taken only from the access_token query or form parameter. An Authorization:
        // Bearer header, which the real API also accepts, is ignored, so such a request gets the
        // expired-token error.
        if (!auth.valid(p.get("access_token"))) {
            return error(401, "invalid_token", EXPIRED);
        }
        switch (req.path) {
        case "/api/oauth2/user/whoami":
            return json(200, map("username", stash.user, "symbol", "~", "usericon", stash.icon));
        case "/api/oauth2/stash/delta":
            return stash.delta(p.getOrDefault("offset", "0"));
        case "/api/oauth2/stash/metadata":
            return stash.metadata(p.get("stashid"));
        case "/api/oauth2/stash/submit":
            return stash.submit(p, req.file, req.fileName);
        case "/api/oauth2/stash/delete":
            return stash.delete(p.get("stashid"));
        case "/api/oauth2/stash/folder":
            return stash.rename(p.get("folderid"), p.get("folder"));
        case "/api/oauth2/stash/space":
            return stash.space();
        default:
            return error(404, "invalid_request", "Unknown API call: " + req.path);
        }
    }

    static Long id(String s) {
        try {
            return s == null || s.isBlank() ? null : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    static Reply bad(String description) {
        return error(400, "invalid_request", description);
    }

    static class Folder {
        long id, parent;
        String title;

        Folder(long id, String title, long parent) {
            this.id = id;
            this.title = title;
            this.parent = parent;
        }
    }

    static class Art {
        long id, folder, created;
        String title, keywords = "", comments = "", ext = "png";
        int width, height;
        byte[] bytes;

        String original() {
            return IMG + "/stash/" + id + "/" + slug(title) + "." + ext;
        }

        String thumb() {
            return IMG + "/stash/" + id + "/300W/" + slug(title) + ".png";
        }
    }

    static class Stash {
        String user = "StandInArtist", icon = AVATARS + "s/t/standinartist.png";
        long total = 100 * 1024 * 1024;
        final TreeMap<Long, Folder> folders = new TreeMap<>();
        final TreeMap<Long, Art> arts = new TreeMap<>();
        long lastFolder = 5000, lastArt = 7000;

        synchronized void load(Path file) throws IOException {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\t", -1);
                switch (f[0]) {
                case "user":
                    user = f[1];
                    icon = f[2];
                    break;
                case "space":
                    total = Long.parseLong(f[1]);
                    break;
                case "folder":
                    Folder folder = new Folder(Long.parseLong(f[1]), f[2], f.length > 3 && !f[3].isBlank() ? Long.parseLong(f[3]) : -1);
                    folders.put(folder.id, folder);
                    lastFolder = Math.max(lastFolder, folder.id);
                    break;
                case "artwork":
                    Art art = new Art();
                    art.id = Long.parseLong(f[1]);
                    art.folder = Long.parseLong(f[2]);
                    art.title = f[3];
                    art.keywords = f[4];
                    art.comments = f[5];
                    art.created = Long.parseLong(f[6]);
                    art.width = Integer.parseInt(f[7]);
                    art.height = Integer.parseInt(f[8]);
                    // Seeded artworks get a generated flat-colour PNG of the listed size in place
                    // of real image data, and those bytes count as used space in space().
                    art.bytes = png(solid(art.width, art.height, new Color(("stash" + art.id).hashCode() & 0xFFFFFF)));
                    arts.put(art.id, art);
                    lastArt = Math.max(lastArt, art.id);
                    break;
                default:
                    throw new IOException("Unknown line in " + file + ": " + line);
                }
            }
        }

        /** Artworks directly inside plus subfolders. */
        int size(Folder folder) {
            return (int) (arts.values().stream().filter(a -> a.folder == folder.id).count()
                    + folders.values().stream().filter(f -> f.parent == folder.id).count());
        }

        /** The 300W URL of the first artwork inside, else a generated folder image. */
        String folderThumb(Folder folder) {
            return arts.values().stream().filter(a -> a.folder == folder.id).map(Art::thumb).findFirst()
                    .orElse(IMG + "/stash/folder/" + folder.id + "/300W/folder.png");
        }

        Map<String, Object> describe(Art a) {
            return map("title", a.title, "keywords", a.keywords.isEmpty() ? null : a.keywords,
                    "creation_time", Long.toString(a.created), "artist_comments", a.comments,
                    "files", map("original", a.original(), "300W", a.thumb()));
        }

        /**
         * Every call lists the whole stash, folders then artworks, paged only by offset: the
         * cursor parameter is never read and reset is always false. The real delta call, given a
         * cursor, returns only what changed since. With 3 folders and 4 artworks, offset 5 returns
         * entries 5 and 6 with has_more false.
         */
        synchronized Reply delta(String offsetText) {
            Long offset = id(offsetText);
            if (offset == null || offset < 0) {
                return bad("Invalid offset.");
            }
            List<Object> entries = new ArrayList<>();
            for (Folder f : folders.values()) {
                Map<String, Object> meta = map("title", f.title, "size", size(f));
                if (f.parent != -1) {
                    meta.put("parentid", f.parent);
                }
                meta.put("thumb", folderThumb(f));
                entries.add(map("folderid", f.id, "metadata", meta));
            }
            for (Art a : arts.values()) {
                entries.add(map("stashid", a.id, "folderid", a.folder, "metadata", describe(a)));
            }
            int from = (int) Math.min(offset, entries.size());
            int to = Math.min(from + STASH_PAGE_SIZE, entries.size());
            Map<String, Object> reply = map("cursor", "standin-" + entries.size(), "has_more", to < entries.size());
            if (to < entries.size()) {
                reply.put("next_offset", to);
            }
            reply.put("reset", false);
            reply.put("entries", entries.subList(from, to));
            return json(200, reply);
        }

        synchronized Reply metadata(String stashid) {
            Art a = arts.get(id(stashid));
            if (a == null) {
                return bad("Unknown stashid: " + stashid);
            }
            Map<String, Object> reply = map("stashid", a.id, "folderid", a.folder);
            reply.putAll(describe(a));
            return json(200, reply);
        }

        synchronized Reply submit(Map<String, String> p, byte[] file, String fileName) throws IOException {
            Long stashid = id(p.get("stashid"));
            Art art = stashid == null ? null : arts.get(stashid);
            if (stashid != null && art == null) {
                return bad("Unknown stashid: " + p.get("stashid"));
            }
            if (art == null && file == null) {
                return bad("No file was uploaded.");
            }
            String title = p.get("title");
            if (art == null) {
                Long folderid = id(p.get("folderid"));
                if (folderid != null && !folders.containsKey(folderid)) {
                    return bad("Unknown folderid: " + p.get("folderid"));
                }
                art = new Art();
                art.id = ++lastArt;
                art.title = title != null && !title.isBlank() ? title
                        : fileName == null || fileName.isBlank() ? "Untitled" : fileName.replaceFirst("\\.[^.]*$", "");
                art.created = System.currentTimeMillis() / 1000;
                if (folderid == null) {
                    Folder folder = new Folder(++lastFolder, art.title, -1);
                    folders.put(folder.id, folder);
                    folderid = folder.id;
                }
                art.folder = folderid;
                arts.put(art.id, art);
            }
            if (file != null) {
                art.bytes = file;
                String type = contentType(file);
                art.ext = type.startsWith("image/") ? type.substring(6).replace("jpeg", "jpg")
                        : fileName != null && fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.') + 1) : "png";
                BufferedImage img = null;
                try {
                    img = ImageIO.read(new ByteArrayInputStream(file));
                } catch (Exception ignored) {
                }
                art.width = img == null ? 0 : img.getWidth();
                art.height = img == null ? 0 : img.getHeight();
            }
            if (title != null && !title.isBlank()) {
                art.title = title;
            }
            if (p.containsKey("artist_comments")) {
                art.comments = p.get("artist_comments");
            }
            if (p.containsKey("keywords")) {
                art.keywords = p.get("keywords").trim();
            }
            return json(200, map("status", "success", "stashid", art.id, "folder", folders.get(art.folder).title, "folderid", art.folder));
        }

        synchronized Reply delete(String stashid) {
            Art art = arts.remove(id(stashid));
            if (art == null) {
                return bad("Unknown stashid: " + stashid);
            }
            // Remove folders left empty, walking up while parents become empty too.
            Folder folder = folders.get(art.folder);
            while (folder != null && size(folder) == 0) {
                folders.remove(folder.id);
                folder = folders.get(folder.parent);
            }
            return json(200, map("status", "success"));
        }

        synchronized Reply rename(String folderid, String name) {
            Folder folder = folders.get(id(folderid));
            if (folder == null) {
                return bad("Unknown folderid: " + folderid);
            }
            if (name == null || name.isBlank()) {
                return bad("The folder name must not be empty.");
            }
            folder.title = name.trim();
            return json(200, map("status", "success"));
        }

        synchronized Reply space() {
            long used = 0;
            for (Art a : arts.values()) {
                used += a.bytes.length;
            }
            return json(200, map("available_space", Math.max(0, total - used), "total_space", total));
        }

        /** Stored bytes of an artwork, or a PNG 300 pixels wide scaled from them. */
        synchronized byte[] file(long stashid, boolean thumb) throws IOException {
            Art art = arts.get(stashid);
            if (art == null || !thumb || art.width <= 0 || art.height <= 0) {
                return art == null ? null : art.bytes;
            }
            BufferedImage source = ImageIO.read(new ByteArrayInputStream(art.bytes));
            if (source == null) {
                return art.bytes;
            }
            int h = Math.max(1, Math.round(300f * art.height / art.width));
            BufferedImage img = new BufferedImage(300, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(source, 0, 0, 300, h, null);
            g.dispose();
            return png(img);
        }
    }
}

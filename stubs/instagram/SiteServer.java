// Stand-in for the Instagram web site, which can't be reached here: a small HTTP server on 127.0.0.1.
// Each sub-folder ID of the folder it is given is a post: a photo (.jpg/.jpeg/.png), for a video post a .mp4 too,
// and caption.txt (first line "likes comments user Full Name", then the caption). GET /instagram/p/ID/ answers the
// post's page with the og: meta tags, made from the folder at each request; GET /instagram/p/ID/FILE the file.
// Run: java -cp target/classes instagram.SiteServer PORT FOLDER
package instagram;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class SiteServer {

    /**
     * A port of 0 lets the system pick a free port, which is why the real port is read back from
     * the server and printed.
     */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Serving " + args[1] + " at http://127.0.0.1:" + server.getAddress().getPort() + "/instagram/p/ID/");
    }

    public static HttpServer start(int port, File folder) throws IOException {
        // The server binds to loopback only, and a backlog of 0 leaves the queue length to the
        // system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // The context matches every path that starts with the prefix, and the exchange is closed
        // in finally so that it also ends when serve throws.
        server.createContext("/instagram/p/", exchange -> {
            try {
                serve(exchange, folder);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void serve(HttpExchange exchange, File folder) throws IOException {
        // Given "/instagram/p/ABC/", the remainder "ABC/" splits to ["ABC"] because split drops
        // trailing empty strings, so a page is served. Given "/instagram/p/ABC/x.jpg", it splits
        // to ["ABC", "x.jpg"] and a file is served. Any segments after the second are ignored.
        String[] parts = exchange.getRequestURI().getPath().substring("/instagram/p/".length()).split("/");
        File post = new File(folder, parts[0]);
        // A bare prefix leaves an empty first part and gets a 404. The leading-dot test turns away
        // ".", "..", and hidden folders.
        if (parts[0].isEmpty() || parts[0].startsWith(".") || !post.isDirectory()) {
            send(exchange, 404, "text/plain", "No such post".getBytes(StandardCharsets.UTF_8));
        } else if (parts.length == 1) {
            send(exchange, 200, "text/html; charset=utf-8", page(exchange, post).getBytes(StandardCharsets.UTF_8));
        } else {
            // The same leading-dot rule applies to file names, so "..", or a hidden file inside
            // the post folder, is never served.
            File media = new File(post, parts[1]);
            if (parts[1].startsWith(".") || !media.isFile())
                send(exchange, 404, "text/plain", "No such file".getBytes(StandardCharsets.UTF_8));
            else
                send(exchange, 200, Files.probeContentType(media.toPath()), Files.readAllBytes(media.toPath()));
        }
    }

    private static String page(HttpExchange exchange, File post) throws IOException {
        // Media URLs reuse the Host header the client sent, so they point back at whatever host
        // and port it used to reach the server.
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/instagram/p/" + post.getName() + "/";
        StringBuilder meta = new StringBuilder();
        // Tags follow the order of the folder listing, and files of any other type, including
        // caption.txt, add no tag.
        for (String name : post.list()) {
            String lower = name.toLowerCase();
            if (lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png"))
                meta.append(tag("og:image", base + name));
            else if (lower.endsWith(".mp4"))
                meta.append(tag("og:video:secure_url", base + name));
        }
        File captionFile = new File(post, "caption.txt");
        if (captionFile.isFile()) {
            // The file is cut into at most two pieces: the header line, and everything after it as
            // the caption.
            String[] lines = new String(Files.readAllBytes(captionFile.toPath()), StandardCharsets.UTF_8).split("\n", 2);
            // The limit of four keeps spaces in the full name. For example, "12 3 user First Last"
            // gives [12, 3, user, "First Last"], and the description reads "12 Likes, 3 Comments -
            // First Last (@user) on Instagram: “caption”".
            String[] who = lines[0].trim().split(" ", 4);
            String caption = lines.length > 1 ? lines[1].trim() : "";
            meta.append(tag("og:description", who[0] + " Likes, " + who[1] + " Comments - " + who[3] + " (@" + who[2]
                    + ") on Instagram: \u201c" + caption + "\u201d"));
        }
        return "<!DOCTYPE html>\n<html><head><title>Instagram</title>\n" + meta + "</head><body></body></html>\n";
    }

    private static String tag(String property, String content) {
        // The ampersand is replaced first, so the entities added by the later replacements are not
        // escaped a second time.
        String escaped = content.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
        return "<meta property=\"" + property + "\" content=\"" + escaped + "\" />\n";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        // An empty body gives a length of 0, which HttpServer takes as a chunked reply, and
        // closing the stream below then ends it.
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

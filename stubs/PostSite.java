// Stand-in for the photo-sharing site: serves on 127.0.0.1 post pages as NetworkUtils.parseData reads them (GET /p/<code>/,
// else 404) and the files of a posts folder: <username>/<picture>, <username>/<code>/<media by name, .mp4 = video>.
// Run: java stubs/PostSite.java <posts folder> <port>

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

public class PostSite {

    private static File root;
    private static String base;

    public static void main(String[] args) throws IOException {
        root = new File(args[0]).getCanonicalFile();
        base = "http://127.0.0.1:" + args[1] + "/";
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[1])), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            File file = new File(root, path).getCanonicalFile();
            if (path.startsWith("/p/")) {
                String json = post(path.substring(3).replace("/", ""));
                send(exchange, json == null ? 404 : 200, json == null ? "<html>Sorry, this page isn't available.</html>"
                        : "<html><script type=\"text/javascript\">window._sharedData = " + json
                        + ";</script><script type=\"text/javascript\"></script></html>");
            } else if (file.isFile() && file.toPath().startsWith(root.toPath())) {
                exchange.sendResponseHeaders(200, file.length());
                Files.copy(file.toPath(), exchange.getResponseBody());
                exchange.close();
            } else {
                send(exchange, 404, "");
            }
        });
        server.start();
        System.out.println("Serving " + root + " at " + base + "p/<code>/");
    }

    private static void send(HttpExchange exchange, int status, String page) throws IOException {
        byte[] body = page.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    // The window._sharedData JSON of the post with this code, or null when no account has it
    private static String post(String code) {
        for (File account : files(root, true)) {
            File[] media = files(new File(account, code), false);
            if (code.isEmpty() || media.length == 0) {
                continue;
            }
            String fields = node(media[0], true);
            if (media.length > 1) {
                StringBuilder edges = new StringBuilder();
                for (File file : media) {
                    edges.append(edges.length() == 0 ? "" : ",").append("{\"node\":{").append(node(file, false)).append("}}");
                }
                fields = "\"is_video\":false,\"display_url\":\"" + url(media[0]) + "\",\"edge_sidecar_to_children\":{\"edges\":[" + edges + "]}";
            }
            return "{\"entry_data\":{\"PostPage\":[{\"graphql\":{\"shortcode_media\":{" + fields
                    + ",\"owner\":{\"username\":\"" + account.getName() + "\",\"profile_pic_url\":\"" + url(files(account, false)[0]) + "\"}}}}]}}";
        }
        return null;
    }

    // A video has video_url (and display_url when alone); an image display_url
    private static String node(File file, boolean single) {
        String url = "\"" + url(file) + "\"";
        if (!file.getName().endsWith(".mp4")) {
            return (single ? "\"is_video\":false," : "") + "\"display_url\":" + url;
        }
        // A lone video's display_url is the .mp4 file itself, unlike the real site, whose
        // display_url is a still image even for videos.
        return single ? "\"is_video\":true,\"display_url\":" + url + ",\"video_url\":" + url : "\"video_url\":" + url;
    }

    private static String url(File file) {
        // Every media and profile-picture URL points back at this loopback server's files under
        // the posts folder, unlike the real site, which serves media from separate hosts.
        return base + root.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
    }

    private static File[] files(File dir, boolean directories) {
        File[] files = dir.listFiles(file -> file.isDirectory() == directories && !file.isHidden());
        files = files == null ? new File[0] : files;
        Arrays.sort(files);
        return files;
    }
}
